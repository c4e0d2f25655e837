/*
 * Holds one unit's slot number, name, MAC address and active flag; equals matches on name plus
 * address, and toString gives the list label.
 */
package com.obberel.onshape.lib;

public class Equipo {
    private int numero;
    private String nombre;
    private String mac_address;
    private boolean activo;

    public Equipo(int numero,String nombre, String mac_address, boolean activo) {
        this.numero=numero;
        this.nombre = nombre;
        this.mac_address = mac_address;
        this.activo = activo;
    }

    @Override
    public boolean equals(Object obj) {
        // Units are equal when both name and address match; numero and activo are ignored. The
        // cast assumes obj is an Equipo.
        Equipo otro = (Equipo) obj;
        return (this.nombre.equals(otro.nombre) && this.mac_address.equals(otro.mac_address));
    }

    @Override
    public String toString() {
        String texto = this.nombre;
        // With an address the label is e.g. "Name [AA:BB:CC:DD:EE:FF]"; an empty address leaves
        // just the name.
        if (!"".equals(this.mac_address))
            texto = texto + " [" + this.mac_address + "]";
        return texto;
    }

    /**
     * Zero-based slot number; the adapter shows it plus one.
     */
    int getNumero() {
        return numero;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getMac_address() {
        return mac_address;
    }

    public void setMac_address(String mac_address) {
        this.mac_address = mac_address;
    }

    public boolean isActivo() {
        return activo;
    }

    public void setActivo(boolean activo) {
        this.activo = activo;
    }


}
