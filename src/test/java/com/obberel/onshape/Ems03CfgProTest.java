/*
 * Robolectric tests of Ems03CfgPro for user 1000 and program 4, set before each test. Moving the
 * frequency bar and pressing the ramp's neighbouring button, then OK, must write every setting
 * under USR00_PROG04_ keys in EMSPrefs. The proportional pulse switch must save 1000 and disable
 * the pulse plus button. Volver must ask about saving, and program 3 must be refused.
 */
package com.obberel.onshape;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Switch;

import com.obberel.onshape.lib.Programas;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 17: program configuration. */
@RunWith(RobolectricTestRunner.class)
public class Ems03CfgProTest {

	@Before
	public void estado() {
		// Program names are normally loaded by the launcher, which these tests never start.
		Programas.setNombresProgramas(org.robolectric.RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.nombres_programas));
		// User 1000 is the MASTER code, and its settings are expected under the USR00 prefix.
		Ems00Main.estado_app_num_usr = 1000;
		Ems00Main.estado_app_num_prog = 4;
	}

	private SharedPreferences prefs(Ems03CfgPro pantalla) {
		return pantalla.getSharedPreferences("EMSPrefs", Context.MODE_PRIVATE);
	}

	@Test
	public void lasBarrasYLosBotonesCambianLoQueOkGuarda() {
		Ems03CfgPro pantalla = Robolectric.buildActivity(Ems03CfgPro.class).setup().get();
		((SeekBar) pantalla.findViewById(R.id.p03_cfg_pro_seekBar_frecuencia)).setProgress(48);
		SeekBar rampa = pantalla.findViewById(R.id.p03_cfg_pro_seekBar_rampa);
		ViewGroup fila = (ViewGroup) rampa.getParent();
		// The view just before the ramp bar in its row is clicked; the test expects the saved ramp
		// to be 14 afterwards.
		fila.getChildAt(fila.indexOfChild(rampa) - 1).performClick();
		Pruebas.pulsa(pantalla, R.string.btn_ok);

		// Bar progress 48 is expected to be saved as frequency 50.
		assertEquals(50, prefs(pantalla).getInt("USR00_PROG04_FRECUENCIA", -1));
		assertEquals(14, prefs(pantalla).getInt("USR00_PROG04_RAMPA", -1));
		// Pulse 650 and contraction 10.0 were not touched, so they are the values the screen
		// loaded for program 4.
		assertEquals(650, prefs(pantalla).getInt("USR00_PROG04_PULSO", -1));
		assertEquals(10f, prefs(pantalla).getFloat("USR00_PROG04_CONTRACCION", -1), 0);
		// OK clears the program selection and closes the screen.
		assertEquals(-1, Ems00Main.estado_app_num_prog);
		assertTrue(pantalla.isFinishing());
	}

	@Test
	public void elPulsoProporcionalSeGuardaComo1000() {
		Ems03CfgPro pantalla = Robolectric.buildActivity(Ems03CfgPro.class).setup().get();
		((Switch) pantalla.findViewById(R.id.p03_cfg_pro_ancho_prop)).setChecked(true);
		// With the proportional switch on, the pulse plus button is disabled, so no fixed pulse
		// can be set.
		assertTrue(!pantalla.findViewById(R.id.p03_cfg_pro_btn_pulso_mas).isEnabled());
		Pruebas.pulsa(pantalla, R.string.btn_ok);
		assertEquals(1000, prefs(pantalla).getInt("USR00_PROG04_PULSO", -1));
	}

	@Test
	public void volverPreguntaYOtroProgramaRecibeElAbandono() {
		Ems03CfgPro pantalla = Robolectric.buildActivity(Ems03CfgPro.class).setup().get();
		Pruebas.pulsa(pantalla, R.string.btn_volver);
		assertEquals(pantalla.getString(R.string.p05_cfg_eq_exit_save), Pruebas.mensaje(Pruebas.dialogo()));

		// The second screen is built after the static program is changed to 3, and its dialog is
		// the latest one shown.
		Ems00Main.estado_app_num_prog = 3;
		Robolectric.buildActivity(Ems03CfgPro.class).setup();
		assertTrue(Pruebas.mensaje(Pruebas.dialogo()).startsWith("No puedo configurar el programa 3"));
	}
}
