/*
 * Drives the configuration screen Ems08MasterCfg over a connection to a DispositivoEms answering
 * for the selected slot's address, and reuses Ems07ExeTestTest.huecoActivo for the saved slot.
 * Each test starts connected: conecta presses connect and waits until the MAC field shows the
 * address the device reports. Reads and writes go through button presses, and Pruebas.espera idles
 * the main looper until a field or the status line changes. The device's lists of received frames,
 * looked up by code, show what was sent. Other tests cover empty and oversized fields, a reply
 * that arrives after the screen leaves, and registering the equipment with a ServidorRegistro
 * server.
 */
package com.obberel.onshape;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.DispositivoEms;
import standin.ServidorRegistro;

import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 14: device configuration against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Ems08MasterCfgTest {

	private DispositivoEms dispositivo;
	private ActivityController<Ems08MasterCfg> controlador;
	private Ems08MasterCfg pantalla;

	@Before
	public void conecta() throws Exception {
		// The slot and the shared index must be set before setup so that the screen connects to
		// this address.
		Ems07ExeTestTest.huecoActivo();
		dispositivo = DispositivoEms.enciende(Ems07ExeTestTest.MAC);
		controlador = Robolectric.buildActivity(Ems08MasterCfg.class).setup();
		pantalla = controlador.get();
		Pruebas.pulsa(pantalla, R.string.p08_boton_conectar);
		// Filling in the MAC field marks the end of the read done on connect.
		Pruebas.espera(() -> campo(R.id.p08_edit_mac).equals("A0B1C2D3E4F5"));
	}

	@After
	public void cierra() {
		controlador.pause().stop().destroy();
		dispositivo.apaga();
	}

	/**
	 * Reads any TextView's text by its id, including the EditTexts.
	 */
	private String campo(int id) {
		return ((TextView) pantalla.findViewById(id)).getText().toString();
	}

	private void escribe(int id, String texto) {
		((EditText) pantalla.findViewById(id)).setText(texto);
	}

	private void espera(String estado) {
		// The status line reads "[address] STATE", e.g. "[00:11:22:33:44:55] WRITE INFO OK", so
		// waiting on it confirms the reply to a write.
		Pruebas.espera(() -> campo(R.id.p08_valor_estado).equals("[" + Ems07ExeTestTest.MAC + "] " + estado));
	}

	@Test
	public void leeYEscribeLaInformacionYLaBateria() {
		// These values come from the read that conecta waited for.
		assertEquals("1", campo(R.id.p08_edit_pagina_memoria));
		assertEquals("2", campo(R.id.p08_edit_modo_tarifa));
		assertEquals("1", campo(R.id.p08_edit_tipo_bateria));
		assertEquals("300", campo(R.id.p08_edit_elevador));

		Pruebas.pulsa(pantalla, R.string.p08_read_bat);
		Pruebas.espera(() -> campo(R.id.p08_edit_vbat_v3).equals("4100"));
		assertEquals("3700", campo(R.id.p08_edit_vbat_v1));

		// Writes every info field, then the battery's first voltage, each write confirmed by its
		// status text.
		escribe(R.id.p08_edit_mac, "112233445566");
		escribe(R.id.p08_edit_pagina_memoria, "3");
		escribe(R.id.p08_edit_modo_tarifa, "4");
		escribe(R.id.p08_edit_tipo_bateria, "2");
		escribe(R.id.p08_edit_elevador, "500");
		Pruebas.pulsa(pantalla, R.string.p08_write_info);
		espera("WRITE INFO OK");
		escribe(R.id.p08_edit_vbat_v1, "3600");
		Pruebas.pulsa(pantalla, R.string.p08_write_bat);
		espera("WRITE BAT OK");

		// Clearing the fields before reading again shows that the values come back from the
		// device, not from text left in the form.
		for (int id : new int[] { R.id.p08_edit_mac, R.id.p08_edit_pagina_memoria, R.id.p08_edit_vbat_v1 }) escribe(id, "");
		Pruebas.pulsa(pantalla, R.string.p08_read_info);
		Pruebas.pulsa(pantalla, R.string.p08_read_bat);
		// Both reads are sent together, and the wait ends only when both cleared fields are filled
		// again.
		Pruebas.espera(() -> campo(R.id.p08_edit_mac).equals("112233445566") && campo(R.id.p08_edit_vbat_v1).equals("3600"));
		assertEquals("3", campo(R.id.p08_edit_pagina_memoria));
		assertEquals("4", campo(R.id.p08_edit_modo_tarifa));
		assertEquals("2", campo(R.id.p08_edit_tipo_bateria));
		assertEquals("500", campo(R.id.p08_edit_elevador));
	}

	@Test
	public void losCamposVaciosSeEnvianComoCero() {
		// Empty numeric fields are sent as zero, not refused.
		for (int id : new int[] { R.id.p08_edit_pagina_memoria, R.id.p08_edit_modo_tarifa, R.id.p08_edit_tipo_bateria, R.id.p08_edit_elevador }) escribe(id, "");
		Pruebas.pulsa(pantalla, R.string.p08_write_info);
		espera("WRITE INFO OK");
		// The first frame recorded under 0x8D; the elements at indexes 0 to 3 and 20 must all be
		// zero.
		int[] enviado = dispositivo.recibidas(0x8D).get(0);
		assertArrayEquals(new int[] { 0, 0, 0, 0 }, new int[] { enviado[0], enviado[1], enviado[2], enviado[3] });
		assertEquals(0, enviado[20]);
	}

	@Test
	public void unaRespuestaTrasSalirSeIgnoraYAlVolverHayQueConectar() throws Exception {
		Pruebas.pulsa(pantalla, R.string.p08_read_bat);
		// The reply is queued before the screen leaves, and handled after.
		for (int vuelta = 0; vuelta < 400 && (dispositivo.recibidas(0x8C).isEmpty() || shadowOf(Looper.getMainLooper()).isIdle()); vuelta++) Thread.sleep(25);
		// Gives the reply extra time to reach the main queue before the pause.
		Thread.sleep(300);
		controlador.pause();
		// Pausing first and then idling runs the queued reply against a screen that has already
		// left.
		shadowOf(Looper.getMainLooper()).idle();
		controlador.resume();
		// After resume the connection is gone: reads are disabled and connect is offered again.
		assertFalse(pantalla.findViewById(R.id.p08_boton_read_bat).isEnabled());
		assertTrue(pantalla.findViewById(R.id.p08_boton_conectar).isEnabled());
	}

	@Test
	public void unValorQueNoCabeSeRechazaSinEnviar() {
		// 200 does not fit the battery type field; the dialog names the value.
		escribe(R.id.p08_edit_tipo_bateria, "200");
		Pruebas.pulsa(pantalla, R.string.p08_write_info);
		assertTrue(Pruebas.mensaje(Pruebas.dialogo()).contains("200"));
		// A decimal comma in the voltage is refused too, and the dialog quotes it.
		escribe(R.id.p08_edit_vbat_v1, "3,7");
		Pruebas.pulsa(pantalla, R.string.p08_write_bat);
		assertTrue(Pruebas.mensaje(Pruebas.dialogo()).contains("3,7"));
		// The two frame lists sum to zero, so neither write reached the device.
		assertEquals(0, dispositivo.recibidas(0x8D).size() + dispositivo.recibidas(0x8E).size());
	}

	// Job 15
	@Test
	public void registraElEquipoEnElServidor() throws Exception {
		ServidorRegistro servidor = ServidorRegistro.arranca();
		try {
			StringBuilder informacion = new StringBuilder();
			while (informacion.length() < 250) informacion.append("Revisado ");
			escribe(R.id.p08_edit_informacion, informacion.toString());
			Pruebas.pulsa(pantalla, R.string.p08_guardar_web);
			// The upload runs off the main thread; the wait ends when the latest dialog's message
			// starts with OK.
			Pruebas.espera(() -> Pruebas.mensaje(Pruebas.dialogo()).startsWith("OK"));
			Map<String, String> equipo = servidor.equipos.get(0);
			assertEquals(Ems07ExeTestTest.MAC, equipo.get("mac"));
			// The date sent is the one shown in the date field.
			assertEquals(campo(R.id.p08_edit_fecha), equipo.get("fecha"));
			assertEquals(informacion.substring(0, 200), equipo.get("info"));
		} finally {
			// Stopped in finally, so a failed assertion does not leave the server running.
			servidor.para();
		}
	}

	@Test
	public void sinMacOSinRedSeRechaza() {
		pantalla.mEquipoActual.setMac_address("");
		Pruebas.pulsa(pantalla, R.string.p08_guardar_web);
		assertEquals("La dirección MAC no pueder estar vacía", Pruebas.mensaje(Pruebas.dialogo()));

		// The address is still empty for this second press, so getting the network message here
		// shows the network is checked before the address.
		shadowOf((ConnectivityManager) pantalla.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Pruebas.pulsa(pantalla, R.string.p08_guardar_web);
		assertEquals("No está conectado a Internet", Pruebas.mensaje(Pruebas.dialogo()));
	}
}
