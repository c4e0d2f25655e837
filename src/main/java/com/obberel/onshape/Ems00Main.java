/*
 * Launcher activity whose public static fields hold the session state that the other screens
 * share: user, program, device, client code, safety flag, stop time and Bluetooth adapter.
 * onCreate finishes at once when the EMS_FORZAR_SALIDA extra is set. Otherwise it shows the layout
 * and runs p00__Main, which loads the program names, fetches the Bluetooth adapter and starts
 * EmsDBService, then checks the screen and after that the activation. A failed screen check shows
 * the abandon dialog and skips the activation check. A failed activation check opens a dialog that
 * reopens until a code is accepted. The buttons open program selection, device configuration or
 * help, or ask before exiting.
 */
package com.obberel.onshape;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.obberel.onshape.lib.EmsSerial;
import com.obberel.onshape.lib.Programas;
import com.obberel.onshape.service.EmsDBService;

/**
 * Launcher. Holds the state every screen reads and writes, checks the screen and the activation,
 * and opens the other screens.
 */
public class Ems00Main extends Ems__Base {
	// Estado de la aplicación compartido por todas las pantallas
	public static int				estado_app_num_usr					= -1;
	/**
	 * Position of the program picked in Ems02SelPro's list, written on each tap there; -1 until a
	 * program is picked.
	 */
	public static int				estado_app_num_prog					= -1;
	public static int				estado_app_num_equipo				= -1;
	public static String			estado_app_cod_cli					= "";
	public static String			estado_app_traza_ejecucion			= "";
	public static boolean			estado_app_seguridad_desactivada	= false;
	/**
	 * Wall-clock milliseconds of the last session stop; 0 means no stop yet. Ems04ExeProTest moves
	 * it back by 120000 to satisfy the two-minute wait of program 5.
	 */
	public static long				estado_app_ts_stop					= 0;
	/**
	 * Filled in p00__Main; getDefaultAdapter returns null on hardware without Bluetooth, so
	 * readers must allow for null.
	 */
	public static BluetoothAdapter	mBluetoothAdapter					= null;

	// ***********************************************
	@Override
	protected void onCreate(Bundle savedInstanceState)
	// ***********************************************
	{
		// The exit extra is checked before setContentView, so a forced exit never builds the
		// layout, starts the service or shows the activation dialog.
		super.onCreate(savedInstanceState);

		// base__stopApp vuelve aquí con el extra para cerrar la aplicación
		if (getIntent().getBooleanExtra(EMS_FORZAR_SALIDA, false)) {
			finish();
			return;
		}

		setContentView(R.layout.p00_main);
		p00__Main();
	}

	// ***********************************************
	private void p00__Main()
	// ***********************************************
	{
		// Program names must be set before any screen calls Programas.cargaProgramas; tests that
		// skip the launcher set them by hand for this reason.
		Programas.setNombresProgramas(getResources().getStringArray(R.array.nombres_programas));
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		startService(new Intent(this, EmsDBService.class));

		// The screen check runs first and returns early, so on a screen that is too small the
		// activation dialog never stacks on the abandon dialog.
		if (!base__pantallaCorrecta(this)) {
			base__dlgAbandonar(getString(R.string.dlg_abandonar_titulo_cerrando_aplicacion), getString(R.string.p00_pantalla_pequena));
			return;
		}

		if (!EmsSerial.compruebaL1(this)) {
			// Reached only when no valid activation is stored.
			p00_pideActivacion();
		}
	}

	// ***********************************************
	private void p00_pideActivacion()
	// ***********************************************
	{
		// Each call builds a new EditText, so a retry starts with an empty field.
		final EditText etCodigo = new EditText(this);

		// Sin botón de cancelar: sólo un código aceptado cierra la petición
		new AlertDialog.Builder(this).setTitle(R.string.p00_activacion_titulo).setMessage(getString(R.string.p00_activacion_texto, EmsSerial.getSerial(this)))
				.setView(etCodigo).setPositiveButton(R.string.p00_activacion_btn, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Trimming keeps pasted leading or trailing spaces from failing an
						// otherwise valid code.
						String codigo = etCodigo.getText().toString().trim();
						if (EmsSerial.compruebaCodigoL1(Ems00Main.this, codigo)) {
							// Storing the code makes the next launch pass compruebaL1; the dialog
							// itself is closed by the positive button's default dismissal.
							EmsSerial.almacenaL1(codigo, Ems00Main.this);
						}
						else {
							base__showToast(getString(R.string.p00_activacion_mal), true);
							// The positive button has already dismissed this dialog, so a rejected
							// code opens a fresh one; with no cancel option, the loop ends only on
							// a valid code.
							p00_pideActivacion();
						}
					}
				}).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).show();
	}

	// ***********************************************
	public void p00_onClickBtn_programas(View view)
	// ***********************************************
	{
		startActivity(new Intent(this, Ems02SelPro.class));
	}

	// ***********************************************
	public void p00_onClickBtn_equipos(View view)
	// ***********************************************
	{
		startActivity(new Intent(this, Ems05CfgEq.class));
	}

	// ***********************************************
	public void p00_onClickBtn_ayuda(View view)
	// ***********************************************
	{
		startActivity(new Intent(this, Ems11Help.class));
	}

	// ***********************************************
	public void p00_onClickBtn_salir(View view)
	// ***********************************************
	{
		// Exit asks for confirmation first and does not finish here.
		base__dlgPreguntaSalir();
	}

}
