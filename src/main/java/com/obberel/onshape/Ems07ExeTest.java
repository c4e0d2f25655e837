/*
 * Runs a two-step Bluetooth test on the equipment in the current slot: connect, read its status,
 * read its info, show the results, then stop. onCreate loads the connection messages into static
 * strings, wires the controls and looks up the device. The start button first creates and starts
 * an EFDevice bound to ExeTestHandler; once the handler reports STCON_CONECTADO, the same button
 * sends the test. Requests are made only by setting flags on the shared EFDevice. Replies come
 * back as STCON_MSG_WRITE messages whose arg1 names the command, and procesaRespuesta chains
 * ESTADO_S into READ_INFO and READ_INFO into finalizarTest. paradaTotal stops and drops the device
 * on pause, on destroy and before each button-driven exit.
 */
package com.obberel.onshape;

import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obberel.onshape.btcontrol.DEFProto;
import com.obberel.onshape.btcontrol.EFDevice;
import com.obberel.onshape.lib.Equipo;
import com.obberel.onshape.lib.Equipos;
import com.obberel.onshape.lib.Idiomas;
import com.obberel.onshape.lib.Utils;

import java.lang.ref.WeakReference;
import java.util.List;

public class Ems07ExeTest extends Ems__Base {

    /////////////////////////////////////////////////////////////////////////////
    // VARIABLES
    /////////////////////////////////////////////////////////////////////////////

    private Equipo mEquipoActual = null;

    /**
     * Static, so it outlives any one instance; it is null until p07_conectar and again after
     * paradaTotal, which is why the methods that use it check for null.
     */
    private static EFDevice mEFDevice = null;

    /**
     * mConectado is set only by the handler on STCON_CONECTADO, mConectando only by p07_conectar;
     * paradaTotal clears both, and together they block a second connect.
     */
    private boolean mConectado = false;
    private boolean mConectando = false;

    /**
     * Static so the static handler can append to it without the activity; p07_iniControles
     * replaces it on each create.
     */
    private static ArrayAdapter<String> mConversacionArrayAdapter;
    private ListView mListViewConversacion;

    private TextView mInforme;
    private ProgressBar mProgress;

    private View mSpace;
    private Button mBtnConfigurarEquipo;
    /**
     * Counts taps on the title; from the seventh tap on, the hidden configure button is shown. It
     * is never reset while the activity lives.
     */
    private int configurar = 0;
    private Button mBtnIniciarTest;
    private Button mBtnCancelarTest;
    private Button mBtnContinuarTest;

    /**
     * Static copies of the localized connection messages, filled in p07_iniciaVariables so the
     * static handler can use them; they stay empty until then.
     */
    private static String str_conectado = "";
    private static String str_conectando = "";
    private static String str_desconectado = "";
    private static String str_error_a = "";
    private static String str_error_b = "";
    private static String str_error_c = "";
    private static String str_error_timeout = "";

    /**
     * Passed to each new EFDevice as the target for its status and reply messages.
     */
    private final ExeTestHandler mHandler = new ExeTestHandler(this);

    /////////////////////////////////////////////////////////////////////////////
    // EVENTOS
    /////////////////////////////////////////////////////////////////////////////

    ////////////////////////////////////////////////////////////////////////////////////////////
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setIdioma();
        setContentView(R.layout.p07_exe_test);

        p07__ExeTest();

    }
    // FIN onCreate


    ////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onPause() {
		// Stopping on pause drops the connection whenever the screen is left, so returning needs a
		// fresh Connect tap.
		paradaTotal();

		super.onPause();
	}
    // FIN onPause


    ////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onDestroy() {
		paradaTotal();

		super.onDestroy();
	}
    // FIN onDestroy




    /////////////////////////////////////////////////////////////////////////////
    // INICIALIZACIÓN
    /////////////////////////////////////////////////////////////////////////////
    private void setIdioma() {
        // Same mapping as the other screens: only en, es, fr and it are recognised, and anything
        // else, or nothing stored, means EN.
        SharedPreferences prefs = getSharedPreferences(getString(R.string.preference_idioma), MODE_PRIVATE);
        String idioma = prefs.getString(getString(R.string.preference_idioma), null);

        if(idioma!=null) {
            if(idioma.equals("en")) {
                base__cambiaIdiomaLocal(Idiomas.EN);
            } else if(idioma.equals("es")) {
                base__cambiaIdiomaLocal(Idiomas.SP);
            } else if(idioma.equals("fr")) {
                base__cambiaIdiomaLocal(Idiomas.FR);
            } else if(idioma.equals("it")) {
                base__cambiaIdiomaLocal(Idiomas.IT);
            } else {
                base__cambiaIdiomaLocal(Idiomas.EN);
            }
        } else {
            base__cambiaIdiomaLocal(Idiomas.EN);
        }
    }
    // ----------------------------------------------------------------------------------------------------------------

    ////////////////////////////////////////////////////////////////////////////////////////////
    void p07__ExeTest() {
        // Order matters: p07_iniciaDispositivo writes to the conversation adapter that
        // p07_iniControles creates, and the strings must be loaded before any handler message.
        p07_iniciaVariables();
        p07_iniControles();
        p07_iniciaDispositivo();
    }
    // FIN ExeTest


    ////////////////////////////////////////////////////////////////////////////////////////////
    private void p07_iniciaVariables() {
        str_conectado = getString(R.string.bt_conectado);
        str_conectando = getString(R.string.bt_conectando);
        str_desconectado = getString(R.string.bt_desconectado);
        str_error_a = getString(R.string.bt_error_a);
        str_error_b = getString(R.string.bt_error_b);
        str_error_c = getString(R.string.bt_error_c);
        str_error_timeout = getString(R.string.bt_error_Timeout);
    }
    // FIN Inicializar variables


    ////////////////////////////////////////////////////////////////////////////////////////////
    void p07_iniControles() {
        TextView tvTitulo = findViewById(R.id.p07_exe_text_titulo);

        String packageName = getPackageName();
        // Slot 0 gives "equipo1_nombre"; the name must exist as a string resource or getString
        // throws.
        int resId = getResources().getIdentifier("equipo" + String.valueOf(Ems00Main.estado_app_num_equipo + 1) + "_nombre", "string", packageName);

        String titulo = getString(R.string.p07_exe_text_titulo) + " [" + getString(resId) + "]";
        tvTitulo.setText(titulo);
        tvTitulo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Taps one to six do nothing visible; tap seven shows the spacer and the configure
				// button, and later taps set the same visibility again.
				configurar++;
                if(configurar >= 7) {
	                mSpace = findViewById(R.id.p07_space_configurar);
	                mSpace.setVisibility(View.VISIBLE);
	                mBtnConfigurarEquipo = findViewById(R.id.p07_boton_configurar);
	                mBtnConfigurarEquipo.setVisibility(View.VISIBLE);
                }
			}
		});

        mBtnIniciarTest = findViewById(R.id.p07_boton_iniciar_test);
        mBtnCancelarTest = findViewById(R.id.p07_boton_cancelar);
        mBtnContinuarTest = findViewById(R.id.p07_boton_ok);

        mListViewConversacion = findViewById(R.id.p07_conversacion);
        mProgress = findViewById(R.id.p07_progress);

        // A fresh adapter is stored in the static field on each create, so handler writes land in
        // this instance's list.
        mConversacionArrayAdapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_back);
        mListViewConversacion.setAdapter(mConversacionArrayAdapter);


        // The button starts as Connect in green; paradaTotal later restores the same text in red.
        mBtnIniciarTest.setText(getString(R.string.p07_conectar));
        mBtnIniciarTest.setBackgroundColor(ContextCompat.getColor(this, R.color.colorVerde));

        mInforme = findViewById(R.id.p07_informe);
    }
    // FIN InicializarControles


    ////////////////////////////////////////////////////////////////////////////////////////////
    private void p07_iniciaDispositivo() {

        List<Equipo> listaEquipos = Equipos.cargaEquipos(this);

        // The shared slot is used as an index into the loaded list, so it must be between 0 and
        // the list size minus 1.
        mEquipoActual = listaEquipos.get(Ems00Main.estado_app_num_equipo);

        // getRemoteDevice needs a well-formed MAC string from the stored equipment.
        BluetoothDevice selectedDevice = Ems00Main.mBluetoothAdapter.getRemoteDevice(mEquipoActual.getMac_address());

        if (selectedDevice == null) {

            // On a null device the user sees the missing address in a toast and the screen closes
            // before any connection is tried.
            String msg = getResources().getString(R.string.p07_internal_error) + "p07_iniciaComunicacion ["+getResources().getString(R.string.p07_device_not_found)+mEquipoActual.getMac_address() + "]";
            base__showToast(msg, true);
            finish();
            return;
        }

        String msg = getResources().getString(R.string.p07_testing_device)+" [" + selectedDevice.getName() + " : " + selectedDevice.getAddress()+"]";
        mConversacionArrayAdapter.add(msg);

        // espera por lo menos 100 ms hasta crear el EFDevice
        try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }

    }
    // FIN iniciaDispositivo



    ////////////////////////////////////////////////////////////////////////////////////////////
    private void p07_conectar() {

        // Repeated taps while connecting or connected return here, so only one EFDevice is created
        // at a time.
        if(mConectado || mConectando) {
            return;
        }

        // The button stays disabled until the handler re-enables it on STCON_CONECTADO, or until
        // paradaTotal runs.
        mBtnIniciarTest.setEnabled(false);

        mConectando = true;

        // The device is bound to this activity's handler, given the equipment's MAC and started;
        // conectaDispositivo then raises isCON to request the connection.
        mEFDevice = new EFDevice(0, mHandler);
        mEFDevice.setMAC_ADDRESS(mEquipoActual.getMac_address());
        mEFDevice.ARRANCA(100);

        conectaDispositivo();

    }
    // FIN conectar

    ////////////////////////////////////////////////////////////////////////////////////////////
    public void p07_onBtnClick_iniciarTest(View v)  {
        // One button, two roles: before the connection it connects, after it starts the test.
        if(!mConectado) {
            p07_conectar();
        } else {
        	iniciarTest();
        }
    }
    // FIN onBtnClick_iniciarTest

    ////////////////////////////////////////////////////////////////////////////////////////////
    public void p07_onBtnClick_continuar(View view) {

        // The device is stopped before the slot is cleared and the screen closes.
        paradaTotal();

        Ems00Main.estado_app_num_equipo = -1;
        finish();
    }
    // FIN onBtnClick_continuar

    ////////////////////////////////////////////////////////////////////////////////////////////
    public void p07_onBtnClick_cancelarTest(View view) {

        // Confirming clears the slot, stops the device and finishes; the negative button has no
        // listener, so it only dismisses and the test goes on.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.p07_exe_text_titulo).setMessage(R.string.p07_cancel_test)
                .setPositiveButton(R.string.p07_dlgCancelarTest, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        Ems00Main.estado_app_num_equipo = -1;

                        paradaTotal();
                        finish();
                    }
                })
                .setNegativeButton(R.string.p07_dlgContinuarTest, null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }
    // FIN onBtnClick_cancelar

    ////////////////////////////////////////////////////////////////////////////////////////////
    public void p07_onBtnClick_configurarEquipo(View view) {

        // The connection is stopped before the configuration screen opens; this activity is not
        // finished, so Back returns here with the button back on Connect.
        paradaTotal();
		
    	Intent inSeleccionarMaster = new Intent(this, Ems08MasterCfg.class);
        startActivity(inSeleccionarMaster);

    }
    // FIN


    ////////////////////////////////////////////////////////////////////////////////////////////
    private void procesaRespuesta(int COMANDO) {

        // COMANDO is the arg1 of an STCON_MSG_WRITE message; other values are ignored.
        switch(COMANDO) {

            // The READ_INFO reply is the info read, the last step; field offsets into
            // BUFF_F_READ_INFO are fixed by the protocol. Success or failure, the test finishes.
            case DEFProto.PROTO_F_READ_INFO:
                try {
	                mEFDevice.risESTADO_TOT = true;
	
	                mEFDevice.infoMT = mEFDevice.BUFF_F_READ_INFO[1];
	                mEFDevice.infoVER_SW = mEFDevice.BUFF_F_READ_INFO[5];
	                mEFDevice.infoVER_HW = mEFDevice.BUFF_F_READ_INFO[6];
	                mEFDevice.infoMAC = Utils.toString(mEFDevice.BUFF_F_READ_INFO, 11, 12);
	
	                mEFDevice.infoCT = Utils.toLong(mEFDevice.BUFF_F_READ_INFO[23], mEFDevice.BUFF_F_READ_INFO[24], mEFDevice.BUFF_F_READ_INFO[25], mEFDevice.BUFF_F_READ_INFO[26]);
	                mEFDevice.infoCP = Utils.toLong(mEFDevice.BUFF_F_READ_INFO[27], mEFDevice.BUFF_F_READ_INFO[28], mEFDevice.BUFF_F_READ_INFO[29], mEFDevice.BUFF_F_READ_INFO[30]);
	
	                // The version reads hardware then software, so hardware 2 with software 5
	                // shows "2.5".
	                String datos = "" + getResources().getString(R.string.modo_tarifa) + ": " + String.valueOf(mEFDevice.infoMT) + "\n"
	                        + getResources().getString(R.string.p07_view)+" " + String.valueOf(mEFDevice.infoVER_HW) + "." + String.valueOf(mEFDevice.infoVER_SW)+"\n"
	                        + "MAC ADDRESS: " + mEFDevice.infoMAC + "\n";
	                datos += getResources().getString(R.string.p07_cont_ttl)+" " + String.valueOf(mEFDevice.infoCT) + "\n";
	                datos += getResources().getString(R.string.p07_cont_partial)+" " + String.valueOf(mEFDevice.infoCP) + "\n";
	                datos += getResources().getString(R.string.p07_pagina_memoria)+" " + String.valueOf(mEFDevice.BUFF_F_READ_INFO[0]) + "\n";
	                mConversacionArrayAdapter.add(datos);
	
                } catch(Exception e) {
                    base__showToast(e.getMessage(), true);
                }

                // Runs even when the parse threw, so the screen always reaches its finished state.
                finalizarTest();
                break;

            // The ESTADO_S reply is the status read. Its values index the name tables, so an
            // out-of-range byte throws, and the catch turns it into a toast. The test then always
            // moves on to the info read.
            case DEFProto.PROTO_F_ESTADO_S:
                try {
	                // Byte 0 indexes NAME_ESTADO and byte 1 NAME_ESTADO_BAT; for example, a status
	                // byte of 1 prints NAME_ESTADO[1].
	                mEFDevice.infoESTADO = mEFDevice.BUFF_F_ESTADO_S[0];
	                mEFDevice.infoESTADO_BAT = mEFDevice.BUFF_F_ESTADO_S[1];
	
	                String datos = getResources().getString(R.string.p07_estado)+" " + DEFProto.NAME_ESTADO[mEFDevice.infoESTADO] + "\n"
	                        + getResources().getString(R.string.p07_bateria)+" " + DEFProto.NAME_ESTADO_BAT[mEFDevice.infoESTADO_BAT] + "\n";
	                mConversacionArrayAdapter.add(datos);

                } catch(Exception e) {
                    base__showToast(e.getMessage(), true);
                }

                enviaComandoTest(DEFProto.PROTO_F_READ_INFO);
                break;

            default:
                break;
        }

    }
    // FIN procesaRespuesta


    ////////////////////////////////////////////////////////////////////////////////////////////
    public static class ExeTestHandler extends Handler {
        /**
         * A weak reference, so a pending message does not keep a finished activity alive; such
         * messages are dropped by the null check below.
         */
        private final WeakReference<Ems07ExeTest> mActivity;

        ExeTestHandler(Ems07ExeTest activity) {
            mActivity = new WeakReference<Ems07ExeTest>(activity);
        }

        void escribeInforme(Ems07ExeTest activity, String mensaje) {
            activity.mInforme.setText(mensaje);
        }

        /**
         * Writes to the static adapter, and skips the write if none has been created yet.
         */
        void escribeConversacion(String mensaje) {
            if(mConversacionArrayAdapter != null) {
                mConversacionArrayAdapter.add(mensaje);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            Ems07ExeTest activity = mActivity.get();

            if (activity != null) {

                Utils.LogD("HANDLER - Recibe mensaje "+String.valueOf(msg.what));

                switch (msg.what) {

                    case DEFProto.STCON_CONECTANDO:

                        Utils.LogD("HANDLER - Recibe mensaje conectando");

                        String mensaje = str_conectando;
                        // arg1 values above 1 are appended in parentheses, so arg1 3 shows the
                        // connecting text followed by " (3)".
                        if(msg.arg1 > 1) {
                            mensaje += " (" + String.valueOf(msg.arg1) + ")";
                        }
                        escribeInforme(activity, mensaje);

                        break;

                    case DEFProto.STCON_CONECTADO:

                        Utils.LogD("HANDLER - Recibe mensaje conectado");

                        escribeInforme(activity, str_conectado);

                        // Setting mConectado switches the start button to its send-test role.
                        activity.mConectado = true;

                        activity.mBtnIniciarTest.setEnabled(true);
                        activity.mBtnIniciarTest.setText(activity.getString(R.string.p07_boton_enviar_orden));
                        activity.mBtnIniciarTest.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorVerde));

                        break;


                    case DEFProto.STCON_MSG_WRITE:
                        // arg1 carries the command whose reply has arrived.
                        activity.procesaRespuesta(msg.arg1);
                        break;

                    // The error and timeout states re-arm the connection so the device retries on
                    // its own.
                    case DEFProto.STCON_DESCONECTADO_ERROR_A:
                        escribeInforme(activity, str_error_a);
                        activity.conectaDispositivo();
                        break;
                    case DEFProto.STCON_DESCONECTADO_ERROR_B:
                        escribeInforme(activity, str_error_b);
                        activity.conectaDispositivo();
                        break;
                    case DEFProto.STCON_DESCONECTADO_ERROR_C:
                        escribeInforme(activity, str_error_c);
                        activity.conectaDispositivo();
                        break;


                    case DEFProto.STCON_DESCONECTADO_TIMEOUT:

                        escribeInforme(activity, str_error_timeout);
                        activity.conectaDispositivo();
                        break;


                    // A plain disconnect is only reported; unlike the error cases, it does not
                    // re-arm the connection.
                    case DEFProto.STCON_DESCONECTADO:
                        escribeInforme(activity, str_desconectado);
                        break;

                    default:
                        break;
                }
            }
        }
    }
    // FIN Handler


    ////////////////////////////////////////////////////////////////////////////////////////////
    public void conectaDispositivo() {
       
    	try {
            // With no device, as after paradaTotal, a re-arm from a late handler message does
            // nothing; any exception is swallowed.
            if (mEFDevice == null) { return; }

            mEFDevice.isCON = true;
            mEFDevice.LIMPIA_VAR_INFO();
            
        } catch (Exception e) { }
    }
    // FIN conectaDispositivo


    ////////////////////////////////////////////////////////////////////////////////////////////
    public void iniciarTest() {
        // The request is only flagged here; the reply arrives through the handler as
        // STCON_MSG_WRITE.
        enviaComandoTest(DEFProto.PROTO_F_ESTADO_S);

        // The button, the list and the progress bar stay in this state until finalizarTest
        // reverses them.
        mBtnIniciarTest.setEnabled(false);

        mListViewConversacion.setVisibility(View.INVISIBLE);
        mProgress.setVisibility(View.VISIBLE);

        mInforme.setVisibility(View.VISIBLE);
    }
    // FIN iniciarTest


    ////////////////////////////////////////////////////////////////////////////////////////////
    public void enviaComandoTest(int COMANDO) {

        // Commands after paradaTotal only log and return.
        if (mEFDevice == null) {
            Utils.LogD("enviaComando - mEFDevice null");
            return;
        }

        switch (COMANDO) {

            case DEFProto.PROTO_F_ESTADO_S:
                Utils.LogD("enviaComando: ESTADO_S");
                // Each request clears the other request's flag, so only one of ESTADO_S and
                // READ_INFO is raised at a time.
                mEFDevice.risREAD_INFO = false;
                mEFDevice.risESTADO_S = true;
                break;

            case DEFProto.PROTO_F_READ_INFO:
                Utils.LogD("enviaComando: ESTADO_READ_INFO");
                mEFDevice.risESTADO_S = false;
                mEFDevice.risREAD_INFO = true;
                break;

            // Any other command clears the info request and ends the test.
            default:
                mEFDevice.risREAD_INFO = false;
                finalizarTest();
                break;

        }
    }
    // FIN enviaComando


    ////////////////////////////////////////////////////////////////////////////////////////////
    public void finalizarTest() {

        // Start and Cancel are replaced by Continue, the results list returns, the progress bar
        // and status line are hidden, and only then is the device stopped.
        mBtnIniciarTest.setVisibility(View.GONE);
        mBtnCancelarTest.setVisibility(View.GONE);
        mBtnContinuarTest.setVisibility(View.VISIBLE);

        mListViewConversacion.setVisibility(View.VISIBLE);
        mProgress.setVisibility(View.INVISIBLE);

        mInforme.setVisibility(View.GONE);

        paradaTotal();


    }
    // FIN finalizarTest


    ////////////////////////////////////////////////////////////////////////////////////////////
    protected void paradaTotal() {

        try {

            // The device's flags are set before PARA, and the field is nulled afterwards so later
            // calls that check for null do nothing.
            if (mEFDevice != null) {

                mEFDevice.isCON = false;
                mEFDevice.flagSTOP = true;
                mEFDevice.flagFINAL = true;

                mEFDevice.PARA();

                mEFDevice = null;
            }

            // Clearing both flags lets the next Connect tap build a new device; the button goes
            // back to Connect in red.
            mConectado = false;
            mConectando = false;

            mBtnIniciarTest.setEnabled(true);
            mBtnIniciarTest.setText(getString(R.string.p07_conectar));
            mBtnIniciarTest.setBackgroundColor(ContextCompat.getColor(this, R.color.colorRojo));

        } catch (Exception e) { }

    }
    // FIN

}
