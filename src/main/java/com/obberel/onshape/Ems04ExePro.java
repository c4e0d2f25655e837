/*
 * Drives a timed programme of alternating contraction and relaxation phases on up to four
 * multi-channel devices, each addressed by MAC address, from a single screen. Startup loads the
 * chosen programme and the saved device list, fills the device tiles and marks devices for
 * connection one slot at a time. A half-second timer counts the session down and switches between
 * phases. Outgoing control works by filling buffers and raising request flags on each EFDevice.
 * Incoming connection states and command replies arrive through ExeProgHandler and update the
 * per-device zone values, master level, battery and error dots. Pausing the activity saves one
 * session record per device and shuts the devices down; the back button shuts down and then
 * finishes with a result.
 */
package com.obberel.onshape;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obberel.onshape.btcontrol.DEFProto;
import com.obberel.onshape.btcontrol.EFDevice;
import com.obberel.onshape.customviews.EmsProgressView;
import com.obberel.onshape.database.EmsDatabaseHelper;
import com.obberel.onshape.database.SesionDB;
import com.obberel.onshape.lib.ApplicationError;
import com.obberel.onshape.lib.Cons;
import com.obberel.onshape.lib.EmsSerial;
import com.obberel.onshape.lib.Equipo;
import com.obberel.onshape.lib.Equipos;
import com.obberel.onshape.lib.Programa;
import com.obberel.onshape.lib.Programas;
import com.obberel.onshape.lib.Usuario;
import com.obberel.onshape.lib.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Startup failures go through the base class's base__logError, base__dlgException and
 * base__dlgAbandonar. Every array sized CANT_EQUIPOS is indexed by device slot 0..3, and
 * mNumEquipoActual selects which slot the panel shows.
 */
public class Ems04ExePro extends Ems__Base {

    /**
     * This is built as the activity is constructed, so it already exists when iniDatosEquipos
     * passes it to every EFDevice it creates.
     */
    private final ExeProgHandler mHandler = new ExeProgHandler(this);
    /**
     * The activity is held through a WeakReference, so queued messages do not keep a finished
     * screen reachable. A message that arrives after the activity has been collected is dropped by
     * the null check.
     */
    public static class ExeProgHandler extends Handler {
        private final WeakReference<Ems04ExePro> mActivity;
        ExeProgHandler(Ems04ExePro activity) { mActivity = new WeakReference<>(activity); }

        @Override
        public void handleMessage(Message msg) {
            int ERROR;
            int INDEX;
            int COMANDO;
            final Ems04ExePro activity = mActivity.get();
            if (activity != null) {
                switch (msg.what){
                    // A slot already marked in mConectado has connected before, so this is a
                    // reconnection. Its channels restart at the reduced INI_VALOR level, and if
                    // the programme is running (iEstado 2) the run command is queued again. On a
                    // first connection only the mark is set.
                    case DEFProto.STCON_CONECTADO:
                        INDEX = msg.arg2;
                        activity.enviarMensajeNoConectado(INDEX,false);
                        if (activity.getConectado(INDEX)){
                            // Failures here are logged and not rethrown, so the rest of the case
                            // still runs and frees the connect slot.
                            try { activity.fijaIniCanales(INDEX,true); } catch (Exception e) { Utils.LogD("STCON_CONECTADO - fijaIniCanales" + INDEX, e); }
                            if (activity.iEstado == 2) {
                                activity.runALL();
                            }
                        }
                        else {
                            activity.setConectado(INDEX,true);
                        }
                        // The slot must be freed before conectaSiguienteDispositivo runs, because
                        // that method returns at once while mConectando is not -1.
                        if (activity.mConectando == INDEX) activity.mConectando=-1;
                        activity.muestraEstadoConexion(INDEX);
                        // Passing this index starts the search at the next slot. For example,
                        // index 1 tries 2, 3, 0 and then 1.
                        try { activity.conectaSiguienteDispositivo(INDEX);} catch (Exception e) { Utils.LogD("STCON_CONECTADO - conectaSiguienteDispositivo " + INDEX);}

                        break;
                    // A plain disconnect frees the slot and shows the spinner, but unlike the
                    // failure states it does not start connecting another device.
                    case DEFProto.STCON_DESCONECTADO:
                        INDEX = msg.arg2;
                        if (activity.mConectando == INDEX) activity.mConectando = -1;
                        activity.muestraEstadoConexion(INDEX);
                        activity.enviarMensajeNoConectado(INDEX,true);
                        break;
                    // The timeout and the three error states are connection failures. Each one
                    // frees the slot, shows the spinner and moves on to the next device, so that
                    // one failing unit does not block the others.
                    case DEFProto.STCON_DESCONECTADO_TIMEOUT:
                        ERROR = msg.arg1;
                        INDEX = msg.arg2;
                        activity.enviarMensajeNoConectado(INDEX, true);
                        if (activity.mConectando == INDEX) activity.mConectando = -1;
                        activity.muestraEstadoConexion(INDEX);
                        try { activity.conectaSiguienteDispositivo(INDEX);} catch (Exception e) {Utils.LogD("STCON_DESCONECTADO_ERROR_TIMEOUT - conectaSiguienteDispositivo " + INDEX);}
                        // The error code in arg1 is only logged. Every failure state is handled
                        // the same way whatever its code.
                        Utils.LogI("HANDLER - DESCONECTADO_TIMEOUT- ERROR:" + ERROR + " - INDEX:" + INDEX);
                        break;
                    case DEFProto.STCON_DESCONECTADO_ERROR_A:
                        ERROR = msg.arg1;
                        INDEX = msg.arg2;
                        activity.enviarMensajeNoConectado(INDEX,true);
                        if (activity.mConectando == INDEX) activity.mConectando=-1;
                        activity.muestraEstadoConexion(INDEX);
                        try { activity.conectaSiguienteDispositivo(INDEX);} catch (Exception e) {Utils.LogD("STCON_DESCONECTADO_ERROR_A - conectaSiguienteDispositivo " + INDEX);}
                        Utils.LogI("HANDLER - DESCONECTADO_ERROR_A - ERROR:" + ERROR + " - INDEX:" + INDEX);
                        break;
                    case DEFProto.STCON_DESCONECTADO_ERROR_B:
                        ERROR = msg.arg1;
                        INDEX = msg.arg2;
                        activity.enviarMensajeNoConectado(INDEX,true);
                        if (activity.mConectando == INDEX) activity.mConectando=-1;
                        activity.muestraEstadoConexion(INDEX);
                        try { activity.conectaSiguienteDispositivo(INDEX);} catch (Exception e) {Utils.LogD("STCON_DESCONECTADO_ERROR_B - conectaSiguienteDispositivo " + INDEX);}
                        Utils.LogI("HANDLER - DESCONECTADO_ERROR_B - ERROR:" + ERROR + " - INDEX:" + INDEX);
                        break;
                    case DEFProto.STCON_DESCONECTADO_ERROR_C:
                        ERROR = msg.arg1;
                        INDEX = msg.arg2;
                        activity.enviarMensajeNoConectado(INDEX,true);
                        if (activity.mConectando == INDEX) activity.mConectando=-1;
                        activity.muestraEstadoConexion(INDEX);
                        try { activity.conectaSiguienteDispositivo(INDEX);} catch (Exception e) {Utils.LogD("STCON_DESCONECTADO_ERROR_C - conectaSiguienteDispositivo " + INDEX);}
                        Utils.LogI("HANDLER - DESCONECTADO_ERROR_C - ERROR:" + ERROR + " - INDEX:" + INDEX);
                        break;
                    // While connecting, only the spinner and the tile colour change; the connect
                    // slot stays taken.
                    case DEFProto.STCON_CONECTANDO:
                        INDEX = msg.arg2;
                        activity.enviarMensajeNoConectado(INDEX,true);
                        activity.muestraEstadoConexion(INDEX);
                        break;
                    // arg1 is matched against the PROTO_F_ constants in procesaRespuesta, which
                    // reads the reply bytes from that device's buffers.
                    case DEFProto.STCON_MSG_WRITE: //Respuesta a un comando
                        COMANDO = msg.arg1;
                        INDEX = msg.arg2;
                        activity.procesaRespuesta(COMANDO,INDEX);
                        break;
                    // A retry only shows the spinner; mConectando is left unchanged.
                    case DEFProto.STCON_REINTENTA_CONEXION:
                        INDEX = msg.arg2;
                        activity.enviarMensajeNoConectado(INDEX,true);
                        break;
                }
            }
        }
    }

    //Constantes
    static byte INI_VALOR = 5;      //VALOR INICIAL DE LOS CANALES AL RECONECTAR
    /**
     * Upper limit for zone and master values, in the same units as mZonaValor. Incrementing stops
     * at this value, and fijaIniCanales and updateMaster clamp to it.
     */
    private static byte MAX_VALOR = 50;     //VALOR MAXIMO QUE SE PUEDE ENVIAR
    /**
     * Device values are these user units times two. A zone of 12 is sent as 24, and a reply of 24
     * reads back as 12 by integer division; a reply of 25 would also read back as 12.
     */
    private static byte MULTIPLICA_VALOR = 2;   //FACTOR POR EL QUE SE MULTIPLICAN LOS VALORES ENVIADOS

    //Timer
    public boolean PrimeraVezEstadoToT = true;
    /**
     * Number of device slots, used by every per-device array and loop. mConectado and the zone
     * lock and error tables have one row more than this.
     */
    private final int CANT_EQUIPOS = 4;

    //Estado de todos los equipos de la sesión
    private final EFDevice[] mEFDevices = new EFDevice[CANT_EQUIPOS];
    /**
     * timerRunnable checks this on every tick, and clearing it ends the tick chain after the
     * current run. The parameter dialogs also refuse to open while it is true.
     */
    boolean mTimerEnabled = false;
    /**
     * This is the tick period in ms. functionTimer subtracts a fixed 0.5 s per tick from fIMS on
     * its own, so this value and that constant must change together or the clock drifts from real
     * time.
     */
    int mIncrementoTimer = 500;     //0.5 segundos = 500 ms
    /**
     * Programme length in minutes. iniDatosPrograma replaces it with the value DEFProto gives for
     * the programme id, and PrintTime25M scales its progress against it.
     */
    int mMinutosPrograma = 25;
    Programa mProgramaActual = null;
    /**
     * The slot whose values the panel shows. It stays -1 until iniDatosEquipos picks the first
     * active device.
     */
    int mNumEquipoActual = -1;
    boolean mIsAuto = false;
    /**
     * Contraction and relaxation lengths in seconds as floats. The timer works with the
     * millisecond copies in iContraccion and iDescanso.
     */
    float mContraccionActual = 0;
    float mRelajacionActual = 0;
    int mFrecuenciaActual = 0;
    int mPulsoActual = 0;
    int mRampaActual = 0;
    /**
     * Set to true the first time a slot connects, so that later STCON_CONECTADO messages for that
     * slot are handled as reconnections. This class only ever sets entries, never clears them.
     */
    boolean[] mConectado = { false, false, false, false, false };

    //Variables para pintar
    int iEstado = 0;        //estado del cronometro
    /**
     * Seconds left, counted down by 0.5 per tick. It starts at the programme length less one
     * second, so 25 minutes gives 1499.
     */
    float fIMS = 0;         //tiempo restante
    /**
     * Seconds actually run, increased by 0.5 per running tick and never reset in this class.
     * almacenaDatosSesiones saves it, rounded, as the session time.
     */
    float fIMSTranscurrido = 0; //tiempo transcurrido
    int iFrecuencia = 0;
    int iPulso = 0;
    int iRampa = 0;
    /**
     * iDescanso and iContraccion are phase lengths in ms. The _p fields hold how far the current
     * phase has run, also in ms.
     */
    int iDescanso = 0;
    int iDescanso_p = 0;
    int iContraccion = 1;
    int iContraccion_p = 0;
    /**
     * True during contraction and false during relaxation. Zone and master changes are refused
     * while a running programme is in relaxation.
     */
    boolean in_iContraccion = false;
    /**
     * When set, zone, lock and master commands go to every connected device instead of only
     * mNumEquipoActual.
     */
    boolean iMulti = false;

    //PULSO PROPORCIONAL
    boolean modoPulseForte = false;

    //Programa Automatico
    byte[] iMastersAuto = new byte[6];
    /**
     * Minute marks at which each auto step fires, paired by index with iMastersAuto.
     * iniDatosPrograma replaces both with the programme's own arrays.
     */
    float[] iMinutosAuto = new float[6];
    /**
     * Starting channel values for auto programmes, with locked zones set to 0.
     */
    byte[] iautoValores = new byte[10];

    //Valores controles del programa mostrandose en pantalla
    byte[] mMasterValor = new byte[CANT_EQUIPOS];
    /**
     * Pending master step for each device. incrementaMCH and decrementaMCH set it, and it is added
     * to mMasterValor when the next reply from that device arrives. While it is non-zero for the
     * shown device, the master buttons do nothing.
     */
    int[] mMasterCambio = new int[CANT_EQUIPOS];
    /**
     * Zone levels per device in user units. They are overwritten from device replies and cleared
     * when the programme is stopped.
     */
    int[][] mZonaValor = new int[CANT_EQUIPOS][10];
    /**
     * Lock flag per device and zone; zone 2 starts locked on every row. Locked zones are skipped
     * by the zone buttons, left out of the master mask, and set to 0 for auto programmes.
     */
    boolean[][] mZonaBloqueo = {
            {false,false,true,false,false,false,false,false,false,false},
            {false,false,true,false,false,false,false,false,false,false},
            {false,false,true,false,false,false,false,false,false,false},
            {false,false,true,false,false,false,false,false,false,false},
            {false,false,true,false,false,false,false,false,false,false},
    };
    /**
     * Red-dot error flags per device and zone. They are set from reply error bits or from a
     * channel value of 255, and cleared when the user changes that zone or the master.
     */
    boolean[][] mZonaError = {
            {false,false,false,false,false,false,false,false,false,false},
            {false,false,false,false,false,false,false,false,false,false},
            {false,false,false,false,false,false,false,false,false,false},
            {false,false,false,false,false,false,false,false,false,false},
            {false,false,false,false,false,false,false,false,false,false},
    };

    /**
     * One session record for each slot that has a MAC, built at startup and written to the
     * database on pause. Slots without a MAC hold null.
     */
    SesionDB[] mSesiones = new SesionDB[CANT_EQUIPOS];

    //HANDLES
    private View[] mCuadroEquipoView = new View[CANT_EQUIPOS];
    private ImageView[][] mCuadroEquipoBateriaImg = new ImageView[CANT_EQUIPOS][3];
    private TextView[] mCuadroEquipoNombreTxt = new TextView[CANT_EQUIPOS];
    private TextView[] mCuadroEquipoAddressTxt = new TextView[CANT_EQUIPOS];
    private TextView mCodUsuarioTxt;
    private TextView mCodClienteTxt;
    private TextView mInfoEquipoNumeroTxt;
    private TextView mInfoEquipoEstadoTxt;
    private TextView mInfoProgramaNombreTxt;
    private TextView mContraccionTxt;
    private TextView mRelajacionTxt;
    private TextView mRampaTxt;
    private TextView mFrecuenciaTxt;
    private TextView mPulsoTxt;
    /**
     * The zone widgets are indexed 0..9 and found by names built from the zone number in
     * asignaControles.
     */
    private LinearLayout[] mZonaView = new LinearLayout[10];
    private TextView[] mZonaTxt = new TextView[10];
    private TextView[] mZonaAnchoPulsoTxt = new TextView[10];
    private ImageView[] mZonaPuntoRojo = new ImageView[10];
    private TextView mMasterTxt;
    private EmsProgressView mContraccionProgreso;
    private EmsProgressView mTiempoProgreso;
    private ImageButton mMultiBtn;
    private ProgressDialog mDialogFinal = null;
    private ProgressDialog mDialogInicial = null;
    /**
     * Stops a second back-button press while the closing sequence is already running.
     */
    private boolean saliendo = false;

    /**
     * Milliseconds before the loading dialog hides itself.
     */
    private final int TIEMPO_DLG_INICIAL = 2500;
    /**
     * Milliseconds between starting paradaTotal and finishing the activity.
     */
    private final int TIEMPO_DLG_FINAL = 4200;

    /**
     * The slot currently being connected, or -1 for none. Only one device is marked for connection
     * at a time, and conectaSiguienteDispositivo does nothing while this is set.
     */
    public volatile int mConectando = -1; //(-1 ninguno conectando, valor = indice del equipo conectando)

    //Cronometro para el modo automatico
    private int estadoEjecucion = 0;
    /**
     * Seconds on the auto programme's clock. It is compared against each iMinutosAuto entry times
     * 60.
     */
    float   fIMSAuto = 0;
    /**
     * Index of the next auto step to apply; it moves forward by one each time a step fires.
     */
    int     iPosProgramaAuto = 0;
    /**
     * Master level of the previous auto step. Later steps send only the difference from it.
     */
    byte    iMasterOld = 0;
    byte    iMasterNew = 0;


    /**
     * Created on the main thread, so functionTimer and the UI updates it makes run there.
     */
    Handler timerHandler = new Handler();

    /**
     * Each run performs one timer step and posts itself again after mIncrementoTimer ms, and it
     * keeps going until mTimerEnabled becomes false.
     */
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
                if (mTimerEnabled) {
                    functionTimer();
                    timerHandler.postDelayed(this, mIncrementoTimer);
                }
        }
    };

    public Ems04ExePro() {}

    /**
     * Pair returned by PrintTime25M: a progress value and the time as mm:ss text.
     */
    public class Retorno {
        Retorno(int valor1, String texto1){
            valor = valor1;
            texto = texto1;
        }
        int valor;
        String texto;
    }

    /**
     * Clamps the input to the programme length, splits it into minutes and seconds, and scales it
     * to progress out of about 1000. With 25 minutes, 750 s gives 750000 / 1499 = 500 and the text
     * 12:30. Any input past 1500 s is clamped, which gives 1000 and 25:00.
     */
    public Retorno PrintTime25M(int segundos)
    {
        int Min,Seg,valor;
        String texto;
        if(segundos>=(mMinutosPrograma*60)) segundos = (mMinutosPrograma*60);

        Min = segundos/60;
        Seg = segundos%60;

        // Dividing by one second less than the full length makes the starting count, fIMS = 1499,
        // map to exactly 1000.
        valor = (segundos*1000)/((mMinutosPrograma*60)-1);
        texto = String.format(Locale.getDefault(),"%02d:%02d",Min,Seg);

        return new Retorno(valor,texto);
    }

    public boolean getConectado(int equipo){
        return mConectado[equipo];
    }

    public void setConectado(int equipo, boolean estado){
        mConectado[equipo]=estado;
    }

    /**
     * Finds the spinner by the generated id p04_equipoN_pb, where N is the slot plus one, and
     * shows or hides it. The layout must contain that id for every slot this is called with.
     */
    public void enviarMensajeNoConectado(int equipo, boolean show){
        final ProgressBar pb;
        String s;
        int intId;

        s = "p04_equipo" + String.valueOf(equipo + 1) + "_pb";
        intId=getResources().getIdentifier(s,"id", getPackageName());
        pb = findViewById(intId);
        if (show) {
            pb.setVisibility(View.VISIBLE);
        }
        else {
            pb.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the layout and runs setup. Any failure is logged and shown through the base class
     * exception dialog instead of ending the app.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //Aqui descargamos variables de la clase base
        super.onCreate(savedInstanceState);

        //Carga el layout
        setContentView(R.layout.p04_exe_pro_new);

        //Capturar las excepciones no controladas
        try { p04__ExePro();} catch (Exception e) {
            base__logError(e);
            base__dlgException("Exception onCreate - p04__ExePro", ApplicationError.mStackTrace);
        }
    }

    /**
     * Setup order matters. Programme data comes first, then the view lookup, which must happen
     * before the user code and device tiles are shown. Devices start only when at least one is
     * active, and sessions are created after the devices so they can read their MACs.
     */
    private void p04__ExePro() throws Exception{
        int           contador=0;

        mTimerEnabled=false;

        //Recupera el programa de entrenamiento seleccionado
        try {
            // Cons.setANCHO_PULSO_PROP receives the programme number before the programme loads.
            // runALL and muestraPulsos later read Cons.ANCHO_PULSO_PROP.
            Cons.setANCHO_PULSO_PROP(Ems00Main.estado_app_num_prog);
            mProgramaActual = Programas.getPrograma(this, Ems00Main.estado_app_num_usr,Ems00Main.estado_app_num_prog);
        } catch (Exception e) { throw new Exception("p04__ExePro, getPrograma\n " ); }

        // If no programme is found, setup leaves through the base abandon dialog and skips
        // everything that follows.
        if (mProgramaActual == null) {
            base__dlgAbandonar(getString(R.string.dlg_abandonar_titulo_cerrando_aplicacion)
                    ,"App Error - p04");
            return;
        }

        try {
            //Recupera los datos del programa seleccionado
            iniDatosPrograma();

            //Recupera los datos de los equipos
            asignaControles();
            muestraCodUsuario();
            // iniDatosEquipos returns false when no device is active. By then it has already shown
            // the exit dialog, and no device is started.
            if (iniDatosEquipos()) {

                //Muestra el dialogo con la información
                muestraDialogoInicial();

                //Inicia los equipos
                for (contador =0 ;contador < CANT_EQUIPOS; contador++){

                    // iniDatosEquipos fills every slot before returning true, so this only guards
                    // against a cleared array.
                    if (mEFDevices[contador] == null ) {
                        continue;
                    }

                    if (mEFDevices[contador].tieneMacAddress()){
                        // Every device starts with a delay of contador * RETARDO_INICIAL (0).
                        mEFDevices[contador].ARRANCA(contador * EFDevice.RETARDO_INICIAL);

                        //Fija los valores de los canales
                        fijaIniCanales(contador, false);

                        //Limpia la información del equipo
                        mEFDevices[contador].LIMPIA_VAR_INFO();
                    }
                }

                //Ordena conectar el primer equipo de la lista
                conectaSiguienteDispositivo(-1);

                //Crea los ids de las sesiones de este programa (1 por equipo)
                creaDatosSesiones();

                //Muestra los valores del programa en la interfaz
                muestraInfoProgramaNombre();
                // The device state shows power off until the first reply from a connected device
                // arrives.
                muestraInfoEquipoEstadoOFF();
                muestraDatosPrograma();
                muestraZonas();
                muestraPulsos();
                muestraProgresos();
            }
        }
        catch (Exception e) {
            // Each inner failure is rethrown with its message prefixed, and onCreate turns it into
            // the exception dialog.
            throw new Exception("p04__ExePro\n " + e.getMessage() ); }
    }
    /**
     * Searches round-robin for the next slot to connect, starting after equipoIni and wrapping
     * around: -1 tries 0..3, and 2 tries 3, 0, 1, 2. The first slot with a MAC and isCON false
     * gets isCON set and becomes mConectando. At most CANT_EQUIPOS slots are tried, so when every
     * slot is taken or has no MAC, nothing changes. The whole search is skipped while mConectando
     * is not -1.
     */
    public void conectaSiguienteDispositivo(int equipoIni) throws Exception {
        int max_intentos;
        int equipo;
        boolean encontrado;

        equipo = equipoIni;
        encontrado = false;
        max_intentos = 0;

        //Si se está conectando no se hace nada
        if (mConectando != -1) return;

        while (max_intentos < CANT_EQUIPOS && !encontrado){

            max_intentos++;
            equipo++;
            if (equipo >= CANT_EQUIPOS) equipo=0;

            try{
                //Comprueba que el equipo esté asignado, y no esté
                // conectado ni conectando en ese momento.
                if (mEFDevices[equipo] != null
                        && mEFDevices[equipo].tieneMacAddress()
                        && !mEFDevices[equipo].isCON){

                    // isCON marks the slot as connected or being connected, so later searches skip
                    // it. In this class only desconectaDispositivo clears it.
                    mEFDevices[equipo].isCON = true;
                    encontrado = true;
                    mConectando = equipo;
                }
            }
            catch (Exception e){
                Utils.LogD("Error en conectaSiguienteDispositivo", e);

                throw new Exception("conectaSiguienteDispositivo\n " + e.getMessage() );
            }
        }


    }

    /**
     * Shows a spinner that cannot be cancelled and hides it after TIEMPO_DLG_INICIAL ms, whether
     * or not the devices have connected by then.
     */
    private void muestraDialogoInicial() throws Exception{
        try {
            mDialogInicial = new ProgressDialog(this);
            mDialogInicial.setTitle(getResources().getString(R.string.app_name));
            mDialogInicial.setMessage(getString(R.string.p04_dlg_cargando_datos));
            mDialogInicial.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mDialogInicial.setCancelable(false);
            mDialogInicial.show();

            new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        if (mDialogInicial != null && mDialogInicial.isShowing()){
                            // hide keeps the dialog object, which onDestroy dismisses later.
                            mDialogInicial.hide();
                        }
                    }
                },TIEMPO_DLG_INICIAL);
        }
        catch (Exception e){
            throw new Exception("muestraDialogoInicial\n " + e.getMessage());
        }

    }

    /**
     * Copies the programme's parameters into the working fields. A fixed programme forces the
     * pulse to 1000, the proportional value that runALL and muestraPulsos test for. The
     * millisecond fields are derived from seconds, so a 4.5 s contraction gives iContraccion 4500.
     */
    private void iniDatosPrograma() throws Exception {
        try {
            mIsAuto = mProgramaActual.isAuto();
            mContraccionActual = mProgramaActual.getContraccion();
            mRelajacionActual = mProgramaActual.getRelajacion();
            mFrecuenciaActual = mProgramaActual.getFrecuenciaPulso();
            mPulsoActual = mProgramaActual.getAnchoPulso();

            if (mProgramaActual.getFijo()){
                mPulsoActual = 1000;
            }

            mRampaActual = mProgramaActual.getRampa();
            // The programme length comes from DEFProto by programme id, not from the programme
            // object.
            mMinutosPrograma = DEFProto.getDefTiempoPrograma(mProgramaActual.getId());

            // The starting count is one second under the full length, so 25 minutes gives 1499.
            // CambiaEstado(0) and the end-of-time reset in the timer use the same formula.
            fIMS = (mMinutosPrograma * 60) - 1;
            iContraccion = (int) (mContraccionActual * 1000);
            iDescanso = (int) (mRelajacionActual * 1000);
            iRampa = mRampaActual;
            iFrecuencia = mFrecuenciaActual;
            iPulso = mPulsoActual;

            //Comprueba si es un programa AUTO
            mIsAuto = mProgramaActual.isAuto();

            //#region PROGRAMA AUTO
            //Ordena cero a todos los valores de los canales
            for (int equipo = 0; equipo < CANT_EQUIPOS ; equipo++){
                // Zones start at 0 for every slot, so fijaIniCanales sends zeros on the first
                // start.
                Arrays.fill(mZonaValor[equipo],0);
            }

            //Obtiene los datos de programa automático
            if (mIsAuto){
                try{
                    iMinutosAuto = mProgramaActual.getAutoTiempo();
                    iMastersAuto = mProgramaActual.getAutoMaster();

                    for (int equipo = 0; equipo < CANT_EQUIPOS ; equipo++){
                        // The same auto channel values are shared by all devices. Locked zones are
                        // then forced to 0 in a copy, so the programme's own values stay.
                        iautoValores = mProgramaActual.getAutoValores().clone();

                        // With the default locks, only zone 2 is set to 0.
                        for (int zona=0; zona < 10; zona++){
                            if (mZonaBloqueo[equipo][zona]){
                                iautoValores[zona] = 0;
                            }
                        }
                    }
                } catch (Exception e) {
                    Utils.LogD("Error en iniDatosPrograma", e);
                    throw new Exception("IniDatosPrograma (mIsAuto = true): " + e.getMessage());
                }
            }
            //#endregion
        }
        catch (Exception e){
            Utils.LogD("Error en iniDatosPrograma", e);
            throw new Exception("iniDatosPrograma: " + e.getMessage());
        }
    }

    /**
     * Looks up every view, many by names built from slot and zone numbers. Names are one-based
     * while indexes are zero-based, so slot 0's battery bar 2 is p04_equipo1_bateria_3. It also
     * builds the closing dialog used by the back button, without showing it.
     */
    private void asignaControles() throws Exception {
        String s;
        int intId;
        try {
            //Seccion datos generales y datos del programa
            mCodUsuarioTxt = findViewById(R.id.p04_cod_usuario);
            mCodClienteTxt = findViewById(R.id.p04_cod_cliente);

            //Seccion equipos
            for (int EQUIPO = 0; EQUIPO < CANT_EQUIPOS; EQUIPO++){

                s = "p04_equipo" + String.valueOf(EQUIPO+1);
                intId=getResources().getIdentifier(s,"id", getPackageName());
                mCuadroEquipoView[EQUIPO] = findViewById(intId);

                s += "_nombre";
                intId=getResources().getIdentifier(s,"id", getPackageName());
                mCuadroEquipoNombreTxt[EQUIPO] = findViewById(intId);

                s = "p04_equipo" + String.valueOf(EQUIPO+1) + "_adress";
                intId=getResources().getIdentifier(s,"id", getPackageName());
                mCuadroEquipoAddressTxt[EQUIPO] = findViewById(intId);

                for (int BATERIA=0; BATERIA < 3; BATERIA++) {

                    s = "p04_equipo" + String.valueOf(EQUIPO+1) + "_bateria_" + String.valueOf(BATERIA+1);
                    intId=getResources().getIdentifier(s,"id", getPackageName());
                    mCuadroEquipoBateriaImg[EQUIPO][BATERIA] = findViewById(intId);
                }

                s = "p04_equipo" + String.valueOf(EQUIPO+1) + "_flecha_izq";
                intId=getResources().getIdentifier(s,"id", getPackageName());

                s = "p04_equipo" + String.valueOf(EQUIPO+1) + "_flecha_der";
                intId=getResources().getIdentifier(s,"id", getPackageName());
            }

            //Seccion información del equipo y el programa
            mInfoEquipoNumeroTxt = findViewById(R.id.p04_info_equipo_numero);
            mInfoEquipoEstadoTxt = findViewById(R.id.p04_info_equipo_estado);

            mInfoProgramaNombreTxt = findViewById(R.id.p04_info_programa_nombre);

            //Fila 0: contraccion relajacion rampa
            mContraccionTxt = findViewById(R.id.p04_contraccion_valor);
            mRelajacionTxt = findViewById(R.id.p04_relajacion_valor);
            mRampaTxt = findViewById(R.id.p04_rampa_valor);

            //Fila 1: frecuencia pulso
            mFrecuenciaTxt = findViewById(R.id.p04_frecuencia_valor);
            mPulsoTxt = findViewById(R.id.p04_pulso_valor);

            //Fila2
            for (int zona=0; zona < 10; zona++) {

                s = "p04_zona_" + String.valueOf(zona);
                intId=getResources().getIdentifier(s,"id", getPackageName());
                mZonaView[zona] = findViewById(intId);
            }

            for (int zona=0; zona < 10; zona++) {

                s = "p04_zona_" + String.valueOf(zona) + "_valor";
                // Each zone's width label uses the zone's value name with _DEBUG appended.
                String sDEBUG = s + "_DEBUG";

                intId=getResources().getIdentifier(s,"id", getPackageName());
                mZonaTxt[zona] = findViewById(intId);

                intId=getResources().getIdentifier(sDEBUG,"id", getPackageName());
                mZonaAnchoPulsoTxt[zona] = findViewById(intId);
            }

            for (int zona=0; zona < 10; zona++) {

                s = "p04_zona_" + String.valueOf(zona) + "_asterisco";
                intId=getResources().getIdentifier(s,"id", getPackageName());
                mZonaPuntoRojo[zona] = findViewById(intId);
            }

            // The red dots start hidden; muestraPuntosRojos shows them later from mZonaError.
            inicializaPuntosRojos();

            //Controles master
            mMasterTxt = findViewById(R.id.p04_master_valor);

            //Panel info programa
            mContraccionProgreso = findViewById(R.id.p04_contraccion_progreso);
            mTiempoProgreso = findViewById(R.id.p04_tiempo_progreso);

            mMultiBtn = findViewById(R.id.p04_zona_multi);
            // Paints the multi button to match iMulti, which starts false.
            setColorMulti();

            //Creo el diálogo que mostrar cuando vuelvo atrás. Muestro un spinner
            mDialogFinal = new ProgressDialog(this);
            mDialogFinal.setTitle(getResources().getString(R.string.app_name));
            mDialogFinal.setMessage(getString(R.string.p04_cerrando_conexiones));
            mDialogFinal.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mDialogFinal.setCancelable(false);

        }
        catch (Exception e){
            Utils.LogToast(this, "Error en asignaControles", e);
            throw new Exception("asignaControles: " + e.getMessage());
        }
    }

    /**
     * Loads the saved device list and fills the four tiles, hiding inactive devices. The list must
     * hold at least CANT_EQUIPOS entries, because get is called once per slot; a shorter list
     * throws and is rethrown as phase 1. If any device is active, it builds an EFDevice for every
     * slot and makes the first active slot current. If none is active, it shows an exit dialog and
     * returns false.
     */
    private boolean iniDatosEquipos() throws Exception{

        ArrayList<Equipo> mEquipos;
        int numEquiposActivos = 0;

        try {
            mEquipos = Equipos.cargaEquipos(this);

            //Si encuentra 1 o más equipos cargados los pone en pantalla
            if (mEquipos != null && !mEquipos.isEmpty()){

                for (int numEquipo = 0; numEquipo < CANT_EQUIPOS; numEquipo++){
                    Equipo equipo = mEquipos.get(numEquipo);
                    if (equipo != null && equipo.isActivo()){
                        numEquiposActivos++;
                        // Each tile starts with battery level 0 until a state reply brings the
                        // real level.
                        muestraCuadroEquipoView(numEquipo, equipo.getNombre(), equipo.getMac_address(),0);
                    }
                    else{
                        ocultaCuadroEquipoView(numEquipo);
                    }
                }
            }
        }
        catch (Exception e){
            throw new Exception("iniDatosEquipos - fase 1: " + e.getMessage());
        }

        //Si encuentra por lo menos un equipo activo asigna y conecta
        if (numEquiposActivos > 0){
            //Inicia las variables de los dispositivos
            for (int contador = 0; contador < CANT_EQUIPOS; contador++) {

                try {
                    Equipo equipo = mEquipos.get(contador);
                    muestraCuadroEquipoFlecha(contador, false);
                    // Every slot gets a device object, active or not, and all of them share
                    // mHandler. Only active devices receive setMAC_ADDRESS, and the connect and
                    // send loops skip any slot whose tieneMacAddress is false.
                    mEFDevices[contador] = new EFDevice(contador,mHandler);

                    //Asigna la dirección MAC a los equipos activos
                    if (equipo != null && equipo.isActivo()) {

                        //Muestra y selecciona el primer equipo activo de la lista
                        muestraCuadroEquipoFlecha(contador, false);
                        // Only the first active slot becomes current; later active slots leave
                        // that choice unchanged.
                        if (mNumEquipoActual == -1) {
                            mNumEquipoActual = contador;
                            muestraCuadroEquipoFlecha(contador, true);
                            muestraInfoEquipoNumero(mNumEquipoActual);
                        }


                        String macAddress = equipo.getMac_address();
                        // An active device with a null or empty MAC stays without an address and
                        // is skipped like an inactive one.
                        if (macAddress != null && !macAddress.isEmpty()) {
                            mEFDevices[contador].setMAC_ADDRESS(macAddress);
                        }
                    }
                } catch (Exception e) {
                    throw new Exception("iniDatosEquipos - fase 2: " + e.getMessage());
                }
            }
            return true;
        }
        else
        {
            //Ningún equipo activo; muestra el mensaje y sale
            if ( numEquiposActivos == 0){
                try {
                    // Setting the current slot to 0 keeps panel methods that index by it within
                    // range while the dialog is up.
                    mNumEquipoActual = 0;
                    AlertDialog.Builder db = new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.app_name))
                            .setMessage(R.string.p04_dlg_alerta_ningun_equipo)
                            .setPositiveButton(R.string.dlg_btnSalir, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The dialog cannot be cancelled, so this button is the only
                                    // way out.
                                    salir(0);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setCancelable(false);
                    db.show();
                }
                catch (Exception e){
                    throw new Exception("iniDatosEquipos - fase 3: " + e.getMessage());
                }
            }
            return false;
        }
    }

    /**
     * Refreshes the state line and battery for the shown device only, and accepts only slots 0..3.
     */
    public void muestraEstadoEnPantalla() {
        try{
            if (mNumEquipoActual >= 0 && mNumEquipoActual <= 3) {
                // Only in the connected state are device state and battery shown, otherwise
                // the screen shows power off.
                if (mEFDevices[mNumEquipoActual] != null && mEFDevices[mNumEquipoActual].infoESTADO_CON == DEFProto.STCON_CONECTADO) {
                    muestraInfoEquipoEstado(mEFDevices[mNumEquipoActual].infoESTADO);
                    muestraCuadroEquipoBateria(mNumEquipoActual, mEFDevices[mNumEquipoActual].infoESTADO_BAT);
                }
                else{
                    muestraInfoEquipoEstadoOFF();
                }
            }
        }
        catch (Exception e){
            Utils.LogD("Ems04ExePro - muestraEstadoEnPantalla", e);
        }
    }

    /**
     * Colours a tile from its connection state. setCuadroEquipoViewColor acts only on slot 0,
     * where it switches the power icon. If the slot is the one shown, its state line is refreshed
     * as well.
     */
    private void muestraEstadoConexion(int equipo) {
        try {
            if (mEFDevices[equipo] == null) return;

            if (mEFDevices[equipo].tieneMacAddress()){

                int color;
                int textColor;

                if (mEFDevices[equipo].infoESTADO_CON == DEFProto.STCON_CONECTADO){
                    color = R.drawable.ems_selector_btn_green;
                    textColor = R.color.colorNegro;
                }
                else{
                    color = R.drawable.ems_selector_btn_red;
                    textColor = R.color.colorBlanco;
                }

                setCuadroEquipoViewColor(equipo,color,textColor);

                if (equipo == mNumEquipoActual) {
                    muestraInfoEquipoEstado(mEFDevices[equipo].infoESTADO);
                    muestraInfoEquipoNumero(mNumEquipoActual);
                }
            }
        }
        catch (Exception e) {
            Utils.LogD("Ems04ExePro - muestraEstadoConexion",e);
        }
    }

    private void muestraInfoEquipoNumero(int equipo){
        int intId;

        try{
            String s = "p04_equipo" + String.valueOf(equipo+1) + "_nombre";
            intId = getResources().getIdentifier(s,"string", getPackageName());
        }
        catch (Exception e){
            Utils.LogD(e.getMessage());
        }
    }

    /**
     * Looks up the state name by the device's state number. A number outside DEFProto.NAME_ESTADO
     * is caught and logged.
     */
    private void muestraInfoEquipoEstado(int valor){
        try
        {
            mInfoEquipoEstadoTxt.setText(DEFProto.NAME_ESTADO[valor]);
        }
        catch (Exception e){
            Utils.LogD(e.getMessage());
        }
    }

    private void muestraInfoEquipoEstadoOFF(){
        try
        {
            mInfoEquipoEstadoTxt.setText(R.string.p04_info_equipo_estado_power_off);
        }
        catch (Exception e){
            Utils.LogD(e.getMessage());
        }
    }

    private void muestraInfoProgramaNombre(){

        try
        {
            Programa pgs;
            // Reloads the programme by number only to read its name, and sets
            // Cons.ANCHO_PULSO_PROP again for that programme first.
            Cons.setANCHO_PULSO_PROP(Ems00Main.estado_app_num_prog);
            pgs = Programas.getPrograma(this, Ems00Main.estado_app_num_usr, Ems00Main.estado_app_num_prog);
            String s = pgs.getNombre();
            mInfoProgramaNombreTxt.setText(s);
        }
        catch (Exception e){
            Utils.LogD(e.getMessage());
        }
    }

    /**
     * Fills the two header codes: the string Usuario.getPassword gives for the current user, and
     * the client code.
     */
    private void muestraCodUsuario() throws Exception {
        mCodUsuarioTxt.setText(Usuario.getPassword(Ems00Main.estado_app_num_usr));
        mCodClienteTxt.setText(Ems00Main.estado_app_cod_cli);
    }

    /**
     * Only slot 0 has a power icon; calls for any other slot do nothing.
     */
    private void iniCuadroEquipoViewColor(int equipo){

        if (equipo == 0){
            try {
                ImageView ICOND1 = findViewById(R.id.p04_equipo1_flecha_izq);
                //Muestra el icono de powerOff
                ICOND1.setImageResource(R.drawable.icono_power_off);
            }
            catch (Exception e){
                Utils.LogD(e.getMessage());
            }
        }

    }

    private void setCuadroEquipoViewColor(int equipo, int drawable, int textColor) {

        if (equipo == 0) {
            try {
                ImageView ICOND1 = findViewById(R.id.p04_equipo1_flecha_izq);
                //Cambia la imagen del estado de powerOFF por powerOn

                if (drawable == R.drawable.ems_selector_btn_green) {
                    ICOND1.setImageResource(R.drawable.icono_power_on);
                } else {
                    ICOND1.setImageResource(R.drawable.icono_power_off);
                }
            } catch (Exception e) {
                Utils.LogD(e.getMessage());
            }
        }
    }

    /**
     * Tints the exit button red as the closing sequence starts.
     */
    private void setColorBotonSalida(){
    ImageButton bs;
        try{
            bs = findViewById(R.id.p04_exe_pro_btn_salir);
            bs.setColorFilter(ContextCompat.getColor(this, R.color.colorRojo), PorterDuff.Mode.SRC_ATOP);
        }
        catch (Exception e){
            Utils.LogD(e.getMessage());
        }
    }

    private void muestraCuadroEquipoFlecha(int equipo, boolean visible){
    }
    /**
     * A name that starts with either of the two fixed prefixes is cut down to that prefix, a dash
     * and the name's last four characters. Any other name is shown unchanged.
     */
    private void muestraCuadroEquipoNombre(int equipo, String nombre){

        try{
            if (nombre.indexOf("ONSHAPE") == 0){
                mCuadroEquipoNombreTxt[equipo].setText("ONSHAPE-" + nombre.substring(nombre.length() - 4));
            }
            else {
                if (nombre.indexOf("ONFACE") == 0){
                    mCuadroEquipoNombreTxt[equipo].setText("ONFACE-" + nombre.substring(nombre.length() - 4));
                }
                else{
                    mCuadroEquipoNombreTxt[equipo].setText(nombre);

                }
            }
        }
        catch (Exception e){
            Utils.LogD(e.getMessage());
        }
    }
    /**
     * Shows the last two groups of a colon-separated address joined together, so an address ending
     * in :12:34 shows as 1234. An address shorter than five characters throws, and the error is
     * only logged.
     */
    private void muestraCuadroEquipoAddress(int equipo, String address){

         try{
             String mac = address.substring(address.length()-5, address.length()-3) +
                     address.substring(address.length()-2, address.length());
             mCuadroEquipoAddressTxt[equipo].setText(mac);
         }
         catch (Exception e){
             Utils.LogD(e.getMessage());
         }
     }

    /**
     * Bar i (0..2) is lit when valor is greater than i + 1, and the rest are dimmed to 40% alpha.
     * For example, valor 3 lights bars 0 and 1 and dims bar 2. The unknown value shows the unknown
     * icon on all three bars at full alpha.
     */
    private void muestraCuadroEquipoBateria(int equipo, int valor)
     {
         float alpha;
         int iconoBateria;

         for (int BATERIA = 0; BATERIA < 3; BATERIA++){

             if (valor==DEFProto.BAT_ST_DESCONOCIDO){
                 iconoBateria = R.drawable.ic_battery_unknown_white_48dp;
                 alpha=1.0f;
             }
             else{
                 if (valor > BATERIA + 1){
                     iconoBateria = R.drawable.ic_battery_full_white_48dp;
                     alpha=1;
                 }
                 else{
                     iconoBateria = R.drawable.ic_battery_full_white_48dp;
                     alpha = 0.4f;
                 }
             }

             try
             {
                 mCuadroEquipoBateriaImg[equipo][BATERIA].setImageResource(iconoBateria);
                 mCuadroEquipoBateriaImg[equipo][BATERIA].setAlpha(alpha);
             }
             catch (Exception e){
                 Utils.LogD(e.getMessage());
                 // Stops at the first missing view instead of trying the remaining bars.
                 break;
             }
         }
     }

    private void muestraCuadroEquipoView(int equipo, String nombre, String address, int nivelBateria)
    {
        try
        {
            iniCuadroEquipoViewColor(equipo);
            muestraCuadroEquipoNombre(equipo,nombre);
            muestraCuadroEquipoAddress(equipo, address);
            muestraCuadroEquipoBateria(equipo, nivelBateria);
        }
        catch (Exception e){
            Utils.LogD(e.getMessage());
        }
    }
     /**
      * Clears the tile's text and hides its battery bars; the tile itself stays visible.
      */
     private void ocultaCuadroEquipoView(int equipo)
     {
         try
         {
             //Borra el texto
             mCuadroEquipoNombreTxt[equipo].setText("");
             mCuadroEquipoAddressTxt[equipo].setText("");

             //Oculta la imagen de las baterías
             for (int BATERIA = 0; BATERIA < 3; BATERIA++){
                 mCuadroEquipoBateriaImg[equipo][BATERIA].setVisibility(View.INVISIBLE);
             }
         }
         catch (Exception e){
             Utils.LogD(e.getMessage());
         }
     }

    private void muestraDatosPrograma(){
        try
        {
            muestraContraccionSeg(mContraccionActual);
            muestraRelajacionSeg(mRelajacionActual);
            muestraFrecuencia(mFrecuenciaActual);
            muestraPulso(mPulsoActual);
            muestraRampaSeg(mRampaActual);
        }
        catch (Exception e){
            Utils.LogD(e.getMessage());
        }
    }

    private void muestraMaster(int valor){
        try
        {
            mMasterTxt.setText(String.valueOf(valor));
        }
        catch (Exception e){
            Utils.LogD(e.getMessage());
        }
    }
    private void muestraContraccionSeg(float floatvalor){
        String texto;
        try
        {
            texto =  String.valueOf(floatvalor) + " s";
            mContraccionTxt.setText(texto);
        }
        catch (Exception e){
            Utils.LogD(e.getMessage());
        }

    }
    private void muestraRelajacionSeg(float floatvalor){
        String texto;
        try
        {
            texto = String.valueOf(floatvalor) + " s";
            mRelajacionTxt.setText(texto);
        }
        catch (Exception e){
            Utils.LogD(e.getMessage());
        }
    }
    /**
     * The ramp is held in tenths of a second, so 12 shows as 1.2 s.
     */
    private void muestraRampaSeg(int valor){
        float floatvalor;
        String texto;
        floatvalor = valor / 10F;

        try
        {
            texto = String.valueOf(floatvalor) + " s";
            mRampaTxt.setText(texto);
        }
        catch (Exception e){
            Utils.LogD(e.getMessage());
        }
    }
    /**
     * The argument is not used. The label depends only on the selected programme number: 5, 4,
     * below 2, or any other value.
     */
    private void muestraFrecuencia(int valor){

        try
        {

        if (Ems00Main.estado_app_num_prog == 5) {
            mFrecuenciaTxt.setText("uC LOW ASYNC");
        }
        else if (Ems00Main.estado_app_num_prog == 4) {
            mFrecuenciaTxt.setText("RF SYNC");
        }
        else if (Ems00Main.estado_app_num_prog < 2){
            mFrecuenciaTxt.setText("HIGH SYNC");
        }
        else {
            mFrecuenciaTxt.setText("LOW SYNC");
        }
        }
        catch (Exception e){
            Utils.LogD(e.getMessage());
        }

    }
    /**
     * Always shows the proportional label, whatever pulse value is passed.
     */
    private void muestraPulso(int valor){

        try {
            mPulsoTxt.setText(getString(R.string.p04_proporcional));
        } catch (Exception e){
            Utils.LogD(e.getMessage());
        }
    }
    /**
     * Draws the contraction bar in green, scaled to iContraccion ms. At position 0 the text is
     * blank; otherwise it shows seconds, so 1500 shows as 1.5 s.
     */
    private void muestraProgresoContraccion(){
        try {
        mContraccionProgreso.setFrontColor(ContextCompat.getColor(this, R.color.colorVerdeVerde));
        mContraccionProgreso.setMaxValue(iContraccion);
        mContraccionProgreso.setPosition(iContraccion_p);
        if (iContraccion_p != 0) {
            mContraccionProgreso.setTexto(String.valueOf(iContraccion_p/1000F) + " s");
        }
        else {
            mContraccionProgreso.setTexto("");
            }
        } catch(Exception e){
            Utils.LogD(e.getMessage());
        }
    }
    /**
     * Uses the same progress view as contraction, recoloured red and rescaled to the relaxation
     * length.
     */
    private void muestraProgresoRelajacion(){

        try {
            mContraccionProgreso.setFrontColor(ContextCompat.getColor(this, R.color.colorRojo));
            mContraccionProgreso.setMaxValue(iDescanso);
            mContraccionProgreso.setPosition(iDescanso_p);
            if (iDescanso_p != 0) {
                mContraccionProgreso.setTexto(String.valueOf(iDescanso_p/1000F) + " s");
            }
            else {
                mContraccionProgreso.setTexto("");
            }
        } catch(Exception e){
            Utils.LogD(e.getMessage());
        }
    }
    /**
     * Both values go through PrintTime25M. The maximum passes a very large count that is clamped
     * to the full length, which gives about 1000. The position is the seconds left on the same
     * scale.
     */
    private void muestraProgresoTiempo(){

        Retorno retorno;
        Retorno maxRetorno;

        try{
            retorno = PrintTime25M(Math.round(fIMS));
            maxRetorno = PrintTime25M(mMinutosPrograma * 60 * 1000);
            mTiempoProgreso.setMaxValue(maxRetorno.valor);
            mTiempoProgreso.setPosition(retorno.valor);
            mTiempoProgreso.setTexto(retorno.texto);
        }
        catch (Exception e){
            Utils.LogD(e.getMessage());
        }
    }
    private void muestraProgramaFinalizado(){
        try{
            mTiempoProgreso.setPosition(0);
            mTiempoProgreso.setTexto(getString(R.string.p04_finprograma));
        }
        catch (Exception e) {
            Utils.LogD(e.getMessage());
        }
    }
    private void muestraProgresos(){
        muestraProgresoTiempo();
        muestraProgresoContraccion();
    }

    /**
     * Redraws a single zone only when the slot is the one on screen. Replies from other devices
     * update the data without redrawing.
     */
    public void muestraZona(int equipo, int zona){
        try{
            if (mNumEquipoActual == equipo) {
                muestraZonaValor(zona, mZonaValor[equipo][zona]);
            }
        }
        catch (Exception e){
            Utils.LogD("Ems04ExePro - muestraZona", e);
        }
    }

    /**
     * Locked zones are dimmed with red text and unlocked ones are shown at full opacity. The lock
     * state is read from the shown slot.
     */
    private void muestraZonaValor(int zona, int valor){
        try{
            if (mZonaBloqueo[mNumEquipoActual][zona]){
                mZonaView[zona].setAlpha(0.4f);
                mZonaTxt[zona].setTextColor(ContextCompat.getColor(this,R.color.colorRojo));
            }
            else{
                mZonaView[zona].setAlpha(1f);
                mZonaTxt[zona].setTextColor(ContextCompat.getColor(this,R.color.colorAquamarina));
            }

            mZonaTxt[zona].setText(String.valueOf(valor));

        }
        catch (Exception e){
            Utils.LogD(e.getMessage());
        }
    }

    /**
     * Clears the width label; the value passed in is not displayed.
     */
    private void muestraZonaValorAnchoPulso(int zona, int valor){

        try{
            mZonaAnchoPulsoTxt[zona].setText("");
        }
        catch (Exception e){
            Utils.LogD(e.getMessage());
        }
    }

    /**
     * Called from reply handling. It returns without drawing for any device that is not on screen.
     */
    public void muestraZonas(int equipo){
        try{
            if (mNumEquipoActual == equipo){
                for (int zona=0; zona < 10; zona++){
                    muestraZonaValor(zona,mZonaValor[equipo][zona]);
                }
            }
        } catch (Exception e){
            Utils.LogD("Ems04ExePro - updateZonas", e);
        }
    }

    /**
     * Redraws all zones, the master and the red dots for the shown slot.
     */
    private void muestraZonas(){
        try{
            for (int zona=0; zona < 10; zona++){
                muestraZonaValor(zona,mZonaValor[mNumEquipoActual][zona]);
            }

            muestraMaster(mMasterValor[mNumEquipoActual]);
            muestraPuntosRojos();
        }
        catch (Exception e){
            Utils.LogD("Ems04ExePro - muestraZonas", e);
        }

    }
    /**
     * Passes per-zone proportional widths when the pulse is 1000 and the common width otherwise.
     * muestraZonaValorAnchoPulso then clears the label in both cases.
     */
    private void muestraPulsos(){

        try{
            for (int zona=0; zona < 10; zona++){
                if (mPulsoActual==1000){
                    muestraZonaValorAnchoPulso(zona, Cons.ANCHO_PULSO_PROP[zona]);
                }
                else{
                    muestraZonaValorAnchoPulso(zona, iPulso);
                }
            }
        }
        catch (Exception e){
            Utils.LogD("Ems04ExePro - muestraPulsos", e);
        }
    }

    /**
     * Builds the ten start values and hands them to the device with the ×2 factor. On a first
     * start (reconectar false) the current zone values are sent unchanged. On reconnection each
     * zone is capped at INI_VALOR and the master becomes the highest resulting level: zones {12,
     * 3, 0…} become {5, 3, 0…} with master 5, while {2, 3, 0…} stay as they are with master 3.
     * Values above MAX_VALOR are clamped, and locked zones of auto programmes are set to 0.
     */
    private void fijaIniCanales(int equipo, boolean reconectar) throws Exception {

        try
        {
            // With no device object or no MAC there is nothing to send.
            if (mEFDevices[equipo] == null) return;
            if (!mEFDevices[equipo].tieneMacAddress()) return;

            byte[] VDS = new byte[10];

            byte maxValorEquipo = 0;

            //Obtiene cada valor a enviar al canal
            for (int i = 0; i < 10; i++) {

                //Si he perdido conexión con un equipo arranco el canal al valor INI_VALOR que es 5
                if (!reconectar){
                    VDS[i] = (byte) mZonaValor[equipo][i];
                }
                else {
                    if (mZonaValor[equipo][i] >= INI_VALOR){

                        VDS[i] = INI_VALOR;
                        //Para el master pongo el maximo a 5, el minimo es 0
                        maxValorEquipo = INI_VALOR;
                    }
                    else {
                        VDS[i] = Utils.toByte(mZonaValor[equipo][i]);

                        if (VDS[i] > maxValorEquipo) {
                            maxValorEquipo = VDS[i];
                        }
                    }
                }

                //Si el valor es mayor que el maximo lo limitamos al maximo
                if (VDS[i] > MAX_VALOR) {
                    VDS[i] = MAX_VALOR;
                }

                // A lock only forces a zone to 0 here for auto programmes; manual programmes keep
                // the value.
                if (mIsAuto && mZonaBloqueo[equipo][i]) {
                    VDS[i] = 0;
                }
            }

            //Si he reconectado actualizo el valor del master
            if (reconectar){
                // The master follows the capped levels, so the screen matches the level the device
                // restarts at.
                mMasterValor[equipo] = maxValorEquipo;
                updateMaster(equipo);
            }

            //Fija los valores iniciales de los canales con el factor MULTIPLICA_VALOR
            mEFDevices[equipo].setIniCanales(VDS,MULTIPLICA_VALOR);
            // The ris flags are how this class requests a command from a device. This one is
            // raised only after the start values are in place.
            mEFDevices[equipo].risSETCH = true;

        }
        catch (Exception e){
            Utils.LogD("Ems04ExePro - fijaIniCanales",e);
            throw new Exception("fijaIniCanales: " + e.getMessage());
        }
    }

    /**
     * Copies ten user-unit values into the device's set-channel buffer, scaled x2, and flags it
     * for sending. Only online devices (STCON_CONECTADO) are updated.
     */
    public void fijaCH(int D, byte[] valores)
    {
        try {
            if (mEFDevices[D].infoESTADO_CON == DEFProto.STCON_CONECTADO) {
                mEFDevices[D].BUFFto_F_SETCH[0] = (byte) (valores[0] * MULTIPLICA_VALOR);
                mEFDevices[D].BUFFto_F_SETCH[1] = (byte) (valores[1] * MULTIPLICA_VALOR);
                mEFDevices[D].BUFFto_F_SETCH[2] = (byte) (valores[2] * MULTIPLICA_VALOR);
                mEFDevices[D].BUFFto_F_SETCH[3] = (byte) (valores[3] * MULTIPLICA_VALOR);
                mEFDevices[D].BUFFto_F_SETCH[4] = (byte) (valores[4] * MULTIPLICA_VALOR);
                mEFDevices[D].BUFFto_F_SETCH[5] = (byte) (valores[5] * MULTIPLICA_VALOR);
                mEFDevices[D].BUFFto_F_SETCH[6] = (byte) (valores[6] * MULTIPLICA_VALOR);
                mEFDevices[D].BUFFto_F_SETCH[7] = (byte) (valores[7] * MULTIPLICA_VALOR);
                mEFDevices[D].BUFFto_F_SETCH[8] = (byte) (valores[8] * MULTIPLICA_VALOR);
                mEFDevices[D].BUFFto_F_SETCH[9] = (byte) (valores[9] * MULTIPLICA_VALOR);

                mEFDevices[D].risSETCH = true;
            }
        }
        catch (Exception e){
            Utils.LogD("Ems04ExePro - fijaCH", e);
        }
    }

    /**
     * Writes min(zone, valor) × 2 into that channel's position in the set buffer: zone 12 with
     * valor 2 gives 4, and zone 1 gives 2. It only fills the buffer; the caller raises risSETCH.
     */
    public void fijaValorMax(int D, int canal, byte valor)
    {
        try {
            if (mZonaValor[D][canal] >= valor) {
                mEFDevices[D].BUFFto_F_SETCH[canal] = (byte) (MULTIPLICA_VALOR * valor);
            }
            else{
                mEFDevices[D].BUFFto_F_SETCH[canal] = (byte) (MULTIPLICA_VALOR * mZonaValor[D][canal]);
            }
        }
        catch (Exception e){
            Utils.LogD(e.getMessage());
        }
    }

    /**
     * Caps every channel of a connected device at valor, then raises one set-channel request.
     */
    public void fijaCHValorMax(int D, byte valor)
    {
        try {
            if (mEFDevices[D].infoESTADO_CON == DEFProto.STCON_CONECTADO)
            {
                for (int canal = 0; canal < 10; canal++){
                    fijaValorMax(D,canal,valor);
                }
                mEFDevices[D].risSETCH = true;
            }
        }
        catch (Exception e){
            Utils.LogD("Ems04ExePro - fijaCHValorMax", e);
        }
    }

    /**
     * Sends the ten values to an addressed device and records the master. The displayed master
     * changes only when the slot is on screen.
     */
    public void fijaValorCanales (int equipo, byte[] valores, byte master)
    {
        try {
            //Fija el valor de cada canal
            if (mEFDevices[equipo] != null && mEFDevices[equipo].tieneMacAddress()) {
                for (int canal = 0; canal < 10; canal++) {
                    fijaCH(equipo, valores);
                }
            }

            // The master is stored even when the device has no MAC.
            mMasterValor[equipo] = master;
            if (mNumEquipoActual == equipo){
                muestraMaster(mMasterValor[equipo]);
            }
        }
        catch (Exception e){
            Utils.LogD("Ems04ExePro - fijaValorCanales", e);
        }
    }

    /**
     * Lowers every device to at most level 2 per channel. It runs before pausing and when the
     * programme time runs out.
     */
    public void fijaValoresADos() {
        for (int D = 0; D < CANT_EQUIPOS; D++) {
            if (mEFDevices[D] != null) fijaCHValorMax(D, (byte) 2);
        }
    }

    /**
     * Marks the device as disconnected and raises its final and stop flags. Clearing isCON lets a
     * later connect search pick the slot again. This only changes state; paradaTotal calls PARA
     * afterwards.
     */
    public void desconectaDispositivo(int equipo) {
        try {
            //Desconecta el equipo
            if (mEFDevices[equipo] != null) {
                mEFDevices[equipo].infoESTADO_CON = DEFProto.STCON_DESCONECTADO;
                mEFDevices[equipo].flagFINAL = true;
                mEFDevices[equipo].flagSTOP = true;
                mEFDevices[equipo].isCON = false;

                muestraEstadoConexion(equipo);
            }
        }
        catch (Exception e) {
            Utils.LogD("Ems04ExePro - desconectaDispositivo", e);
        }
    }

    /**
     * Full shutdown. The tick chain stops first so no timer step runs partway through. Pause and
     * stop are then queued for connected devices, the calling thread waits one second, and the
     * screen resets to stopped. Finally each device is disconnected, halted with PARA and its slot
     * cleared. Methods that check for null slots do nothing after this.
     */
    protected void paradaTotal(){
        mTimerEnabled=false;
        if (timerHandler != null) timerHandler.removeCallbacks(timerRunnable);

        //Para todos los equipos
        pauseALL();
        stopALL();

        try {
            // This blocks the calling thread. onPause and the back button both run on the main
            // thread, so the screen does not respond for that second.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        //Cambio el estado a 0 parado
        CambiaEstado(0);

        for (int equipo = 0; equipo < CANT_EQUIPOS; equipo ++){

            try{
                if (mEFDevices[equipo] != null)
                {
                    desconectaDispositivo(equipo);
                    mEFDevices[equipo].PARA();
                    mEFDevices[equipo] = null;
                }
            }
            catch (Exception EE) {
                Utils.LogD("Ems04ExePro - paradaTotal", EE);
                // An error on one slot ends the loop and leaves the later slots untouched.
                break;
            }
        }
    }

    /**
     * Saving runs on a worker thread started before shutdown, and it reads fIMSTranscurrido and
     * mSesiones while paradaTotal runs.
     */
    @Override
    protected void onPause() {

        //Ordena guardar las sesiones de entrenamiento
        new Thread(new Runnable() {
            public void run() {
                almacenaDatosSesiones();
            }
        }).start();

        //Para los equipos
        paradaTotal();
        super.onPause();
    }

    /**
     * Dismisses both dialogs so their windows do not outlive the activity. They are created in
     * muestraDialogoInicial and asignaControles.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            if(mDialogInicial!=null) {
                mDialogInicial.dismiss();
                mDialogInicial = null;
            }

            if(mDialogFinal!=null) {
                mDialogFinal.dismiss();
                mDialogFinal = null;
            }
        }
        catch (Exception e)
        {
            Utils.LogD("Ems04ExePro - onDestroy", e);
        }
    }

    /**
     * Handles one reply from one slot. Any pending master step is applied first, whatever the
     * command. State and channel replies copy device bytes into the EFDevice info fields, divide
     * channel values by the ×2 factor into mZonaValor, and redraw. Acknowledgement replies only
     * raise another ris flag, for example risESTADO_S after a set-channel reply.
     */
    private void procesaRespuesta(int COMANDO, int INDEX) {

        if (mEFDevices[INDEX] != null) {

            //PROCESA LOS CAMBIOS DE MASTER
            if (mMasterCambio[INDEX] != 0) {
                updateMaster(INDEX);
                mMasterCambio[INDEX] = 0;
            }

            switch (COMANDO) {
                case DEFProto.PROTO_F_ESTADO_TOT:
                    try {
                        // The first full-state reply is used for a one-time check and is not
                        // displayed. The flag belongs to the activity, not to one device, so only
                        // the first such reply from any slot is checked. It stays false for the
                        // rest of the screen's life.
                        if (PrimeraVezEstadoToT) {

                            PrimeraVezEstadoToT=false;
                            // Bytes 26 and 27 form a 16-bit value that is compared with DEFProto's
                            // ONFACE limits. If it is at or above the first limit, or outside the
                            // other range, a dialog that cannot be cancelled offers only exit.
                            int valorADC_VBAT = Utils.ToInt16(mEFDevices[INDEX].BUFF_F_ESTADO_TOT[26], mEFDevices[INDEX].BUFF_F_ESTADO_TOT[27]);
                            mEFDevices[INDEX].primerADC_VBAT = valorADC_VBAT;
                            if ( valorADC_VBAT >= DEFProto.ONFACE_ACC_DESCONECTADO_MIN) {
                                AlertDialog.Builder db = new AlertDialog.Builder(this)
                                        .setTitle(getString(R.string.app_name))
                                        .setMessage(R.string.onface_no_accesorio)
                                        .setPositiveButton(R.string.dlg_btnSalir, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                salir(0);
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .setCancelable(false);
                                db.show();
                            }
                            else {
                                if ( valorADC_VBAT<DEFProto.ONFACE_ACC_FACE_MIN || valorADC_VBAT>DEFProto.ONFACE_ACC_FACE_MAX) {
                                    AlertDialog.Builder db = new AlertDialog.Builder(this)
                                            .setTitle(getString(R.string.app_name))
                                            .setMessage(R.string.onfece_accesorio_incorrecto)
                                            .setPositiveButton(R.string.dlg_btnSalir, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    salir(0);
                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_info)
                                            .setCancelable(false);
                                    db.show();
                                }
                            }
                        }
                        else {

                            // Later full-state replies carry the state in byte 0, the battery in
                            // byte 1, the ten channels in bytes 4..13, and the error bits in bytes
                            // 2 (high) and 3 (low).
                            muestraEstadoConexion(INDEX);

                            //Actualiza el estado
                            mEFDevices[INDEX].infoESTADO = Utils.toInt(mEFDevices[INDEX].BUFF_F_ESTADO_TOT[0]);
                            mEFDevices[INDEX].infoESTADO_BAT = Utils.toInt(mEFDevices[INDEX].BUFF_F_ESTADO_TOT[1]);

                            //Actualiza los valores de los canales
                            mEFDevices[INDEX].infoCH[0] = Utils.toInt(mEFDevices[INDEX].BUFF_F_ESTADO_TOT[4]);
                            mEFDevices[INDEX].infoCH[1] = Utils.toInt(mEFDevices[INDEX].BUFF_F_ESTADO_TOT[5]);
                            mEFDevices[INDEX].infoCH[2] = Utils.toInt(mEFDevices[INDEX].BUFF_F_ESTADO_TOT[6]);
                            mEFDevices[INDEX].infoCH[3] = Utils.toInt(mEFDevices[INDEX].BUFF_F_ESTADO_TOT[7]);
                            mEFDevices[INDEX].infoCH[4] = Utils.toInt(mEFDevices[INDEX].BUFF_F_ESTADO_TOT[8]);
                            mEFDevices[INDEX].infoCH[5] = Utils.toInt(mEFDevices[INDEX].BUFF_F_ESTADO_TOT[9]);
                            mEFDevices[INDEX].infoCH[6] = Utils.toInt(mEFDevices[INDEX].BUFF_F_ESTADO_TOT[10]);
                            mEFDevices[INDEX].infoCH[7] = Utils.toInt(mEFDevices[INDEX].BUFF_F_ESTADO_TOT[11]);
                            mEFDevices[INDEX].infoCH[8] = Utils.toInt(mEFDevices[INDEX].BUFF_F_ESTADO_TOT[12]);
                            mEFDevices[INDEX].infoCH[9] = Utils.toInt(mEFDevices[INDEX].BUFF_F_ESTADO_TOT[13]);

                            // Device values are doubled, so a channel byte of 24 becomes zone 12.
                            for (int i = 0; i < 10; i++) {
                                mZonaValor[INDEX][i] = mEFDevices[INDEX].infoCH[i] / MULTIPLICA_VALOR;
                            }

                            muestraZonas(INDEX);

                            muestraEstadoEnPantalla();
                            // Error bits only ever raise red dots; they are cleared elsewhere.
                            analizaErrores(INDEX, mEFDevices[INDEX].BUFF_F_ESTADO_TOT[2], mEFDevices[INDEX].BUFF_F_ESTADO_TOT[3]);
                        }
                    } catch (Exception e) {

                        Utils.LogD("ERROR RESPUESTA DISPOSITIVO: PROTO_F_ESTADO_TOT - INDEX: " + INDEX, e);
                    }
                    break;
                // Reply to an all-channel change: the channels are in bytes 2..11 and the error
                // bits in bytes 0 and 1.
                case DEFProto.PROTO_F_X_TODOS:
                    try {

                        //Actualiza los valores de los canales
                        mEFDevices[INDEX].infoCH[0] = Utils.toInt(mEFDevices[INDEX].BUFF_F_X_TODOS[2]);
                        mEFDevices[INDEX].infoCH[1] = Utils.toInt(mEFDevices[INDEX].BUFF_F_X_TODOS[3]);
                        mEFDevices[INDEX].infoCH[2] = Utils.toInt(mEFDevices[INDEX].BUFF_F_X_TODOS[4]);
                        mEFDevices[INDEX].infoCH[3] = Utils.toInt(mEFDevices[INDEX].BUFF_F_X_TODOS[5]);
                        mEFDevices[INDEX].infoCH[4] = Utils.toInt(mEFDevices[INDEX].BUFF_F_X_TODOS[6]);
                        mEFDevices[INDEX].infoCH[5] = Utils.toInt(mEFDevices[INDEX].BUFF_F_X_TODOS[7]);
                        mEFDevices[INDEX].infoCH[6] = Utils.toInt(mEFDevices[INDEX].BUFF_F_X_TODOS[8]);
                        mEFDevices[INDEX].infoCH[7] = Utils.toInt(mEFDevices[INDEX].BUFF_F_X_TODOS[9]);
                        mEFDevices[INDEX].infoCH[8] = Utils.toInt(mEFDevices[INDEX].BUFF_F_X_TODOS[10]);
                        mEFDevices[INDEX].infoCH[9] = Utils.toInt(mEFDevices[INDEX].BUFF_F_X_TODOS[11]);

                        for (int i = 0; i < 10; i++) {
                            mZonaValor[INDEX][i] = mEFDevices[INDEX].infoCH[i] / MULTIPLICA_VALOR;
                        }

                        muestraZonas(INDEX);

                        analizaErrores(INDEX, mEFDevices[INDEX].BUFF_F_X_TODOS[0], mEFDevices[INDEX].BUFF_F_X_TODOS[1]);
                    } catch (Exception e) {
                        Utils.LogD("ERROR RESPUESTA DISPOSITIVO: PROTO_F_X_TODOS - INDEX: " + INDEX, e);
                    }
                    break;
                // Single-channel reply: byte 0 is the state and byte 1 the channel value. A value
                // of 255 is stored as 0 and flags that zone's red dot. The cases for channels 2 to
                // 10 below follow the same pattern.
                case DEFProto.PROTO_F_X_CH1:
                    try {
                        muestraEstadoConexion(INDEX);
                        mEFDevices[INDEX].infoESTADO = Utils.toInt(mEFDevices[INDEX].BUFF_F_X_CH1[0]);
                        mEFDevices[INDEX].infoCH[0] = Utils.toInt(mEFDevices[INDEX].BUFF_F_X_CH1[1]);

                        if (mEFDevices[INDEX].infoCH[0] == 255) {
                            mEFDevices[INDEX].infoCH[0] = 0;
                            activaPuntoRojo(INDEX, 0);
                        }

                        mZonaValor[INDEX][0] = mEFDevices[INDEX].infoCH[0] / MULTIPLICA_VALOR;

                        muestraEstadoEnPantalla();
                        muestraZona(INDEX, 0);
                    } catch (Exception e) {
                        Utils.LogD("ERROR RESPUESTA DISPOSITIVO: PROTO_F_CH1 - INDEX: " + INDEX, e);
                    }
                    break;
                case DEFProto.PROTO_F_X_CH2:
                    try {
                        muestraEstadoConexion(INDEX);
                        mEFDevices[INDEX].infoESTADO = Utils.toInt(mEFDevices[INDEX].BUFF_F_X_CH2[0]);
                        mEFDevices[INDEX].infoCH[1] = Utils.toInt(mEFDevices[INDEX].BUFF_F_X_CH2[1]);

                        if (mEFDevices[INDEX].infoCH[1] == 255) {
                            mEFDevices[INDEX].infoCH[1] = 0;
                            activaPuntoRojo(INDEX, 1);
                        }
                        mZonaValor[INDEX][1] = mEFDevices[INDEX].infoCH[1] / MULTIPLICA_VALOR;

                        muestraEstadoEnPantalla();
                        muestraZona(INDEX, 1);
                    } catch (Exception e) {
                        Utils.LogD("ERROR RESPUESTA DISPOSITIVO: PROTO_F_CH2 - INDEX: " + INDEX, e);
                    }
                    break;
                case DEFProto.PROTO_F_X_CH3:
                    try {
                        muestraEstadoConexion(INDEX);
                        mEFDevices[INDEX].infoESTADO = Utils.toInt(mEFDevices[INDEX].BUFF_F_X_CH3[0]);
                        mEFDevices[INDEX].infoCH[2] = Utils.toInt(mEFDevices[INDEX].BUFF_F_X_CH3[1]);

                        if (mEFDevices[INDEX].infoCH[2] == 255) {
                            mEFDevices[INDEX].infoCH[2] = 0;
                            activaPuntoRojo(INDEX, 2);
                        }

                        mZonaValor[INDEX][2] = mEFDevices[INDEX].infoCH[2] / MULTIPLICA_VALOR;

                        muestraEstadoEnPantalla();
                        muestraZona(INDEX, 2);
                    } catch (Exception e) {
                        Utils.LogD("ERROR RESPUESTA DISPOSITIVO: PROTO_F_CH3 - INDEX: " + INDEX, e);
                    }
                    break;
                case DEFProto.PROTO_F_X_CH4:
                    try {
                        muestraEstadoConexion(INDEX);
                        mEFDevices[INDEX].infoESTADO = Utils.toInt(mEFDevices[INDEX].BUFF_F_X_CH4[0]);
                        mEFDevices[INDEX].infoCH[3] = Utils.toInt(mEFDevices[INDEX].BUFF_F_X_CH4[1]);

                        if (mEFDevices[INDEX].infoCH[3] == 255) {
                            mEFDevices[INDEX].infoCH[3] = 0;
                            activaPuntoRojo(INDEX, 3);
                        }

                        mZonaValor[INDEX][3] = mEFDevices[INDEX].infoCH[3] / MULTIPLICA_VALOR;

                        muestraEstadoEnPantalla();
                        muestraZona(INDEX, 3);
                    } catch (Exception e) {
                        Utils.LogD("ERROR RESPUESTA DISPOSITIVO: PROTO_F_CH4 - INDEX: " + INDEX, e);
                    }
                    break;
                case DEFProto.PROTO_F_X_CH5:
                    try {
                        muestraEstadoConexion(INDEX);
                        mEFDevices[INDEX].infoESTADO = Utils.toInt(mEFDevices[INDEX].BUFF_F_X_CH5[0]);
                        mEFDevices[INDEX].infoCH[4] = Utils.toInt(mEFDevices[INDEX].BUFF_F_X_CH5[1]);

                        if (mEFDevices[INDEX].infoCH[4] == 255) {
                            mEFDevices[INDEX].infoCH[4] = 0;
                            activaPuntoRojo(INDEX, 4);
                        }

                        mZonaValor[INDEX][4] = mEFDevices[INDEX].infoCH[4] / MULTIPLICA_VALOR;

                        muestraEstadoEnPantalla();
                        muestraZona(INDEX, 4);
                    } catch (Exception e) {
                        Utils.LogD("ERROR RESPUESTA DISPOSITIVO: PROTO_F_CH5 - INDEX: " + INDEX, e);
                    }
                    break;
                case DEFProto.PROTO_F_X_CH6:
                    try {
                        muestraEstadoConexion(INDEX);
                        mEFDevices[INDEX].infoESTADO = Utils.toInt(mEFDevices[INDEX].BUFF_F_X_CH6[0]);
                        mEFDevices[INDEX].infoCH[5] = Utils.toInt(mEFDevices[INDEX].BUFF_F_X_CH6[1]);

                        if (mEFDevices[INDEX].infoCH[5] == 255) {
                            mEFDevices[INDEX].infoCH[5] = 0;
                            activaPuntoRojo(INDEX, 5);
                        }

                        mZonaValor[INDEX][5] = mEFDevices[INDEX].infoCH[5] / MULTIPLICA_VALOR;

                        muestraEstadoEnPantalla();
                        muestraZona(INDEX, 5);
                    } catch (Exception e) {
                        Utils.LogD("ERROR RESPUESTA DISPOSITIVO: PROTO_F_CH6 - INDEX: " + INDEX, e);
                    }
                    break;
                case DEFProto.PROTO_F_X_CH7:
                    try {
                        muestraEstadoConexion(INDEX);
                        mEFDevices[INDEX].infoESTADO = Utils.toInt(mEFDevices[INDEX].BUFF_F_X_CH7[0]);
                        mEFDevices[INDEX].infoCH[6] = Utils.toInt(mEFDevices[INDEX].BUFF_F_X_CH7[1]);

                        if (mEFDevices[INDEX].infoCH[6] == 255) {
                            mEFDevices[INDEX].infoCH[6] = 0;
                            activaPuntoRojo(INDEX, 6);
                        }

                        mZonaValor[INDEX][6] = mEFDevices[INDEX].infoCH[6] / MULTIPLICA_VALOR;

                        muestraEstadoEnPantalla();
                        muestraZona(INDEX, 6);
                    } catch (Exception e) {
                        Utils.LogD("ERROR RESPUESTA DISPOSITIVO: PROTO_F_CH7 - INDEX: " + INDEX, e);
                    }
                    break;
                case DEFProto.PROTO_F_X_CH8:
                    try {
                        muestraEstadoConexion(INDEX);
                        mEFDevices[INDEX].infoESTADO = Utils.toInt(mEFDevices[INDEX].BUFF_F_X_CH8[0]);
                        mEFDevices[INDEX].infoCH[7] = Utils.toInt(mEFDevices[INDEX].BUFF_F_X_CH8[1]);

                        if (mEFDevices[INDEX].infoCH[7] == 255) {
                            mEFDevices[INDEX].infoCH[7] = 0;
                            activaPuntoRojo(INDEX, 7);
                        }

                        mZonaValor[INDEX][7] = mEFDevices[INDEX].infoCH[7] / MULTIPLICA_VALOR;

                        muestraEstadoEnPantalla();
                        muestraZona(INDEX, 7);
                    } catch (Exception e) {
                        Utils.LogD("ERROR RESPUESTA DISPOSITIVO: PROTO_F_CH8 - INDEX: " + INDEX, e);
                    }
                    break;
                case DEFProto.PROTO_F_X_CH9:
                    try {
                        muestraEstadoConexion(INDEX);
                        mEFDevices[INDEX].infoESTADO = Utils.toInt(mEFDevices[INDEX].BUFF_F_X_CH9[0]);
                        mEFDevices[INDEX].infoCH[8] = Utils.toInt(mEFDevices[INDEX].BUFF_F_X_CH9[1]);

                        if (mEFDevices[INDEX].infoCH[8] == 255) {
                            mEFDevices[INDEX].infoCH[8] = 0;
                            activaPuntoRojo(INDEX, 8);
                        }

                        mZonaValor[INDEX][8] = mEFDevices[INDEX].infoCH[8] / MULTIPLICA_VALOR;

                        muestraEstadoEnPantalla();
                        muestraZona(INDEX, 8);
                    } catch (Exception e) {
                        Utils.LogD("ERROR RESPUESTA DISPOSITIVO: PROTO_F_CH9 - INDEX: " + INDEX, e);
                    }
                    break;
                case DEFProto.PROTO_F_X_CH10:
                    try {
                        muestraEstadoConexion(INDEX);
                        mEFDevices[INDEX].infoESTADO = Utils.toInt(mEFDevices[INDEX].BUFF_F_X_CH10[0]);
                        mEFDevices[INDEX].infoCH[9] = Utils.toInt(mEFDevices[INDEX].BUFF_F_X_CH10[1]);

                        if (mEFDevices[INDEX].infoCH[9] == 255) {
                            mEFDevices[INDEX].infoCH[9] = 0;
                            activaPuntoRojo(INDEX, 9);
                        }

                        mZonaValor[INDEX][9] = mEFDevices[INDEX].infoCH[9] / MULTIPLICA_VALOR;

                        muestraEstadoEnPantalla();
                        muestraZona(INDEX, 9);
                    } catch (Exception e) {
                        Utils.LogD("ERROR RESPUESTA DISPOSITIVO: PROTO_F_CH10 - INDEX: " + INDEX, e);
                    }
                    break;
                // Acknowledgement of the proportional run command; it asks for a full-state read.
                case DEFProto.PROTO_F_CXRUN_TOT:
                    try {
                        mEFDevices[INDEX].risESTADO_TOT = true;
                    } catch (Exception e) {
                        Utils.LogD("ERROR RESPUESTA DISPOSITIVO: PROTO_F_CXRUN_TOT - INDEX: " + INDEX, e);
                    }
                    break;

                // Short state reply: byte 0 is the state, byte 1 the battery, and bytes 2 and 3
                // the error bits. The state line is updated for this slot even when it is not the
                // one on screen, and then a device-info read is requested.
                case DEFProto.PROTO_F_ESTADO_S:
                    try {
                        mEFDevices[INDEX].infoESTADO = Utils.toInt(mEFDevices[INDEX].BUFF_F_ESTADO_S[0]);
                        mEFDevices[INDEX].infoESTADO_BAT = Utils.toInt(mEFDevices[INDEX].BUFF_F_ESTADO_S[1]);

                        muestraInfoEquipoEstado(mEFDevices[INDEX].infoESTADO);
                        muestraCuadroEquipoBateria(INDEX,mEFDevices[INDEX].infoESTADO_BAT);

                        mEFDevices[INDEX].risREAD_INFO= true;

                        analizaErrores(INDEX,mEFDevices[INDEX].BUFF_F_ESTADO_S[2],mEFDevices[INDEX].BUFF_F_ESTADO_S[3]);

                    } catch (Exception e){
                        Utils.LogD("ERROR RESPUESTA DISPOSITIVO: PROTO_F_ESTADO_S - INDEX: " + INDEX, e);
                    }
                    break;
                // The set-channel command was acknowledged; this asks for a short state read.
                case DEFProto.PROTO_F_SETCH:
                    try {
                        mEFDevices[INDEX].risESTADO_S = true;
                    } catch (Exception e) {
                        Utils.LogD("ERROR RESPUESTA DISPOSITIVO: PROTO_F_SETCH - INDEX: " + INDEX, e);
                    }
                    break;
                case DEFProto.PROTO_F_STOP:

                    try {
                        mEFDevices[INDEX].risESTADO_TOT = true;
                    } catch (Exception e) {
                        Utils.LogD("ERROR RESPUESTA DISPOSITIVO: PROTO_F_STOP - INDEX: " + INDEX, e);
                    }
                    break;

                case DEFProto.PROTO_F_RUN_TOT:

                    try {
                        mEFDevices[INDEX].risESTADO_TOT = true;
                    } catch (Exception e) {
                        Utils.LogD("ERROR RESPUESTA DISPOSITIVO: PROTO_F_RUN_TOT - INDEX: " + INDEX, e);
                    }
                    break;


                case DEFProto.PROTO_F_PAUSE:

                    try {
                        mEFDevices[INDEX].risESTADO_TOT = true;
                    } catch (Exception e) {
                        Utils.LogD("ERROR RESPUESTA DISPOSITIVO: PROTO_F_PAUSE - INDEX: " + INDEX, e);
                    }
                    break;

                // Device info: byte 1 is the type, bytes 5 and 6 the software and hardware
                // versions, a string is read by Utils.toString starting at byte 11, and two
                // counters are built by Utils.toLong from bytes 23..26 and 27..30. A full-state
                // read is requested afterwards.
                case DEFProto.PROTO_F_READ_INFO:

                    try {

                        mEFDevices[INDEX].infoMT = Utils.toInt(mEFDevices[INDEX].BUFF_F_READ_INFO[1]);
                        mEFDevices[INDEX].infoVER_SW = Utils.toInt(mEFDevices[INDEX].BUFF_F_READ_INFO[5]);
                        mEFDevices[INDEX].infoVER_HW = Utils.toInt(mEFDevices[INDEX].BUFF_F_READ_INFO[6]);

                        mEFDevices[INDEX].infoMAC = Utils.toString(mEFDevices[INDEX].BUFF_F_READ_INFO, 11, 12);
                        mEFDevices[INDEX].infoCT = Utils.toLong(mEFDevices[INDEX].BUFF_F_READ_INFO[23], mEFDevices[INDEX].BUFF_F_READ_INFO[24], mEFDevices[INDEX].BUFF_F_READ_INFO[25], mEFDevices[INDEX].BUFF_F_READ_INFO[26]);
                        mEFDevices[INDEX].infoCP = Utils.toLong(mEFDevices[INDEX].BUFF_F_READ_INFO[27], mEFDevices[INDEX].BUFF_F_READ_INFO[28], mEFDevices[INDEX].BUFF_F_READ_INFO[29], mEFDevices[INDEX].BUFF_F_READ_INFO[30]);
                        mEFDevices[INDEX].risESTADO_TOT = true;

                    } catch (Exception e) {
                        Utils.LogD("ERROR RESPUESTA DISPOSITIVO: PROTO_F_READ_INFO - INDEX: " + INDEX, e);
                    }
                    break;
            }
        }
    }

    /**
     * Adds the pending step to the master and clamps the result to 0..MAX_VALOR: 49 + 3 gives 50,
     * and 1 - 2 gives 0. A zero step changes nothing except the display refresh.
     */
    public void updateMaster(int equipo)
    {
        try {
            if (mMasterCambio[equipo] >= 1) {
                mMasterValor[equipo] += mMasterCambio[equipo];

                if (mMasterValor[equipo] > MAX_VALOR) {
                    mMasterValor[equipo] = MAX_VALOR;
                }
            } else if (mMasterCambio[equipo] <= -1) {
                mMasterValor[equipo] += mMasterCambio[equipo];

                if (mMasterValor[equipo] < 0) {
                    mMasterValor[equipo] = 0;
                }
            }

            if (equipo == mNumEquipoActual) {
                muestraMaster(mMasterValor[equipo]);
            }
        }
        catch (Exception e) {
            Utils.LogD("Ems04ExePro - updateMaster - equipo: " + equipo, e);
        }
    }

    /**
     * Makes a slot current and redraws every tile, that slot's zones and its state line. Unlike
     * cambiaEquipo, it does not check for a MAC and does not redraw the master or the red dots.
     */
    private void updateEquipoActual(int equipo){
        try {
            mNumEquipoActual = equipo;

            for (int eq = 0; eq < CANT_EQUIPOS; eq++) {
                muestraEstadoConexion(eq);
            }

            for (int zona = 0; zona < 10; zona++) {
                muestraZonaValor(zona, mZonaValor[equipo][zona]);
            }

            muestraInfoEquipoNumero(mNumEquipoActual);
            muestraEstadoEnPantalla();

        } catch (Exception e) {
            Utils.LogD("Ems04ExePro - updateEquipoActual - equipo: " + equipo, e);
        }
    }

    /**
     * One timer step, which does anything only while enabled and running (iEstado 2). It counts
     * down 0.5 s; when time runs out it resets the count and pauses. Otherwise it applies any auto
     * step that is due, then advances the contraction or relaxation phase by mIncrementoTimer ms.
     * It queues a pause when relaxation begins and a run when relaxation ends.
     */
    void functionTimer()
    {
        try {
            if (!mTimerEnabled) return;
            if (iEstado != 2) return;

            // fIMS is in seconds while the phase counters are in ms; 0.5 s matches the 500 ms
            // period.
            float restante = fIMS - (0.5F);
            fIMSTranscurrido += 0.5F;

            //#region Progama Automatico
            fIMSAuto += 0.5F;

            //Si se ha agotado el tiempo del programa
            if (restante < 0) {
                // When the time runs out, the countdown resets to the programme's full length less
                // one second, as in CambiaEstado(0), and the screen pauses. It is not a full stop.
                fIMS = (mMinutosPrograma * 60) - 1;
                fijaValoresADos();
                pauseALL();
                CambiaEstado(1);
                muestraProgresoTiempo();
                muestraInfoProgramaNombre();
                cambiaBotonStartStop();

                //Reset de variables para detección de errores
                reseteaPuntosRojo();
                return;
            } else {
                fIMS = restante;  //Actualiza el tiempo restante y el gráfico
                muestraProgresoTiempo();
            }

            // Auto steps fire in order once fIMSAuto reaches each step's minute mark, and at most
            // one step is applied per tick.
            if (mIsAuto && iPosProgramaAuto < iMastersAuto.length) {

                if (fIMSAuto >= (iMinutosAuto[iPosProgramaAuto]) * 60)
                {
                    int SET_MASK;
                    int diff;

                    iMasterNew = iMastersAuto[iPosProgramaAuto];

                    // The first step sets the stored channel values with master 0 on every slot.
                    // Later steps only move all unlocked channels by the change in master: going
                    // from 10 to 14 sends a +4 step (buffer byte 108, mMasterCambio 4). A falling
                    // master sends a negative step through the same call.
                    if (iPosProgramaAuto == 0){
                        //Si es el primer valor, lo asigno directamente
                        for (int equipo = 0; equipo < CANT_EQUIPOS; equipo++) {
                        fijaValorCanales(equipo,iautoValores,(byte) 0);
                        }
                    }
                    else {
                        //Si es otro valor aplico la diferencia
                        diff = iMasterNew - iMasterOld;

                        for (int equipo = 0; equipo < CANT_EQUIPOS; equipo++) {
                            SET_MASK = setMascaras(equipo);
                            incrementaMCH(equipo, SET_MASK, diff);
                        }
                    }

                    iMasterOld = iMastersAuto[iPosProgramaAuto];
                    iPosProgramaAuto++;
                }
            }

            //#endregion

            if (in_iContraccion)
            {
                // With a 4 s contraction (4000 ms), the phase ends on the ninth tick, when the
                // counter reaches 4500, because the test is strictly greater than.
                iContraccion_p += mIncrementoTimer;

                if (iContraccion_p > iContraccion)
                {
                    iDescanso_p = 0;
                    iContraccion_p = 0;
                    // With no relaxation time, the contraction restarts at 0 and the devices are
                    // not paused.
                    if (iDescanso > 0)
                    {
                        //Paran los canales
                        pauseALL();

                        //Cambia el estado
                        in_iContraccion = false;

                        //Muestra el progreso
                        muestraProgresoRelajacion();
                    }
                    else {
                        muestraProgresoContraccion();
                    }

                } else {
                    muestraProgresoContraccion();
                }

            } else {

                //EN RELAJACION
                iDescanso_p += mIncrementoTimer;

                // Relaxation ends the same way; runALL rebuilds and queues the run command for
                // each connected device.
                if (iDescanso_p > iDescanso) {
                    iContraccion_p = 0;
                    iDescanso_p = 0;
                    runALL();

                    in_iContraccion = true;
                    muestraProgresoContraccion();

                } else {
                    muestraProgresoRelajacion();
                }
            }
        }
        catch (Exception e) {
            Utils.LogD("Ems04ExePro - functionTimer",e);
        }
    }

    /**
     * Moves the screen between stopped (0, and also -1), paused (1) and running (2). Stopping
     * clears every zone value and error dot, restores the full count and the phase lengths, and
     * makes slot 0 current. Pausing only stops the tick and resets the phase counters. Running
     * refuses to start when no time is left; otherwise it starts the tick chain in the contraction
     * phase.
     */
    public void CambiaEstado(int estado) {

        int equipo, zona;

        try {
            switch (estado) {
                case 0:
                case -1:
                    mTimerEnabled = false;
                    iEstado = 0;

                    for (equipo = 0; equipo < CANT_EQUIPOS; equipo++) {
                        for (zona = 0; zona < 10; zona++) {
                            mZonaValor[equipo][zona] = 0;
                        }
                    }

                    muestraZonas();

                    reseteaPuntosRojo();

                    fIMS = (mMinutosPrograma * 60) - 1;
                    iRampa = (int) (mRampaActual * 100);
                    iDescanso = (int) (mRelajacionActual * 1000);
                    iDescanso_p = 0;
                    iContraccion = (int) (mContraccionActual * 1000);
                    iContraccion_p = 0;

                    //Muestra el estado de la contracción
                    muestraProgresoContraccion();

                    for (equipo = 0; equipo < CANT_EQUIPOS; equipo++) {
                        for (zona = 0; zona < 10; zona++) {

                        }
                    }

                    // Stopping always shows slot 0, whichever slot was on screen before.
                    updateEquipoActual(0);

                    break;
                case 1://Pause
                    mTimerEnabled = false;
                    iEstado = 1;
                    iDescanso_p = 0;
                    iContraccion_p = 0;
                    muestraProgresoContraccion();
                    break;
                case 2://Run
                    if (fIMS==0) return;

                    in_iContraccion=true;
                    iDescanso_p=0;
                    iContraccion_p=0;
                    mTimerEnabled = true;
                    // The first tick runs synchronously before iEstado becomes 2, so that tick
                    // returns early. Counting starts on the next posted tick. A tick still queued
                    // from before a pause is dropped, so only one chain runs.
                    timerHandler.removeCallbacks(timerRunnable);
                    timerRunnable.run();
                    iEstado = 2;
                    muestraProgresoContraccion();

                    break;
            }
        }
        catch (Exception e){
            Utils.LogD("Ems04ExePro", e);
        }
    }

    /**
     * For every connected device with a MAC, fills one of two run buffers and raises its flag.
     * With the proportional pulse (1000) it uses CXRUN_TOT: ramp at offset 0, mode at 2, frequency
     * at 4, ten per-channel widths from Cons.ANCHO_PULSO_PROP at offsets 6..24, and a limiter byte
     * at 26. Otherwise RUN_TOT carries the ramp, mode and frequency, one width at offset 6, and
     * the limiter byte at 11. The mode depends on the programme number: 4, 5, or any other.
     */
    public void runALL() {

        for (int D = 0; D < CANT_EQUIPOS; D++) {

            try {
                if (mEFDevices[D] == null) continue;

                if (!mEFDevices[D].tieneMacAddress()) continue;

                if (mEFDevices[D].infoESTADO_CON != DEFProto.STCON_CONECTADO) continue;

                if(mPulsoActual == 1000)
                {
                    Utils.LogD("RunAll - Pulso: proporcional" + ", iFrecuencia: " + iFrecuencia + ", iRampa: " + iRampa);
                    Utils.LogD("Usuario: " + Ems00Main.estado_app_num_usr + " Seguridad desactivada: " + String.valueOf(Ems00Main.estado_app_seguridad_desactivada));

                    //rampa + modo + frecuencia + canal1 + canal2...
                    Utils.IntTO(mEFDevices[D].BUFFto_F_CXRUN_TOT, 0, iRampa);
                    if (Ems00Main.estado_app_num_prog == 4) {
                        Utils.IntTO(mEFDevices[D].BUFFto_F_CXRUN_TOT, 2, DEFProto.DEF_MODO_RUN_ONFACE_RF);
                    } else {
                        if (Ems00Main.estado_app_num_prog == 5) {
                            Utils.IntTO(mEFDevices[D].BUFFto_F_CXRUN_TOT, 2, DEFProto.DEF_MODO_RUN_ONFACE_uC);
                        } else {
                            //sincrono
                            Utils.IntTO(mEFDevices[D].BUFFto_F_CXRUN_TOT, 2, DEFProto.DEF_MODO_RUN_ONFACE_ELECT);
                        }
                    }
                    Utils.IntTO(mEFDevices[D].BUFFto_F_CXRUN_TOT, 4, iFrecuencia);
                    // Programme 4 puts the fixed value 7000 where the first width would go.
                    if (Ems00Main.estado_app_num_prog == 4) {//RF
                        Utils.IntTO(mEFDevices[D].BUFFto_F_CXRUN_TOT, 6, 7000);
                    }else {
                        Utils.IntTO(mEFDevices[D].BUFFto_F_CXRUN_TOT, 6, Cons.ANCHO_PULSO_PROP[0]);    //CH1
                    }
                    Utils.IntTO(mEFDevices[D].BUFFto_F_CXRUN_TOT, 8 , Cons.ANCHO_PULSO_PROP[1]);
                    Utils.IntTO(mEFDevices[D].BUFFto_F_CXRUN_TOT, 10, Cons.ANCHO_PULSO_PROP[2]);
                    Utils.IntTO(mEFDevices[D].BUFFto_F_CXRUN_TOT, 12, Cons.ANCHO_PULSO_PROP[3]);
                    Utils.IntTO(mEFDevices[D].BUFFto_F_CXRUN_TOT, 14, Cons.ANCHO_PULSO_PROP[4]);
                    Utils.IntTO(mEFDevices[D].BUFFto_F_CXRUN_TOT, 16, Cons.ANCHO_PULSO_PROP[5]);
                    Utils.IntTO(mEFDevices[D].BUFFto_F_CXRUN_TOT,18,Cons.ANCHO_PULSO_PROP[6]);
                    Utils.IntTO(mEFDevices[D].BUFFto_F_CXRUN_TOT,20,Cons.ANCHO_PULSO_PROP[7]);
                    Utils.IntTO(mEFDevices[D].BUFFto_F_CXRUN_TOT,22,Cons.ANCHO_PULSO_PROP[8]);
                    Utils.IntTO(mEFDevices[D].BUFFto_F_CXRUN_TOT,24,Cons.ANCHO_PULSO_PROP[9]);

                    // The limiter byte takes one value for user numbers 1000, 2000 and 3000,
                    // another when estado_app_seguridad_desactivada is set, and 0 otherwise. The
                    // RUN_TOT branch below repeats the same rule.
                    if (Ems00Main.estado_app_num_usr==1000 || Ems00Main.estado_app_num_usr==2000 || Ems00Main.estado_app_num_usr==3000) {//Usuario STAFF
                        mEFDevices[D].BUFFto_F_CXRUN_TOT[26]=0x01;
                        Utils.LogD("RunAll - CXRUN_TOT - Limitador a (0x44): " + String.valueOf(mEFDevices[D].BUFFto_F_CXRUN_TOT[26]) + " Usuario "+Ems00Main.estado_app_num_usr+ " Seguridad desactivada: " + String.valueOf(Ems00Main.estado_app_seguridad_desactivada));
                    }else {//Usuario cliente
                        if (Ems00Main.estado_app_seguridad_desactivada){
                            mEFDevices[D].BUFFto_F_CXRUN_TOT[26]=2;
                        }else {
                            mEFDevices[D].BUFFto_F_CXRUN_TOT[26]=0x00;
                        }
                        Utils.LogD("RunAll - CXRUN_TOT - Limitador a (0x00 \u00f3 0xEE) "+String.valueOf(mEFDevices[D].BUFFto_F_CXRUN_TOT[26]) + " Usuario "+Ems00Main.estado_app_num_usr+ " Seguridad desactivada: " + String.valueOf(Ems00Main.estado_app_seguridad_desactivada));
                    }
                    mEFDevices[D].risCXRUN_TOT = true;

                }else {
                    Utils.LogD("RunAll - Pulso: " + iPulso + ", iFrecuencia: " + iFrecuencia + ", iRampa: " + iRampa);
                    Utils.LogD("Usuario: " + Ems00Main.estado_app_num_usr + " Seguridad desactivada: " + String.valueOf(Ems00Main.estado_app_seguridad_desactivada));

                    //rampa + modo + frecuencia + ancho de pulso
                    Utils.IntTO(mEFDevices[D].BUFFto_F_RUN_TOT, 0, iRampa);
                    if (Ems00Main.estado_app_num_prog == 4) {
                        Utils.IntTO(mEFDevices[D].BUFFto_F_RUN_TOT, 2, DEFProto.DEF_MODO_RUN_ONFACE_RF);//0x03 Asynch	RF
                    } else {
                        if (Ems00Main.estado_app_num_prog == 5) {
                            Utils.IntTO(mEFDevices[D].BUFFto_F_RUN_TOT, 2, DEFProto.DEF_MODO_RUN_ONFACE_uC);//0x05 ASYNC uC driver frequency
                        } else {
                            Utils.IntTO(mEFDevices[D].BUFFto_F_RUN_TOT, 2, DEFProto.DEF_MODO_RUN_ONFACE_ELECT);//0x02=LOW frequency-SYNC
                        }
                    }
                    Utils.IntTO(mEFDevices[D].BUFFto_F_RUN_TOT, 4 ,iFrecuencia);

                    if (Ems00Main.estado_app_num_prog == 4) {//RF
                        Utils.IntTO(mEFDevices[D].BUFFto_F_RUN_TOT,6,7000);
                    }else {
                        Utils.IntTO(mEFDevices[D].BUFFto_F_RUN_TOT,6,iPulso);
                    }

                    //Limitador de potencia según el tipo de usuario
                    if (Ems00Main.estado_app_num_usr==1000 || Ems00Main.estado_app_num_usr==2000 || Ems00Main.estado_app_num_usr==3000) {//Usuario STAFF
                        mEFDevices[D].BUFFto_F_RUN_TOT[11]=0x01;
                        Utils.LogD("RunAll - RUN_TOT - Limitador a (0x44): " + String.valueOf(mEFDevices[D].BUFFto_F_RUN_TOT[11]) + " Usuario "+Ems00Main.estado_app_num_usr+ " Seguridad desactivada: " + String.valueOf(Ems00Main.estado_app_seguridad_desactivada));
                    }else {//Usuario cliente
                        if (Ems00Main.estado_app_seguridad_desactivada){
                            mEFDevices[D].BUFFto_F_RUN_TOT[11]=2;
                        }else {
                            mEFDevices[D].BUFFto_F_RUN_TOT[11]=0x00;
                        }
                        Utils.LogD("RunAll - RUN_TOT - Limitador a (0x00 \u00f3 0xee): " + String.valueOf(mEFDevices[D].BUFFto_F_RUN_TOT[11]) + " Usuario "+Ems00Main.estado_app_num_usr+ " Seguridad desactivada: " + String.valueOf(Ems00Main.estado_app_seguridad_desactivada));
                    }

                    mEFDevices[D].risRUN_TOT = true;
                }
            } catch (Exception e) {
                Utils.LogD("Ems04ExePro - runAll", e);
                // A failure on one device ends the loop, so the devices after it get no run
                // command.
                break;
            }
        }
    }

    /**
     * Raises the stop flag on every connected device that has a MAC; iEstado is not changed.
     */
    public void stopALL() {

        for (int D = 0; D < CANT_EQUIPOS; D++) {

            try {
                if (mEFDevices[D] == null) continue;

                if (!mEFDevices[D].tieneMacAddress()) continue;

                if (mEFDevices[D].infoESTADO_CON != DEFProto.STCON_CONECTADO) continue;

                mEFDevices[D].risSTOP = true;


            } catch (Exception e){
                Utils.LogD("Ems04ExePro - stopAll", e);
                break;
            }
        }
    }

    /**
     * Raises only the pause flag; CambiaEstado changes the screen state separately.
     */
    public void pauseALL() {

        for (int D = 0; D < CANT_EQUIPOS; D++) {

            try {
                if (mEFDevices[D] == null) continue;

                if (!mEFDevices[D].tieneMacAddress()) continue;

                if (mEFDevices[D].infoESTADO_CON != DEFProto.STCON_CONECTADO) continue;

                mEFDevices[D].risPAUSE = true;


            } catch (Exception e){
                Utils.LogD("Ems04ExePro - pauseAll", e);
                break;
            }
        }
    }

    /**
     * Start/pause button. Pressing it while running records the time. With programme 5, a restart
     * from stop or pause within 120000 ms (2 minutes) of that time is refused with a message, for
     * example when pressed 90 s after pausing. From stopped or paused it starts the run; while
     * running it lowers channels to 2, pauses and shows paused. Error dots are cleared on every
     * accepted press.
     */
    public void p04ProgramaStartStop(View view) {

        //Guarda el instante de parada y evita reactivar uC Async antes de 2 minutos
        try {
            if (iEstado == 2){//Ejecutando
                // Only a pause from this button records the time; the timer's own end of programme
                // does not.
                Ems00Main.estado_app_ts_stop = System.currentTimeMillis();
            }else if (iEstado == 0 || iEstado == 1){//Parado o pausa
                if (Ems00Main.estado_app_num_prog == 5) {//uC Async
                    long ahora = System.currentTimeMillis();
                    if (ahora - Ems00Main.estado_app_ts_stop < 120000L) {
                        Toast.makeText(this, R.string.onfece_uc_espera_2m, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            }
        }catch (Exception x){}

        try {

            //Si está parado lo inicia
            if (iEstado == 0) {
                // runALL is called before CambiaEstado(2), so the run command is queued as the
                // contraction phase begins.
                runALL();
                CambiaEstado(2); //Estado == RUN - INICIO
                muestraInfoProgramaNombre();
                cambiaBotonStartStop();
            }
            //Si está en pausa lo inicia
            else if (iEstado == 1) {
                runALL();
                CambiaEstado(2); //Estado = RUN
                muestraInfoProgramaNombre();
                cambiaBotonStartStop();
            }

            //Si está iniciado lo pausa
            else if (iEstado == 2) {
                fijaValoresADos();
                //Para los canales
                pauseALL();
                //Cambia el estado a pausa
                CambiaEstado(1); //Estado = PAUSE
                muestraInfoProgramaNombre();

                //Cambia el texto del boton
                cambiaBotonStartStop();
            }

            //Reset de variables para detección de errores
            reseteaPuntosRojo();
        }
        catch (Exception e) {
            Utils.LogD("Ems04ExePro - p04ProgramaStartStop", e);
        }
    }
    private void anulaBotonStartStop(){
        Button btn;
        try
        {
            btn = findViewById(R.id.p04_start_stop);
            btn.setBackground(ContextCompat.getDrawable(this,R.drawable.ems_shape_btn_disabled));
            btn.setEnabled(false);
        }
        catch (Exception e) {
            Utils.LogD(e.getMessage());
        }
    }
    /**
     * Sets the button text to stop while running (iEstado 2) and to start otherwise.
     */
    private void cambiaBotonStartStop(){
        Button btn;
        boolean ejecutando;
        String texto;

        try
        {

            btn = findViewById(R.id.p04_start_stop);
            texto = "";

            ejecutando = iEstado == 2;

            ContextCompat.getDrawable(this, ejecutando ? R.drawable.ems_selector_btn_green : R.drawable.ems_selector_btn_red);

            //Muestra el texto del boton
            if (ejecutando) {
                texto = getString(R.string.p04_btn_start_stop_texto_stop);
            } else {
                texto = getString(R.string.p04_btn_start_stop_texto_start);
            }

            btn.setText(texto);
        }
        catch (Exception e)
        {
            Utils.LogD("Ems04ExePro - cambiaBotonStartStop",e);
        }
    }

    /**
     * Parameter dialogs open only while the timer is off. The chosen contraction comes back
     * through resultadoDlgFloat as type 1.
     */
    public void p04_contraccionMas(View view) {

        try {
            if (mTimerEnabled) return;

            showDlgPickFloat(getResources().getString(R.string.pgen_titulo_pro_contraccion)
            , Cons.MIN_CONTRACCION, Cons.MAX_CONTRACCION, Cons.STEP_CONTRACCION, mContraccionActual, " s",1);
        }
        catch (Exception e){
            Utils.LogD("Ems04ExePro", e);
        }
    }

    /**
     * Relaxation results come back as type 0.
     */
    public void p04_relajacionMas(View view) {
        try {
            if (mTimerEnabled) return;

            showDlgPickFloat(getResources().getString(R.string.pgen_titulo_relajacion)
            , Cons.MIN_RELAJACION, Cons.MAX_RELAJACION, Cons.STEP_RELAJACION, mRelajacionActual," s",0);
        }
        catch (Exception e){
            Utils.LogD("Ems04ExePro", e);
        }
    }

    /**
     * The ramp is stored in tenths, so a stored 12 opens the picker at 1.2 s on a 0..1.5 s range
     * in 0.1 s steps; the result comes back as type 2.
     */
    public void p04_rampaMas(View view) {
        try {
            float valor;
            if (mTimerEnabled) return;
            valor = (mRampaActual/10F);

            showDlgPickFloat(getResources().getString(R.string.pgen_titulo_rampa)
            ,0F, 1.5F,0.1F, valor," s",2);
        }
        catch (Exception e){
            Utils.LogD("Ems04ExePro", e);
        }
    }

    /**
     * Asks the device to raise one channel by one user unit. The channel's command buffer gets 100
     * plus the ×2 step, which is 102, the matching ris flag is raised, and the channel's error dot
     * is cleared. The value on screen changes only when the device replies.
     */
    public void incrementaCH(int D, int ch)
    {
        int INCREMENTOS = MULTIPLICA_VALOR;

        try {
            if (mEFDevices[D].infoESTADO_CON == DEFProto.STCON_CONECTADO) {
                switch (ch) {

                    case 0:
                        mEFDevices[D].BUFFto_F_X_CH1[0] = (byte)(100 + INCREMENTOS);
                        mEFDevices[D].risX_CH1 = true;
                        reseteaPuntoRojo(D, 0);
                        break;
                    case 1:
                        mEFDevices[D].BUFFto_F_X_CH2[0] = (byte)(100 + INCREMENTOS);
                        mEFDevices[D].risX_CH2 = true;
                        reseteaPuntoRojo(D, 1);
                        break;
                    case 2:
                        mEFDevices[D].BUFFto_F_X_CH3[0] = (byte)(100 + INCREMENTOS);
                        mEFDevices[D].risX_CH3 = true;
                        reseteaPuntoRojo(D, 2);
                        break;
                    case 3:
                        mEFDevices[D].BUFFto_F_X_CH4[0] = (byte)(100 + INCREMENTOS);
                        mEFDevices[D].risX_CH4 = true;
                        reseteaPuntoRojo(D, 3);
                        break;
                    case 4:
                        mEFDevices[D].BUFFto_F_X_CH5[0] = (byte)(100 + INCREMENTOS);
                        mEFDevices[D].risX_CH5 = true;
                        reseteaPuntoRojo(D, 4);
                        break;
                    case 5:
                        mEFDevices[D].BUFFto_F_X_CH6[0] = (byte)(100 + INCREMENTOS);
                        mEFDevices[D].risX_CH6 = true;
                        reseteaPuntoRojo(D, 5);
                        break;
                    case 6:
                        mEFDevices[D].BUFFto_F_X_CH7[0] = (byte)(100 + INCREMENTOS);
                        mEFDevices[D].risX_CH7 = true;
                        reseteaPuntoRojo(D, 6);
                        break;
                    case 7:
                        mEFDevices[D].BUFFto_F_X_CH8[0] = (byte)(100 + INCREMENTOS);
                        mEFDevices[D].risX_CH8 = true;
                        reseteaPuntoRojo(D, 7);
                        break;
                    case 8:
                        mEFDevices[D].BUFFto_F_X_CH9[0] = (byte)(100 + INCREMENTOS);
                        mEFDevices[D].risX_CH9 = true;
                        reseteaPuntoRojo(D, 8);
                        break;
                    case 9:
                        mEFDevices[D].BUFFto_F_X_CH10[0] = (byte)(100 + INCREMENTOS);
                        mEFDevices[D].risX_CH10 = true;
                        reseteaPuntoRojo(D, 9);
                        break;
                    default:
                        break;
                }
            }
        }
        catch (Exception e) {
            Utils.LogD("Error en incrementaCH()",e);
        }
    }
    /**
     * Works like incrementaCH but writes 100 minus the step, which is 98.
     */
    public void decrementaCH(int D, int ch)
    {
        int INCREMENTOS = MULTIPLICA_VALOR;

        try {
            if (mEFDevices[D].infoESTADO_CON == DEFProto.STCON_CONECTADO) {
                switch (ch) {

                    case 0:
                        mEFDevices[D].BUFFto_F_X_CH1[0] = (byte) (100 - INCREMENTOS);
                        mEFDevices[D].risX_CH1 = true;
                        reseteaPuntoRojo(D, 0);
                        break;
                    case 1:
                        mEFDevices[D].BUFFto_F_X_CH2[0] = (byte) (100 - INCREMENTOS);
                        mEFDevices[D].risX_CH2 = true;
                        reseteaPuntoRojo(D, 1);
                        break;
                    case 2:
                        mEFDevices[D].BUFFto_F_X_CH3[0] = (byte) (100 - INCREMENTOS);
                        mEFDevices[D].risX_CH3 = true;
                        reseteaPuntoRojo(D, 2);
                        break;
                    case 3:
                        mEFDevices[D].BUFFto_F_X_CH4[0] = (byte) (100 - INCREMENTOS);
                        mEFDevices[D].risX_CH4 = true;
                        reseteaPuntoRojo(D, 3);
                        break;
                    case 4:
                        mEFDevices[D].BUFFto_F_X_CH5[0] = (byte) (100 - INCREMENTOS);
                        mEFDevices[D].risX_CH5 = true;
                        reseteaPuntoRojo(D, 4);
                        break;
                    case 5:
                        mEFDevices[D].BUFFto_F_X_CH6[0] = (byte) (100 - INCREMENTOS);
                        mEFDevices[D].risX_CH6 = true;
                        reseteaPuntoRojo(D, 5);
                        break;
                    case 6:
                        mEFDevices[D].BUFFto_F_X_CH7[0] = (byte) (100 - INCREMENTOS);
                        mEFDevices[D].risX_CH7 = true;
                        reseteaPuntoRojo(D, 6);
                        break;
                    case 7:
                        mEFDevices[D].BUFFto_F_X_CH8[0] = (byte) (100 - INCREMENTOS);
                        mEFDevices[D].risX_CH8 = true;
                        reseteaPuntoRojo(D, 7);
                        break;
                    case 8:
                        mEFDevices[D].BUFFto_F_X_CH9[0] = (byte) (100 - INCREMENTOS);
                        mEFDevices[D].risX_CH9 = true;
                        reseteaPuntoRojo(D, 8);
                        break;
                    case 9:
                        mEFDevices[D].BUFFto_F_X_CH10[0] = (byte) (100 - INCREMENTOS);
                        mEFDevices[D].risX_CH10 = true;
                        reseteaPuntoRojo(D, 9);
                        break;
                    default:
                        break;
                }
            }
        }
        catch (Exception e) {
            Utils.LogD("Error en decrementaCH()",e);
        }
    }

    /**
     * Refused while a running programme is in relaxation. For the shown slot, or every slot in
     * multi mode, that has a MAC and is connected, it requests one step down unless the zone is
     * locked or already at 0.
     */
    private void zona_valor_decrementa(int zona){

        try {
            if (mTimerEnabled && !in_iContraccion) return;

            //Ordena el cambio para cada equipo en la lista
            for (int equipo = 0 ; equipo < CANT_EQUIPOS; equipo++) {
                // The condition reads mEFDevices[equipo] without a null check, so it depends on
                // iniDatosEquipos having filled every slot.
                if ((iMulti || mNumEquipoActual == equipo)
                        && mEFDevices[equipo].tieneMacAddress()
                        && mEFDevices[equipo].infoESTADO_CON == DEFProto.STCON_CONECTADO) {

                    if (!mZonaBloqueo[equipo][zona]) {
                        if (mZonaValor[equipo][zona] > 0) {
                            decrementaCH(equipo, zona);
                        }
                    }
                }
            }
        }
        catch (Exception e){
            Utils.LogD("zona_valor_decrementa",e);
        }
    }

    /**
     * Mirrors zona_valor_decrementa but stops at MAX_VALOR.
     */
    private void zona_valor_incrementa(int zona) {
        try {
            if (mTimerEnabled && !in_iContraccion) return;

            for (int equipo = 0 ; equipo < CANT_EQUIPOS; equipo++) {
                if ((iMulti || mNumEquipoActual == equipo)
                        && mEFDevices[equipo].tieneMacAddress()
                        && mEFDevices[equipo].infoESTADO_CON == DEFProto.STCON_CONECTADO) {

                    if (!mZonaBloqueo[equipo][zona]) {
                        // The limit is checked against the last value read back from the device,
                        // not against a count that includes requests still pending.
                        if (mZonaValor[equipo][zona] < MAX_VALOR) {
                            incrementaCH(equipo, zona);
                        }
                    }
                }
            }
        }
        catch (Exception e){
            Utils.LogD("zona_valor_incrementa",e);
        }
    }

    /**
     * Reads the shown slot's lock and sets the opposite on every targeted connected slot, so in
     * multi mode they all end up the same. For example, if the shown slot is locked and another is
     * unlocked, both become unlocked. Only the shown slot's zone is redrawn.
     */
    private void zona_valor_cambia_lock(int zona){

        try{
            //comprueba el estado del botón actual
            boolean bloqueoActualZona = mZonaBloqueo[mNumEquipoActual][zona];

            //Ordena el cambio a cada equipo en la lista
            for (int equipo = 0 ; equipo < CANT_EQUIPOS; equipo++) {
                if ((iMulti || equipo == mNumEquipoActual)
                        && mEFDevices[equipo].tieneMacAddress()
                        && mEFDevices[equipo].infoESTADO_CON == DEFProto.STCON_CONECTADO) {

                    mZonaBloqueo[equipo][zona] = !bloqueoActualZona;
                }
            }

            muestraZonaValor(zona,mZonaValor[mNumEquipoActual][zona]);
        }
        catch (Exception e){
            Utils.LogD("Ems04ExePro",e);
        }
    }

        /**
         * The zone handlers below come in three per zone, and each one forwards to the shared
         * helper with its zone number.
         */
        public void p04_zona0Menos(View view) {
            try{
                zona_valor_decrementa(0);
            }
            catch (Exception e){
                Utils.LogD("Ems04ExePro",e);
            }
        }

        public void p04_zona0Lock(View view) {

            try{
                zona_valor_cambia_lock(0);
            }
            catch (Exception e){
                Utils.LogD("Ems04ExePro",e);
            }
        }

        public void p04_zona0Mas(View view) {
            try{
                zona_valor_incrementa(0);
            }
            catch (Exception e){
                Utils.LogD("Ems04ExePro",e);
            }
        }


        public void p04_zona1Menos(View view) {
            try{
                zona_valor_decrementa(1);
            }
            catch (Exception e){
                Utils.LogD("Ems04ExePro",e);
            }
        }

        public void p04_zona1Lock(View view) {
            try{
                zona_valor_cambia_lock(1);
            }
            catch (Exception e){
                Utils.LogD("Ems04ExePro",e);
            }
        }

        public void p04_zona1Mas(View view) {
            try{
                zona_valor_incrementa(1);
            }
            catch (Exception e){
                Utils.LogD("Ems04ExePro",e);
            }
        }

        public void p04_zona2Menos(View view) {
            try{
                zona_valor_decrementa(2);
            }
            catch (Exception e){
                Utils.LogD("Ems04ExePro",e);
            }
        }
    /**
     * Programmes 4 and 5 keep zone 2 in its current lock state, which starts locked.
     */
    public void p04_zona2Lock(View view) {
        try{
            //programas RF y uC Async: la zona 2 no se puede desbloquear
            if (Ems00Main.estado_app_num_prog==4) return;//RF
            if (Ems00Main.estado_app_num_prog==5) return;//uC Async
            zona_valor_cambia_lock(2);
        }
        catch (Exception e){
            Utils.LogD("Ems04ExePro",e);
        }
    }
    public void p04_zona2Mas(View view) {
        try{
            zona_valor_incrementa(2);
        }
        catch (Exception e){
            Utils.LogD("Ems04ExePro",e);
        }
    }

        public void p04_zona3Menos(View view) {
            try{
                zona_valor_decrementa(3);
            }
            catch (Exception e){
                Utils.LogD("Ems04ExePro",e);
            }
        }

        public void p04_zona3Lock(View view) {
            try{
                zona_valor_cambia_lock(3);
            }
            catch (Exception e){
                Utils.LogD("Ems04ExePro",e);
            }
        }

        public void p04_zona3Mas(View view) {
            try{
                zona_valor_incrementa(3);
            }
            catch (Exception e){
                Utils.LogD("Ems04ExePro",e);
            }
        }



        public void p04_zona4Menos(View view) {
            try{
                zona_valor_decrementa(4);
            }
            catch (Exception e){
                Utils.LogD("Ems04ExePro",e);
            }
        }

        public void p04_zona4Lock(View view) {
            try{
                zona_valor_cambia_lock(4);
            }
            catch (Exception e){
                Utils.LogD("Ems04ExePro",e);
            }
        }

        public void p04_zona4Mas(View view) {
            try{
                zona_valor_incrementa(4);
            }
            catch (Exception e){
                Utils.LogD("Ems04ExePro",e);
            }
        }


        public void p04_zona5Menos(View view)  {
            try{
                zona_valor_decrementa(5);
            }
            catch (Exception e){
                Utils.LogD("Ems04ExePro",e);
            }
        }

        public void p04_zona5Lock(View view) {
            try{
                zona_valor_cambia_lock(5);
            }
            catch (Exception e){
                Utils.LogD("Ems04ExePro",e);
            }
        }

        public void p04_zona5Mas(View view) {
            try{
                zona_valor_incrementa(5);
            }
            catch (Exception e){
                Utils.LogD("Ems04ExePro",e);
            }
        }


        public void p04_zona6Menos(View view) {
            try{
                zona_valor_decrementa(6);
            }
            catch (Exception e){
                Utils.LogD("Ems04ExePro",e);
            }
        }

        public void p04_zona6Lock(View view) {
            try{
                zona_valor_cambia_lock(6);
            }
            catch (Exception e){
                Utils.LogD("Ems04ExePro",e);
            }
        }

        public void p04_zona6Mas(View view) {
            try{
                zona_valor_incrementa(6);
            }
            catch (Exception e){
                Utils.LogD("Ems04ExePro",e);
            }
        }


        public void p04_zona7Menos(View view) {
            try{
                zona_valor_decrementa(7);
            }
            catch (Exception e){
                Utils.LogD("Ems04ExePro",e);
            }
        }

        public void p04_zona7Lock(View view) {
            try{
                zona_valor_cambia_lock(7);
            }
            catch (Exception e){
                Utils.LogD("Ems04ExePro",e);
            }
        }

        public void p04_zona7Mas(View view) {
            try{
                zona_valor_incrementa(7);
            }
            catch (Exception e){
                Utils.LogD("Ems04ExePro",e);
            }
        }


        public void p04_zona8Menos(View view) {
            try{
                zona_valor_decrementa(8);
            }
            catch (Exception e){
                Utils.LogD("Ems04ExePro",e);
            }
        }

        public void p04_zona8Lock(View view) {
            try{
                zona_valor_cambia_lock(8);
            }
            catch (Exception e){
                Utils.LogD("Ems04ExePro",e);
            }
        }

        public void p04_zona8Mas(View view) {
            try{
                zona_valor_incrementa(8);
            }
            catch (Exception e){
                Utils.LogD("Ems04ExePro",e);
            }
        }


        public void p04_zona9Menos(View view) {
            try{
                zona_valor_decrementa(9);
            }
            catch (Exception e){
                Utils.LogD("Ems04ExePro",e);
            }
        }

        public void p04_zona9Lock(View view) {
            try{
                zona_valor_cambia_lock(9);
            }
            catch (Exception e){
                Utils.LogD("Ems04ExePro",e);
            }
        }

        public void p04_zona9Mas(View view) {
            try{
                zona_valor_incrementa(9);
            }
            catch (Exception e){
                Utils.LogD("Ems04ExePro",e);
            }
        }

    /**
     * The programme picker opens only while the timer is off.
     */
    public void p04_onClickProgram(View v){

        try {
            if (mTimerEnabled) return;

            showDlgPickProgram(Ems00Main.estado_app_num_prog,0);

        }
        catch (Exception e) {
            Utils.LogD("p04_onClickProgram",e);
        }
    }
    /**
     * Applies the picked programme only when it differs from the current number. It updates the
     * global Ems00Main.estado_app_num_prog, which runALL, muestraFrecuencia and the zone 2 lock
     * read. It also copies the new timing, ramp, frequency and pulse into both the working and the
     * displayed fields. The programme length, time left and mProgramaActual stay as they were, and
     * any error is ignored without logging.
     */
    public void resultadoDlgProgram(int posicion, int tipo){
        Programa pgs;
        float contraccion, relajacion;
        int frecuencia, ancho, rampa;

        try
        {
            if (Ems00Main.estado_app_num_prog!=posicion){
                // The proportional widths switch to the new programme before it loads, as they do
                // at startup.
                Cons.setANCHO_PULSO_PROP(posicion);
                pgs = Programas.getPrograma(this, Ems00Main.estado_app_num_usr,posicion);

                Ems00Main.estado_app_num_prog = posicion;
                mInfoProgramaNombreTxt.setText(pgs.getNombre());
                contraccion = pgs.getContraccion();
                relajacion = pgs.getRelajacion();
                frecuencia = pgs.getFrecuenciaPulso();
                // A fixed programme runs with the proportional pulse (1000), as iniDatosPrograma sets it.
                ancho = pgs.getFijo() ? 1000 : pgs.getAnchoPulso();
                rampa = pgs.getRampa();



                mRelajacionActual = relajacion;
                muestraRelajacionSeg(mRelajacionActual);
                iDescanso = (int) (mRelajacionActual * 1000);

                mContraccionActual = contraccion;
                muestraContraccionSeg(mContraccionActual);
                iContraccion = (int) (mContraccionActual * 1000);

                mRampaActual = rampa;
                muestraRampaSeg(mRampaActual);
                iRampa = mRampaActual;

                iFrecuencia = frecuencia;
                mFrecuenciaActual = frecuencia;
                muestraFrecuencia(iFrecuencia);

                if (iPulso!=ancho){
                    iPulso = ancho;
                    mPulsoActual = ancho;
                    muestraPulso(iPulso);
                    muestraPulsos();
                }
                else
                {
                    muestraPulsos();
                }
            }
        }
        catch (Exception e){
        }
    }

    /**
     * Requests a multi-channel change of veces steps. Byte 0 gets 100 plus veces × 2, so veces 3
     * gives 106 and veces -2 gives 96, and the channel mask is written from offset 1. The step is
     * kept in mMasterCambio so the next reply moves the master by the same amount.
     */
    public void incrementaMCH(int D, int SET_MASK, int veces) {

        try {

            int INCREMENTOS = MULTIPLICA_VALOR * veces;

            if (mEFDevices[D].infoESTADO_CON == DEFProto.STCON_CONECTADO) {
                Utils.LogI("ORDEN INCREMENTA");
                mEFDevices[D].BUFFto_F_X_TODOS[0] = (byte) (100 + INCREMENTOS);
                Utils.IntTO(mEFDevices[D].BUFFto_F_X_TODOS, 1, SET_MASK);
                mEFDevices[D].risX_TODOS = true;

                mMasterCambio[D] = veces;
                reseteaPuntosRojo(D);
            }
        }
        catch (Exception e)
        {
            Utils.LogD("incrementaMCH", e);
        }
    }
    /**
     * Works like incrementaMCH but writes 100 minus the step and records a negative pending master
     * change.
     */
    public void decrementaMCH(int D, int SET_MASK, int veces)
    {
        try {
            int INCREMENTOS = MULTIPLICA_VALOR * veces;

            if (mEFDevices[D].infoESTADO_CON == DEFProto.STCON_CONECTADO) {
                Utils.LogI("ORDEN DECREMENTA");
                mEFDevices[D].BUFFto_F_X_TODOS[0] = (byte)(100 - INCREMENTOS); // Cambio un signo para que decremente
                Utils.IntTO(mEFDevices[D].BUFFto_F_X_TODOS, 1, SET_MASK);
                mEFDevices[D].risX_TODOS = true;

                mMasterCambio[D] = -veces;
                reseteaPuntosRojo(D);
            }
        }
        catch (Exception e){
            Utils.LogD("decrementaMCH",e);
        }
    }

    /**
     * Bit i is set when zone i is unlocked. With only zone 2 locked, the mask is 1023 - 4 = 1019.
     */
    private int setMascaras(int equipo){
        int SET_MASK = 0;
        try{
        if (!mZonaBloqueo[equipo][0])  SET_MASK += 1;
        if (!mZonaBloqueo[equipo][1])  SET_MASK += 2;
        if (!mZonaBloqueo[equipo][2])  SET_MASK += 4;
        if (!mZonaBloqueo[equipo][3])  SET_MASK += 8;
        if (!mZonaBloqueo[equipo][4])  SET_MASK += 16;
        if (!mZonaBloqueo[equipo][5])  SET_MASK += 32;
        if (!mZonaBloqueo[equipo][6])  SET_MASK += 64;
        if (!mZonaBloqueo[equipo][7])  SET_MASK += 128;
        if (!mZonaBloqueo[equipo][8])  SET_MASK += 256;
        if (!mZonaBloqueo[equipo][9])  SET_MASK += 512;
    }
    catch (Exception e){
        Utils.LogD("Ems04ExePro",e);
    }
        return SET_MASK;
    }

    /**
     * Master down. It is refused while a step is pending for the shown slot or while a running
     * programme is in relaxation. Each targeted connected slot is sent one step down.
     */
    public void p04_masterControlMenos(View view) {

        //Sale sin hacer nada si hay un cambio de master pendiente
        if (mMasterCambio[mNumEquipoActual] != 0) return;
        if (mTimerEnabled && !in_iContraccion) return;

        //Ordena el cambio a cada equipo en la lista
        for (int equipo = 0 ; equipo < CANT_EQUIPOS; equipo++) {
            try{
                if ((iMulti || equipo == mNumEquipoActual)
                        && mEFDevices[equipo].infoESTADO_CON == DEFProto.STCON_CONECTADO)
                {
                    //pone todas las máscaras a 1, por lo tanto todos los canales serán modificados
                    int SET_MASK = 65535;
                    decrementaMCH(equipo,SET_MASK,1);
                }
            }
            catch (Exception e){
                Utils.LogD("p04_MasterControlMenos()",e);
                break;
            }
        }
    }

    /**
     * Master up uses the lock mask, so locked zones are not raised, and it skips slots that are
     * already at MAX_VALOR.
     */
    public void p04_masterControlMas(View view) {

        // Only the shown slot's pending step is checked; in multi mode, other slots may still have
        // one pending.
        if (mMasterCambio[mNumEquipoActual] != 0) return;
        if (mTimerEnabled && !in_iContraccion) return;

        //Ordena el cambio a cada equipo en la lista
        for (int equipo = 0 ; equipo < CANT_EQUIPOS; equipo++) {
            try{
                if ((iMulti || equipo == mNumEquipoActual) &&
                        mEFDevices[equipo].infoESTADO_CON == DEFProto.STCON_CONECTADO){
                    if (mMasterValor[equipo] < MAX_VALOR){
                        int SET_MASK = setMascaras(equipo);
                        incrementaMCH(equipo, SET_MASK, 1);
                    }
                }
            }
            catch(Exception e){
                Utils.LogD("p04_MasterControlMas()",e);
                break;
            }
        }
    }

    /**
     * Switches the panel to another slot only if that slot has a MAC, then redraws its state,
     * zones, master and error dots.
     */
    private void cambiaEquipo(int newEquipo){

        if (mNumEquipoActual != newEquipo){

            try {
                if (mEFDevices[newEquipo].tieneMacAddress()){
                    muestraCuadroEquipoFlecha(mNumEquipoActual,false);
                    mNumEquipoActual = newEquipo;
                    muestraCuadroEquipoFlecha(mNumEquipoActual,true);
                    muestraEstadoEnPantalla();
                    muestraZonas();
                    muestraMaster(mMasterValor[newEquipo]);
                    muestraInfoEquipoNumero(newEquipo);
                    muestraPuntosRojos();
                }
            }
            catch (Exception e){
                Utils.LogD("Ems04ExePro", e);
            }
        }
    }

    /**
     * Each tile handler maps tile N to slot N - 1.
     */
    public void p04_equipo1(View view) {

        try{
            cambiaEquipo(0);
        }
        catch (Exception e) {
            Utils.LogD("Ems04ExePro",e);
        }
    }

    public void p04_equipo2(View view) {
        try{
            cambiaEquipo(1);
        }
        catch (Exception e) {
            Utils.LogD("Ems04ExePro",e);
        }
    }

    public void p04_equipo3(View view) {
        try{
            cambiaEquipo(2);
        }
        catch (Exception e) {
            Utils.LogD("Ems04ExePro",e);
        }
    }

    public void p04_equipo4(View view) {
        try{
            cambiaEquipo(3);
        }
        catch (Exception e) {
            Utils.LogD("Ems04ExePro",e);
        }
    }

    public void p04_equipo5(View view) {
        try{
            cambiaEquipo(4);
        }
        catch (Exception e) {
            Utils.LogD("Ems04ExePro",e);
        }
    }

    /**
     * Back button. It runs only once (saliendo), tints the button, shows the closing dialog, shuts
     * down with paradaTotal, and finishes after TIEMPO_DLG_FINAL ms. The dialog is shown before
     * paradaTotal blocks for one second.
     */
    public void p04_volverASelecccionPrograma(View view) {
        if (saliendo) return; //Si está saliendo no entro
        try
        {
            setColorBotonSalida();

            saliendo = true;

            //Sale
            mDialogFinal.show();
            paradaTotal();
            new android.os.Handler().postDelayed(
                    new Runnable() {
                        public void run() {
                            salir(0);
                        }
                    },TIEMPO_DLG_FINAL);

        }
        catch (Exception e){
            Utils.LogD("Ems04ExePro",e);
        }
    }

    /**
     * Tints the button red when multi mode is on; colour 0 removes the tint.
     */
    private void setColorMulti()
    {
        try
        {
        if (iMulti)
        {

            mMultiBtn.setColorFilter(ContextCompat.getColor(this, R.color.colorRojo), PorterDuff.Mode.SRC_ATOP);
        }
        else
        {
            mMultiBtn.setColorFilter(0, PorterDuff.Mode.SRC_ATOP);
        }
        }
        catch (Exception e){
            Utils.LogD("Ems04ExePro",e);
        }
    }

    public void p04_multi(View view){

        try
        {
            iMulti = !iMulti;
            setColorMulti();
        }
        catch (Exception e){
            Utils.LogD("Ems04ExePro",e);
        }
    }

    /**
     * Programme picker built from the nombres_programas array, where the position in the array is
     * the programme number. The seek bar and the +/- buttons move the position within range, and
     * Accept passes it to resultadoDlgProgram. value must be a valid index into the array.
     */
    public void showDlgPickProgram(int value, int tipo) {
        String[] pgs;
        try {
            pgs = getResources().getStringArray(R.array.nombres_programas);
            LayoutInflater li = LayoutInflater.from(this);
            View dlgView = li.inflate(R.layout.dlg_sel_program, null);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setView(dlgView);

            final SeekBar seekBar = dlgView.findViewById(R.id.dlg_sel_picker_seekbar);
            final TextView textViewValor = dlgView.findViewById(R.id.dlg_sel_picker_texto);
            textViewValor.setText(pgs[value]);
            seekBar.setMax(pgs.length - 1);
            seekBar.setProgress(value);

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    textViewValor.setText(pgs[progress]);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {   }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {    }
            });

            ImageButton botonMas = dlgView.findViewById(R.id.dlg_sel_picker_btn_mas);
            botonMas.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    int posicion = seekBar.getProgress();
                    // Stops at the last entry.
                    if (posicion >= seekBar.getMax()) return;

                    posicion = posicion + 1;
                    seekBar.setProgress(posicion);
                    textViewValor.setText(pgs[posicion]);
                }
            });

            ImageButton botonMenos = dlgView.findViewById(R.id.dlg_sel_picker_btn_menos);
            botonMenos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    int posicion = seekBar.getProgress();
                    if (posicion <= 0) return;

                    posicion = posicion - 1;
                    seekBar.setProgress(posicion);
                    textViewValor.setText(pgs[posicion]);
                }
            });

            alertDialogBuilder
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.dlg_btnAceptar),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    //Recupera la posición del valor del programa y se lo asigna
                                    int posicion = seekBar.getProgress();

                                    //Aplica el programa seleccionado
                                    resultadoDlgProgram(posicion,tipo);

                                    //Cierra el cuadro de diálogo
                                    dialogInterface.dismiss();

                                }
                            })
                    .setNegativeButton(getResources().getString(R.string.dlg_btnCancelar),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });

            AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();
        } catch (Exception e) {
            Utils.LogD(e.getMessage());
        }
    }

    /**
     * Float picker that maps progress to min + progress × step; min 0 and step 0.1 with progress 7
     * gives about 0.7. Accept passes that value and the type to resultadoDlgFloat. The starting
     * progress is the value's offset from the minimum, truncated to a whole number of steps.
     */
    public void showDlgPickFloat(String subtitulo, final float minValue, final float maxValue, final float steps, float valor, final String unidades, final int tipo) {

        TextView textViewSubtitulo;

        try {
            LayoutInflater li = LayoutInflater.from(this);
            View dlgView = li.inflate(R.layout.dlg_picker, null);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setView(dlgView);

            textViewSubtitulo = dlgView.findViewById(R.id.dlg_picker_subtitulo);
            textViewSubtitulo.setText(subtitulo);

            final SeekBar seekBar = dlgView.findViewById(R.id.dlg_picker_seekbar);
            final TextView textViewValor = dlgView.findViewById(R.id.dlg_picker_texto);
            textViewValor.setText(String.valueOf(valor) + unidades);
            seekBar.setMax((int) ((maxValue - minValue) / steps));
            seekBar.setProgress((int) ((valor - minValue) / steps));

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    float newValor = minValue + (progress * steps);
                    textViewValor.setText(String.valueOf(newValor) + unidades);

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {   }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {    }
            });

            ImageButton botonMas = dlgView.findViewById(R.id.dlg_picker_btn_mas);
            botonMas.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    int posicion = seekBar.getProgress();
                    if (posicion >= seekBar.getMax()) return;

                    posicion++;
                    seekBar.setProgress(posicion);
                    float newValor = minValue + (posicion * steps);
                    textViewValor.setText(String.format("%.1f", newValor) + unidades);
                }
            });

            ImageButton botonMenos = dlgView.findViewById(R.id.dlg_picker_btn_menos);
            botonMenos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    int posicion = seekBar.getProgress();
                    if (posicion <= 0) return;

                    posicion--;
                    seekBar.setProgress(posicion);
                    float newValor = minValue + (posicion * steps);
                    textViewValor.setText(String.valueOf(newValor) + unidades);
                }
            });

            alertDialogBuilder.setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.dlg_btnAceptar),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    //Recupera la posición del valor y lo asigna
                                    int posicion = seekBar.getProgress();

                                    float valor = minValue + (posicion * steps);

                                    resultadoDlgFloat(valor,tipo);

                                    //Cierra el cuadro de diálogo
                                    dialogInterface.dismiss();

                                }
                            })
                    .setNegativeButton(getResources().getString(R.string.dlg_btnCancelar),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });

            AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();
            } catch (Exception e) {
                Utils.LogD(e.getMessage());
        }
    }
    /**
     * Integer version of the picker. Type 2 shows values as mm:ss through PrintTime25M; other
     * types show the number plus units. Accept calls resultadoDlg.
     */
    public void showDlgPickNumber(String subtitulo, final int minValue, final int maxValue, final int steps, int valor, final String unidades, final int tipo) {

        TextView textViewSubtitulo;

        try {
            LayoutInflater li = LayoutInflater.from(this);
            View dlgView = li.inflate(R.layout.dlg_picker, null);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setView(dlgView);

            textViewSubtitulo = dlgView.findViewById(R.id.dlg_picker_subtitulo);
            textViewSubtitulo.setText(subtitulo);

            final SeekBar seekBar = dlgView.findViewById(R.id.dlg_picker_seekbar);
            final TextView textViewValor = dlgView.findViewById(R.id.dlg_picker_texto);
            // With type 2, a value of 90 shows as 01:30.
            textViewValor.setText(tipo != 2 ? valor + unidades : PrintTime25M(valor).texto);
            seekBar.setMax((maxValue - minValue) / steps);
            seekBar.setProgress((valor - minValue) / steps);

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    int newValor = minValue + (steps * progress);
                    textViewValor.setText(tipo != 2 ? newValor + unidades : PrintTime25M(newValor).texto);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            ImageButton botonMas = dlgView.findViewById(R.id.dlg_picker_btn_mas);
            botonMas.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    int posicion = seekBar.getProgress();
                    if (posicion >= seekBar.getMax()) return;

                    posicion = posicion + 1;
                    seekBar.setProgress(posicion);
                    int newValor = minValue + (steps * posicion);
                    textViewValor.setText(tipo != 2 ? newValor + unidades : PrintTime25M(newValor).texto);
                }
            });

            ImageButton botonMenos = dlgView.findViewById(R.id.dlg_picker_btn_menos);
            botonMenos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int posicion = seekBar.getProgress();
                    if (posicion <= 0) return;

                    seekBar.setProgress(--posicion);
                    int newValor = minValue + (steps * posicion);
                    textViewValor.setText(tipo != 2 ? newValor + unidades : PrintTime25M(newValor).texto);
                }
            });

            alertDialogBuilder
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.dlg_btnAceptar),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    //Recupera la posición del valor y lo asigna
                                    int posicion = seekBar.getProgress();

                                    int valor = minValue + (steps * posicion);

                                    resultadoDlg(valor, tipo);

                                    //Cierra el cuadro de diálogo
                                    dialogInterface.dismiss();

                                }
                            })
                    .setNegativeButton(getResources().getString(R.string.dlg_btnCancelar),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });

            AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();
        } catch (Exception e) {
            Utils.LogD(e.getMessage());
        }
    }

    /**
     * Frequency picker; the result comes back to resultadoDlg as type 0.
     */
    public void p04_frecuenciaMas(View view) {
        try {
            if (mTimerEnabled) return;

            showDlgPickNumber(getResources().getString(R.string.pgen_titulo_frecuencia)
            , Cons.MIN_FRECUENCIA_PULSO, Cons.MAX_FRECUENCIA_PULSO, Cons.STEP_FRECUENCIA_PULSO, mFrecuenciaActual, Cons.HERCIOS, 0);
        }
        catch (Exception e){
            Utils.LogD("Ems04ExePro", e);
        }
    }

    /**
     * Pulse picker with a proportional switch. The value 1000 means proportional: it disables the
     * bar and buttons and shows the proportional label. Accept sends 1000 while the switch is on,
     * and otherwise min + step × progress, both as type 1.
     */
    public void showDlgPickPulso(String subtitulo, final int minValue, final int maxValue, final int steps, int valor, final String unidades) {

        TextView textViewSubtitulo;

        try {
            boolean isProporcional = (valor == 1000);
            LayoutInflater li = LayoutInflater.from(this);
            View dlgView = li.inflate(R.layout.dlg_picker_pulso, null);

            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setView(dlgView);

            textViewSubtitulo = dlgView.findViewById(R.id.dlg_picker_subtitulo);
            textViewSubtitulo.setText(subtitulo);

            final SeekBar seekBar = dlgView.findViewById(R.id.dlg_picker_seekbar);
            seekBar.setEnabled(!isProporcional);

            final TextView textViewValor = dlgView.findViewById(R.id.dlg_picker_texto);
            textViewValor.setText(!isProporcional ? valor + unidades : getString(R.string.p04_proporcional));
            if (!isProporcional) {
                seekBar.setMax((maxValue - minValue) / steps);
                seekBar.setProgress((valor - minValue) / steps);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    int newValor = minValue + (steps * progress);
                    textViewValor.setText(newValor + unidades);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            final ImageButton botonMas = dlgView.findViewById(R.id.dlg_picker_btn_mas);
            botonMas.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    int posicion = seekBar.getProgress();
                    if (posicion >= seekBar.getMax()) return;

                    seekBar.setProgress(++posicion);
                    int newValor = minValue + (steps * posicion);
                    textViewValor.setText(newValor + unidades);
                }
            });
            botonMas.setEnabled(!isProporcional);

            final ImageButton botonMenos = dlgView.findViewById(R.id.dlg_picker_btn_menos);
            botonMenos.setEnabled(!isProporcional);
            botonMenos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int posicion = seekBar.getProgress();
                    if (posicion <= 0) return;

                    seekBar.setProgress(--posicion);
                    int newValor = minValue + (steps * posicion);
                    textViewValor.setText(newValor + unidades);
                }
            });

            final SwitchCompat switchProp = dlgView.findViewById(R.id.p03_switch_ancho_prop);
            switchProp.setChecked(isProporcional);
            switchProp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    botonMas.setEnabled(!isProporcional);
                    botonMenos.setEnabled(!isProporcional);
                    seekBar.setEnabled(!isProporcional);

                    if (isChecked) {
                        //CAMBIAR TEXTOS
                        textViewValor.setText(getString(R.string.p04_proporcional));
                    } else {
                        //CAMBIAR TEXTO
                        int intvalor = minValue;                //por defecto el valor mas bajo
                        // Turning proportional off starts from the minimum, or from the
                        // programme's own width for a fixed programme. The bar gets 12 steps with
                        // progress (value - 50) / 50, so 300 gives 5.
                        if (mProgramaActual.getFijo())
                            intvalor = mProgramaActual.getAnchoPulso();
                        textViewValor.setText(intvalor + " \u00b5s");

                        //AJUSTA EL seekbar
                        seekBar.setMax(12);
                        seekBar.setProgress((intvalor - 50) / 50);
                    }

                    // These three calls follow the switch's new position and override the three
                    // above, which use the starting state.
                    botonMas.setEnabled(!isChecked);
                    botonMenos.setEnabled(!isChecked);
                    seekBar.setEnabled(!isChecked);
                }
            });

            alertDialogBuilder.setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.dlg_btnAceptar),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    if (switchProp.isChecked())
                                        resultadoDlg(1000, 1);
                                    else {
                                        //Recupera la posición del valor y lo asigna
                                        int posicion = seekBar.getProgress();
                                        int valor = minValue + (steps * posicion);
                                        resultadoDlg(valor, 1);
                                    }

                                    dialogInterface.dismiss();
                                }
                            })
                    .setNegativeButton(getResources().getString(R.string.dlg_btnCancelar),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });

            AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();
        } catch (Exception e) {
            Utils.LogD(e.getMessage());
        }
    }

    public void p04_pulsoMas(View view) {
        try {
            if (mTimerEnabled) return;

            showDlgPickPulso(getResources().getString(R.string.pgen_titulo_pulso)
            , Cons.MIN_ANCHO_PULSO, Cons.MAX_ANCHO_PULSO, Cons.STEP_ANCHO_PULSO, mPulsoActual, Cons.MICRO_SECONDS);
        }
        catch (Exception e){
            Utils.LogD("Ems04ExePro", e);
        }
    }

    /**
     * Stores a float picker result: type 0 is relaxation, 1 contraction, and 2 the ramp in tenths
     * (1.2 s gives 12). The millisecond fields follow, so a 2.5 s relaxation gives iDescanso 2500.
     */
    public void resultadoDlgFloat(float resultado, int tipo){
        try
        {
            if (tipo == 0) {//RELAJACION
                mRelajacionActual = resultado;
                muestraRelajacionSeg(mRelajacionActual);
                iDescanso = (int) (mRelajacionActual * 1000);
            } else {
                if (tipo == 1) {//CONTRACCION
                    mContraccionActual = resultado;
                    muestraContraccionSeg(mContraccionActual);
                    iContraccion = (int) (mContraccionActual * 1000);
                } else {
                    if (tipo == 2) {//RAMPA
                        mRampaActual = (int) (resultado * 10);
                        muestraRampaSeg(mRampaActual);
                        iRampa = mRampaActual;
                    }
                }
            }
        }
        catch (Exception e){
            Utils.LogD("Ems04ExePro",e);
        }
    }

    /**
     * Stores an integer picker result: type 0 is frequency, 1 pulse width (1000 for proportional),
     * and 2 the seconds left.
     */
    public void resultadoDlg(int resultado, int tipo){
        try
        {
            if (tipo == 0) {    //FRECUENCIA
                iFrecuencia = resultado;
                mFrecuenciaActual = resultado;
                muestraFrecuencia(iFrecuencia);
            } else {
                if (tipo == 1) { //ANCHO DE PULSO
                    iPulso = resultado;
                    mPulsoActual = resultado;
                    muestraPulso(iPulso);
                    muestraPulsos();
                } else {
                    if (tipo == 2) {//TIEMPO
                        fIMS = resultado;
                        muestraProgresoTiempo();
                    }
                }
            }
        }
        catch (Exception e){
            Utils.LogD("Ems04ExePro",e);
        }
    }

    /**
     * Time picker from 1 s to 1500 s, starting at the rounded seconds left. The chosen value
     * replaces fIMS through type 2.
     */
    public void p04_cambia_tiempo(View view) {

        try {
            if (mTimerEnabled) return;

            int minSecs = 1;
            int stepSecs = 1;
            int actSecs = Math.round(fIMS); //segundos que quedan
            int maxSecs = 1500; // 25*60

            showDlgPickNumber(getResources().getString(R.string.p04_titulo_tiempo_programa)
                    , minSecs, maxSecs, stepSecs, actSecs, getString(R.string.p04_minutos), 2);
        } catch (Exception e) {
            Utils.LogD("Ems04ExePro", e);
        }
    }


    /**
     * Creates one session for each slot that has a MAC, holding its MAC, programme name, trainer
     * and client codes, and start time. The month is made one-based because Calendar months start
     * at 0. The end time is set equal to the start and the time to 0, and other slots get null.
     * Any failure is rethrown, which stops setup.
     */
    protected void creaDatosSesiones() throws Exception {
        Calendar date;

        for (int equipo = 0; equipo < CANT_EQUIPOS; equipo++) {
            try {
                if (mEFDevices[equipo] != null && mEFDevices[equipo].tieneMacAddress()) {
                    mSesiones[equipo] = new SesionDB();

                mSesiones[equipo].mac = mEFDevices[equipo].getMAC_ADDRESS();
                mSesiones[equipo].programa = mProgramaActual.getNombre();
                mSesiones[equipo].entrenador = Usuario.getPassword(Ems00Main.estado_app_num_usr);
                mSesiones[equipo].cliente = Ems00Main.estado_app_cod_cli;

                //Obtengo datos de inicio
                date = new GregorianCalendar();

                mSesiones[equipo].iniAny = date.get(Calendar.YEAR);
                mSesiones[equipo].iniMes = date.get(Calendar.MONTH) + 1;
                mSesiones[equipo].iniDia = date.get(Calendar.DAY_OF_MONTH);
                mSesiones[equipo].iniHora =date.get(Calendar.HOUR_OF_DAY);
                mSesiones[equipo].iniMins = date.get(Calendar.MINUTE);
                mSesiones[equipo].iniSecs = date.get(Calendar.SECOND);

                mSesiones[equipo].finAny = mSesiones[equipo].iniAny;
                mSesiones[equipo].finMes = mSesiones[equipo].iniMes;
                mSesiones[equipo].finDia = mSesiones[equipo].iniDia;
                mSesiones[equipo].finHora = mSesiones[equipo].iniHora;
                mSesiones[equipo].finMins = mSesiones[equipo].iniMins;
                mSesiones[equipo].finSecs = mSesiones[equipo].iniSecs;

                mSesiones[equipo].tiempo = 0;
                mSesiones[equipo].tabletClave = EmsSerial.getSerial(this);
                mSesiones[equipo].tabletId = 0;
            } else {
                    //Equipo sin conexión
                mSesiones[equipo] = null;
                }
            }
            catch ( Exception e ) {
                Utils.LogD("Ems04ExePro", e);
                throw new Exception("creaDatosSesiones:" + e.getMessage());
            }
        }
    }

    /**
     * Writes the sessions only if some running time was counted. Every session gets the current
     * time as its end and the same rounded total run time: 61 ticks give 30.5 s, stored as 31. A
     * single database helper is used for all of them and closed at the end.
     */
    protected void almacenaDatosSesiones(){
        EmsDatabaseHelper databaseHelper;
        Calendar date;

        try {
            if (fIMSTranscurrido <= 0) return;

            databaseHelper = EmsDatabaseHelper.getsInstance( this );

            for (int equipo = 0; equipo < CANT_EQUIPOS; equipo++) {

                if (mSesiones[equipo] != null) {


                    //Obtengo datos de fin
                    date = new GregorianCalendar();

                    mSesiones[equipo].finAny = date.get(Calendar.YEAR);
                    mSesiones[equipo].finMes = date.get(Calendar.MONTH) + 1;
                    mSesiones[equipo].finDia = date.get(Calendar.DAY_OF_MONTH);
                    mSesiones[equipo].finHora =date.get(Calendar.HOUR_OF_DAY);
                    mSesiones[equipo].finMins = date.get(Calendar.MINUTE);
                    mSesiones[equipo].finSecs = date.get(Calendar.SECOND);
                    mSesiones[equipo].tiempo = Math.round(fIMSTranscurrido);
                    databaseHelper.addSesion(mSesiones[equipo], getBaseContext());
                    Utils.LogI("Almacenada sesion: " + equipo );
                }
            }

            databaseHelper.close();
        }
        catch (Exception e) {
            Utils.LogD("Ems04ExePro", e);
        }
    }

    /**
     * Maps error bits to red dots: bits 0..7 of LO flag zones 0..7, and bits 0 and 1 of HI flag
     * zones 8 and 9, so LO 5 flags zones 0 and 2. Bits only set flags; nothing is cleared here.
     * The top-bit test also works for negative bytes, because the int mask keeps only that bit.
     */
    private void analizaErrores(int INDEX, byte HI, byte LO)
    {
        int BITERROR = 1;

        try {

            if ((LO & BITERROR) == BITERROR) {
                activaPuntoRojo(INDEX,0);
            }
            BITERROR = 2; if ((LO & BITERROR) == BITERROR) {
                activaPuntoRojo(INDEX,1);
            }
            BITERROR = 4; if ((LO & BITERROR) == BITERROR) {
                activaPuntoRojo(INDEX,2);
            }
            BITERROR = 8; if ((LO & BITERROR) == BITERROR) {
                activaPuntoRojo(INDEX,3);
            }
            BITERROR = 16; if ((LO & BITERROR) == BITERROR) {
                activaPuntoRojo(INDEX,4);
            }
            BITERROR = 32; if ((LO & BITERROR) == BITERROR) {
                activaPuntoRojo(INDEX,5);
            }
            BITERROR = 64; if ((LO & BITERROR) == BITERROR) {
                activaPuntoRojo(INDEX,6);
            }
            BITERROR = 128; if ((LO & BITERROR) == BITERROR) {
                activaPuntoRojo(INDEX,7);
            }
            BITERROR = 1; if ((HI & BITERROR) == BITERROR) {
                activaPuntoRojo(INDEX,8);
            }
            BITERROR = 2; if ((HI & BITERROR) == BITERROR) {
                activaPuntoRojo(INDEX,9);
            }

        }
        catch (Exception e){
            Utils.LogD(e.getMessage());
        }
    }

    private void inicializaPuntosRojos(){

        try{
            for (int canal = 0; canal < 10; canal++) {
                mZonaPuntoRojo[canal].setVisibility(View.INVISIBLE);
            }
        }
        catch(Exception e){
            Utils.LogD(e.getMessage());
        }
    }

    /**
     * Shows or hides the dot for one zone from the shown slot's flags.
     */
    private void muestraPuntoRojo(int canal){
        boolean error;

        try{

            error = mZonaError[mNumEquipoActual][canal];

            if (error){
                mZonaPuntoRojo[canal].setVisibility(View.VISIBLE);
            }
            else{
                mZonaPuntoRojo[canal].setVisibility(View.INVISIBLE);
            }
        }
        catch (Exception e){
            Utils.LogD(e.getMessage());
        }
    }

    /**
     * Draws only when the slot is on screen; flags for other slots are shown after a slot switch.
     */
    private void muestraPuntoRojo(int equipo, int canal){

        try{
            if (equipo != mNumEquipoActual) return;

            muestraPuntoRojo(canal);
        }
        catch (Exception e){
            Utils.LogD(e.getMessage());
        }
    }

    private void muestraPuntosRojos(){

        for (int canal = 0; canal < 10; canal++) {
            muestraPuntoRojo(canal);
        }
    }
    
    private void activaPuntoRojo(int equipo, int canal){
        try{
            mZonaError[equipo][canal]=true;
            muestraPuntoRojo(equipo,canal);
        }
        catch (Exception e){
            Utils.LogD(e.getMessage());
        }
    }

    private void reseteaPuntoRojo(int equipo, int canal){
        try{
            mZonaError[equipo][canal]=false;
            muestraPuntoRojo(equipo,canal);
        }
        catch (Exception e){
            Utils.LogD(e.getMessage());
        }
    }

    /**
     * Clears the flags of every slot and redraws the dots of the shown one.
     */
    private void reseteaPuntosRojo(){

        for (int equipo = 0; equipo < CANT_EQUIPOS; equipo++){
            for (int canal = 0; canal < 10; canal++){
                reseteaPuntoRojo(equipo,canal);
            }
        }

    }

    private void reseteaPuntosRojo(int equipo){

        for (int canal = 0; canal < 10; canal++){
             reseteaPuntoRojo(equipo,canal);
        }
    }

    /**
     * Finishes with RESULT_OK; a non-zero estado is also attached as an extra for the caller.
     * Every call in this class passes 0.
     */
    private void salir(int estado){

        Intent returnIntent = new Intent();

        if (estado == 0){
            setResult(RESULT_OK,returnIntent);
        }
        else {
            returnIntent.putExtra("ESTADO_RETORNO_04EXEPRO", estado);
            setResult(RESULT_OK,returnIntent);
        }

        finish();
    }
}
