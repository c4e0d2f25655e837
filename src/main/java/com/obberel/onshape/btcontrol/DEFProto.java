/*
 * Integer codes and lookup tables kept as static constants: protocol function codes, two escape
 * values, timeout and buffer sizes, connection states, device states, battery levels, run modes
 * and three ONFACE bounds. The three NAME_ arrays turn a connection, device or battery state code
 * into display text by using the code itself as the index, so each table's order must follow its
 * codes. DEF_TIEMPO_PROG and getDefTiempoPrograma give a default time for each program number.
 * Every member is static, so no instance is needed.
 */
package com.obberel.onshape.btcontrol;

public class DEFProto {



	public static final int PROTO_NULL = 0;
	public static final int PROTO_VALOR_ESCAPE = 76;
	public static final int PROTO_ESCAPE= 33;

	/**
	 * The function codes are not in numeric order here, but no two PROTO_F_ constants in this
	 * class share a value, and none equals either escape value; keep both true when adding a code.
	 */
	public static final int PROTO_F_LIC = 83;
	public static final int PROTO_F_R_READ_INFO= 78;
	public static final int PROTO_F_R_WRITE_INFO= 82;
	public static final int PROTO_F_READ_ADC= 102;
	public static final int PROTO_F_R_READ_ADC= 103;
	public static final int PROTO_F_ESTADO_TOT= 91;
	public static final int PROTO_F_R_ESTADO_TOT= 92;
	public static final int PROTO_F_ESTADO_CH= 93;
	public static final int PROTO_F_R_ESTADO_CH= 94;
	public static final int PROTO_F_ESTADO_S= 95;
	public static final int PROTO_F_R_ESTADO_S= 96;
	public static final int PROTO_F_RUN_S= 98;
	public static final int PROTO_F_STOP= 99;
	public static final int PROTO_F_PAUSE= 100;
	public static final int PROTO_F_RUN_TOT= 97;
	public static final int PROTO_F_RUN_TEST= 106;
	public static final int PROTO_F_WRITE_CT= 87;
	public static final int PROTO_F_WRITE_CP= 89;
	public static final int PROTO_F_SETCH= 101;
	public static final int PROTO_F_WRITE_BAT= 142;

	public static final int PROTO_F_X_TODOS= 128;
	public static final int PROTO_F_R_X_TODOS= 129;
	/**
	 * Per-channel codes are evenly spaced: channel n uses 107 + n and its R_ partner uses 117 + n,
	 * so CH1 is 108/118 and CH10 is 117/127. Anything that computes these codes from a channel
	 * number depends on this spacing.
	 */
	public static final int PROTO_F_X_CH1= 108;
	public static final int PROTO_F_R_X_CH1= 118;
	public static final int PROTO_F_X_CH2= 109;
	public static final int PROTO_F_R_X_CH2= 119;
	public static final int PROTO_F_X_CH3= 110;
	public static final int PROTO_F_R_X_CH3= 120;
	public static final int PROTO_F_X_CH4= 111;
	public static final int PROTO_F_R_X_CH4= 121;
	public static final int PROTO_F_X_CH5= 112;
	public static final int PROTO_F_R_X_CH5= 122;
	public static final int PROTO_F_X_CH6= 113;
	public static final int PROTO_F_R_X_CH6= 123;
	public static final int PROTO_F_X_CH7= 114;
	public static final int PROTO_F_R_X_CH7= 124;
	public static final int PROTO_F_X_CH8= 115;
	public static final int PROTO_F_R_X_CH8= 125;
	public static final int PROTO_F_X_CH9= 116;
	public static final int PROTO_F_R_X_CH9= 126;
	public static final int PROTO_F_X_CH10= 117;
	public static final int PROTO_F_R_X_CH10= 127;


	public static final int PROTO_F_R_LIC= 84;
	public static final int PROTO_F_R_WRITE_CT= 88;
	public static final int PROTO_F_R_WRITE_CP= 90;
	public static final int PROTO_F_R_WRITE_BAT= 86;
	public static final int PROTO_F_CXRUN_TOT= 135;
	public static final int PROTO_F_R_CXRUN_TOT= 136;
	public static final int PROTO_F_R_RUN_TEST= 107;
	public static final int PROTO_F_R_READ_BAT= 80;
	public static final int PROTO_F_R_RUN_TOT= 130;
	public static final int PROTO_F_R_RUN_S= 131;
	public static final int PROTO_F_R_STOP= 132;
	public static final int PROTO_F_R_PAUSE= 133;
	public static final int PROTO_F_R_SETCH= 134;
	public static final int PROTO_F_BACKDOOR= 104;
	public static final int PROTO_F_R_BACKDOOR= 105;


	public static final int PROTO_F_READ_INFO= 139;
	public static final int PROTO_F_READ_BAT= 140;
	public static final int PROTO_F_WRITE_INFO= 141;


	public static final int TIMEOUT_MAX=90;
	public static final int TIMEOUT_MAX_MED=40;
	public static final int SIZE_BUFFER=256;


	public static final int STCON_DESCONECTADO = 0;
	public static final int STCON_DESCONECTADO_ERROR_A = 1;
	public static final int STCON_DESCONECTADO_ERROR_B = 2;
	public static final int STCON_DESCONECTADO_ERROR_C = 3;
	public static final int STCON_DESCONECTADO_TIMEOUT = 4;
	public static final int STCON_CONECTANDO = 5;
	public static final int STCON_CONECTADO = 6;


	public static final int STCON_REINTENTA_CONEXION = 7;
	public static final int STCON_MSG_WRITE = 10;




	/**
	 * Device states run from 0 to 11 with no gaps, and NAME_ESTADO holds one label for each value
	 * in this order.
	 */
	public static final int ST_APAGADO = 0;
	public static final int ST_CONFIG = 1;
	public static final int ST_BATERIA_MUY_BAJA = 2;
	public static final int ST_FIN_TARIFA = 3;
	public static final int ST_CHARGE_DESCONECTADO = 4;
	public static final int ST_CHARGE_CONECTADO = 5;

	public static final int ST_STOP_DESCONECTADO = 6;
	public static final int ST_STOP_CONECTADO = 7;
	public static final int ST_PAUSE = 8;
	public static final int ST_RUN_RAMPA = 9;
	public static final int ST_RUN = 10;
	public static final int ST_FIN = 11;


	/**
	 * Battery levels 0 to 4 index NAME_ESTADO_BAT.
	 */
	public static final int BAT_ST_DESCONOCIDO = 0;
	public static final int BAT_ST_MUY_BAJA = 1;
	public static final int BAT_ST_BAJA = 2;
	public static final int BAT_ST_MEDIA = 3;
	public static final int BAT_ST_ALTA = 4;




	/**
	 * Holds seven names, for codes 0 to 6 only; STCON_REINTENTA_CONEXION (7) and STCON_MSG_WRITE
	 * (10) lie past its end and throw ArrayIndexOutOfBoundsException if used as an index.
	 */
	public static final String NAME_STCON[] = {"DESCONECTADO","ERROR_A","ERROR_B","ERROR_C","TIMEOUT","CONECTANDO","CONECTADO"};
	/**
	 * Twelve labels for ST_ codes 0 to 11. Some codes share a label: 4 and 5 both read CHARGE, 6
	 * and 7 read STOP, and 9 and 10 read WORKING, so the text alone cannot tell those states
	 * apart.
	 */
	public static final  String NAME_ESTADO[] = {"POWER OFF","CONFIG","BAT VERY LOW","LIMIT","CHARGE","CHARGE",
			"STOP","STOP","PAUSE","WORKING","WORKING","CLOSE"};
	/**
	 * Indexed by the BAT_ST_ codes 0 to 4; code 0, BAT_ST_DESCONOCIDO, shows as LOW, the same text
	 * as code 2.
	 */
	public static final  String NAME_ESTADO_BAT[] = {"LOW","VERY LOW","LOW","MED","HIGH"};

	public static final int DEF_MODO_RUN_AQ2=0;
	public static final int DEF_MODO_RUN_WONDERP=1;
	public static final int DEF_MODO_RUN_ONFACE_ELECT=2;
	public static final int DEF_MODO_RUN_ONFACE_RF=3;
	public static final int DEF_MODO_RUN_ONFACE_RF_DEST=4;
	public static final int DEF_MODO_RUN_ONFACE_uC=5;
	public static final  int DEF_MODO_RUN_ONFACE_uC_MONO=6;

	public static final int ONFACE_ACC_DESCONECTADO_MIN=3600;
	public static final int ONFACE_ACC_FACE_MIN=1800;
	public static final int ONFACE_ACC_FACE_MAX=2300;



	/**
	 * Eleven entries, one for each program number from 0 to 10, all set to 25. The array is
	 * public, static and not final, so other code can change its entries or replace it, and
	 * getDefTiempoPrograma returns whatever it holds at the time of the call.
	 */
	public static int DEF_TIEMPO_PROG[]  = {25,25,25,25,25,25,25,25,25,25,25};

	/**
	 * Indexes the array with programa and no range check: 3 gives 25, while -1 or 11 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static int getDefTiempoPrograma(int programa){
		return DEF_TIEMPO_PROG[programa];
	}



}
