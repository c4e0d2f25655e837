/*
 * Checks the client-code keypad Ems09IdentCli. Digit keys build the code, back removes the last
 * digit and clear empties it. OK stores the code in Ems00Main.estado_app_cod_cli and starts
 * Ems04ExePro for a result. The shared code is emptied before each screen is built, so a value
 * from an earlier test cannot leak in.
 */
package com.obberel.onshape;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: client identification. */
@RunWith(RobolectricTestRunner.class)
public class Ems09IdentCliTest {

	private Ems09IdentCli pantalla;

	@Before
	public void abre() {
		Ems00Main.estado_app_cod_cli = "";
		pantalla = Robolectric.buildActivity(Ems09IdentCli.class).setup().get();
	}

	private void teclea(String digitos) {
		for (char digito : digitos.toCharArray()) {
			// Finds each key by its resource name, so "905" presses p09_iden_cli_tecla9,
			// p09_iden_cli_tecla0 and p09_iden_cli_tecla5.
			pantalla.findViewById(pantalla.getResources().getIdentifier("p09_iden_cli_tecla" + digito, "id", pantalla.getPackageName())).performClick();
		}
	}

	private String codigo() {
		return ((TextView) pantalla.findViewById(R.id.p09_iden_cod_cli)).getText().toString();
	}

	@Test
	public void elTecladoFormaElCodigoQueAbreLaSesion() {
		teclea("1234");
		Pruebas.pulsa(pantalla, R.string.p09_atras);
		// Back dropped the last digit of 1234.
		assertEquals("123", codigo());
		Pruebas.pulsa(pantalla, R.string.p09_borrar);
		assertEquals("", codigo());
		teclea("905");
		Pruebas.pulsa(pantalla, R.string.btn_ok);

		assertEquals("905", Ems00Main.estado_app_cod_cli);
		ShadowActivity.IntentForResult abierta = shadowOf(pantalla).getNextStartedActivityForResult();
		assertEquals(Ems04ExePro.class.getName(), abierta.intent.getComponent().getClassName());
		// An OK result from the session screen finishes the keypad.
		shadowOf(pantalla).receiveResult(abierta.intent, Activity.RESULT_OK, new Intent());
		assertTrue(pantalla.isFinishing());
	}

	@Test
	public void unCodigoVacioODeSieteDigitosSeRechaza() {
		// An empty code and a seven-digit code get the same dialog and start nothing. The code is
		// not cleared between the two cases, which works because the empty case types nothing.
		for (String digitos : new String[] { "", "1234567" }) {
			teclea(digitos);
			Pruebas.pulsa(pantalla, R.string.btn_ok);
			assertNull(shadowOf(pantalla).getNextStartedActivity());
			assertEquals(pantalla.getString(R.string.p09_dlg_mal_texto), Pruebas.mensaje(Pruebas.dialogo()));
		}
	}
}
