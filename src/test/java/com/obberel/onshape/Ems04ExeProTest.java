package com.obberel.onshape;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.DispositivoEms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5 to 10: the session screen against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Ems04ExeProTest {

	private static final String[] MACS = { "00:11:22:33:44:55", "00:11:22:33:44:66" };
	private DispositivoEms dispositivo;
	private ActivityController<Ems04ExePro> controlador;
	private Ems04ExePro pantalla;

	@Before
	public void enciende() throws Exception {
		Pruebas.tablet();
		Pruebas.baseDeDatosNueva();
		dispositivo = DispositivoEms.enciende();
	}

	@After
	public void apaga() {
		dispositivo.apaga();
	}

	/** The state the launcher, the trainer, program and client screens and the slots leave. */
	private void abre(int usuario, int programa, int activos) {
		Programas.setNombresProgramas(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.nombres_programas));
		Ems00Main.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		Ems00Main.estado_app_num_usr = usuario;
		Ems00Main.estado_app_num_prog = programa;
		Ems00Main.estado_app_cod_cli = "905";
		Ems00Main.estado_app_seguridad_desactivada = false;
		Ems00Main.estado_app_ts_stop = 0;
		ArrayList<Equipo> equipos = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			equipos.add(i < activos ? new Equipo(i, "ONSHAPE-00" + i + "X" + MACS[i].substring(12).replace(":", ""), MACS[i], true) : new Equipo(i, "Deactivated", "", false));
		}
		Equipos.guardaEquipos(RuntimeEnvironment.getApplication(), equipos);
		controlador = Robolectric.buildActivity(Ems04ExePro.class).setup();
		pantalla = controlador.get();
	}

	private void abreConectado(int usuario, int programa) {
		abre(usuario, programa, 1);
		Pruebas.espera(() -> dispositivo.recibidas(0x5B).size() >= 2 && texto(R.id.p04_info_equipo_estado).equals("STOP"));
	}

	private String texto(int id) {
		return ((TextView) pantalla.findViewById(id)).getText().toString();
	}

	private View vista(String nombre) {
		return pantalla.findViewById(pantalla.getResources().getIdentifier(nombre, "id", pantalla.getPackageName()));
	}

	private String mensaje() {
		return Pruebas.mensaje((AlertDialog) ShadowDialog.getLatestDialog());
	}

	private static int[] bytes(int... valores) {
		return valores;
	}

	private void tick(int veces) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500L * veces));
	}

	private void aceptaSelector(int progreso) {
		AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
		View vista = shadowOf(dialogo).getView();
		Switch proporcional = vista.findViewById(R.id.p03_switch_ancho_prop);
		if (proporcional != null) proporcional.setChecked(false);
		SeekBar barra = vista.findViewById(vista.findViewById(R.id.dlg_picker_seekbar) != null ? R.id.dlg_picker_seekbar : R.id.dlg_sel_picker_seekbar);
		barra.setProgress(progreso);
		dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Job 5
	@Test
	public void conectaElEquipoYMuestraSuEstado() {
		abreConectado(2, 0);
		assertEquals("321123", texto(R.id.p04_cod_usuario));
		assertEquals("905", texto(R.id.p04_cod_cliente));
		assertEquals("ONSHAPE-4455", texto(R.id.p04_equipo1_nombre));
		assertEquals("4455", texto(R.id.p04_equipo1_adress));
		assertEquals("", texto(R.id.p04_equipo2_nombre));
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
}
