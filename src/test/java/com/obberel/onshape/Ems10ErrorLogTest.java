/*
 * Checks that an exception passed to the default uncaught handler, as it stands once a screen has
 * been built, opens Ems10ErrorLog. That screen shows the message, the stack and device details,
 * copies them to the clipboard and closes on exit.
 */
package com.obberel.onshape;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 19: an uncaught exception opens the error log, which copies and closes. */
@RunWith(RobolectricTestRunner.class)
public class Ems10ErrorLogTest {

	@Test
	public void unaExcepcionSinCapturarAbreElRegistroDeErrores() {
		// Without a handler before it, the app's own would end the test process.
		Thread.setDefaultUncaughtExceptionHandler((hilo, error) -> { });
		Ems11Help pantalla = Robolectric.buildActivity(Ems11Help.class).setup().get();
		// Calls the handler directly on the test thread, so the recorded stack includes this test
		// method.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("fallo de prueba"));

		// The error screen is started from the application, so its intent is read from the
		// application's shadow.
		Intent intent = shadowOf(pantalla.getApplication()).getNextStartedActivity();
		assertEquals(Ems10ErrorLog.class.getName(), intent.getComponent().getClassName());
		// The started intent carries the error details to the log screen.
		Ems10ErrorLog log = Robolectric.buildActivity(Ems10ErrorLog.class, intent).setup().get();
		assertEquals("fallo de prueba", ((TextView) log.findViewById(R.id.p10_texto_error)).getText().toString());
		String pila = ((TextView) log.findViewById(R.id.p10_texto_stack)).getText().toString();
		assertTrue(pila.contains("Ems10ErrorLogTest.unaExcepcionSinCapturarAbreElRegistroDeErrores"));
		// The device text includes the API level the test runs under.
		assertTrue(((TextView) log.findViewById(R.id.p10_texto_dispositivo)).getText().toString().contains("API level: 35"));

		Pruebas.pulsa(log, R.string.p10_copiar);
		ClipboardManager portapapeles = (ClipboardManager) log.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copied text holds both the message and the full stack shown on screen.
		String copiado = portapapeles.getPrimaryClip().getItemAt(0).getText().toString();
		assertTrue(copiado.contains("fallo de prueba") && copiado.contains(pila));
		Pruebas.pulsa(log, R.string.dlg_btnSalir);
		assertTrue(log.isFinishing());
	}
}
