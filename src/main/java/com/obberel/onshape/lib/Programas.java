/*
 * Builds and saves pulse programs: the fixed ones come from the Cons arrays, and per-user values
 * are read from and written to one SharedPreferences file under keys built by the generaPrefs
 * helpers. cargaProgramas refills a single static list, and getPrograma reads from that list.
 * setNombresProgramas must be called first, because every program name is taken from
 * nombresProgramas by program number.
 */
package com.obberel.onshape.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

public class Programas {

    private static ArrayList<Programa> arrProgramas = new ArrayList<>();

    private static String[] nombresProgramas = null;




    /**
     * Each key joins user and program with two-digit padding, e.g. usuario 3 and programa 1 give
     * "USR03_PROG01_PULSO". The five helpers differ only in their suffix, so saving and reading
     * match only while both go through them.
     */
    private static String generaPrefsAnchoPulso(int usuario, int programa) {
        return String.format(Locale.getDefault(), "USR%02d_PROG%02d_PULSO", usuario, programa);
    }
    private static String generaPrefsFrecuenciaPulso(int usuario, int programa) {
        return String.format(Locale.getDefault(), "USR%02d_PROG%02d_FRECUENCIA", usuario, programa);
    }
    private static String generaPrefsRampa(int usuario, int programa) {
        return String.format(Locale.getDefault(), "USR%02d_PROG%02d_RAMPA", usuario, programa);
    }
    private static String generaPrefsContraccion(int usuario, int programa) {
        return String.format(Locale.getDefault(), "USR%02d_PROG%02d_CONTRACCION", usuario, programa);
    }
    private static String generaPrefsRelajacion(int usuario, int programa) {
        return String.format(Locale.getDefault(), "USR%02d_PROG%02d_RELAJACION", usuario, programa);
    }

    /**
     * Any missing key falls back to 50, 2, 1.0f, 0.0f and 0. A null name array or a program number
     * outside it throws; the exception is caught, shown as a Toast, and the method returns null.
     */
    static Programa leePrograma(Context context, int usuario, int programa) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(Cons.EMS_PREFS, Context.MODE_PRIVATE);

            String nombre = nombresProgramas[programa];
            int anchoPulso = prefs.getInt(generaPrefsAnchoPulso(usuario, programa), 50);
            int frecuenciaPulso = prefs.getInt(generaPrefsFrecuenciaPulso(usuario, programa), 2);
            float contraccion = prefs.getFloat(generaPrefsContraccion(usuario, programa), 1.0f);
            float relajacion = prefs.getFloat(generaPrefsRelajacion(usuario, programa), 0.0f);
            int rampa = prefs.getInt(generaPrefsRampa(usuario, programa), 0);

            return new Programa(programa, nombre, anchoPulso, frecuenciaPulso, contraccion, relajacion, rampa, false, false, null,null,null,null);
        } catch (Exception e) {
            Toast.makeText(context, "Error en leePrograma - usuario: " + usuario + " - programa: " + programa + "\nError: " + e.getMessage(), Toast.LENGTH_LONG).show();
            return null;
        }
    }
    /**
     * Builds the same kind of result as leePrograma, but every value comes from the Cons arrays at
     * index programa, and the eighth argument is true instead of false. An index past the end of
     * any array ends in the Toast and a null return.
     */
    static Programa leeProgramaFijo(Context context, int programa) {
        try {
            String nombre = nombresProgramas[programa];
            return new Programa(programa, nombre, Cons.ANCHO_PULSO_PROG_FIJO[programa], Cons.FREQ_PULSO_PROG_FIJO[programa], Cons.CONTRAC_PROG_FIJO[programa], Cons.RELAJA_PROG_FIJO[programa], Cons.RAMPA_PROG_FIJO[programa], true, false, null,null,null,null);
        } catch (Exception e) {
            Toast.makeText(context, "Error en leeProgramaFijo - programa: " + programa + "\nError: " + e.getMessage(), Toast.LENGTH_LONG).show();
            return null;
        }
    }



    /**
     * The same static list object is cleared and returned on every call, so a list handed out
     * earlier changes each time this runs. Example: with names set and user 0, the six fixed
     * programs 0 to 5 are added, then the entry numbered 999, giving seven items.
     */
    public static ArrayList<Programa> cargaProgramas(Context context, int usuarioActual) {
        if (arrProgramas != null) {
            arrProgramas.clear();
        } else {
            arrProgramas = new ArrayList<>();
        }

        // Without names, or with a negative user, the list comes back empty.
        if (nombresProgramas == null) return arrProgramas;
        if (usuarioActual < 0) return arrProgramas;

        // SOLO SE AÑADEN LOS PROGRAMAS FIJOS
        for (int numProg=0; numProg < 6; numProg++) {
            Programa programa = leeProgramaFijo(context, numProg);
            // A fixed program that failed to load is skipped, so every later entry moves down one
            // position.
            if (programa != null && arrProgramas != null) arrProgramas.add(programa);
        }

        // SE AÑADE OPCION FALSO PROGRAMA
        if (arrProgramas != null) arrProgramas.add(new Programa(999,"Desactivar seguridad"));

        return arrProgramas;
    }

    public static void guardaPrograma(Context context, int usuario, int programa,
                                      int anchoPulso, int frecuenciaPulso, float contraccion, float relajacion, int rampa
    ) {

        // Los usuarios ROOT se guardan como usuario 0
        if (usuario == 1000 || usuario == 2000 || usuario == 3000 || usuario == 4000) {
            // Users 1000, 2000, 3000 and 4000 all write to the USR00 keys, so they share one
            // stored set of values.
            usuario=0;
        }

        SharedPreferences prefs = context.getSharedPreferences(Cons.EMS_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt(generaPrefsAnchoPulso(usuario, programa), anchoPulso);
        editor.putInt(generaPrefsFrecuenciaPulso(usuario, programa), frecuenciaPulso);
        editor.putFloat(generaPrefsContraccion(usuario, programa), contraccion);
        editor.putFloat(generaPrefsRelajacion(usuario, programa), relajacion);
        editor.putInt(generaPrefsRampa(usuario, programa), rampa);

        // Aplica los cambios pero sin esperar al resultado.
        editor.apply();
    }

    /**
     * num_prog is a position in the reloaded list, not a program number: with all six fixed
     * programs present, position 6 is the 999 entry. A position out of range throws, which shows a
     * Toast and returns null. Every call also reloads the shared list.
     */
    public static Programa getPrograma(Context context, int num_usr, int num_prog) {
        Programa programa = null;

        // Los usuarios ROOT se tratan como usuario 0
        if (num_usr == 1000 || num_usr == 2000 || num_usr == 3000 || num_usr == 4000) {
            num_usr=0;
        }

        try {
            cargaProgramas(context, num_usr);
            programa = arrProgramas.get(num_prog);
        }
        catch (Exception e)
        {
            String TAGFUNCION = "Error en getPrograma";
            Toast.makeText(context, TAGFUNCION + "\n" + e.getMessage(), Toast.LENGTH_LONG).show();
        }

        return programa;
    }

    /**
     * Stores the array reference itself; until it is set, cargaProgramas returns an empty list.
     */
    public static void setNombresProgramas(String[] nombres) {
        nombresProgramas = nombres;
    }

}
