/*
 * Runs the device test screen Ems07ExeTest against a DispositivoEms answering for MAC, with slot 0
 * saved as active and selected before each screen is built. Clicks start work on other threads, so
 * assertions wait through Pruebas.espera, which idles the main looper until a condition holds. The
 * screen's conversation list and report text are read back to check connecting, the device's state
 * and information, leaving during a connection, a failed connection and the hidden configuration
 * entry. One test drives EFDevice on its own to check its worker thread across PARA and ARRANCA.
 */
package com.obberel.onshape;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.obberel.onshape.btcontrol.EFDevice;
import com.obberel.onshape.lib.Equipo;
import com.obberel.onshape.lib.Equipos;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.UUID;

import standin.DispositivoEms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 13: device test against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Ems07ExeTestTest {

	static final String MAC = "00:11:22:33:44:55";
	private DispositivoEms dispositivo;
	private ActivityController<Ems07ExeTest> controlador;
	private Ems07ExeTest pantalla;

	/** The slot the equipment screen saved and chose before opening the test. */
	static void huecoActivo() {
		// Saves slot 0 as an active Equipo for MAC through Equipos, so a screen built afterwards
		// finds it.
		ArrayList<Equipo> equipos = Equipos.cargaEquipos(RuntimeEnvironment.getApplication());
		equipos.set(0, new Equipo(0, "ONSHAPE-4455", MAC, true));
		Equipos.guardaEquipos(RuntimeEnvironment.getApplication(), equipos);
		// Sets the shared adapter and selects slot 0, the state the equipment screen leaves before
		// it opens the test screen; Ems08MasterCfgTest calls this as well.
		Ems00Main.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		Ems00Main.estado_app_num_equipo = 0;
	}

	@Before
	public void abre() throws Exception {
		huecoActivo();
		// The device is started before setup and turned off in cierra, after the activity is
		// destroyed, so each test gets its own.
		dispositivo = DispositivoEms.enciende(MAC);
		controlador = Robolectric.buildActivity(Ems07ExeTest.class).setup();
		pantalla = controlador.get();
	}

	@After
	public void cierra() {
		// Takes the activity through its full teardown before the device is turned off.
		controlador.pause().stop().destroy();
		dispositivo.apaga();
	}

	/**
	 * Joins the conversation adapter's items with newlines, so one contains check can match
	 * several lines in a row, e.g. "State: STOP\nBattery: HIGH".
	 */
	private String conversacion() {
		ListView lista = pantalla.findViewById(R.id.p07_conversacion);
		StringBuilder texto = new StringBuilder();
		for (int i = 0; i < lista.getAdapter().getCount(); i++) texto.append(lista.getAdapter().getItem(i)).append('\n');
		return texto.toString();
	}

	private String informe() {
		return ((TextView) pantalla.findViewById(R.id.p07_informe)).getText().toString();
	}

	@Test
	public void conectaYMuestraElEstadoYLaInformacionDelEquipo() {
		Button iniciar = pantalla.findViewById(R.id.p07_boton_iniciar_test);
		assertTrue(conversacion().contains(MAC));
		iniciar.performClick();
		// The first click connects. Once connected, the same button shows the send-order label and
		// the report shows bt_conectado.
		Pruebas.espera(() -> iniciar.getText().toString().equals(pantalla.getString(R.string.p07_boton_enviar_orden)));
		assertEquals(pantalla.getString(R.string.bt_conectado), informe());

		iniciar.performClick();
		// The second click sends the order. The wait ends when the OK button becomes visible, and
		// by then start and cancel are gone.
		Pruebas.espera(() -> pantalla.findViewById(R.id.p07_boton_ok).getVisibility() == View.VISIBLE);
		String texto = conversacion();
		assertTrue(texto, texto.contains("State: STOP\nBattery: HIGH"));
		assertTrue(texto, texto.contains("Tariff mode: 2\nVersion: 2.3\nMAC ADDRESS: A0B1C2D3E4F5\nTime counter: 3600\nPower counter: 1200\nMemory page: 1"));
		assertEquals(View.GONE, iniciar.getVisibility());
		assertEquals(View.GONE, pantalla.findViewById(R.id.p07_boton_cancelar).getVisibility());
	}

	@Test
	public void trasSalirMientrasConectaSePuedeConectarDeNuevo() {
		Button iniciar = pantalla.findViewById(R.id.p07_boton_iniciar_test);
		iniciar.performClick();
		// Pausing and resuming while a connection is pending must leave start enabled, and a new
		// click disables it again.
		controlador.pause().resume();
		assertTrue(iniciar.isEnabled());
		iniciar.performClick();
		assertFalse(iniciar.isEnabled());
	}

	@Test
	public void pararYArrancarDeNuevoDejaUnSoloHilo() throws Exception {
		// Drives EFDevice with no screen, for slot 0, posting to a Handler on the main looper.
		EFDevice equipo = new EFDevice(0, new Handler(Looper.getMainLooper()));
		equipo.setMAC_ADDRESS(MAC);
		equipo.ARRANCA(0);
		// Keeps the first worker thread; after PARA and a second ARRANCA it must end within two
		// seconds.
		Thread primero = equipo.TH;
		equipo.PARA();
		equipo.ARRANCA(0);
		primero.join(2000);
		// Set only after the join, so the assertion reflects what PARA and the restart did to the
		// first thread.
		equipo.flagFINAL = true;
		assertFalse(primero.isAlive());
	}

	@Test
	public void cancelarPreguntaYSieteToquesMuestranConfigurar() {
		pantalla.findViewById(R.id.p07_boton_cancelar).performClick();
		assertEquals(pantalla.getString(R.string.p07_cancel_test), Pruebas.mensaje(Pruebas.dialogo()));

		View titulo = pantalla.findViewById(R.id.p07_exe_text_titulo);
		// Six taps on the title leave the configure button hidden; the seventh shows it, and it
		// opens Ems08MasterCfg.
		for (int toque = 0; toque < 6; toque++) titulo.performClick();
		assertEquals(View.GONE, pantalla.findViewById(R.id.p07_boton_configurar).getVisibility());
		titulo.performClick();
		pantalla.findViewById(R.id.p07_boton_configurar).performClick();
		assertEquals(Ems08MasterCfg.class.getName(), shadowOf(pantalla).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void unaConexionFallidaMuestraElError() throws Exception {
		// A socket that cannot connect: once closed, it stays closed.
		BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC).createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
		pantalla.findViewById(R.id.p07_boton_iniciar_test).performClick();
		// The error is shown, then the screen retries at once: look after every message.
		org.robolectric.shadows.ShadowLooper principal = shadowOf(Looper.getMainLooper());
		// Up to 400 rounds of 25 ms, about ten seconds. runOneTask is used instead of idle so the
		// report can be read between tasks.
		for (int vuelta = 0; vuelta < 400; vuelta++) {
			while (!principal.isIdle()) {
				principal.runOneTask();
				if (informe().equals(pantalla.getString(R.string.bt_error_a))) return;
			}
			// When the queue is empty, sleeps so the connecting thread can post its next message.
			Thread.sleep(25);
		}
		throw new AssertionError("no error shown");
	}
}
