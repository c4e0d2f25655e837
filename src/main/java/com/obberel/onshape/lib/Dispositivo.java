package com.obberel.onshape.lib;

import android.bluetooth.BluetoothDevice;

/**
 * Wraps a BluetoothDevice so that it can be shown in lists. toString prints the name and the MAC
 * on separate lines.
 */
public class Dispositivo {

	private BluetoothDevice device;

	//Constructor
	Dispositivo(BluetoothDevice device) {
		this.device = device;
	}


	@Override
	public String toString () {
		// Mostramos el nombre y la MAC del dispositivo.
		return device.getName() + "\r\n" + device.getAddress();
	}

	/**
	 * Obtiene el nombre del dispositivo encapsulado.
	 * @return Nombre del dispositivo.
	 */
	public String getNombre() {
		return device.getName();
	}

	/**
	 * Obtiene la MAC del dispositivo encapsulado.
	 * @return MAC del dispositivo.
	 */
	public String getAddress() {
		return device.getAddress();
	}


	public BluetoothDevice getDevice() {
		return device;
	}

	/**
	 * Replacing the device changes the address used when matching this object in Dispositivos.
	 */
	public void setDevice(BluetoothDevice device) {
		this.device = device;
	}


	/**
	 * Muestra en el log la información del dispositivo encapsulado.
	 */
	public void muestraInformacion() {
		Utils.LogD("Nombre del dispositivo [" + device.getName() + "]");
	}
}
