/*
 * Robolectric tests of Ems02SelPro: a trainer code fills the program list and a tap opens the
 * client screen, the four special codes give users 1000 to 4000 with the full list, and an unknown
 * or empty code gives user -1, an empty list and an error dialog. Each test reopens the screen
 * after setting the static state the launcher would leave.
 */
package com.obberel.onshape;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.obberel.onshape.lib.Cons;
import com.obberel.onshape.lib.Programas;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2 and 3: trainer login and program list. */
@RunWith(RobolectricTestRunner.class)
public class Ems02SelProTest {

	private Ems02SelPro pantalla;

	@Before
	public void abre() {
		// What the launcher sets before this screen opens.
		Programas.setNombresProgramas(org.robolectric.RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.nombres_programas));
		// Static fields survive from one test to the next, and one test sets this flag by clicking
		// the safety checkbox, so it is cleared before each test.
		Ems00Main.estado_app_seguridad_desactivada = false;
		pantalla = Robolectric.buildActivity(Ems02SelPro.class).setup().get();
	}

	private ListView entra(String codigo) {
		((EditText) pantalla.findViewById(R.id.p02_sel_pro_cod_usuario)).setText(codigo);
		Pruebas.pulsa(pantalla, R.string.p02_btn_entrar);
		ListView lista = pantalla.findViewById(R.id.p02_sel_pro_lista_programas);
		// The list creates no row views until populateItems runs, and the tests read rows through
		// getChildAt.
		shadowOf(lista).populateItems();
		return lista;
	}

	@Test
	public void unCodigoDeEntrenadorMuestraLosProgramasYUnToqueAbreElCliente() {
		ListView lista = entra("321123");
		// Code 321123 is found in Cons.USUARIOS at index 2, so it becomes user 2.
		assertEquals(2, Ems00Main.estado_app_num_usr);
		assertEquals(7, lista.getAdapter().getCount());
		assertNotNull(Pruebas.vistaConTexto(lista, "Definition"));
		// Row 0 hides the safety checkbox, while row 6 shows it further down.
		assertEquals(View.GONE, lista.getChildAt(0).findViewById(R.id.p02_sel_pro_checkBox_seguridad).getVisibility());

		Pruebas.vistaConTexto(lista, "Cellulite").performClick();
		// The Cellulite row is at position 2, and the tapped position becomes the selected
		// program.
		assertEquals(2, Ems00Main.estado_app_num_prog);
		Intent intent = shadowOf(pantalla).getNextStartedActivity();
		assertEquals(Ems09IdentCli.class.getName(), intent.getComponent().getClassName());

		CheckBox seguridad = lista.getChildAt(6).findViewById(R.id.p02_sel_pro_checkBox_seguridad);
		assertEquals(View.VISIBLE, seguridad.getVisibility());
		seguridad.performClick();
		// Clicking the visible checkbox on row 6 writes the shared static flag that the session
		// screen reads.
		assertTrue(Ems00Main.estado_app_seguridad_desactivada);
	}

	@Test
	public void losCodigosEspecialesDanLosUsuarios1000a4000() {
		String[] codigos = { Cons.USUARIO_MASTER, Cons.USUARIO_LIMIT, Cons.USUARIO_BASICO, Cons.USUARIO_XMASTER };
		for (int i = 0; i < codigos.length; i++) {
			assertEquals(7, entra(codigos[i]).getAdapter().getCount());
			// The index maps to the user number: i=0 gives 1000 for MASTER and i=3 gives 4000 for
			// XMASTER, each with all 7 programs.
			assertEquals(1000 * (i + 1), Ems00Main.estado_app_num_usr);
		}
	}

	@Test
	public void unCodigoDesconocidoOVacioSeRechaza() {
		for (String codigo : new String[] { "555", "" }) {
			// A negative user loads no programs, so the list is empty and the error dialog
			// follows.
			assertEquals(0, entra(codigo).getAdapter().getCount());
			assertEquals(-1, Ems00Main.estado_app_num_usr);
			assertEquals(pantalla.getString(R.string.p02_dlg_usuario_mal), Pruebas.mensaje(Pruebas.dialogo()));
		}
	}
}
