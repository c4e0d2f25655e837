package com.obberel.onshape.lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.Set;

/**
 * Clase que se encarga del control de los dispositivos.
 *
 */
public class Dispositivos {

    /**
     * Lista de dispositivos Bluetooth.
     */
    private static ArrayList<Dispositivo> arrDispositivos = new ArrayList<>();

    /**
     * Recupera únicamente los dispositivos enlazados desde el adaptador Bluetooth
     * pasado como parámetro.
     * @param mBluetoothAdapter  El adaptador Bluetooth.
     * @return                   Lista de dispositivos enlazados (vacía si el Bluetooth no está disponible o activo).
     */
    public static ArrayList<Dispositivo> creaListaDispositivos(BluetoothAdapter mBluetoothAdapter) {

        Set<BluetoothDevice> dispositivosEnlazados;
        Dispositivo dispositivo;
        // The same list instance is cleared and refilled on each call. Lists returned by earlier
        // calls change with it.
        arrDispositivos.clear();

        // Verificamos si el bluetooth existe y está activo.
        if (mBluetoothAdapter != null) {
            // Bonded devices are read only when the adapter exists and is enabled. Otherwise the
            // result is the empty list.
            if(mBluetoothAdapter.isEnabled()) {
                // Recuperamos la lista de dispositivos enlazados.
                dispositivosEnlazados = mBluetoothAdapter.getBondedDevices();

                Utils.LogD("Encontrados [" + dispositivosEnlazados.size() + "] dispositivos.");

                // Transformamos la lista a objetos del tipo Dispositivo.
                for (BluetoothDevice device : dispositivosEnlazados) {
                    dispositivo = new Dispositivo(device);
                    arrDispositivos.add(dispositivo);
                }
            }
        }

        return arrDispositivos;
    }

    /**
     * Encuentra un dispositivo seleccionado en la lista de disponibles.
     * @param seleccionado  Dispositivo seleccionado por el usuario.
     * @return              Posición del dispositivo seleccionado, o -1 si no está.
     */
    public static int encuentraDispositivo(Dispositivo seleccionado) {

        int contador = 0;

        for (Dispositivo dispositivo : arrDispositivos) {
            if (dispositivo.getAddress().equals(seleccionado.getAddress())) {
                return contador;
            }
            contador++;
        }
        return -1;
    }

    /**
     * Returns the first device whose MAC equals the given string, or null when there is none. The
     * comparison is case-sensitive.
     */
    public static Dispositivo getDispositivo(String macAddress) {

        for (Dispositivo dispositivo : arrDispositivos) {
            if (dispositivo.getAddress().equals(macAddress)) {
                return dispositivo;
            }
        }
        return null;
    }

}
