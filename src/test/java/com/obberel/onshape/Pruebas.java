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
class Pruebas {

	/** The host's Bluetooth adapter has no address of its own; a tablet's has one. */
	static void tablet() {
		org.robolectric.Shadows.shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setAddress("00:11:22:AA:BB:CC");
	}

	static View vistaConTexto(View vista, String texto) {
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
		assertNotNull(activity.getString(idTexto), vista);
		vista.performClick();
	}

	static AlertDialog dialogo() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static String mensaje(AlertDialog dialogo) {
		return String.valueOf(org.robolectric.Shadows.shadowOf(dialogo).getMessage());
	}
}
