/*
 * Checks that the help screen Ems11Help shows its text, ignores the system back press, and
 * finishes only through its own back button.
 */
package com.obberel.onshape;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 18: help. */
@RunWith(RobolectricTestRunner.class)
public class Ems11HelpTest {

	@Test
	public void muestraLaAyudaYVuelve() {
		Ems11Help ayuda = Robolectric.buildActivity(Ems11Help.class).setup().get();
		// Searches the whole view tree for a TextView whose text equals p11_help_texto.
		assertNotNull(Pruebas.vistaConTexto(ayuda.getWindow().getDecorView(), ayuda.getString(R.string.p11_help_texto)));
		ayuda.onBackPressed();
		assertFalse(ayuda.isFinishing());
		Pruebas.pulsa(ayuda, R.string.btn_volver);
		assertTrue(ayuda.isFinishing());
	}
}
