package com.obberel.onshape.btcontrol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import com.obberel.onshape.lib.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class EFDevice {

    private static final UUID DEV_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");	//UUID para servicio bluetooth classic serial (SPP, Serial Port Profile)

    public static final int RETARDO_INICIAL = 0;
    private static final int RETARDO_LECTURAS = 100;	//Retardo base en milisegundos en el thread para lanzar (0.10s)
    private static final int RETARDO_ESPERA = 150;	//Retardo base en milisegundos para espera (0.15s)
    private static final int RETARDO_CONEXION = 800;	//Retardo si se intenta conectar varias veces (0.8s)

    public volatile int primerADC_VBAT=0;

    private volatile String MAC_ADDRESS;	//MAC
    public volatile int infoESTADO_CON=0;			//Estado (0 desconectado, 6 conectado, etc...)
    public volatile String infoMAC="";					//Mac del dispositivo remoto
    public volatile int infoESTADO=0;		//Campo de estado (EDS STOP PAUSE RUNING etc...)
    public volatile int infoESTADO_BAT=0;		//Campo estado batería
    public volatile int infoVER_SW=0;			//Versión Software
    public volatile int infoVER_HW=0;			//Versión Hardware
    public volatile int infoMT=0;				//Modelo y tipo
    public volatile int infoADC_VBAT = 0;	//ADC de la bateria
    public volatile int infoCH[]=new int[10];		//Corriente / Potencia de los 10 canales en Miliamperios o Milivatios
    public volatile long infoCT=0;		//Contador de tiempo en Milisegundos
    public volatile long infoCP=0;		//Contador de potencia en Miliwatios hora (mWh)
    public volatile boolean YA_RUN=false;		//Avisa al user interface de la situación de este objeto 1 o 0
    /**
     * Puntero para el thread principal
     */
    public volatile ProcesoPrincipal TH=null;					//Puntero para el thread principal

    /**
     * Estado pertenece a un proceso de peticion
     */
    public volatile boolean isPET=false;			//1 cuando estamos en la un proceso de petición
    /**
     * Conectado con dispositivo
     */
    public volatile boolean isCON=false;				//1 conectado 0 en otro caso
    /**
     * Error en dispositivo
     */
    public volatile boolean isERROR=false;			//Estado de error
    /**
     * Permitir parar
     */
    public volatile boolean flagSTOP = false;		//Para parar
    /**
     * Permitir parar definitivo
     */
    public volatile boolean flagFINAL=false;		//Para parar definitivo

    /**
     * Holds one frame's payload after unescaping. The reply size checks in procesaREAD_FUN are all
     * at most 46.
     */
    private volatile byte READ_BUFFER[]=new byte[DEFProto.SIZE_BUFFER];	//Buffer de lectura
    private volatile byte WRITE_BUFFER[]=new byte[DEFProto.SIZE_BUFFER];	//Buffer de escritura
    /**
     * Twice the payload buffer plus room, so every byte may be escaped.
     */
    private volatile byte WRITE_SEND_BUFFER[]=new byte[512];	//Buffer de escritura que se transmite
    /**
     * Count of unescaped payload bytes in the current frame, from 0 to 256.
     */
    private volatile int READ_LEN=0;					//Longitud de datos recogidos en el buffer
    private volatile boolean isESCAPE=false;			//Para formar el protocolo
    /**
     * Function code of the frame being assembled. 0 means no header received yet.
     */
    private volatile int READ_FUN=0;					//Función de lectura
    /**
     * Counted in read-loop ticks of about 100 ms, not in milliseconds.
     */
    private volatile long CONTADOR_TIEMPO=0;				//Contador de tiempo desde la última recepción de datos
    /**
     * Attempts since the last successful connect, including the current one. It is sent to the UI
     * with STCON_CONECTANDO and STCON_REINTENTA_CONEXION.
     */
    private volatile int CONTADOR_CONEXIONES=0;		//Numero de conexiones (número de intentos de conexión incluido el actual)
    /**
     * Only the very first connection attempt of this object skips the 800 ms delay.
     */
    private volatile boolean ES_INICIO=true;			//Indica que primera vez

    //BUFFERTtoFUN_SETCH
    public volatile boolean risSETCH=false;			//(R)
    public volatile byte BUFFto_F_SETCH[]=new byte[10];	//Datos para S
    /**
     * Channel values applied on each connect. They are all zero unless setIniCanales is called.
     */
    public volatile byte BUFFto_F_SETCH_INI[]=new byte[10];	//BUFFto_F_SETCH inicial
    //BUFFER_FUN_SETCH
    public volatile byte BUFF_F_SETCH[]=new byte[2];	//Datos recibidos


    //0x4E READ INFO
    public volatile boolean risREAD_INFO=false;
    /**
     * Filled with the first 32 payload bytes of a 0x4E reply.
     */
    public volatile byte BUFF_F_READ_INFO[]=new byte[32];	//Datos recibidos

    //0x50 READ BAT
    public volatile boolean risREAD_BAT=false;
    public volatile byte BUFF_F_READ_BAT[]=new byte[9];	//Datos recibidos

    //0x5F ESTADO_S
    public volatile boolean risESTADO_S=false;
    public volatile byte BUFF_F_ESTADO_S[]=new byte[4];	//Datos recibidos

    //0x5B ESTADO_TOT
    public volatile boolean risESTADO_TOT=false;
    /**
     * Filled from a 0x5C reply and also refreshed by the 4 s poll.
     */
    public volatile byte BUFF_F_ESTADO_TOT[]=new byte[28];	//Datos recibidos

    //0x53 LIC
    public volatile boolean risLIC=false;
    public volatile byte BUFF_F_LIC[]=new byte[4];	//Datos recibidos

    //0x8D WRITE INFO BUFFER
    public volatile boolean risWRITE_INFO=false;
    public volatile byte BUFFto_F_WRITE_INFO[]=new byte[21];	//Datos para escribir en el dispositivo
    //0x52 WRITE INFO RESPUESTA
    public volatile byte BUFF_F_WRITE_INFO[]=new byte[1];		//Datos recibido tras la escritura

    //0x8E WRITE BAT BUFFER
    public volatile boolean risWRITE_BAT=false;
    public volatile byte BUFFto_F_WRITE_BAT[]=new byte[10];	//Datos para escribir en el dispositivo
    //0x56 WRITE BAT RESPUESTA
    public volatile byte BUFF_F_WRITE_BAT[]=new byte[1];		//Datos recibido tras la escritura

    //0x59 WRITE CP BUFFER
    public volatile boolean risWRITE_CP=false;
    public volatile byte BUFFto_F_WRITE_CP[]=new byte[8];	//Datos para escribir en el dispositivo
    //0x5A WRITE CP RESPUESTA
    public volatile byte BUFF_F_WRITE_CP[]=new byte[1];		//Datos recibido tras la escritura

    //0x57 WRITE CT BUFFER
    public volatile boolean risWRITE_CT=false;
    public volatile byte BUFFto_F_WRITE_CT[]=new byte[8];	//Datos para escribir en el dispositivo
    //0x58 WRITE CT RESPUESTA
    public volatile byte BUFF_F_WRITE_CT[]=new byte[1];		//Datos recibido tras la escritura

    //0x61 RUN TOT BUFFER
    public volatile boolean risRUN_TOT=false;
    public volatile byte BUFFto_F_RUN_TOT[]=new byte[12];	//Datos para escribir en el dispositivo
    //0x82 RUN TOT RESPUESTA
    public volatile byte BUFF_F_RUN_TOT[]=new byte[1];		//Datos recibido tras la escritura

    //0x63 STOP BUFFER
    public volatile boolean risSTOP=false;
    //0x84 STOP RESPUESTA
    public volatile byte BUFF_F_STOP[]=new byte[1];		//Datos recibido tras la escritura

    //0x64 PAUSE BUFFER
    public volatile boolean risPAUSE=false;
    //0x85 PAUSE RESPUESTA
    public volatile byte BUFF_F_PAUSE[]=new byte[1];		//Datos recibido tras la escritura

    //0x66 READ ADC BUFFER
    public volatile boolean risREAD_ADC=false;
    //0x67 READ ADC RESPUESTA
    public volatile byte BUFF_F_READ_ADC[]=new byte[46];		//Datos recibido tras la escritura

    //0x68 BACKDOOR BUFFER
    public volatile boolean risBACKDOOR=false;
    //0x69 BACKDOOR RESPUESTA
    public volatile byte BUFF_F_BACKDOOR[]=new byte[8];		//Datos recibido tras la escritura

    //0x6C X80 C1 BUFFER
    public volatile boolean risX_CH1=false;
    public volatile byte BUFFto_F_X_CH1[]=new byte[1];	//Datos para escribir en el dispositivo
    //0x76 X80 C1 RESPUESTA
    public volatile byte BUFF_F_X_CH1[]=new byte[2];		//Datos recibido tras la escritura

    //0x6D X80 C2 BUFFER
    public volatile boolean risX_CH2=false;
    public volatile byte BUFFto_F_X_CH2[]=new byte[1];	//Datos para escribir en el dispositivo
    //0x77 X80 C2 RESPUESTA
    public volatile byte BUFF_F_X_CH2[]=new byte[2];		//Datos recibido tras la escritura

    //0x6E X80 C3 BUFFER
    public volatile boolean risX_CH3=false;
    public volatile byte BUFFto_F_X_CH3[]=new byte[1];	//Datos para escribir en el dispositivo
    //0x78 X80 C3 RESPUESTA
    public volatile byte BUFF_F_X_CH3[]=new byte[2];		//Datos recibido tras la escritura

    //0x6F X80 C4 BUFFER
    public volatile boolean risX_CH4=false;
    public volatile byte BUFFto_F_X_CH4[]=new byte[1];	//Datos para escribir en el dispositivo
    //0x79 X80 C4 RESPUESTA
    public volatile byte BUFF_F_X_CH4[]=new byte[2];		//Datos recibido tras la escritura

    //0x70 X80 C5 BUFFER
    public volatile boolean risX_CH5=false;
    public volatile byte BUFFto_F_X_CH5[]=new byte[1];	//Datos para escribir en el dispositivo
    //0x7A X80 C5 RESPUESTA
    public volatile byte BUFF_F_X_CH5[]=new byte[2];		//Datos recibido tras la escritura

    //0x71 X80 C6 BUFFER
    public volatile boolean risX_CH6=false;
    public volatile byte BUFFto_F_X_CH6[]=new byte[1];	//Datos para escribir en el dispositivo
    //0x7B X80 C6 RESPUESTA
    public volatile byte BUFF_F_X_CH6[]=new byte[2];		//Datos recibido tras la escritura

    //0x72 X80 C7 BUFFER
    public volatile boolean risX_CH7=false;
    public volatile byte BUFFto_F_X_CH7[]=new byte[1];	//Datos para escribir en el dispositivo
    //0x7C X80 C7 RESPUESTA
    public volatile byte BUFF_F_X_CH7[]=new byte[2];		//Datos recibido tras la escritura

    //0x73 X80 C8 BUFFER
    public volatile boolean risX_CH8=false;
    public volatile byte BUFFto_F_X_CH8[]=new byte[1];	//Datos para escribir en el dispositivo
    //0x7D X80 C8 RESPUESTA
    public volatile byte BUFF_F_X_CH8[]=new byte[2];		//Datos recibido tras la escritura

    //0x74 X80 C9 BUFFER
    public volatile boolean risX_CH9=false;
    public volatile byte BUFFto_F_X_CH9[]=new byte[1];	//Datos para escribir en el dispositivo
    //0x7E X80 C9 RESPUESTA
    public volatile byte BUFF_F_X_CH9[]=new byte[2];		//Datos recibido tras la escritura

    //0x75 X80 C10 BUFFER
    public volatile boolean risX_CH10=false;
    public volatile byte BUFFto_F_X_CH10[]=new byte[1];	//Datos para escribir en el dispositivo
    //0x7F X80 C10 RESPUESTA
    public volatile byte BUFF_F_X_CH10[]=new byte[2];		//Datos recibido tras la escritura

    //0x80 X80 todos los canales BUFFER
    public volatile boolean risX_TODOS=false;
    /**
     * Three bytes copied into the frame sent with code 0x80.
     */
    public volatile byte BUFFto_F_X_TODOS[]=new byte[3];	//Datos para escribir en el dispositivo
    //0x81 X80 todos los canales RESPUESTA
    public volatile byte BUFF_F_X_TODOS[]=new byte[12];		//Datos recibido tras la escritura

    //0x87 CX RUN TOT BUFFER
    public volatile boolean risCXRUN_TOT=false;
    /**
     * Twenty-seven bytes, the largest request payload sent.
     */
    public volatile byte BUFFto_F_CXRUN_TOT[]=new byte[27];	//Datos para escribir en el dispositivo
    //0x88 CX RUN TOT RESPUESTA
    public volatile byte BUFF_F_CXRUN_TOT[]=new byte[1];		//Datos recibido tras la escritura

    /**
     * Sent with every UI message so the handler can tell devices apart.
     */
    private final int INDEX;
    private final Handler HANDLER;	//Handler que notifica al UI

    /**
     * Inicializar variables
     * @param indice - Índice para referenciar
     */
    public EFDevice(int indice, Handler handler)
    {
        INDEX=indice;
        for(int i=0;i<10;i++){BUFFto_F_SETCH_INI[i]=0;}
        HANDLER=handler;
    }

    /**
     * Configura la MAC en formato string
     * @param MAC_ADDRESS - MAC en formato hexa separado por :
     */
    public void setMAC_ADDRESS(String MAC_ADDRESS){
        this.MAC_ADDRESS=MAC_ADDRESS;
    }

    /**
     * Obtiene la MAC en formato string
     * @return MAC
     */
    public String getMAC_ADDRESS(){
        return this.MAC_ADDRESS;
    }

    /**
     * Obtiene si tiene MAC
     * @return Verdadero en caso de tener MAC
     */
    public boolean tieneMacAddress(){
        boolean tiene;
        if (MAC_ADDRESS==null){
            tiene=false;
        }
        else{
            if (MAC_ADDRESS.isEmpty()){
                tiene=false;
            }
            else{
                tiene=true;
            }
        }
        return tiene;
    }

    /**
     * Configura la salida inicial de los canales aplicando un multiplicador
     * @param valores - El valor original del canal
     * @param multiplicador - Multiplicador aplicado a cada canal
     */
    public void setIniCanales(byte[] valores, byte multiplicador){
        // Each channel value is multiplied by multiplicador and kept in 8 bits. For example 3 * 20
        // = 60, while 3 * 50 = 150 is stored as byte 0x96 (-106). valores must have at least 10
        // entries.
        for (int canal = 0; canal < 10; canal ++) {
            BUFFto_F_SETCH_INI[canal] = (byte)(multiplicador * valores[canal]);
        }
    }

    /**
     * Arranca el thread
     * @param retardo - El tiempo en milisegundos de demora de inicio
     */
    public void ARRANCA(int retardo){
        if (YA_RUN==false){
            TH=new ProcesoPrincipal(retardo);
            TH.start();
            YA_RUN=true;
        }
    }

    /**
     * Para el thread (NO HACE DISCONNECT)
     */
    public void PARA()
    {
        if (YA_RUN==true){
            if (TH!=null)
            {
                TH.para();		//Cierra el socket por defecto
            }
            TH=null;
            YA_RUN=false;
        }
    }

    //Hay una exception en el Thread principal
    private void catchVoidFunc(Exception EE)
    {
        Utils.LogD("[EFDevice " + INDEX + "] Excepcion: ", EE);
    }

    /**
     * Pone un mensaje en la cola marcada por el index<br>
     * <b>Estados</b><br>
     * 0 - Desconectado<br>
     * 1 - Error al conectar<br>
     * 2 - Sin socket<br>
     * 3 - Error I/O<br>
     * 4 - Server no responde<br>
     * 5 - Conectando socket<br>
     * 6 - Establecida conexion<br>
     * 7 - Error de conexion<br>
     * @param STCON - Estado devuelto
     * @param ERROR - Flag error o número de intentos de conexión
     */
    private void printEstado(int STCON,int ERROR)
    {
        infoESTADO_CON=STCON;
        HANDLER.obtainMessage(STCON, ERROR, INDEX).sendToTarget();
    }

    //Pone en la cola de mensajes con el dato recibido
    private void enviaRespuesta(int COMANDO,int INDEX)
    {
        HANDLER.obtainMessage(DEFProto.STCON_MSG_WRITE, COMANDO, INDEX).sendToTarget();
    }

    private boolean isOFF(){
        boolean respuesta=false;
        if (MAC_ADDRESS==null){respuesta=true;}
        else{
            if (MAC_ADDRESS.isEmpty()){respuesta=true;}
        }
        return respuesta;
    }

    //Limpia las variables de estado si se pierde la conexion
    public void LIMPIA_VAR_INFO()
    {
        infoESTADO_CON=0;
        infoMAC="";
        infoESTADO=0;
        infoESTADO_BAT=0;
        infoVER_SW=0;
        infoVER_HW=0;
        infoADC_VBAT=0;
        infoMT=0;
        infoCH[0]=0;
        infoCH[1]=0;
        infoCH[2]=0;
        infoCH[3]=0;
        infoCH[4]=0;
        infoCH[5]=0;
        infoCH[6]=0;
        infoCH[7]=0;
        infoCH[8]=0;
        infoCH[9]=0;
        infoCT=0;
        infoCP=0;
    }

    /**
     * Zeroes every reply buffer and clears every request flag. BUFF_F_WRITE_* values from before
     * the reconnect are lost.
     */
    private void LIMPIA_RECEP()
    {
        int i;
        for (i=0;i<32;i++){BUFF_F_READ_INFO[i]=0;}
        for (i=0;i<9;i++){BUFF_F_READ_BAT[i]=0;}
        for (i=0;i<4;i++){BUFF_F_ESTADO_S[i]=0;}
        for (i=0;i<28;i++){BUFF_F_ESTADO_TOT[i]=0;}
        for (i=0;i<4;i++){BUFF_F_LIC[i]=0;}
        for (i=0;i<1;i++){BUFF_F_WRITE_INFO[i]=0;}
        for (i=0;i<1;i++){BUFF_F_WRITE_BAT[i]=0;}
        for (i=0;i<1;i++){BUFF_F_WRITE_CP[i]=0;}
        for (i=0;i<1;i++){BUFF_F_WRITE_CT[i]=0;}
        for (i=0;i<1;i++){BUFF_F_RUN_TOT[i]=0;}
        for (i=0;i<1;i++){BUFF_F_STOP[i]=0;}
        for (i=0;i<1;i++){BUFF_F_PAUSE[i]=0;}
        for (i=0;i<2;i++){BUFF_F_SETCH[i]=0;}
        for (i=0;i<46;i++){BUFF_F_READ_ADC[i]=0;}
        for (i=0;i<8;i++){BUFF_F_BACKDOOR[i]=0;}
        for (i=0;i<2;i++){BUFF_F_X_CH1[i]=0;}
        for (i=0;i<2;i++){BUFF_F_X_CH2[i]=0;}
        for (i=0;i<2;i++){BUFF_F_X_CH3[i]=0;}
        for (i=0;i<2;i++){BUFF_F_X_CH4[i]=0;}
        for (i=0;i<2;i++){BUFF_F_X_CH5[i]=0;}
        for (i=0;i<2;i++){BUFF_F_X_CH6[i]=0;}
        for (i=0;i<2;i++){BUFF_F_X_CH7[i]=0;}
        for (i=0;i<2;i++){BUFF_F_X_CH8[i]=0;}
        for (i=0;i<2;i++){BUFF_F_X_CH9[i]=0;}
        for (i=0;i<2;i++){BUFF_F_X_CH10[i]=0;}
        for (i=0;i<12;i++){BUFF_F_X_TODOS[i]=0;}
        for (i=0;i<1;i++){BUFF_F_CXRUN_TOT[i]=0;}
        risREAD_INFO=false;
        risREAD_BAT=false;
        risESTADO_S=false;
        risESTADO_TOT=false;
        risLIC=false;
        risWRITE_INFO=false;
        risWRITE_BAT=false;
        risWRITE_CP=false;
        risWRITE_CT=false;
        risRUN_TOT=false;
        risSTOP=false;
        risPAUSE=false;
        risSETCH=false;
        risREAD_ADC=false;
        risBACKDOOR=false;
        //Canales individuales
        risX_CH1=false;
        risX_CH2=false;
        risX_CH3=false;
        risX_CH4=false;
        risX_CH5=false;
        risX_CH6=false;
        risX_CH7=false;
        risX_CH8=false;
        risX_CH9=false;
        risX_CH10=false;
        risX_TODOS=false;
        risCXRUN_TOT=false;
    }

    /**
     * Sends at most one pending request per call, in the fixed priority of this chain. READ_INFO
     * wins over ESTADO_S, which wins over READ_BAT, and so on. Each ris* flag is cleared just
     * before its frame is written. isPET then blocks further requests until a reply or timeout.
     */
    private void lanzaPET(){
        if (risREAD_INFO==true){
            risREAD_INFO=false;
            fWrite(DEFProto.PROTO_F_READ_INFO,0);
            isPET=true;
        }
        else if (risESTADO_S==true){
            risESTADO_S=false;
            fWrite(DEFProto.PROTO_F_ESTADO_S,0);
            isPET=true;
        }
        else if (risREAD_BAT==true){
            risREAD_BAT=false;
            fWrite(DEFProto.PROTO_F_READ_BAT,0);
            isPET=true;
        }
        else if (risESTADO_TOT==true){
            risESTADO_TOT=false;
            fWrite(DEFProto.PROTO_F_ESTADO_TOT,0);
            isPET=true;
        }
        else if (risSETCH==true){
            // The payload is copied into WRITE_BUFFER at send time. Changes to BUFFto_F_* after
            // this point do not affect the frame already sent.
            System.arraycopy(BUFFto_F_SETCH, 0, WRITE_BUFFER, 0, 10);
            risSETCH=false;
            fWrite(DEFProto.PROTO_F_SETCH,10);
            isPET=true;
        }
        else if (risLIC==true){
            risLIC=false;
            fWrite(DEFProto.PROTO_F_LIC,0);
            isPET=true;
        }
        else if (risWRITE_INFO==true){
            System.arraycopy(BUFFto_F_WRITE_INFO, 0, WRITE_BUFFER, 0, 21);
            risWRITE_INFO=false;
            fWrite(DEFProto.PROTO_F_WRITE_INFO,21);
            isPET=true;
        }
        else if (risWRITE_BAT==true){
            System.arraycopy(BUFFto_F_WRITE_BAT, 0, WRITE_BUFFER, 0, 10);
            risWRITE_BAT=false;
            fWrite(DEFProto.PROTO_F_WRITE_BAT,10);
            isPET=true;
        }
        else if (risWRITE_CP==true){
            System.arraycopy(BUFFto_F_WRITE_CP, 0, WRITE_BUFFER, 0, 8);
            risWRITE_CP=false;
            fWrite(DEFProto.PROTO_F_WRITE_CP,8);
            isPET=true;
        }
        else if (risWRITE_CT==true){
            System.arraycopy(BUFFto_F_WRITE_CT, 0, WRITE_BUFFER, 0, 8);
            risWRITE_CT=false;
            fWrite(DEFProto.PROTO_F_WRITE_CT,8);
            isPET=true;
        }
        else if (risRUN_TOT==true){
            System.arraycopy(BUFFto_F_RUN_TOT, 0, WRITE_BUFFER, 0, 12);
            risRUN_TOT=false;
            fWrite(DEFProto.PROTO_F_RUN_TOT,12);
            isPET=true;
        }
        else if (risSTOP==true){
            Utils.LogD( "risSTOP "+INDEX);
            risSTOP=false;
            fWrite(DEFProto.PROTO_F_STOP,0);
            isPET=true;
        }
        else if (risPAUSE==true){
            risPAUSE=false;
            fWrite(DEFProto.PROTO_F_PAUSE,0);
            isPET=true;
        }
        else if (risREAD_ADC==true){
            risREAD_ADC=false;
            fWrite(DEFProto.PROTO_F_READ_ADC,0);
            isPET=true;
        }
        else if (risBACKDOOR==true){
            risBACKDOOR=false;
            fWrite(DEFProto.PROTO_F_BACKDOOR,0);
            isPET=true;
        }
        //Canales individuales
        else if (risX_CH1==true){
            WRITE_BUFFER[0]=BUFFto_F_X_CH1[0];
            risX_CH1=false;
            fWrite(DEFProto.PROTO_F_X_CH1,1);
            isPET=true;
        }
        else if (risX_CH2==true){
            WRITE_BUFFER[0]=BUFFto_F_X_CH2[0];
            risX_CH2=false;
            fWrite(DEFProto.PROTO_F_X_CH2,1);
            isPET=true;
        }
        else if (risX_CH3==true){
            WRITE_BUFFER[0]=BUFFto_F_X_CH3[0];
            risX_CH3=false;
            fWrite(DEFProto.PROTO_F_X_CH3,1);
            isPET=true;
        }
        else if (risX_CH4==true){
            WRITE_BUFFER[0]=BUFFto_F_X_CH4[0];
            risX_CH4=false;
            fWrite(DEFProto.PROTO_F_X_CH4,1);
            isPET=true;
        }
        else if (risX_CH5==true){
            WRITE_BUFFER[0]=BUFFto_F_X_CH5[0];
            risX_CH5=false;
            fWrite(DEFProto.PROTO_F_X_CH5,1);
            isPET=true;
        }
        else if (risX_CH6==true){
            WRITE_BUFFER[0]=BUFFto_F_X_CH6[0];
            risX_CH6=false;
            fWrite(DEFProto.PROTO_F_X_CH6,1);
            isPET=true;
        }
        else if (risX_CH7==true){
            WRITE_BUFFER[0]=BUFFto_F_X_CH7[0];
            risX_CH7=false;
            fWrite(DEFProto.PROTO_F_X_CH7,1);
            isPET=true;
        }
        else if (risX_CH8==true){
            WRITE_BUFFER[0]=BUFFto_F_X_CH8[0];
            risX_CH8=false;
            fWrite(DEFProto.PROTO_F_X_CH8,1);
            isPET=true;
        }
        else if (risX_CH9==true){
            WRITE_BUFFER[0]=BUFFto_F_X_CH9[0];
            risX_CH9=false;
            fWrite(DEFProto.PROTO_F_X_CH9,1);
            isPET=true;
        }
        else if (risX_CH10==true){
            WRITE_BUFFER[0]=BUFFto_F_X_CH10[0];
            risX_CH10=false;
            fWrite(DEFProto.PROTO_F_X_CH10,1);
            isPET=true;
        }
        else if (risX_TODOS==true){
            System.arraycopy(BUFFto_F_X_TODOS, 0, WRITE_BUFFER, 0, 3);
            risX_TODOS=false;
            fWrite(DEFProto.PROTO_F_X_TODOS,3);
            isPET=true;
        }
        else if (risCXRUN_TOT==true){
            System.arraycopy(BUFFto_F_CXRUN_TOT, 0, WRITE_BUFFER, 0, 27);
            risCXRUN_TOT=false;
            fWrite(DEFProto.PROTO_F_CXRUN_TOT,27);
            isPET=true;
        }
    }

    /**
     * Frames a request as 0x21, the function code, then the payload in WRITE_BUFFER[0..LEN). Any
     * 0x21 byte in the payload goes out as the pair 0x21 0x4C, so the receiver never takes it for
     * a frame start.
     */
    private void fWrite(int FUN,int LEN)
    {
        WRITE_SEND_BUFFER[0]=DEFProto.PROTO_ESCAPE;	//Ini
        int I,Y;

        WRITE_SEND_BUFFER[1]=(byte)FUN;
        Y=2;
        for (I=0;I<LEN;I++)
        {
            // Worked example: payload {0x05, 0x21} with FUN 0x65 is sent as 21 65 05 21 4C, and Y
            // ends at 5. In the worst case every byte is escaped, giving 2 + 2*LEN bytes. For the
            // largest payload here (27) that is 56, well inside the 512-byte send buffer.
            if (WRITE_BUFFER[I]==DEFProto.PROTO_ESCAPE){WRITE_SEND_BUFFER[Y]=DEFProto.PROTO_ESCAPE;Y++;WRITE_SEND_BUFFER[Y]=DEFProto.PROTO_VALOR_ESCAPE;Y++;}	//Caso de ! por !L
            else{WRITE_SEND_BUFFER[Y]=WRITE_BUFFER[I];Y++;}
        }

        // Y is the escaped length, so the byte count on the wire can be larger than LEN.
        TH.write(WRITE_SEND_BUFFER, Y);	//...ESCRIBE...
    }

    /**
     * Undoes the framing one byte at a time. 0x21 arms the escape state. 0x21 followed by 0x4C
     * stores a literal 0x21. 0x21 followed by any other byte starts a new frame with that byte as
     * the function code and resets READ_LEN to 0.
     */
    private void fRead(byte Valor)
    {
        // A 0x21 at the very end of one read chunk leaves isESCAPE set. The next chunk then
        // finishes the pair, so frames can be split across reads.
        if (Valor==DEFProto.PROTO_ESCAPE){isESCAPE=true;}
        else
        {
            if (isESCAPE==false)
            {
                // Bytes past the 256th of a frame are silently dropped, so READ_BUFFER never
                // overflows.
                if (READ_LEN<DEFProto.SIZE_BUFFER)
                {
                    READ_BUFFER[READ_LEN]=Valor;
                    READ_LEN++;
                }
            }
            else
            {
                isESCAPE=false;
                if (Valor==DEFProto.PROTO_VALOR_ESCAPE)
                {
                    if (READ_LEN<DEFProto.SIZE_BUFFER)
                    {
                        READ_BUFFER[READ_LEN]=DEFProto.PROTO_ESCAPE;
                        READ_LEN++;
                    }

                }
                else
                {
                    // Masking with 0xFF keeps codes above 0x7F positive, so they match the case
                    // labels in procesaREAD_FUN (for example 0x86 rather than -122).
                    READ_FUN=Valor&0xFF;
                    READ_LEN=0;
                }
            }
        }
    }

    private void procesa_F_R_READ_INFO(){
        try{
            int I;
            for (I=0;I<32;I++){BUFF_F_READ_INFO[I]=READ_BUFFER[I];}
            enviaRespuesta(DEFProto.PROTO_F_READ_INFO,INDEX);
        }catch (Exception EE)
        {
            catchVoidFunc(EE);
        }
    }

    private void procesa_F_R_ESTADO_S(){
        try{
            int I;
            for (I=0;I<4;I++){BUFF_F_ESTADO_S[I]=READ_BUFFER[I];}
            enviaRespuesta(DEFProto.PROTO_F_ESTADO_S,INDEX);
        }catch (Exception EE)
        {
            catchVoidFunc(EE);
        }
    }

    private void procesa_F_R_READ_BAT(){
        try{
            int I;
            for (I=0;I<9;I++){BUFF_F_READ_BAT[I]=READ_BUFFER[I];}
            enviaRespuesta(DEFProto.PROTO_F_READ_BAT,INDEX);
        }catch (Exception EE)
        {
            catchVoidFunc(EE);
        }
    }

    private void procesa_F_R_ESTADO_TOT(){
        try{
            int I;
            for (I=0;I<28;I++){BUFF_F_ESTADO_TOT[I]=READ_BUFFER[I];}
            enviaRespuesta(DEFProto.PROTO_F_ESTADO_TOT,INDEX);
        }catch (Exception EE)
        {
            catchVoidFunc(EE);
        }
    }

    private void procesa_F_R_WRITE_INFO(){
        try{
            BUFF_F_WRITE_INFO[0]=READ_BUFFER[0];
            enviaRespuesta(DEFProto.PROTO_F_WRITE_INFO,INDEX);
        }catch (Exception EE)
        {
            catchVoidFunc(EE);
        }
    }

    private void procesa_F_R_LIC(){
        try{
            BUFF_F_LIC[0]=READ_BUFFER[0];
            BUFF_F_LIC[1]=READ_BUFFER[1];
            BUFF_F_LIC[2]=READ_BUFFER[2];
            BUFF_F_LIC[3]=READ_BUFFER[3];
            enviaRespuesta(DEFProto.PROTO_F_LIC,INDEX);
        }catch (Exception EE)
        {
            catchVoidFunc(EE);
        }
    }

    private void procesa_F_R_WRITE_BAT(){
        try{
            BUFF_F_WRITE_BAT[0]=READ_BUFFER[0];
            enviaRespuesta(DEFProto.PROTO_F_WRITE_BAT,INDEX);
        }catch (Exception EE)
        {
            catchVoidFunc(EE);
        }
    }

    private void procesa_F_R_WRITE_CT(){
        try{
            BUFF_F_WRITE_CT[0]=READ_BUFFER[0];
            enviaRespuesta(DEFProto.PROTO_F_WRITE_CT,INDEX);
        }catch (Exception EE)
        {
            catchVoidFunc(EE);
        }
    }

    private void procesa_F_R_WRITE_CP(){
        try{
            BUFF_F_WRITE_CP[0]=READ_BUFFER[0];
            enviaRespuesta(DEFProto.PROTO_F_WRITE_CP,INDEX);
        }catch (Exception EE)
        {
            catchVoidFunc(EE);
        }
    }

    private void procesa_F_R_READ_ADC(){
        try{
            int I;
            for (I=0;I<46;I++){BUFF_F_READ_ADC[I]=READ_BUFFER[I];}
            enviaRespuesta(DEFProto.PROTO_F_READ_ADC,INDEX);
        }catch (Exception EE)
        {
            catchVoidFunc(EE);
        }
    }

    private void procesa_F_R_BACKDOOR(){
        try{
            int I;
            for (I=0;I<8;I++){BUFF_F_BACKDOOR[I]=READ_BUFFER[I];}
            enviaRespuesta(DEFProto.PROTO_F_BACKDOOR,INDEX);
        }catch (Exception EE)
        {
            catchVoidFunc(EE);
        }
    }

    private void procesa_F_R_X_TODOS(){
        try{
            int I;
            for (I=0;I<12;I++){BUFF_F_X_TODOS[I]=READ_BUFFER[I];}
            enviaRespuesta(DEFProto.PROTO_F_X_TODOS,INDEX);
        }catch (Exception EE)
        {
            catchVoidFunc(EE);
        }
    }

    private void procesa_F_R_RUN_TOT(){
        try{
            BUFF_F_RUN_TOT[0]=READ_BUFFER[0];
            enviaRespuesta(DEFProto.PROTO_F_RUN_TOT,INDEX);
        }catch (Exception EE)
        {
            catchVoidFunc(EE);
        }
    }

    private void procesa_F_R_STOP(){
        try{
            BUFF_F_STOP[0]=READ_BUFFER[0];
            enviaRespuesta(DEFProto.PROTO_F_STOP,INDEX);
        }catch (Exception EE)
        {
            catchVoidFunc(EE);
        }
    }

    private void procesa_F_R_PAUSE(){
        try{
            BUFF_F_PAUSE[0]=READ_BUFFER[0];
            enviaRespuesta(DEFProto.PROTO_F_PAUSE,INDEX);
        }catch (Exception EE)
        {
            catchVoidFunc(EE);
        }
    }

    private void procesa_F_R_SETCH(){
        try{
            BUFF_F_SETCH[0]=READ_BUFFER[0];
            BUFF_F_SETCH[1]=READ_BUFFER[1];
            enviaRespuesta(DEFProto.PROTO_F_SETCH,INDEX);
        }catch (Exception EE)
        {
            catchVoidFunc(EE);
        }
    }

    private void procesa_F_R_X_CH1(){
        try{
            BUFF_F_X_CH1[0]=READ_BUFFER[0];
            BUFF_F_X_CH1[1]=READ_BUFFER[1];
            enviaRespuesta(DEFProto.PROTO_F_X_CH1,INDEX);
        }catch (Exception EE)
        {
            catchVoidFunc(EE);
        }
    }

    private void procesa_F_R_X_CH2(){
        try{
            BUFF_F_X_CH2[0]=READ_BUFFER[0];
            BUFF_F_X_CH2[1]=READ_BUFFER[1];
            enviaRespuesta(DEFProto.PROTO_F_X_CH2,INDEX);
        }catch (Exception EE)
        {
            catchVoidFunc(EE);
        }
    }

    private void procesa_F_R_X_CH3(){
        try{
            BUFF_F_X_CH3[0]=READ_BUFFER[0];
            BUFF_F_X_CH3[1]=READ_BUFFER[1];
            enviaRespuesta(DEFProto.PROTO_F_X_CH3,INDEX);
        }catch (Exception EE)
        {
            catchVoidFunc(EE);
        }
    }

    private void procesa_F_R_X_CH4(){
        try{
            BUFF_F_X_CH4[0]=READ_BUFFER[0];
            BUFF_F_X_CH4[1]=READ_BUFFER[1];
            enviaRespuesta(DEFProto.PROTO_F_X_CH4,INDEX);
        }catch (Exception EE)
        {
            catchVoidFunc(EE);
        }
    }

    private void procesa_F_R_X_CH5(){
        try{
            BUFF_F_X_CH5[0]=READ_BUFFER[0];
            BUFF_F_X_CH5[1]=READ_BUFFER[1];
            enviaRespuesta(DEFProto.PROTO_F_X_CH5,INDEX);
        }catch (Exception EE)
        {
            catchVoidFunc(EE);
        }
    }

    private void procesa_F_R_X_CH6(){
        try{
            BUFF_F_X_CH6[0]=READ_BUFFER[0];
            BUFF_F_X_CH6[1]=READ_BUFFER[1];
            enviaRespuesta(DEFProto.PROTO_F_X_CH6,INDEX);
        }catch (Exception EE)
        {
            catchVoidFunc(EE);
        }
    }

    private void procesa_F_R_X_CH7(){
        try{
            BUFF_F_X_CH7[0]=READ_BUFFER[0];
            BUFF_F_X_CH7[1]=READ_BUFFER[1];
            enviaRespuesta(DEFProto.PROTO_F_X_CH7,INDEX);
        }catch (Exception EE)
        {
            catchVoidFunc(EE);
        }
    }

    private void procesa_F_R_X_CH8(){
        try{
            BUFF_F_X_CH8[0]=READ_BUFFER[0];
            BUFF_F_X_CH8[1]=READ_BUFFER[1];
            enviaRespuesta(DEFProto.PROTO_F_X_CH8,INDEX);
        }catch (Exception EE)
        {
            catchVoidFunc(EE);
        }
    }

    private void procesa_F_R_X_CH9(){
        try{
            BUFF_F_X_CH9[0]=READ_BUFFER[0];
            BUFF_F_X_CH9[1]=READ_BUFFER[1];
            enviaRespuesta(DEFProto.PROTO_F_X_CH9,INDEX);
        }catch (Exception EE)
        {
            catchVoidFunc(EE);
        }
    }

    private void procesa_F_R_X_CH10(){
        try{
            BUFF_F_X_CH10[0]=READ_BUFFER[0];
            BUFF_F_X_CH10[1]=READ_BUFFER[1];
            enviaRespuesta(DEFProto.PROTO_F_X_CH10,INDEX);
        }catch (Exception EE)
        {
            catchVoidFunc(EE);
        }
    }

    /**
     * Unlike the other reply handlers, an exception here is not caught locally. It reaches the
     * run() catch and ends the connection with state 3.
     */
    private void procesa_F_R_CXRUN_TOT(){
        BUFF_F_CXRUN_TOT[0]=READ_BUFFER[0];
        enviaRespuesta(DEFProto.PROTO_F_CXRUN_TOT,INDEX);
    }

    //Procesa la respuesta segun el codigo de funcion recibido del equipo
    private void procesaREAD_FUN()
    {
        // The device answers with a code different from the request code, for example 0x8B is
        // answered by 0x4E and 0x5F by 0x60. Each case waits until at least the expected number of
        // payload bytes has arrived. A partial frame stays pending until a later read completes
        // it.
        switch(READ_FUN)
        {
            case DEFProto.PROTO_F_R_READ_INFO:
                // Completing a reply resets the timeout counter and the frame state, and clears
                // isPET so the next queued request can be sent. A reply code not listed here never
                // clears isPET; only the 40-tick timeout does.
                if (READ_LEN>=32){procesa_F_R_READ_INFO();CONTADOR_TIEMPO=0;READ_LEN=0;READ_FUN=0;isPET=false;}
                break;
            case DEFProto.PROTO_F_R_ESTADO_S:
                if(READ_LEN>=4){procesa_F_R_ESTADO_S();CONTADOR_TIEMPO=0;READ_LEN=0;READ_FUN=0;isPET=false;}
                break;
            case DEFProto.PROTO_F_R_READ_BAT:
                if(READ_LEN>=9){procesa_F_R_READ_BAT();CONTADOR_TIEMPO=0;READ_LEN=0;READ_FUN=0;isPET=false;}
                break;
            case DEFProto.PROTO_F_R_ESTADO_TOT:
                if(READ_LEN>=28){procesa_F_R_ESTADO_TOT();CONTADOR_TIEMPO=0;READ_LEN=0;READ_FUN=0;isPET=false;}
                break;
            case DEFProto.PROTO_F_R_SETCH:
                if(READ_LEN>=2){procesa_F_R_SETCH();CONTADOR_TIEMPO=0;READ_LEN=0;READ_FUN=0;isPET=false;}
                break;
            case DEFProto.PROTO_F_R_LIC:
                if(READ_LEN>=4){procesa_F_R_LIC();CONTADOR_TIEMPO=0;READ_LEN=0;READ_FUN=0;isPET=false;}
                break;
            case DEFProto.PROTO_F_R_WRITE_INFO:
                if(READ_LEN>=1){procesa_F_R_WRITE_INFO();CONTADOR_TIEMPO=0;READ_LEN=0;READ_FUN=0;isPET=false;}
                break;
            case DEFProto.PROTO_F_R_WRITE_BAT:
                if(READ_LEN>=1){procesa_F_R_WRITE_BAT();CONTADOR_TIEMPO=0;READ_LEN=0;READ_FUN=0;isPET=false;}
                break;
            case DEFProto.PROTO_F_R_WRITE_CP:
                if(READ_LEN>=1){procesa_F_R_WRITE_CP();CONTADOR_TIEMPO=0;READ_LEN=0;READ_FUN=0;isPET=false;}
                break;
            case DEFProto.PROTO_F_R_WRITE_CT:
                if(READ_LEN>=1){procesa_F_R_WRITE_CT();CONTADOR_TIEMPO=0;READ_LEN=0;READ_FUN=0;isPET=false;}
                break;
            case DEFProto.PROTO_F_R_RUN_TOT:
                if(READ_LEN>=1){procesa_F_R_RUN_TOT();CONTADOR_TIEMPO=0;READ_LEN=0;READ_FUN=0;isPET=false;}
                break;
            case DEFProto.PROTO_F_R_STOP:
                if(READ_LEN>=1){procesa_F_R_STOP();CONTADOR_TIEMPO=0;READ_LEN=0;READ_FUN=0;isPET=false;}
                break;
            case DEFProto.PROTO_F_R_PAUSE:
                if(READ_LEN>=1){procesa_F_R_PAUSE();CONTADOR_TIEMPO=0;READ_LEN=0;READ_FUN=0;isPET=false;}
                break;
            case DEFProto.PROTO_F_R_READ_ADC:
                if(READ_LEN>=46){procesa_F_R_READ_ADC();CONTADOR_TIEMPO=0;READ_LEN=0;READ_FUN=0;isPET=false;}
                break;
            case DEFProto.PROTO_F_R_BACKDOOR:
                if(READ_LEN>=8){procesa_F_R_BACKDOOR();CONTADOR_TIEMPO=0;READ_LEN=0;READ_FUN=0;isPET=false;}
                break;
            case DEFProto.PROTO_F_R_X_TODOS:
                if(READ_LEN>=12){procesa_F_R_X_TODOS();CONTADOR_TIEMPO=0;READ_LEN=0;READ_FUN=0;isPET=false;}
                break;
            case DEFProto.PROTO_F_R_X_CH1:
                if(READ_LEN>=2){procesa_F_R_X_CH1();CONTADOR_TIEMPO=0;READ_LEN=0;READ_FUN=0;isPET=false;}
                break;
            case DEFProto.PROTO_F_R_X_CH2:
                if(READ_LEN>=2){procesa_F_R_X_CH2();CONTADOR_TIEMPO=0;READ_LEN=0;READ_FUN=0;isPET=false;}
                break;
            case DEFProto.PROTO_F_R_X_CH3:
                if(READ_LEN>=2){procesa_F_R_X_CH3();CONTADOR_TIEMPO=0;READ_LEN=0;READ_FUN=0;isPET=false;}
                break;
            case DEFProto.PROTO_F_R_X_CH4:
                if(READ_LEN>=2){procesa_F_R_X_CH4();CONTADOR_TIEMPO=0;READ_LEN=0;READ_FUN=0;isPET=false;}
                break;
            case DEFProto.PROTO_F_R_X_CH5:
                if(READ_LEN>=2){procesa_F_R_X_CH5();CONTADOR_TIEMPO=0;READ_LEN=0;READ_FUN=0;isPET=false;}
                break;
            case DEFProto.PROTO_F_R_X_CH6:
                if(READ_LEN>=2){procesa_F_R_X_CH6();CONTADOR_TIEMPO=0;READ_LEN=0;READ_FUN=0;isPET=false;}
                break;
            case DEFProto.PROTO_F_R_X_CH7:
                if(READ_LEN>=2){procesa_F_R_X_CH7();CONTADOR_TIEMPO=0;READ_LEN=0;READ_FUN=0;isPET=false;}
                break;
            case DEFProto.PROTO_F_R_X_CH8:
                if(READ_LEN>=2){procesa_F_R_X_CH8();CONTADOR_TIEMPO=0;READ_LEN=0;READ_FUN=0;isPET=false;}
                break;
            case DEFProto.PROTO_F_R_X_CH9:
                if(READ_LEN>=2){procesa_F_R_X_CH9();CONTADOR_TIEMPO=0;READ_LEN=0;READ_FUN=0;isPET=false;}
                break;
            case DEFProto.PROTO_F_R_X_CH10:
                if(READ_LEN>=2){procesa_F_R_X_CH10();CONTADOR_TIEMPO=0;READ_LEN=0;READ_FUN=0;isPET=false;}
                break;
            case DEFProto.PROTO_F_R_CXRUN_TOT:
                if(READ_LEN>=1){procesa_F_R_CXRUN_TOT();CONTADOR_TIEMPO=0;READ_LEN=0;READ_FUN=0;isPET=false;}
                break;
        }
    }

    /**
     * <h3>Thread principal de lectura y escritura</h3>
     * Conecta el socket e intercambia datos con el equipo indicado por la MAC_ADRESS
     */
    private class ProcesoPrincipal extends Thread {
        /**
         * Written by para() from other threads as well as by this one, hence volatile.
         */
        private volatile BluetoothSocket mmSocket=null;
        private volatile InputStream mmInStream=null;
        private volatile OutputStream mmOutStream=null;
        private volatile int RetardoInicio=0;

        /**
         * Constructor del Thread
         * @param retardo - El tiempo absoluto de espera para el inicio del thread.
         */
        ProcesoPrincipal(int retardo)
        {
            // Reports disconnected as soon as the thread is created, before it starts.
            printEstado(DEFProto.STCON_DESCONECTADO,0);		//DESCONECTADO
            isCON=false;
            RetardoInicio=retardo;
        }

        /**
         * On success the attempt counter goes back to 0. On any failure the partly opened socket
         * is closed.
         */
        private boolean conecta()
        {
            boolean RESPUESTA;
            try
            {
                mmSocket.connect();
                mmInStream=mmSocket.getInputStream();
                mmOutStream=mmSocket.getOutputStream();
                CONTADOR_CONEXIONES=0;
                RESPUESTA=true;
            }catch(Exception e){cierraSocket();RESPUESTA=false;}
            return RESPUESTA;
        }

        /**
         * Every attempt counts toward CONTADOR_CONEXIONES, which only a successful connect()
         * resets. The first attempt after the object is created waits 0 ms, and later attempts
         * wait RETARDO_CONEXION (800 ms).
         */
        private boolean conectaSocket()
        {

            boolean RESPUESTA;

            CONTADOR_CONEXIONES++;	//Incrementa contador conexion
            cierraSocket();

            if (ES_INICIO){duermeProceso(0);ES_INICIO=false;}
            else{duermeProceso(RETARDO_CONEXION);}	//	RETARDO ANTES DE CONECTAR

            BluetoothAdapter mAdapter;
            mAdapter=BluetoothAdapter.getDefaultAdapter();

            if (mAdapter==null){	//No hay bluetooth
                mmSocket=null;RESPUESTA=false;}
            else
            {
                // If BT is not on, enable it.
                if (!mAdapter.isEnabled()) {
                    // enable() starts switching on the adapter. The connect that follows can fail
                    // if the adapter is not ready yet, which the retry covers.
                    mAdapter.enable();		//ENCIENDE EL BT
                }

                // Discovery is stopped because it competes with the connect for the radio.
                if (mAdapter.isDiscovering()) {mAdapter.cancelDiscovery();}	//Para discovery canceling discovery (NO IMPORTANTE)

                //Obtengo los datos del dispositivo remoto
                BluetoothDevice mDevice = mAdapter.getRemoteDevice(MAC_ADDRESS);
                // MAC_ADDRESS must be a valid colon-separated address. isOFF is checked before
                // this point so that null or empty never reaches here.
                if (mDevice==null){mmSocket=null;RESPUESTA=false;}
                else
                {
                    BluetoothSocket temporal=null;
                    mmSocket=null;
                    // A failure creating the socket leaves temporal null, and the attempt is then
                    // reported as failed rather than thrown.
                    try{temporal = mDevice.createRfcommSocketToServiceRecord(DEV_UUID);}catch(Exception e){}
                    mmSocket=temporal;
                    if (mmSocket==null){RESPUESTA=false;}
                    else{RESPUESTA=conecta();}
                }
            }
            return RESPUESTA;
        }

        /**
         * Closes the streams and then the socket, each in its own try, so one failure does not
         * keep the others open. All three end up null.
         */
        private void cierraSocket()
        {
            try
            {
                if (mmInStream!=null){mmInStream.close();}
            }catch(Exception ee){catchVoidFunc(ee);}
            mmInStream=null;
            try
            {
                if (mmOutStream!=null){mmOutStream.close();}
            }catch(Exception ee){catchVoidFunc(ee);}
            mmOutStream=null;

            try
            {
                if (mmSocket != null) {mmSocket.close();}
            }catch(Exception ee){catchVoidFunc(ee);}
            mmSocket=null;

        }

        /**
         * An interrupt only cuts the sleep short. The loops do not stop on interrupt.
         */
        private void duermeProceso(int milis){
            try {
                sleep(milis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        /**
         * Para
         */
        public void para (){cierraSocket();}

		/*
		 * Flags para información. Cuando tienen un 1 automáticamente se inicia el proceso de petición. El flag debe ser pernamente visto en el proceso principal.
		 * Sólo se resetean al enviar los datos en la petición
		 * Para impedir que se efectuen estas peticiones se puede usar el flag flagSTOP
		 */


        /**
         * <b>Proceso principal</b>
         */
        @Override
        public void run()
        {
            byte[] BR_AUX=new byte[DEFProto.SIZE_BUFFER];	//Buffer de lectura auxiliar
            int I,LEN;

            // The initial delay lets several devices started together stagger their first
            // connection.
            duermeProceso(RetardoInicio);	//Primera demora para evitar la saturacion inicial

            while (true)
            {
                try
                {
                    // The thread idles in 150 ms steps until a caller sets isCON or flagFINAL, or
                    // PARA leaves TH to another thread. These are the only ways out of run().
                    while((isCON==false) && (flagFINAL==false) && (TH==this)){
                        duermeProceso(RETARDO_ESPERA);
                    }

                    if (flagFINAL || TH!=this){
                        cierraSocket();
                        Utils.LogD( "******* EFDevice: Final proceso");
                        return;
                    }
                    //Se ha recibido el comando de stop
                    flagSTOP=false;
                    isERROR=false;

                    // With no MAC the link is reported as disconnected and isCON is cleared, so
                    // the thread goes back to waiting instead of trying to connect.
                    if (isOFF()==true){
                        printEstado(DEFProto.STCON_DESCONECTADO,1);	//DISPOSITIVO DESCONECTADO
                        isCON=false;
                        isERROR=false;
                        flagSTOP=false;
                        continue;
                    }

                    printEstado(DEFProto.STCON_CONECTANDO,CONTADOR_CONEXIONES);		//ConectandoSocket

                    // Two attempts are made in a row. Only when both fail is state 1 sent and
                    // isERROR set. The outer loop then waits for isCON to be set true again before
                    // retrying.
                    if (conectaSocket()==false){
                        Utils.LogD("Error al conectar con el equipo, reintentando");
                        printEstado(DEFProto.STCON_REINTENTA_CONEXION, CONTADOR_CONEXIONES);	//ERROR DE CONEXION
                        if (conectaSocket()==false){
                            printEstado(DEFProto.STCON_REINTENTA_CONEXION, CONTADOR_CONEXIONES);	//ERROR DE CONEXION
                            Utils.LogD("Error al conectar con el equipo, reintentando...2");
                            printEstado(DEFProto.STCON_DESCONECTADO_ERROR_A,1);		//ERROR AL CONECTAR
                            isCON=false;		//Desconectado
                            isERROR=true;		//ERROR
                            flagSTOP=false;		//Para etc...
                            continue;
                        }
                    }

                    // Clears leftover replies and pending request flags from a previous connection
                    // before the new one is reported as connected.
                    LIMPIA_RECEP();		//Limpia los pull de recepcion
                    printEstado(DEFProto.STCON_CONECTADO,0);	//CONECTADO

                    // The counter is zeroed on connect and on every completed reply. The 4 s and 9
                    // s limits therefore count from the last good frame.
                    CONTADOR_TIEMPO=0;	//En 4 seg poner ESTADO_TOT
                    isPET=false;

                    //***************************************************************************
                    //Ponemos los canales a su valor inicial
                    duermeProceso(200);

                    // On every new connection the channels are reloaded from BUFFto_F_SETCH_INI.
                    // SETCH and ESTADO_TOT are queued together, and lanzaPET sends ESTADO_TOT
                    // first because it is higher in the chain.
                    System.arraycopy(BUFFto_F_SETCH_INI, 0, BUFFto_F_SETCH, 0, BUFFto_F_SETCH.length);
                    risESTADO_TOT=true;
                    risSETCH=true;
                    //***************************************************************************

                    while(true)
                    {
                        // flagSTOP ends only the current connection. The thread stays alive and
                        // reconnects when isCON becomes true again.
                        if (flagSTOP)
                        {
                            printEstado(DEFProto.STCON_DESCONECTADO,1);	//DISPOSITIVO DESCONECTADO
                            cierraSocket();
                            flagSTOP=false;
                            isCON=false;
                            isERROR=false;

                            cierraSocket();
                            break;
                        }

                        // para() from another thread closes the socket and nulls mmSocket. This
                        // check turns that into state 2 and leaves the inner loop.
                        if (mmSocket==null)	//EL SOCKET YA NO EXISTE (CERRADO O SIN CONEXION)
                        {
                            printEstado(DEFProto.STCON_DESCONECTADO_ERROR_B,1);	//SIN SOCKET
                            flagSTOP=false;
                            isCON=false;
                            isERROR=true;

                            cierraSocket();
                            break;
                        }

                        if (isPET==false){lanzaPET();}
                        else	//Estamos en modo petición
                        {
                            //Leo si tengo datos ... sino espero
                            try
                            {
                                if (mmInStream.available()>0)
                                {
                                    // Reads only what available() reports, so read does not block
                                    // the request and timeout logic. Up to 256 bytes are taken per
                                    // loop.
                                    LEN=mmInStream.read(BR_AUX, 0, BR_AUX.length);		//LEE TODO LO QUE HAYA DISPONIBLE
                                    for (I=0;I<LEN;I++){fRead(BR_AUX[I]);}
                                    // READ_FUN stays 0 until a frame start has been seen, so bytes
                                    // arriving before any header are buffered but never processed.
                                    if (READ_FUN!=0)
                                    {
                                        procesaREAD_FUN();
                                    }
                                }
                            }catch(Exception e){catchVoidFunc(e);}
                        }
                        //*******************************************************************
                        //Duerme y procesa contador tiempo (RETARDO_LECTURAS)
                        duermeProceso(RETARDO_LECTURAS);
                        CONTADOR_TIEMPO++;
                        // Each loop lasts at least RETARDO_LECTURAS (100 ms). So 40 ticks (about 4
                        // s) without a finished reply forces a new ESTADO_TOT request, and 90
                        // ticks (about 9 s) drops the link as not responding.
                        if (CONTADOR_TIEMPO==DEFProto.TIMEOUT_MAX_MED){isPET=false;risESTADO_TOT=true;}
                        else if (CONTADOR_TIEMPO<DEFProto.TIMEOUT_MAX){}
                        else
                        {
                            printEstado(DEFProto.STCON_DESCONECTADO_TIMEOUT,1);	//SERVER NO RESPONDE
                            flagSTOP=false;
                            isCON=false;
                            isERROR=true;
                            cierraSocket();
                            break;
                        }
                    }
                }
                catch(Exception e)
                {
                    printEstado(DEFProto.STCON_DESCONECTADO_ERROR_C,1);		//ERROR TRANSMISION
                    cierraSocket();
                    isERROR=true;
                    isCON=false;
                }
            }

        }


        /**
         * Write failures are only logged. A dead link is then detected by the missing reply and
         * the 9 s timeout.
         */
        void write(byte[] buffer,int longitud) {
            try {
                mmOutStream.write(buffer,0,longitud);
            } catch (IOException e) {
                Utils.LogD("[EFDevice " + INDEX + "] Exception durante el write", e);
            }
        }

    }

}
