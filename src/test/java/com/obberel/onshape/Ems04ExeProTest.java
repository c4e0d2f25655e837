/*
 * Robolectric tests of the session screen Ems04ExePro, run against a DispositivoEms device started
 * for the first MAC before each test and shut down after it. abre recreates the static state
 * earlier screens would leave, saves four device slots with the first `activos` enabled, and
 * launches the screen. Tests then drive buttons and selector dialogs and check the frames the
 * device recorded per command code, the on-screen texts, the countdown, saved sessions and exit
 * behaviour. Time moves forward only by idling the main looper, in half-second ticks.
 */
package com.obberel.onshape;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.obberel.onshape.customviews.EmsProgressView;
import com.obberel.onshape.database.EmsDatabaseHelper;
import com.obberel.onshape.database.SesionDB;
import com.obberel.onshape.lib.Equipo;
import com.obberel.onshape.lib.Equipos;
import com.obberel.onshape.lib.Programas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import standin.DispositivoEms;
import standin.SocketPorEquipo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5 to 10: the session screen against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Ems04ExeProTest {

	/**
	 * Slot i uses MACS[i], so at most two slots can be active. A slot name ends with the MAC's
	 * last four hex digits: substring(12) of "00:11:22:33:44:55" is "44:55", which becomes 4455.
	 */
	private static final String[] MACS = { "00:11:22:33:44:55", "00:11:22:33:44:66" };
	private DispositivoEms dispositivo;
	private ActivityController<Ems04ExePro> controlador;
	private Ems04ExePro pantalla;

	@Before
	public void enciende() throws Exception {
		Pruebas.tablet();
		Pruebas.baseDeDatosNueva();
		dispositivo = DispositivoEms.enciende(MACS[0]);
	}

	@After
	public void apaga() {
		// Tests that destroy the activity themselves set controlador to null, so teardown never
		// destroys it twice.
		if (controlador != null) controlador.pause().stop().destroy();
		// Runs even when a test fails, so no device is left running into the next test.
		dispositivo.apaga();
	}

	/** The state the launcher, the trainer, program and client screens and the slots leave. */
	private void abre(int usuario, int programa, int activos) {
		Programas.setNombresProgramas(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.nombres_programas));
		// Ems00Main is never launched here, so the adapter it would have stored is set by hand.
		Ems00Main.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		Ems00Main.estado_app_num_usr = usuario;
		Ems00Main.estado_app_num_prog = programa;
		Ems00Main.estado_app_cod_cli = "905";
		Ems00Main.estado_app_seguridad_desactivada = false;
		// A stop time left by an earlier test could otherwise trigger the two-minute wait.
		Ems00Main.estado_app_ts_stop = 0;
		ArrayList<Equipo> equipos = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			// Active slot 0 is named "ONSHAPE-000X4455". Inactive slots get "Deactivated", an
			// empty MAC and false.
			equipos.add(i < activos ? new Equipo(i, "ONSHAPE-00" + i + "X" + MACS[i].substring(12).replace(":", ""), MACS[i], true) : new Equipo(i, "Deactivated", "", false));
		}
		// The slots are saved before the activity is built, so they are already stored when setup
		// runs the lifecycle.
		Equipos.guardaEquipos(RuntimeEnvironment.getApplication(), equipos);
		controlador = Robolectric.buildActivity(Ems04ExePro.class).setup();
		pantalla = controlador.get();
	}

	private void abreConectado(int usuario, int programa) {
		abre(usuario, programa, 1);
		// Two 0x5B frames together with the STOP status mark the device as connected and idle
		// before a test starts acting.
		Pruebas.espera(() -> dispositivo.recibidas(0x5B).size() >= 2 && texto(R.id.p04_info_equipo_estado).equals("STOP"));
	}

	private String texto(int id) {
		return ((TextView) pantalla.findViewById(id)).getText().toString();
	}

	private String tiempo() {
		return ((EmsProgressView) pantalla.findViewById(R.id.p04_tiempo_progreso)).getTexto();
	}

	private View vista(String nombre) {
		// Looks up views whose ids are built from slot or zone numbers, such as p04_zona_0_valor,
		// by resource name.
		return pantalla.findViewById(pantalla.getResources().getIdentifier(nombre, "id", pantalla.getPackageName()));
	}

	private String mensaje() {
		return Pruebas.mensaje((AlertDialog) ShadowDialog.getLatestDialog());
	}

	private static int[] bytes(int... valores) {
		return valores;
	}

	private void tick(int veces) {
		// Each tick is 500 ms, so tick(7) advances the looper 3.5 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500L * veces));
	}

	private void aceptaSelector(int progreso) {
		AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
		View vista = shadowOf(dialogo).getView();
		Switch proporcional = vista.findViewById(R.id.p03_switch_ancho_prop);
		// The proportional switch exists only in the pulse picker; it is turned off so the bar
		// value is used.
		if (proporcional != null) proporcional.setChecked(false);
		// Two picker layouts are in use, and the seek bar id differs between them, so whichever
		// one exists is chosen.
		SeekBar barra = vista.findViewById(vista.findViewById(R.id.dlg_picker_seekbar) != null ? R.id.dlg_picker_seekbar : R.id.dlg_sel_picker_seekbar);
		barra.setProgress(progreso);
		dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Draining the looper lets the accepted value reach the screen before the next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Job 5
	@Test
	public void conectaElEquipoYMuestraSuEstado() {
		abreConectado(2, 0);
		// User 2 is shown by its trainer code, the same 321123 that logs in as user 2 in
		// Ems02SelProTest.
		assertEquals("321123", texto(R.id.p04_cod_usuario));
		assertEquals("905", texto(R.id.p04_cod_cliente));
		// The stored name "ONSHAPE-000X4455" is expected on screen as "ONSHAPE-4455".
		assertEquals("ONSHAPE-4455", texto(R.id.p04_equipo1_nombre));
		assertEquals("4455", texto(R.id.p04_equipo1_adress));
		assertEquals("", texto(R.id.p04_equipo2_nombre));
		// Slot 2 is inactive, so its name is empty and its battery icons are invisible.
		assertEquals(View.INVISIBLE, vista("p04_equipo2_bateria_1").getVisibility());
		assertEquals(View.GONE, vista("p04_equipo1_pb").getVisibility());
		assertEquals(R.drawable.icono_power_on, shadowOf(((ImageView) vista("p04_equipo1_flecha_izq")).getDrawable()).getCreatedFromResId());
		assertEquals("STOP", texto(R.id.p04_info_equipo_estado));
		assertEquals(1f, vista("p04_equipo1_bateria_3").getAlpha(), 0);
		assertEquals("Definition", texto(R.id.p04_info_programa_nombre));
	}

	@Test
	public void sinEquipoActivoOConElAccesorioFueraDeRangoSeSale() {
		abre(2, 0, 0);
		assertEquals(pantalla.getString(R.string.p04_dlg_alerta_ningun_equipo), mensaje());

		// The accessory value is changed before the second abre, so the new screen's connection
		// sees 1500 and must show the wrong-accessory message.
		dispositivo.accesorio = 1500;
		abre(2, 0, 1);
		Pruebas.espera(() -> mensaje().equals(pantalla.getString(R.string.onfece_accesorio_incorrecto)));
	}

	@Test
	public void sinAccesorioSeSale() {
		dispositivo.accesorio = 3700;
		abre(2, 0, 1);
		Pruebas.espera(() -> mensaje().equals(pantalla.getString(R.string.onface_no_accesorio)));
	}

	// Job 6
	@Test
	public void arrancaConElPulsoProporcionalYAlternaContraccionYReposo() {
		abreConectado(2000, 0);
		pantalla.findViewById(R.id.p04_start_stop).performClick();
		Pruebas.espera(() -> dispositivo.recibidas(0x87).size() == 1);
		// The first 0x87 frame must match this exact payload for user 2000 and program 0.
		assertArrayEquals(bytes(0, 15, 0, 2, 0, 80, 0, 25, 0, 25, 0, 50, 0, 25, 0, 50, 0, 25, 0, 25, 0, 25, 0, 50, 0, 40, 1),
				dispositivo.recibidas(0x87).get(0));
		assertEquals(pantalla.getString(R.string.p04_btn_start_stop_texto_stop), texto(R.id.p04_start_stop));

		// Three seconds of contraction, then the devices pause for three seconds of rest.
		tick(7);
		// After 3.5 s the first 0x64 frame must arrive, and after another 3.5 s a second 0x87
		// frame restarts the work.
		Pruebas.espera(() -> dispositivo.recibidas(0x64).size() == 1);
		tick(7);
		Pruebas.espera(() -> dispositivo.recibidas(0x87).size() == 2);
		// The countdown must read 24:52 after the two 7-tick steps.
		assertEquals("24:52", tiempo());

		pantalla.findViewById(R.id.p04_start_stop).performClick();
		// Stopping sends a second 0x64 frame and must leave two 0x65 frames recorded in total.
		Pruebas.espera(() -> dispositivo.recibidas(0x64).size() == 2);
		assertEquals(2, dispositivo.recibidas(0x65).size());
		assertEquals(pantalla.getString(R.string.p04_btn_start_stop_texto_start), texto(R.id.p04_start_stop));
	}

	@Test
	public void unPulsoFijoEnviaRunTotYElPrograma5Espera2Minutos() {
		abreConectado(0, 5);
		// The flag is set after the screen is open; the screen reads it when start is pressed.
		Ems00Main.estado_app_seguridad_desactivada = true;
		pantalla.findViewById(R.id.p04_pulso_valor).performClick();
		// Picker progress 3 selects a fixed pulse, so start sends a 0x61 frame instead of 0x87.
		aceptaSelector(3);
		pantalla.findViewById(R.id.p04_start_stop).performClick();
		Pruebas.espera(() -> dispositivo.recibidas(0x61).size() == 1);
		assertArrayEquals(bytes(0, 15, 0, 5, 0, 1, 0, 200, 0, 0, 0, 2), dispositivo.recibidas(0x61).get(0));

		pantalla.findViewById(R.id.p04_start_stop).performClick();
		// Stop followed at once by start is refused with the wait toast, and the button still
		// offers start.
		pantalla.findViewById(R.id.p04_start_stop).performClick();
		assertEquals(pantalla.getString(R.string.p04_btn_start_stop_texto_start), texto(R.id.p04_start_stop));
		assertEquals(pantalla.getString(R.string.onfece_uc_espera_2m), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// The stop is stamped with the wall clock: two minutes later, as far as the screen knows.
		Ems00Main.estado_app_ts_stop -= 120000;
		// With the stop moved two minutes into the past, the same start now sends a second 0x61
		// frame.
		pantalla.findViewById(R.id.p04_start_stop).performClick();
		Pruebas.espera(() -> dispositivo.recibidas(0x61).size() == 2);
	}

	@Test
	public void pausarYReanudarEnSeguidaNoAdelantaElReloj() {
		abreConectado(2000, 0);
		View boton = pantalla.findViewById(R.id.p04_start_stop);
		boton.performClick();
		tick(2);
		boton.performClick();
		boton.performClick();
		tick(4);
		// The assertion fixes the countdown at 24:56 after 1 s and then 2 s of looper time around
		// the back-to-back stop and start clicks.
		assertEquals("24:56", tiempo());
	}

	/**
	 * Clicks the sibling at the given offset in the view's row: +1 is the control after the value
	 * and -1 the one before it.
	 */
	private void pulsaJunto(int id, int desplazamiento) {
		View vista = pantalla.findViewById(id);
		android.view.ViewGroup fila = (android.view.ViewGroup) vista.getParent();
		fila.getChildAt(fila.indexOfChild(vista) + desplazamiento).performClick();
	}

	// Job 7
	@Test
	public void elMasterYLasZonasCambianLaIntensidad() {
		abreConectado(2, 0);
		// One master step up must send one 0x80 frame, and zone 0 must read 1.
		pulsaJunto(R.id.p04_master_valor, 1);
		Pruebas.espera(() -> dispositivo.recibidas(0x80).size() == 1 && ((TextView) vista("p04_zona_0_valor")).getText().toString().equals("1"));
		assertArrayEquals(bytes(102, 0x03, 0xFB), dispositivo.recibidas(0x80).get(0));
		assertEquals("1", texto(R.id.p04_master_valor));
		// Zone 2 is expected to still read 0 after that master step.
		assertEquals("0", ((TextView) vista("p04_zona_2_valor")).getText().toString());

		pulsaJunto(R.id.p04_master_valor, -1);
		Pruebas.espera(() -> dispositivo.recibidas(0x80).size() == 2 && texto(R.id.p04_master_valor).equals("0"));
		// The step down sends a second 0x80 frame with this payload.
		assertArrayEquals(bytes(98, 0xFF, 0xFF), dispositivo.recibidas(0x80).get(1));

		android.view.ViewGroup zona0 = (android.view.ViewGroup) vista("p04_zona_0");
		// In a zone row the first child raises the level and the last lowers it; each click sends
		// one 0x6C frame.
		zona0.getChildAt(0).performClick();
		Pruebas.espera(() -> ((TextView) vista("p04_zona_0_valor")).getText().toString().equals("1"));
		zona0.getChildAt(zona0.getChildCount() - 1).performClick();
		Pruebas.espera(() -> ((TextView) vista("p04_zona_0_valor")).getText().toString().equals("0"));
		assertArrayEquals(bytes(102), dispositivo.recibidas(0x6C).get(0));
		assertArrayEquals(bytes(98), dispositivo.recibidas(0x6C).get(1));

		// Zone 3 locked: left out of the master's mask and of its own buttons.
		vista("p04_zona_3_valor").performClick();
		// Clicking zone 3's value locks it, which shows as alpha 0.4; its own button is clicked
		// next but must send nothing.
		assertEquals(0.4f, vista("p04_zona_3").getAlpha(), 0);
		((android.view.ViewGroup) vista("p04_zona_3")).getChildAt(0).performClick();
		// With errorLo set to 0x02, the next master frame must mark zone 1 with its asterisk and
		// leave zone 0 unmarked.
		dispositivo.errorLo = 0x02;
		pulsaJunto(R.id.p04_master_valor, 1);
		Pruebas.espera(() -> dispositivo.recibidas(0x80).size() == 3 && vista("p04_zona_1_asterisco").getVisibility() == View.VISIBLE);
		// The last payload byte differs from the first master frame's 0xFB now that zone 3 is
		// locked.
		assertArrayEquals(bytes(102, 0x03, 0xF3), dispositivo.recibidas(0x80).get(2));
		// No 0x6F frame was recorded, so the locked zone's own button sent nothing.
		assertEquals(0, dispositivo.recibidas(0x6F).size());
		assertEquals(View.VISIBLE, vista("p04_zona_1_asterisco").getVisibility());
		assertEquals(View.INVISIBLE, vista("p04_zona_0_asterisco").getVisibility());
	}

	@Test
	@Config(shadows = SocketPorEquipo.class)
	public void multiAplicaATodosLosEquiposYSusBotonesCambianElEquipoMostrado() throws Exception {
		// The second device is shut down in finally so it cannot outlive a failed assertion.
		DispositivoEms segundo = DispositivoEms.enciende(MACS[1]);
		try {
			abre(2, 0, 2);
			// Two 0x5B frames on the second device mean both slots are connected.
			Pruebas.espera(() -> segundo.recibidas(0x5B).size() >= 2);
			pulsaJunto(R.id.p04_master_valor, 1);
			Pruebas.espera(() -> texto(R.id.p04_master_valor).equals("1") && dispositivo.recibidas(0x80).size() == 1);
			// Without multi, a master step reaches only the slot on display.
			assertEquals(0, segundo.recibidas(0x80).size());

			vista("p04_equipo2").performClick();
			// Showing slot 2 displays its own master level, which is still 0.
			assertEquals("0", texto(R.id.p04_master_valor));
			pantalla.findViewById(R.id.p04_zona_multi).performClick();
			pulsaJunto(R.id.p04_master_valor, 1);
			// With multi on, one step sends a frame to both devices.
			Pruebas.espera(() -> texto(R.id.p04_master_valor).equals("1") && dispositivo.recibidas(0x80).size() == 2 && segundo.recibidas(0x80).size() == 1);
			vista("p04_equipo1").performClick();
			// Slot 1 now reads 2: its own earlier step plus the multi step.
			Pruebas.espera(() -> texto(R.id.p04_master_valor).equals("2"));
		} finally {
			segundo.apaga();
		}
	}

	// Job 8
	@Test
	public void losSelectoresCambianLoQueEnviaLaSiguienteEjecucion() {
		abreConectado(2, 0);
		pantalla.findViewById(R.id.p04_info_programa_nombre).performClick();
		// Program picker progress 1 selects Muscle building.
		aceptaSelector(1);
		assertEquals("Muscle building", texto(R.id.p04_info_programa_nombre));
		// Each pair is a view to click and the bar progress to accept in its picker.
		int[][] selectores = { { R.id.p04_contraccion_valor, 2 }, { R.id.p04_relajacion_valor, 2 }, { R.id.p04_rampa_valor, 10 },
				{ R.id.p04_frecuencia_valor, 48 }, { R.id.p04_pulso_valor, 5 }, { R.id.p04_tiempo_progreso, 599 } };
		for (int[] selector : selectores) {
			pantalla.findViewById(selector[0]).performClick();
			aceptaSelector(selector[1]);
		}
		assertEquals("2.0 s", texto(R.id.p04_contraccion_valor));
		assertEquals("1.0 s", texto(R.id.p04_relajacion_valor));
		assertEquals("1.0 s", texto(R.id.p04_rampa_valor));
		assertEquals("10:00", tiempo());

		pantalla.findViewById(R.id.p04_start_stop).performClick();
		Pruebas.espera(() -> dispositivo.recibidas(0x61).size() == 1);
		// The run frame must carry the values chosen above.
		assertArrayEquals(bytes(0, 10, 0, 2, 0, 50, 1, 44, 0, 0, 0, 0), dispositivo.recibidas(0x61).get(0));
		tick(5);
		Pruebas.espera(() -> dispositivo.recibidas(0x64).size() == 1);
		// tick(5) and tick(3) are 2.5 s and 1.5 s; after them a second 0x61 frame follows and the
		// countdown shows 09:56.
		tick(3);
		Pruebas.espera(() -> dispositivo.recibidas(0x61).size() == 2);
		assertEquals("09:56", tiempo());
	}

	@Test
	public void otroProgramaFijoVuelveAlPulsoProporcional() {
		abreConectado(2, 0);
		pantalla.findViewById(R.id.p04_pulso_valor).performClick();
		aceptaSelector(3);
		pantalla.findViewById(R.id.p04_info_programa_nombre).performClick();
		aceptaSelector(1);
		pantalla.findViewById(R.id.p04_start_stop).performClick();
		Pruebas.espera(() -> dispositivo.recibidas(0x87).size() == 1);
		// Changing program after choosing a fixed pulse must bring back the proportional pulse, so
		// only 0x87 is sent.
		assertEquals(0, dispositivo.recibidas(0x61).size());
	}

	// Job 9
	@Test
	public void alSalirTrasEjecutarSeGuardaUnaSesionPorEquipo() {
		abreConectado(2, 0);
		pantalla.findViewById(R.id.p04_start_stop).performClick();
		// tick(4) runs the session for 2 s, matching the time 2 expected in the saved record.
		tick(4);
		controlador.pause().stop().destroy();
		controlador = null;
		EmsDatabaseHelper base = EmsDatabaseHelper.getsInstance(RuntimeEnvironment.getApplication());
		Pruebas.espera(() -> base.getNumRecsSesiones() == 1);
		SesionDB sesion = base.getSesiones().get(0);
		assertEquals(Arrays.asList("321123", "905", "Definition", MACS[0], 2L),
				Arrays.asList(sesion.entrenador, sesion.cliente, sesion.programa, sesion.mac, sesion.tiempo));
		// Dates are compared as one number, year*10000 + month*100 + day, so the end day can never
		// come before the start day.
		assertTrue(sesion.finAny * 10000L + sesion.finMes * 100 + sesion.finDia >= sesion.iniAny * 10000L + sesion.iniMes * 100 + sesion.iniDia);
		assertEquals(com.obberel.onshape.lib.EmsSerial.getSerial(pantalla), sesion.tabletClave);
	}

	@Test
	public void sinTiempoEjecutadoNoSeGuardaNada() throws Exception {
		abreConectado(2, 0);
		controlador.pause().stop().destroy();
		controlador = null;
		// The pause gives any write from the closing activity time to land before the count is
		// read.
		Thread.sleep(300);
		assertEquals(0, EmsDatabaseHelper.getsInstance(RuntimeEnvironment.getApplication()).getNumRecsSesiones());
	}

	// Job 10
	@Test
	public void elBotonDeSalidaParaLosEquiposYCierraTambienElCliente() {
		Ems00Main.estado_app_cod_cli = "905";
		Ems09IdentCli cliente = Robolectric.buildActivity(Ems09IdentCli.class).setup().get();
		Pruebas.pulsa(cliente, R.string.btn_ok);
		// The intent the client screen started for result is kept, so the session's result can be
		// fed back to it later.
		android.content.Intent sesion = shadowOf(cliente).getNextStartedActivityForResult().intent;
		abreConectado(2, 0);
		pantalla.findViewById(R.id.p04_start_stop).performClick();
		Pruebas.espera(() -> dispositivo.recibidas(0x87).size() == 1);

		pantalla.findViewById(R.id.p04_exe_pro_btn_salir).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(pantalla.getString(R.string.p04_cerrando_conexiones), mensaje());
		Pruebas.espera(() -> dispositivo.recibidas(0x63).size() == 1);
		// 4.2 s of looper time lets the closing-connections dialog run its course until the screen
		// finishes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4200));
		assertTrue(pantalla.isFinishing());

		// Delivering the session screen's result code and intent to the client screen must make it
		// finish as well.
		shadowOf(cliente).receiveResult(sesion, shadowOf(pantalla).getResultCode(), shadowOf(pantalla).getResultIntent());
		assertTrue(cliente.isFinishing());
	}
}
