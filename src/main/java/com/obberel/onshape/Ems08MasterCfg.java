/*
 * Provides a screen that opens a Bluetooth link to the device chosen on the main screen, reads and
 * writes its info and battery-voltage blocks, and can post its MAC, a date and a free-text note to
 * a web form. Button handlers only fill outgoing buffers and raise request flags on the class-wide
 * EFDevice. Status changes and replies arrive as messages to MasterCfgHandler, which was given to
 * the EFDevice when it was created. The handler routes replies to procesaRespuesta, which copies
 * response buffers into the edit fields, and it routes status changes to activaBotones. Setup must
 * run in order: strings, then views, then the device record. Every pause, destroy or back press
 * tears the link down through paradaTotal.
 */
package com.obberel.onshape;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obberel.onshape.btcontrol.DEFProto;
import com.obberel.onshape.btcontrol.EFDevice;
import com.obberel.onshape.database.EquipoDB;
import com.obberel.onshape.lib.Equipo;
import com.obberel.onshape.lib.Equipos;
import com.obberel.onshape.lib.Idiomas;
import com.obberel.onshape.lib.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

public class Ems08MasterCfg extends Ems__Base {
    /**
     * Holds the only link to the device and is shared by every instance because it is static. It
     * is null until the connect button creates it and again after paradaTotal. procesaRespuesta,
     * enviaComando and conectaDispositivo return early while it is null, so late messages do
     * nothing.
     */
    private static EFDevice mEFDevice = null;
    /**
     * The handler keeps only a weak reference to the activity, so a message queued after the
     * screen is gone finds no activity and is dropped.
     */
    private final MasterCfgHandler mMasterCfgHandler = new MasterCfgHandler(this);
    private Button mBtnConectar;
    private Button mBtnReadBat;
    private Button mBtnGuardarWeb;
    private Button mBtnWriteBat;
    private Button mBtnReadInfo;
    private Button mBtnWriteInfo;
    private EditText mEditFecha;
    private EditText mEditMac;
    private EditText mEditTipoBateria;
    private EditText mEditModoTarifa;
    private EditText mEditElevador;
    private EditText mEditVBatV1;
    private EditText mEditVBatV2;
    private EditText mEditVBatV3;
    private EditText mEditPaginaMemoria;
    private EditText mEditInformacion;
    private TextView mTextEstado;
    /**
     * This is the device record for the selected index. Its MAC is used for the Bluetooth link and
     * for the web post, not the MAC typed into mEditMac.
     */
    Equipo mEquipoActual;
    /**
     * mConectando blocks a second connect press while a link is being set up. mConectado is the
     * button state last applied by activaBotones.
     */
    boolean mConectando;
    boolean mConectado;
    /**
     * Set to "[mac] " in p08_iniciaDispositivo and placed in front of every status line.
     */
    String strEquipoActual;
    /**
     * These are static so the static handler class can read them. They are filled from resources
     * in p08_iniciaVariables on each creation.
     */
    private static String str_conectado;
    private static String str_conectando;
    private static String str_desconectado;
    private static String str_error_a;
    private static String str_error_b;
    private static String str_error_c;
    private static String str_error_timeout;
    /**
     * Values decoded from the last READ_INFO reply. They are only shown on screen, and
     * enviaComando takes its values from the edit fields instead.
     */
    int mPaginaMemoria, mModoTarifa, mTipoBateria, mElevador;
    String mMac;

    public static class MasterCfgHandler extends Handler {
        private final WeakReference<Ems08MasterCfg> mActivity;

        MasterCfgHandler(Ems08MasterCfg activity) {
            mActivity = new WeakReference<Ems08MasterCfg>(activity);
        }

        /**
         * Builds each status line as the device prefix plus the text, for example "[mac] "
         * followed by the connected text.
         */
        void escribeInforme(Ems08MasterCfg activity, String mensaje) {
            String strMensaje = activity.strEquipoActual + mensaje;
            activity.mTextEstado.setText(strMensaje);
        }

        @SuppressLint("HandlerLeak")
        @Override
        public void handleMessage(Message msg) {
            Ems08MasterCfg activity = mActivity.get();
            if (activity != null) {
                Utils.LogD("HANDLER - Recibe mensaje " + msg.what);
                // msg.what is one of the DEFProto status codes. Codes not listed here are logged
                // and ignored.
                switch(msg.what) {
                    // arg1 names the command whose reply has arrived, and procesaRespuesta reads
                    // the matching response buffer.
                    case DEFProto.STCON_MSG_WRITE: // Respuesta del equipo al comando msg.arg1
                        activity.procesaRespuesta(msg.arg1);
                        break;
                    // On each error disconnect the buttons are disabled and the same EFDevice is
                    // asked to connect again. After paradaTotal the device is null, so the retry
                    // does nothing.
                    case DEFProto.STCON_DESCONECTADO_ERROR_A:
                        escribeInforme(activity, str_error_a);
                        activity.activaBotones(false);
                        activity.conectaDispositivo();
                        break;
                    case DEFProto.STCON_DESCONECTADO_ERROR_B:
                        escribeInforme(activity, str_error_b);
                        activity.activaBotones(false);
                        activity.conectaDispositivo();
                        break;
                    case DEFProto.STCON_DESCONECTADO_ERROR_C:
                        escribeInforme(activity, str_error_c);
                        activity.activaBotones(false);
                        activity.conectaDispositivo();
                        break;
                    case DEFProto.STCON_DESCONECTADO_TIMEOUT:
                        Utils.LogD(str_error_timeout);
                        escribeInforme(activity, str_error_timeout);
                        activity.activaBotones(false);
                        activity.conectaDispositivo();
                        break;
                    case DEFProto.STCON_CONECTANDO:
                        String mensaje = str_conectando;
                        // arg1 is shown as a counter only above 1. For example, arg1 = 3 gives the
                        // connecting text followed by " (3)", while arg1 = 1 gives the bare text.
                        if (msg.arg1 > 1) mensaje += " (" + String.valueOf(msg.arg1) + ")";
                        escribeInforme(activity, mensaje);
                        activity.activaBotones(false);
                        break;
                    case DEFProto.STCON_CONECTADO:
                        escribeInforme(activity, str_conectado);
                        // Buttons must be enabled first. The READ_INFO request that follows fills
                        // the info fields without a button press.
                        activity.activaBotones(true);
                        // Lee la informacion del equipo al conectar
                        activity.enviaComando(DEFProto.PROTO_F_READ_INFO);
                        break;
                    case DEFProto.STCON_DESCONECTADO:
                        escribeInforme(activity, str_desconectado);
                        activity.activaBotones(false);
                        break;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The language is switched before the layout is set. p08__MasterCfg then initialises
        // strings, views and the device record.
        setIdioma();
        setContentView(R.layout.p08_master_cfg);
        p08__MasterCfg();
    }

    @Override
    protected void onPause() {
        // Every pause drops the link. When the screen comes back, onCreate does not run again, so
        // the user sees the connect button enabled and must press it.
        paradaTotal();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // If onPause already ran, mEFDevice is null here, so this call only resets the buttons and
        // flags.
        paradaTotal();
        super.onDestroy();
    }

    private void setIdioma() {
        base__cambiaIdiomaLocal(Idiomas.EN);
    }

    void p08__MasterCfg() {
        // The order is required. The handler strings must exist before any message arrives, and
        // p08_iniciaDispositivo writes to mTextEstado and uses str_desconectado, both set by the
        // two calls before it.
        p08_iniciaVariables();
        p08_iniControles();
        p08_iniciaDispositivo();
    }

    private void p08_iniciaVariables() {
        str_conectado = getString(R.string.bt_conectado);
        str_conectando = getString(R.string.bt_conectando);
        str_desconectado = getString(R.string.bt_desconectado);
        str_error_a = getString(R.string.bt_error_a);
        str_error_b = getString(R.string.bt_error_b);
        str_error_c = getString(R.string.bt_error_c);
        str_error_timeout = getString(R.string.bt_error_Timeout);
        // These start false, but p08_iniControles briefly sets mConectado to true so that the
        // first activaBotones(false) applies.
        mConectando = false;
        mConectado = false;
    }

    void p08_iniControles() {
        // Titulo con el nombre del equipo
        TextView tvTitulo = findViewById(R.id.p08_master_cfg_titulo);
        // The selected index is zero-based while the resource names start at 1. Index 0 looks up
        // "equipo1_nombre" and index 2 looks up "equipo3_nombre".
        int resId =  getResources().getIdentifier("equipo" + String.valueOf(Ems00Main.estado_app_num_equipo + 1) + "_nombre", "string", getPackageName());
        String titulo = getString(R.string.p08_master_cfg_titulo) + " [" + getString(resId) + "]";
        tvTitulo.setText(titulo);
        // Carga los controles visuales
        mBtnConectar = findViewById(R.id.p08_boton_conectar);
        mBtnReadBat = findViewById(R.id.p08_boton_read_bat);
        mBtnWriteBat = findViewById(R.id.p08_boton_write_bat);
        mBtnReadInfo = findViewById(R.id.p08_boton_read_info);
        mBtnWriteInfo = findViewById(R.id.p08_boton_write_info);
        mBtnGuardarWeb = findViewById(R.id.p08_boton_guardar_web);
        mConectado = true; // Para que activaBotones(false) aplique los cambios
        activaBotones(false);
        mEditModoTarifa = findViewById(R.id.p08_edit_modo_tarifa);
        mEditTipoBateria = findViewById(R.id.p08_edit_tipo_bateria);
        mEditPaginaMemoria = findViewById(R.id.p08_edit_pagina_memoria);
        mEditElevador = findViewById(R.id.p08_edit_elevador);
        mEditVBatV1 = findViewById(R.id.p08_edit_vbat_v1);
        mEditVBatV2 = findViewById(R.id.p08_edit_vbat_v2);
        mEditVBatV3 = findViewById(R.id.p08_edit_vbat_v3);
        mEditMac = findViewById(R.id.p08_edit_mac);
        mEditFecha = findViewById(R.id.p08_edit_fecha);
        mEditInformacion = findViewById(R.id.p08_edit_informacion);
        mTextEstado = findViewById(R.id.p08_valor_estado);
        // Fecha actual
        Calendar c = Calendar.getInstance();
        // The date field starts as today in dd/MM/yyyy form. The user may edit it, and the text is
        // sent unchanged in the web post.
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        String strFecha = df.format(c.getTime());
        mEditFecha.setText(strFecha);
    }

    private void p08_iniciaDispositivo() {
        // Loads the stored device list and picks the entry at the index chosen on the main screen.
        mEquipoActual = Equipos.cargaEquipos(this).get(Ems00Main.estado_app_num_equipo);
        BluetoothDevice selectedDevice;
        selectedDevice = Ems00Main.mBluetoothAdapter.getRemoteDevice(mEquipoActual.getMac_address());
        // When a device object is found, the status shows "[mac] " plus the disconnected text.
        // Otherwise a toast is shown, the message is logged and the activity finishes. The return
        // leaves only this method, so onCreate still completes.
        if (selectedDevice != null) {
            strEquipoActual = "["  + mEquipoActual.getMac_address() + "] ";
            String texto = strEquipoActual + str_desconectado;
            mTextEstado.setText(texto);
        } else {
            String msg = getResources().getString(R.string.p07_internal_error) + " p08_iniciaDispositivo [" + getResources().getString(R.string.p07_device_not_found) + " " + mEquipoActual.getMac_address() + "]";
            base__showToast(msg, true);
            Utils.LogD(msg);
            finish();
            return;
        }
        // Pauses the calling thread for 100 ms. Here that is the UI thread, because this runs from
        // onCreate.
        try { Thread.sleep(100); }
        catch(InterruptedException e) { e.printStackTrace(); }
    }

    // Evento para ocultar el teclado en pantalla
    private void hideSoftKeyboard () {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void p08_onBtnClick_volver(View view) {
        // paradaTotal runs here and again from onPause after finish. The second call only resets
        // the UI.
        paradaTotal();
        finish();
    }

    public void p08_onBtnClick_conectar(View view) {
        hideSoftKeyboard();
        // Ignores presses while a link is being set up or is already up. mConectando stays true
        // until activaBotones(false) clears it after a disconnect.
        if (mConectando || mConectado) return;
        mConectando = true;
        mBtnConectar.setEnabled(false);
        // Crea la conexion con el dispositivo
        mEFDevice = new EFDevice(0, mMasterCfgHandler);
        mEFDevice.setMAC_ADDRESS(mEquipoActual.getMac_address());
        mEFDevice.ARRANCA(100);
        // Raises isCON on the new device. Progress comes back through STCON_CONECTANDO and
        // STCON_CONECTADO messages.
        conectaDispositivo();
    }

    public void p08_onBtnClick_read_bat(View view) {
        hideSoftKeyboard();
        enviaComando(DEFProto.PROTO_F_READ_BAT);
    }

    public void p08_onBtnClick_write_bat(View view) {
        hideSoftKeyboard();
        try {
            // enviaComando parses every field before it writes any buffer byte or raises the
            // request flag. A bad number therefore leaves the outgoing buffer and flags untouched
            // and only shows the error dialog.
            enviaComando(DEFProto.PROTO_F_WRITE_BAT);
        } catch (NumberFormatException e) {
            base__dlgInfo("Error", e.getMessage());
        }
    }

    public void p08_onBtnClick_read_info(View view) {
        hideSoftKeyboard();
        enviaComando(DEFProto.PROTO_F_READ_INFO);
    }

    public void p08_onBtnClick_write_info(View view) {
        hideSoftKeyboard();
        try {
            // Byte fields accept -128 to 127. For example, a battery type of "200" throws
            // NumberFormatException before anything is queued, and the exception text is shown.
            enviaComando(DEFProto.PROTO_F_WRITE_INFO);
        } catch (NumberFormatException e) {
            base__dlgInfo("Error", e.getMessage());
        }
    }

    /**
     * Needs a working network but no Bluetooth link. The note is cut to its first 200 characters
     * before it is checked and sent.
     */
    public void p08_onBtnClick_write_datos(View view) {
        hideSoftKeyboard();
        if (!isConnected()) {
            base__dlgInfo("Error", "No está conectado a Internet");
            return;
        }
        EquipoDB equipo = new EquipoDB();
        // An id of -1 is sent as equipoid with every post from this screen.
        equipo.id = -1;
        equipo.mac = mEquipoActual.getMac_address();
        equipo.fecha = mEditFecha.getText().toString();
        equipo.info = mEditInformacion.getText().toString();
        if (equipo.info.length() > 200) {
            equipo.info = equipo.info.substring(0,200);
        }
        if (equipo.mac.isEmpty()) {
            base__dlgInfo("Error", "La dirección MAC no pueder estar vacía");
            return;
        }
        // The post runs off the UI thread, and the result is shown in a dialog when it finishes.
        new EnviaPostEquipoAsyncTask().execute(equipo);
    }

    /**
     * Does nothing when the requested state equals mConectado, so callers that need a forced
     * disable first set mConectado to true. Disabling also clears mConectando, which lets the
     * connect button work again.
     */
    private void activaBotones(boolean activar) {
        if (mConectado == activar) return;
        mConectado = activar;
        if (!activar) mConectando = false;
        // Botones funcionales
        mBtnReadBat.setEnabled(activar);
        mBtnWriteBat.setEnabled(activar);
        mBtnReadInfo.setEnabled(activar);
        mBtnWriteInfo.setEnabled(activar);
        // The web-save button is tied to the link state, even though the post itself does not use
        // the link.
        mBtnGuardarWeb.setEnabled(activar);
        // Color de botones
        if (activar) {
            mBtnGuardarWeb.setBackground(ContextCompat.getDrawable(this, R.drawable.ems_selector_btn_white));
            mBtnGuardarWeb.setTextColor(ContextCompat.getColor(this, R.color.colorNegro));
        } else {
            mBtnGuardarWeb.setBackground(ContextCompat.getDrawable(this, R.drawable.ems_shape_btn_disabled));
            mBtnGuardarWeb.setTextColor(ContextCompat.getColor(this, R.color.colorGrisMedio));
        }
        Drawable fondoBoton;
        String textoBoton;
        // Both branches use the green background. Only the label and the enabled state of the
        // connect button change, and it stays disabled while connected.
        if (activar) {
            fondoBoton = ContextCompat.getDrawable(this, R.drawable.ems_selector_btn_green);
            textoBoton = getResources().getString(R.string.p08_boton_conectado);
            mBtnConectar.setEnabled(false);
        } else {
            mBtnConectar.setEnabled(true);
            fondoBoton = ContextCompat.getDrawable(this, R.drawable.ems_selector_btn_green);
            textoBoton = getResources().getString(R.string.p08_boton_conectar);
        }
        mBtnConectar.setBackground(fondoBoton);
        mBtnConectar.setText(textoBoton);
    }

    /* Procesa la respuesta dada por el equipo al ultimo comando enviado
     */
    private void procesaRespuesta(int COMANDO) {
        // Una respuesta que llega tras paradaTotal ya no tiene equipo
        if (mEFDevice == null) return;
        switch (COMANDO) {
            // The three voltages are 16-bit values taken from byte pairs 3-4, 5-6 and 7-8 of the
            // battery reply. The byte order is whatever Utils.ToInt16 applies.
            case DEFProto.PROTO_F_READ_BAT:
                // Voltaje de bateria V1
                int nudVBatV1 = Utils.ToInt16(mEFDevice.BUFF_F_READ_BAT[3], mEFDevice.BUFF_F_READ_BAT[4]);
                // Voltaje de bateria V2
                int nudVBatV2 = Utils.ToInt16(mEFDevice.BUFF_F_READ_BAT[5], mEFDevice.BUFF_F_READ_BAT[6]);
                // Voltaje de bateria V3
                int nudVBatV3 = Utils.ToInt16(mEFDevice.BUFF_F_READ_BAT[7], mEFDevice.BUFF_F_READ_BAT[8]);
                // Muestra los datos en pantalla
                mEditVBatV1.setText(String.valueOf(nudVBatV1));
                mEditVBatV2.setText(String.valueOf(nudVBatV2));
                mEditVBatV3.setText(String.valueOf(nudVBatV3));
                break;
            case DEFProto.PROTO_F_WRITE_BAT:
                String strResultadoWriteBat;
                // A first reply byte of 0 means success, and any other value is reported as an
                // error.
                boolean resultado_write_bat = (mEFDevice.BUFF_F_WRITE_BAT[0] == 0);
                strResultadoWriteBat = strEquipoActual + ((resultado_write_bat) ? "WRITE BAT OK" : "WRITE BAT ERROR");
                mTextEstado.setText(strResultadoWriteBat);
                break;
            // Reply layout as read here: byte 0 is the memory page, 1 is the tariff mode, 2 is the
            // battery type, 3-4 are the elevator, 5 and 6 are the software and hardware versions,
            // 12 bytes from offset 11 are the MAC text, and 23-26 and 27-30 are two four-byte
            // counts.
            case DEFProto.PROTO_F_READ_INFO:
                // try catch para evitar cierre abrupto y recoger datos del problema
                try {
                    // The device-side info fields are filled before the screen fields. If a read
                    // fails, for example on a short buffer, the values already assigned stay and
                    // the toast shows the exception message.
                    mEFDevice.risESTADO_TOT = true;
                    mEFDevice.infoMT = mEFDevice.BUFF_F_READ_INFO[1];
                    mEFDevice.infoVER_SW = mEFDevice.BUFF_F_READ_INFO[5];
                    mEFDevice.infoVER_HW = mEFDevice.BUFF_F_READ_INFO[6];
                    // MAC ADDRESS
                    mEFDevice.infoMAC = Utils.toString(mEFDevice.BUFF_F_READ_INFO, 11, 12);
                    mEFDevice.infoCT = Utils.toLong(mEFDevice.BUFF_F_READ_INFO[23], mEFDevice.BUFF_F_READ_INFO[24], mEFDevice.BUFF_F_READ_INFO[25], mEFDevice.BUFF_F_READ_INFO[26]);
                    mEFDevice.infoCP = Utils.toLong(mEFDevice.BUFF_F_READ_INFO[27], mEFDevice.BUFF_F_READ_INFO[28], mEFDevice.BUFF_F_READ_INFO[29], mEFDevice.BUFF_F_READ_INFO[30]);
                    // Página de memoria
                    mPaginaMemoria = mEFDevice.BUFF_F_READ_INFO[0];
                    // Asigna los datos recibidos
                    mModoTarifa = mEFDevice.BUFF_F_READ_INFO[1];
                    mTipoBateria = mEFDevice.BUFF_F_READ_INFO[2];
                    mElevador = Utils.ToInt16(mEFDevice.BUFF_F_READ_INFO[3], mEFDevice.BUFF_F_READ_INFO[4]);
                    mMac = Utils.toString(mEFDevice.BUFF_F_READ_INFO, 11, 12);
                    // Muestra los datos en pantalla
                    mEditPaginaMemoria.setText(String.valueOf(mPaginaMemoria));
                    mEditModoTarifa.setText(String.valueOf(mModoTarifa));
                    mEditTipoBateria.setText(String.valueOf(mTipoBateria));
                    mEditElevador.setText(String.valueOf(mElevador));
                    mEditMac.setText(mMac);
                } catch (Exception e) {
                    base__showToast(e.getMessage(), true);
                }
                break;
            case DEFProto.PROTO_F_WRITE_INFO:
                String strResultadoWriteInfo;
                // Uses the same rule as WRITE_BAT: a first byte of 0 means the device accepted the
                // block.
                boolean resultado_write_info = (mEFDevice.BUFF_F_WRITE_INFO[0] == 0);
                strResultadoWriteInfo = strEquipoActual + ((resultado_write_info) ? "WRITE INFO OK" : "WRITE INFO ERROR");
                mTextEstado.setText(strResultadoWriteInfo);
                break;
        }
    }

    /**
     * Re-arms the existing device by setting isCON and clearing its info values. Exceptions are
     * swallowed, and a null device is skipped.
     */
    public void conectaDispositivo() {
        try {
            if (mEFDevice == null) return;
            mEFDevice.isCON = true;
            mEFDevice.LIMPIA_VAR_INFO();
        } catch (Exception e) {}
    }

    /**
     * Sends nothing itself. It fills the outgoing buffer where needed and sets the request flag on
     * mEFDevice, and the reply later arrives as STCON_MSG_WRITE carrying this command code.
     */
    public void enviaComando(int COMANDO) {
        String nudMac, txtTipoBateria, txtModoTarifa;
        byte nudTipoBateria, nudModoTarifa;
        String txtElevador, txtPaginaMemoria;
        int nudElevador;
        byte nudPaginaMemoria;
        String txtV1, txtV2, txtV3;
        int nudV1, nudV2, nudV3;
        // Un aviso de conexión que llega tras paradaTotal ya no tiene equipo
        if (mEFDevice == null) return;
        // Dependiendo del comando ...
        switch (COMANDO) {
            case DEFProto.PROTO_F_READ_INFO:
                Utils.LogD("enviaComando: ESTADO_READ_INFO");
                mEFDevice.risREAD_INFO = true;
                break;
            case DEFProto.PROTO_F_READ_BAT:
                Utils.LogD("enviaComando: ESTADO_READ_BAT");
                mEFDevice.risREAD_BAT = true;
                break;
            case DEFProto.PROTO_F_WRITE_INFO:
                // Empty fields become 0. The elevator is parsed as an int while the other three
                // fields must fit in a byte. All four parses run before any buffer write.
                nudMac = mEditMac.getText().toString();
                txtTipoBateria = mEditTipoBateria.getText().toString();
                nudTipoBateria = (txtTipoBateria.isEmpty() ? 0 : Byte.parseByte(txtTipoBateria));
                txtModoTarifa = mEditModoTarifa.getText().toString();
                nudModoTarifa = (txtModoTarifa.isEmpty() ? 0 : Byte.parseByte(txtModoTarifa));
                txtElevador = mEditElevador.getText().toString();
                nudElevador = (txtElevador.isEmpty() ? 0 : Integer.parseInt(txtElevador));
                txtPaginaMemoria = mEditPaginaMemoria.getText().toString();
                nudPaginaMemoria = (txtPaginaMemoria.isEmpty() ? 0 : Byte.parseByte(txtPaginaMemoria));
                // MAC desde la posicion 4
                Utils.StringTO(mEFDevice.BUFFto_F_WRITE_INFO, 4, nudMac);
                // Carga en el buffer los datos introducidos por el usuario
                mEFDevice.BUFFto_F_WRITE_INFO[0] = nudTipoBateria;
                mEFDevice.BUFFto_F_WRITE_INFO[1] = nudModoTarifa;
                Utils.IntTO(mEFDevice.BUFFto_F_WRITE_INFO, 2, nudElevador);
                // F.P.
                mEFDevice.BUFFto_F_WRITE_INFO[16] = 0;
                mEFDevice.BUFFto_F_WRITE_INFO[17] = 0;
                mEFDevice.BUFFto_F_WRITE_INFO[18] = 0;
                mEFDevice.BUFFto_F_WRITE_INFO[19] = 0;
                // PG_MEM
                mEFDevice.BUFFto_F_WRITE_INFO[20] = nudPaginaMemoria;
                // The flag is raised only after the buffer is complete, so a request never carries
                // a partly written block.
                mEFDevice.risWRITE_INFO = true;
                break;
            case DEFProto.PROTO_F_WRITE_BAT:
                // Each voltage field that is left empty is sent as 0.
                txtV1= mEditVBatV1.getText().toString();
                nudV1 = (txtV1.isEmpty() ? 0 : Integer.parseInt(txtV1));
                txtV2= mEditVBatV2.getText().toString();
                nudV2 = (txtV2.isEmpty() ? 0 : Integer.parseInt(txtV2));
                txtV3= mEditVBatV3.getText().toString();
                nudV3 = (txtV3.isEmpty() ? 0 : Integer.parseInt(txtV3));
                // Carga en el buffer los datos introducidos por el usuario
                Utils.IntTO(mEFDevice.BUFFto_F_WRITE_BAT, 0, nudV1);
                Utils.IntTO(mEFDevice.BUFFto_F_WRITE_BAT, 2, nudV2);
                Utils.IntTO(mEFDevice.BUFFto_F_WRITE_BAT, 4, nudV3);
                // F.P.
                mEFDevice.BUFFto_F_WRITE_BAT[6] = 0;
                mEFDevice.BUFFto_F_WRITE_BAT[7] = 0;
                mEFDevice.BUFFto_F_WRITE_BAT[8] = 0;
                mEFDevice.BUFFto_F_WRITE_BAT[9] = 0;
                mEFDevice.risWRITE_BAT = true;
                break;
        }
    }

    protected void paradaTotal() {
        // Stops the device and drops the static reference. Any exception is ignored, so the UI
        // reset below always runs.
        try {
            if (mEFDevice != null) {
                mEFDevice.isCON = false;
                mEFDevice.flagSTOP = true;
                mEFDevice.flagFINAL = true;
                mEFDevice.PARA();
                mEFDevice = null;
            }
        } catch (Exception e) {}
        // Forcing true makes activaBotones(false) disable the buttons even if they were already
        // off. The two resets after it leave both flags false, so connect can be pressed again.
        mConectado = true; // Para que activaBotones(false) aplique los cambios
        activaBotones(false);
        mConectado = false;
        mConectando = false;
    }

    private boolean isConnected() {
        // Returns true only when there is an active network and it reports itself as connected.
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            Utils.LogD("[Ems08MasterCfg] isConnected - Conectado a internet");
            return true;
        }
        Utils.LogD("[Ems08MasterCfg] isConnected - Sin conexión a internet");
        return false;
    }

    /**
     * Builds a form body as key=value pairs joined by "&", with both sides URL-encoded as UTF-8.
     * For example, {"a":"x y","b":1} gives "a=x+y&b=1", and an empty object gives "".
     */
    public String getPostDataString(JSONObject params) throws Exception {

        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<String> itr = params.keys();

        while(itr.hasNext()){

            String key= itr.next();
            Object value = params.get(key);

            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));

        }
        return result.toString();
    }

    /**
     * Returns the MD5 digest as 32 lowercase hex characters. The bytes come from the platform
     * default charset.
     */
    public static String md5(String s) throws NoSuchAlgorithmException {
        MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
        digest.update(s.getBytes());
        byte[] messageDigest = digest.digest();

        // Create Hex String
        StringBuilder hexString = new StringBuilder();
        for (byte aMessageDigest : messageDigest) {
            // Masking with 0xFF stops negative bytes from sign-extending. Padding keeps two digits
            // per byte, so byte -1 becomes "ff" and byte 10 becomes "0a".
            String h = Integer.toHexString(0xFF & aMessageDigest);
            while (h.length() < 2) h = "0" + h;
            hexString.append(h);
        }
        return hexString.toString();
    }


    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground runs on a worker
     * thread. The dialog shown before the post cannot be cancelled.
     */
    private class EnviaPostEquipoAsyncTask extends AsyncTask<EquipoDB, Void, Boolean> {
        ProgressDialog progressDialog = null;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(Ems08MasterCfg.this, "Enviando datos del equipos", "Espere unos segundos...", true, false);
        }

        @Override
        protected Boolean doInBackground(EquipoDB... params) {
            try {
                URL url = new URL("http://registro-equipos.example/equipo_new.php");
                JSONObject postDataParams = new JSONObject();
                postDataParams.put("ebc_android", true);
                postDataParams.put("equipoid", params[0].id);
                postDataParams.put("mac", params[0].mac);
                postDataParams.put("fecha", params[0].fecha);
                postDataParams.put("info", params[0].info);
                // The check value is the MD5 of mac, fecha and info joined with no separator, in
                // that order, over the same values sent in the form.
                postDataParams.put("md5", md5(params[0].mac + params[0].fecha + params[0].info));

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // The connect and read waits are each limited to 10 seconds. A timeout throws and
                // is turned into false.
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(10000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(postDataParams));

                writer.flush();
                writer.close();
                os.close();

                // Only an HTTP 200 body is read. It must be JSON whose "resultado" equals "ok". A
                // missing key or a non-JSON body throws and yields false, and any other status
                // also yields false.
                int responseCode=conn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStreamReader inputStream = new InputStreamReader(conn.getInputStream(), "UTF-8");
                    BufferedReader bufferedReader = new BufferedReader(inputStream);
                    StringBuilder stringBuilder = new StringBuilder();

                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line + "\n");
                    }
                    String strresponse = stringBuilder.toString();
                    // getString throws JSONException when "resultado" is absent, so that case ends
                    // in the catch and returns false.
                    Boolean resultadoOK = new JSONObject(strresponse).getString("resultado").equals("ok");
                    return resultadoOK;
                }
            } catch (Exception e) {
                return false;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean respuesta) {
            if (progressDialog != null) {
                try {
                    // The dialog stays up for at least 500 ms more, and the UI thread is held for
                    // that time.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                progressDialog.dismiss();
            }
            String str;
            // Every path in doInBackground returns true or false, so unboxing here does not meet a
            // null.
            if (respuesta) {
                str = "OK: Datos del equipo transmitidos correctamente";
            } else {
                str = "FAIL: Error transmitiendo datos del equipo";
            }
            base__dlgInfo("Transmisión", str);
            Utils.LogD(str);
        }
    }
}
