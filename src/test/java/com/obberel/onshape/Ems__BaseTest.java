/*
 * Checks two behaviours of the screen base Ems__Base, using Ems11Help as the screen. Confirming
 * the quit question starts Ems00Main with EMS_FORZAR_SALIDA and FLAG_ACTIVITY_CLEAR_TOP, and the
 * launcher finishes when it gets such an intent. The uncaught exception handler set up as screens
 * are built opens Ems10ErrorLog only once, even with several screens built. It then passes the
 * error on to the handler that was in place before.
 */
package com.obberel.onshape;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 20: quitting from any screen returns to the launcher, which closes. */
@RunWith(RobolectricTestRunner.class)
public class Ems__BaseTest {

	@Test
	public void salirConfirmadoVuelveAlLanzadorQueSeCierra() {
		Ems11Help pantalla = Robolectric.buildActivity(Ems11Help.class).setup().get();
		pantalla.base__dlgPreguntaSalir();
		Pruebas.dialogo().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idles the main looper so work posted by the dialog's button runs before the started
		// intent is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();

		Intent intent = shadowOf(pantalla).getNextStartedActivity();
		assertEquals(Ems00Main.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra(Ems__Base.EMS_FORZAR_SALIDA, false));
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// The launcher built from that intent finishes at once.
		assertTrue(Robolectric.buildActivity(Ems00Main.class, intent).setup().get().isFinishing());
	}

	@Test
	public void unFalloAbreLaPantallaDeErrorUnaVezYSigueAlManejadorDeAntes() {
		Thread.UncaughtExceptionHandler antes = Thread.getDefaultUncaughtExceptionHandler();
		List<Throwable> recibidos = new ArrayList<>();
		// A recording handler stands first in the chain, so passing the error on can be checked.
		Thread.setDefaultUncaughtExceptionHandler((hilo, e) -> recibidos.add(e));
		try {
			// Three screens are built, each of them while the handler is in place; still only one
			// error screen may follow.
			for (int pantalla = 0; pantalla < 3; pantalla++) Robolectric.buildActivity(Ems11Help.class).setup();
			RuntimeException fallo = new RuntimeException("fallo");
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), fallo);
			int errores = 0;
			// Drains every intent started from the application and counts the error screens among
			// them.
			for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
				if (intent.getComponent().getClassName().equals(Ems10ErrorLog.class.getName())) errores++;
			}
			assertEquals(1, errores);
			// The earlier handler received the same throwable exactly once.
			assertEquals(Arrays.asList(fallo), recibidos);
		} finally {
			// Restores the previous handler so later tests in the process do not get the recording
			// one.
			Thread.setDefaultUncaughtExceptionHandler(antes);
		}
	}
}
