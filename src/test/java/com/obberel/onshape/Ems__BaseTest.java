package com.obberel.onshape;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
		shadowOf(android.os.Looper.getMainLooper()).idle();

		Intent intent = shadowOf(pantalla).getNextStartedActivity();
		assertEquals(Ems00Main.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra(Ems__Base.EMS_FORZAR_SALIDA, false));
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(Robolectric.buildActivity(Ems00Main.class, intent).setup().get().isFinishing());
	}
}
