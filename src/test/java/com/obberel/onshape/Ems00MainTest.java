/*
 * Robolectric tests of the launcher, each starting from the configuration Pruebas.tablet()
 * applies. They cover the activation dialog and its retry loop, the service start and program
 * names, the forced-exit extra, the small-screen abandon dialog, and the three navigation buttons
 * plus the exit question.
 */
package com.obberel.onshape;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.obberel.onshape.lib.EmsSerial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: launch and licence gate. */
@RunWith(RobolectricTestRunner.class)
public class Ems00MainTest {

	@org.junit.Before
	public void tablet() {
		Pruebas.tablet();
	}

	@Test
	public void pideActivacionConElSerialYRechazaCodigosMalos() {
		Ems00Main main = Robolectric.buildActivity(Ems00Main.class).setup().get();
		AlertDialog peticion = Pruebas.dialogo();
		assertTrue(peticion.isShowing());
		// The message is built with EmsSerial.getSerial, so it must contain the same serial the
		// test reads back.
		assertTrue(Pruebas.mensaje(peticion).contains(EmsSerial.getSerial(main)));
		// A non-cancelable dialog cannot be dismissed with back or an outside tap, so the only way
		// out is an accepted code.
		assertFalse(shadowOf(peticion).isCancelable());

		// A wrong code and an empty one are both tried. Each rejection must replace the dialog
		// with a new one, keep it showing, and leave no activation stored.
		for (String codigo : new String[] { "12345", "" }) {
			AlertDialog anterior = Pruebas.dialogo();
			((EditText) shadowOf(anterior).getView()).setText(codigo);
			anterior.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// The new dialog is shown from the click handler, and the looper is drained so it is
			// the latest one when checked.
			shadowOf(android.os.Looper.getMainLooper()).idle();
			assertNotSame(anterior, Pruebas.dialogo());
			assertTrue(Pruebas.dialogo().isShowing());
			assertFalse(EmsSerial.compruebaL1(main));
		}
	}

	@Test
	public void arrancaElServicioYDaNombresALosProgramas() {
		Ems00Main main = Robolectric.buildActivity(Ems00Main.class).setup().get();
		assertEquals("com.obberel.onshape.service.EmsDBService",
				shadowOf(main).getNextStartedService().getComponent().getClassName());
		// Seven programs for user 0 after launch depend on the names p00__Main loads from the
		// resources.
		assertEquals(7, com.obberel.onshape.lib.Programas.cargaProgramas(main, 0).size());
	}

	@Test
	public void elExtraDeSalidaCierraLaApp() {
		Intent intent = new Intent().putExtra(Ems__Base.EMS_FORZAR_SALIDA, true);
		// The activity is already finishing once setup returns, because onCreate calls finish
		// before building anything.
		assertTrue(Robolectric.buildActivity(Ems00Main.class, intent).setup().get().isFinishing());
	}

	/**
	 * A 600x360 dp landscape screen fails base__pantallaCorrecta, so the abandon dialog carries
	 * the small-screen text.
	 */
	@Test
	@Config(qualifiers = "w600dp-h360dp-land-mdpi")
	public void unaPantallaPequenaRecibeElDialogoDeAbandono() {
		Ems00Main main = Robolectric.buildActivity(Ems00Main.class).setup().get();
		assertEquals(main.getString(R.string.p00_pantalla_pequena), Pruebas.mensaje(Pruebas.dialogo()));
	}

	@Test
	public void susBotonesAbrenLasPantallas() {
		Ems00Main main = Robolectric.buildActivity(Ems00Main.class).setup().get();
		int[] botones = { R.string.p00_btn_programas, R.string.p00_btn_equipos, R.string.p00_btn_ayuda };
		Class<?>[] pantallas = { Ems02SelPro.class, Ems05CfgEq.class, Ems11Help.class };
		// botones[i] must open pantallas[i]; the two arrays are paired by index.
		for (int i = 0; i < botones.length; i++) {
			Pruebas.pulsa(main, botones[i]);
			assertEquals(pantallas[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		// The exit button starts no activity; it only shows the exit question, checked by its
		// message.
		Pruebas.pulsa(main, R.string.p00_btn_salir);
		assertEquals(main.getString(R.string.dlg_preguntaSalir_texto), Pruebas.mensaje(Pruebas.dialogo()));
	}
}
