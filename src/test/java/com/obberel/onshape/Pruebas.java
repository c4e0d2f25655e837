package com.obberel.onshape;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertNotNull;

/**
 * Helpers the tests share: press a view by the text it shows, as a user would, and read the
 * dialog on screen.
 */
public class Pruebas {

	/**
	 * The host's Bluetooth adapter has no address of its own; a tablet's has one. The launcher's
	 * licence check has stored the tablet's random, which the session records' serial needs.
	 */
	public static void tablet() {
		org.robolectric.Shadows.shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setAddress("00:11:22:AA:BB:CC");
		com.obberel.onshape.lib.EmsSerial.compruebaL1(org.robolectric.RuntimeEnvironment.getApplication());
	}

	/** Runs the main looper until the condition holds, while the devices' threads answer. */
	public static void espera(java.util.function.BooleanSupplier condicion) {
		// Up to 600 rounds of 25 ms, about 15 s. The main looper is drained each round so replies
		// posted by background threads get handled.
		for (int vuelta = 0; vuelta < 600; vuelta++) {
			org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
			if (condicion.getAsBoolean()) return;
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("timed out waiting");
	}

	/** EmsDatabaseHelper keeps its instance in a static field, which would outlive the test's application. */
	public static void baseDeDatosNueva() throws Exception {
		// Clearing the field makes the next getsInstance build a helper on the current
		// application.
		java.lang.reflect.Field instancia = com.obberel.onshape.database.EmsDatabaseHelper.class.getDeclaredField("sInstance");
		instancia.setAccessible(true);
		instancia.set(null, null);
	}

	static View vistaConTexto(View vista, String texto) {
		// Searches depth-first, and the first view whose text matches exactly wins.
		if (vista instanceof TextView && texto.contentEquals(((TextView) vista).getText())) return vista;
		if (vista instanceof ViewGroup) {
			ViewGroup grupo = (ViewGroup) vista;
			for (int i = 0; i < grupo.getChildCount(); i++) {
				View encontrada = vistaConTexto(grupo.getChildAt(i), texto);
				if (encontrada != null) return encontrada;
			}
		}
		return null;
	}

	static void pulsa(Activity activity, int idTexto) {
		View vista = vistaConTexto(activity.getWindow().getDecorView(), activity.getString(idTexto));
		// On failure the message is the text that was looked for.
		assertNotNull(activity.getString(idTexto), vista);
		vista.performClick();
	}

	static AlertDialog dialogo() {
		// This returns the last dialog shown by any screen, not only the one under test.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static String mensaje(AlertDialog dialogo) {
		// String.valueOf turns a missing message into "null".
		return String.valueOf(org.robolectric.Shadows.shadowOf(dialogo).getMessage());
	}
}
