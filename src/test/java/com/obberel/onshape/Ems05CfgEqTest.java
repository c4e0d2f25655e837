/*
 * Drives the equipment-slot screen Ems05CfgEq under Robolectric through the views a user touches,
 * then checks what is saved in the EMSPrefs preferences file. Slot 0 is filled in one of two ways:
 * by answering the Ems06SelDev search with a name and an address, or by saving an Equipo list
 * through Equipos before the screen is built. Ems00Main.estado_app_num_equipo is the shared slot
 * index; it holds the row's index while a child screen is open, and it is -1 once the result has
 * been handled. OK writes the slots and closes the screen, while back only asks a question.
 */
package com.obberel.onshape;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.obberel.onshape.lib.Equipo;
import com.obberel.onshape.lib.Equipos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: equipment slots. */
@RunWith(RobolectricTestRunner.class)
public class Ems05CfgEqTest {

	private static final String MAC = "00:11:22:33:44:55";

	/**
	 * populateItems makes the shadow ListView lay out its adapter's rows, without which getChildAt
	 * has no children to return; it is called again after each change so the rows match the latest
	 * adapter data.
	 */
	private ListView lista(Ems05CfgEq pantalla) {
		ListView lista = pantalla.findViewById(R.id.p05_cfg_eq_lista_equipos);
		shadowOf(lista).populateItems();
		return lista;
	}

	/**
	 * Opens the preferences file where the slots are expected, read under keys such as
	 * EQUIPO0_ADDRESS and EQUIPO0_ACTIVO.
	 */
	private SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("EMSPrefs", Context.MODE_PRIVATE);
	}

	@Test
	public void laBusquedaLlenaElHuecoYOkLoGuarda() {
		Ems05CfgEq pantalla = Robolectric.buildActivity(Ems05CfgEq.class).setup().get();
		ListView lista = lista(pantalla);
		// With nothing saved, slot 0 reads "Deactivated", and its search button opens the device
		// picker for that row.
		assertEquals("Deactivated", ((TextView) lista.getChildAt(0).findViewById(R.id.p05_cfg_eq_list_descripcion)).getText().toString());
		lista.getChildAt(0).findViewById(R.id.p05_cfg_eq_list_btn_buscar).performClick();

		// The search stores row 0 in the shared index before it starts Ems06SelDev for a result.
		assertEquals(0, Ems00Main.estado_app_num_equipo);
		ShadowActivity.IntentForResult busqueda = shadowOf(pantalla).getNextStartedActivityForResult();
		assertEquals(Ems06SelDev.class.getName(), busqueda.intent.getComponent().getClassName());
		// Answers the way the picker does, with RESULT_OK plus the BT_DEVICE_NOMBRE and
		// BT_DEVICE_ADDRESS extras. The row then reads "name [address]", e.g. ONSHAPE-4455
		// [00:11:22:33:44:55], and its test button is enabled.
		shadowOf(pantalla).receiveResult(busqueda.intent, Activity.RESULT_OK,
				new Intent().putExtra("BT_DEVICE_NOMBRE", "ONSHAPE-4455").putExtra("BT_DEVICE_ADDRESS", MAC));
		lista = lista(pantalla);
		assertEquals("ONSHAPE-4455 [" + MAC + "]", ((TextView) lista.getChildAt(0).findViewById(R.id.p05_cfg_eq_list_descripcion)).getText().toString());
		assertTrue(lista.getChildAt(0).findViewById(R.id.p05_cfg_eq_list_btn_test).isEnabled());
		// Handling the result puts the shared index back to -1.
		assertEquals(-1, Ems00Main.estado_app_num_equipo);

		Pruebas.pulsa(pantalla, R.string.btn_ok);
		// The address and the active flag for slot 0 are in EMSPrefs only after OK, and OK also
		// finishes the screen.
		assertEquals(MAC, prefs().getString("EQUIPO0_ADDRESS", ""));
		assertTrue(prefs().getBoolean("EQUIPO0_ACTIVO", false));
		assertTrue(pantalla.isFinishing());
	}

	@Test
	public void desactivarVaciaElHuecoYTestAbreLaPrueba() {
		// Saves slot 0 as active before the screen is built, so the row starts filled and its test
		// and deactivate buttons act on it.
		ArrayList<Equipo> equipos = Equipos.cargaEquipos(RuntimeEnvironment.getApplication());
		equipos.set(0, new Equipo(0, "ONSHAPE-4455", MAC, true));
		Equipos.guardaEquipos(RuntimeEnvironment.getApplication(), equipos);
		Ems05CfgEq pantalla = Robolectric.buildActivity(Ems05CfgEq.class).setup().get();

		lista(pantalla).getChildAt(0).findViewById(R.id.p05_cfg_eq_list_btn_test).performClick();
		// Test puts the row's index, 0, in the shared index and starts Ems07ExeTest without
		// waiting for a result.
		assertEquals(0, Ems00Main.estado_app_num_equipo);
		assertEquals(Ems07ExeTest.class.getName(), shadowOf(pantalla).getNextStartedActivity().getComponent().getClassName());

		Button desactivar = lista(pantalla).getChildAt(0).findViewById(R.id.p05_cfg_eq_list_btn_desactivar);
		desactivar.performClick();
		// Deactivate switches the button's own text to the off label.
		assertEquals(pantalla.getString(R.string.p06_cfg_eq_btnDesactivar_text_off), desactivar.getText().toString());
		Pruebas.pulsa(pantalla, R.string.btn_ok);
		// The defaults "?" and true are chosen so that a missing key would fail both checks; after
		// OK the slot holds an empty address and is not active.
		assertEquals("", prefs().getString("EQUIPO0_ADDRESS", "?"));
		assertFalse(prefs().getBoolean("EQUIPO0_ACTIVO", true));
	}

	@Test
	public void volverPreguntaAntes() {
		Ems05CfgEq pantalla = Robolectric.buildActivity(Ems05CfgEq.class).setup().get();
		Pruebas.pulsa(pantalla, R.string.btn_volver);
		// Back shows the p05_cfg_eq_exit_save question and leaves the screen open.
		assertEquals(pantalla.getString(R.string.p05_cfg_eq_exit_save), Pruebas.mensaje(Pruebas.dialogo()));
		assertFalse(pantalla.isFinishing());
	}
}
