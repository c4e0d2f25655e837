/*
 * Holds app-wide constants: debug switches, preference and user-kind names, unit suffixes,
 * selector limits and step sizes, and value tables for the automatic and fixed programs. The one
 * method, setANCHO_PULSO_PROP, copies one of seven ten-entry tables into the shared mutable array
 * ANCHO_PULSO_PROP, so every reader of that array sees whichever table was copied last.
 */
package com.obberel.onshape.lib;

import java.util.Arrays;
import java.util.List;

/**
 * CLASE CON LAS CONSTANTES GLOBALES DE LA APP.
 */
public class Cons {

	/**
	 * Package-private, like the other non-public constants here, so only classes in the lib
	 * package can read them.
	 */
	static final boolean DEBUG_ON       = false;
    static final String DEBUG_TAG       = "EMSDebug";

	static final String EMS_PREFS = "EMSPrefs";

	public final static int MIN_PANTALLA_WIDTH  = 800;
	public final static int MIN_PANTALLA_HEIGHT = 400;

	static final String NOMBRE_USUARIO_BASICO = "BASICO";
	static final String NOMBRE_USUARIO_LIMIT = "PUBLIC";
	static final String NOMBRE_USUARIO_MASTER = "MASTER";
	static final String NOMBRE_USUARIO_XMASTER = "XMASTER";

	// Unidades
	public static final String MICRO_SECONDS = " \u00B5s";
	/**
	 * Each unit string starts with a space so it can be appended straight to a number: 3 +
	 * SEGUNDOS gives "3 s".
	 */
	public static final String SEGUNDOS = " s";
	public static final String HERCIOS  = " Hz";

	// Valores máximos de la aplicación
	public static final float MAX_CONTRACCION  = 10;
	/**
	 * MIN, MAX and STEP values work together: contraction runs from 1 to 10 in steps of 0.5, which
	 * gives (10 - 1) / 0.5 + 1 = 19 values.
	 */
	public static final float MAX_RELAJACION   = 10;
	public static final int   MAX_FRECUENCIA_PULSO = 200;
	public static final int   MAX_ANCHO_PULSO = 650;
	public static final int   MAX_RAMPA       = 15;
	public static final int   MAX_NUM_SESIONES    = 20;

	// Valores mínimos de la aplicación
	public static final float MIN_CONTRACCION  = 1;
	/**
	 * Relaxation starts at 0, not 1, so 0 to 10 in steps of 0.5 gives 21 values.
	 */
	public static final float MIN_RELAJACION   = 0;
	public static final int   MIN_FRECUENCIA_PULSO = 2;
	public static final int   MIN_ANCHO_PULSO = 50;
	public static final int   MIN_RAMPA       = 0;

	// Tamaños de paso de cada selector.
	public static final float STEP_CONTRACCION  = 0.5f;
	public static final float STEP_RELAJACION   = 0.5f;
	public static final int STEP_FRECUENCIA_PULSO = 1;
	/**
	 * Pulse width from 50 to 650 in steps of 50 gives 13 values.
	 */
	public static final int STEP_ANCHO_PULSO = 50;
	public static final int STEP_RAMPA   = 1;

	// Tipo de usuario
	public final static String USUARIO_MASTER  = "0147852369";
	public final static String USUARIO_XMASTER = "0123654789";
	public final static String USUARIO_BASICO  = "9874563210";
	public final static String USUARIO_LIMIT   = "9632587410";
	public final static String USUARIO_TRAMPA  = "9876987612341234555000";

	/**
	 * Arrays.asList returns a fixed-size list: set works, but add or remove throws
	 * UnsupportedOperationException. Only the first entry is built with true.
	 */
	static final List<Usuario> USUARIOS = Arrays.asList(
			new Usuario("123321", true),
			new Usuario("112233", false),
			new Usuario("321123", false),
			new Usuario("987789", false),
			new Usuario("998877", false),
			new Usuario("221100", false),
			new Usuario("363636", false),
			new Usuario("777888", false),
			new Usuario("888777", false),
			new Usuario("090909", false)
	);

	// Datos de programa automático
	static final float CONTRAC_PROG_AUTO  = 1;
	/**
	 * The automatic program's values sit at the selector limits above: contraction, relaxation and
	 * frequency at their minimums (1, 0, 2), ramp at its maximum 15. Its width of 350 is a
	 * multiple of the 50 step.
	 */
	static final float RELAJA_PROG_AUTO   = 0;
	static final int   FREQ_PULSO_PROG_AUTO = 2;
	static final int   ANCHO_PULSO_PROG_AUTO = 350;
	static final int   RAMPA_PROG_AUTO       = 15;

	// Datos de programas fijos
	public static final float[] CONTRAC_PROG_FIJO = {  3,   5,   5,   10,  10,  10 };
	/**
	 * The five fixed-program arrays each hold six values, lined up by index, so one index reads
	 * one column across all of them.
	 */
	public static final float[] RELAJA_PROG_FIJO  = {  3,   4,   3,   0,   0,   0 };
	public static final int[] FREQ_PULSO_PROG_FIJO = {80, 100,   3,   20, 2000,   1 };
	public static final int[] ANCHO_PULSO_PROG_FIJO = {40,  40,  40,   40, 7000,  2000 };
	public static final int[] RAMPA_PROG_FIJO      = {15,  15,  15,   15, 15,   15 };

	// Datos temporales de AUTO
	static final boolean[] BLOQUEOS_AUTO_H = {false, false, false, false, false, false, false, false, false, false};
	/**
	 * The four blocking and zone arrays each have ten entries. The two zone arrays differ only at
	 * index 1 (7 against 0). MASTER_AUTO and MINUTOS_AUTO hold five entries each.
	 */
	static final boolean[] BLOQUEOS_AUTO_M = {false, false, false, false, false, false, false, false, false, false};
	static final byte[]  ZONAS_AUTO_H   = 	 {   10,    7,     3,    12,   3,        7,    3,    12,   9,   0};
	static final byte[]  ZONAS_AUTO_M   = 	 {   10,    0,     3,    12,   3,        7,    3,    12,   9,   0};
	static final byte[]  MASTER_AUTO  = 	 {    0,    5,     9,     7,  11};
	static final float[] MINUTOS_AUTO   =    {0.167f, 0.5f,     2,     1,   3};

	/**
	 * Public, static and not final, so setANCHO_PULSO_PROP overwrites its contents. These starting
	 * values last only until the first call.
	 */
	public static int[] ANCHO_PULSO_PROP =           {250, 200, 300, 350, 550, 450, 150, 550, 300, 350};

	/**
	 * Tables 0, 1 and 2 are identical, and table 3 differs from them only in its last entry (45
	 * instead of 40).
	 */
	public static final int[] ANCHO_PULSO_PROP_0 =             { 25, 25, 50, 25, 50,  25, 25, 25, 50, 40};
	public static final int[] ANCHO_PULSO_PROP_1 =             { 25, 25, 50, 25, 50,  25, 25, 25, 50, 40};
	public static final int[] ANCHO_PULSO_PROP_2 =             { 25, 25, 50, 25, 50,  25, 25, 25, 50, 40};
	public static final int[] ANCHO_PULSO_PROP_3 =             { 25, 25, 50, 25, 50,  25, 25, 25, 50, 45};
	public static final int[] ANCHO_PULSO_PROP_4 =           {7000, 25, 25, 25, 25,  25, 25, 25, 25, 25};
	public static final int[] ANCHO_PULSO_PROP_5 =           {6000, 6000, 6000, 6000, 6000,  6000, 6000, 6000, 6000, 6000};
	public static final int[] ANCHO_PULSO_PROP_D =           {  25,   25,   25,   25,   25,    25,   25,   25,   25, 25};

	/**
	 * Copies element by element into the existing array instead of replacing the reference, so
	 * code that already holds ANCHO_PULSO_PROP sees the new values. Every source table has exactly
	 * ten entries, matching the loop bound.
	 */
	public static void setANCHO_PULSO_PROP(int programa) {
		switch (programa)
		{
			case 0:
				for (int i=0; i<10; i++) ANCHO_PULSO_PROP[i] = ANCHO_PULSO_PROP_0[i];
				break;

			case 1:
				for (int i=0; i<10; i++) ANCHO_PULSO_PROP[i] = ANCHO_PULSO_PROP_1[i];
				break;

			case 2:
				for (int i=0; i<10; i++) ANCHO_PULSO_PROP[i] = ANCHO_PULSO_PROP_2[i];
				break;

			case 3:
				for (int i=0; i<10; i++) ANCHO_PULSO_PROP[i] = ANCHO_PULSO_PROP_3[i];
				break;

			case 4:
				// For example, programa 4 leaves the array as {7000, 25, 25, 25, 25, 25, 25, 25,
				// 25, 25}.
				for (int i=0; i<10; i++) ANCHO_PULSO_PROP[i] = ANCHO_PULSO_PROP_4[i];
				break;

			case 5:
				for (int i=0; i<10; i++) ANCHO_PULSO_PROP[i] = ANCHO_PULSO_PROP_5[i];
				break;

			default:
				// Any other programa, such as -1 or 6, falls back to the table of all 25s.
				for (int i=0; i<10; i++) ANCHO_PULSO_PROP[i] = ANCHO_PULSO_PROP_D[i];
				break;
		}
	}
}
