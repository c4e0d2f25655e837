/*
 * Persists four Equipo slots in shared preferences, each with its own name, address and active
 * key. cargaEquipos always rebuilds all four slots, filling unsaved ones with defaults;
 * guardaEquipos writes a list back by position; and encuentraEquipo searches a freshly loaded
 * list.
 */
package com.obberel.onshape.lib;

import android.content.Context;
import android.content.SharedPreferences;

import com.obberel.onshape.R;

import java.util.ArrayList;
import java.util.Locale;

public class Equipos {

    private static String generaPrefsEquipoNombre(int equipo) {
       // Slot 2 gives the key "EQUIPO2_NOMBRE"; the address and active keys follow the same
       // pattern.
       return  String.format(Locale.getDefault(), "EQUIPO%1d_NOMBRE", equipo);
    }

    private static String generaPrefsEquipoAddress(int equipo) {
        return  String.format(Locale.getDefault(), "EQUIPO%1d_ADDRESS", equipo);
    }

    private static String generaPrefsEquipoActivo(int equipo) {
        return String.format(Locale.getDefault(), "EQUIPO%1d_ACTIVO", equipo);
    }


    //lee desde el prefs un Equipo en función de su número
    private static Equipo leeEquipo(Context context, int numEquipo) {
        SharedPreferences prefs = context.getSharedPreferences(Cons.EMS_PREFS,Context.MODE_PRIVATE);

        // Unsaved slots get the same deactivated-unit label the adapter uses, an empty address and
        // inactive.
        String nombre = context.getResources().getString(R.string.p06_cfg_eq_equipo_des);
        nombre = prefs.getString(generaPrefsEquipoNombre(numEquipo),nombre);
        String address = "";
        address = prefs.getString(generaPrefsEquipoAddress(numEquipo),address);
        boolean activado = prefs.getBoolean(generaPrefsEquipoActivo(numEquipo),false);

        return new Equipo(numEquipo,nombre,address,activado);
    }

    //obtiene todos los equipos del SharedPreferences
    public static ArrayList<Equipo> cargaEquipos(Context context) {
        int numEquipo;
        ArrayList<Equipo> arrEquipos = new ArrayList<Equipo>();

        // Always returns exactly four entries, numbered 0 to 3.
        for (numEquipo=0;numEquipo<4;numEquipo++){
            arrEquipos.add(leeEquipo(context,numEquipo));
        }
        return arrEquipos;
    }

    //guarda un equipo en el SharedPreferences
    private static void guardaEquipo(Context context, int numero,String nombre,String address,Boolean activado){
        SharedPreferences prefs = context.getSharedPreferences(Cons.EMS_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(generaPrefsEquipoNombre(numero), nombre);
        editor.putString(generaPrefsEquipoAddress(numero), address);
        editor.putBoolean(generaPrefsEquipoActivo(numero), activado);
        // apply() is asynchronous, but the in-memory values change at once, so a cargaEquipos
        // right afterwards sees them.
        editor.apply();
    }

    //guarda todos los equipos en el SharedPreferences
    public static void guardaEquipos(Context context, ArrayList<Equipo> equipos) {
        int numEquipo=0;
        // Slots are assigned by list position, not by each Equipo's numero; entries after the
        // fourth are ignored.
        for (Equipo equipo : equipos) {
            if (numEquipo > 3)
                break;
            guardaEquipo(context, numEquipo, equipo.getNombre(), equipo.getMac_address(), equipo.isActivo());
            numEquipo++;
        }
    }

    //Encuentra un equipo determinado por su nombre y su address
    static Equipo encuentraEquipo(Context context, String nombre, String address){
        int numEquipo=0;

        // Reads from preferences, so edits to an in-memory list count only after they are saved;
        // it returns the first slot whose name and address both match, or null.
        ArrayList<Equipo> equipos = cargaEquipos(context);
        for (Equipo equipo : equipos) {
            if (numEquipo > 3)
                break;
            if (equipo.getNombre().equals(nombre) && equipo.getMac_address().equals(address))
                return(equipo);
            numEquipo++;
        }
        return null;
    }


}
