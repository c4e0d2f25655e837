/*
 * Lists four selectable languages, each shown by its native name through toString.
 */
package com.obberel.onshape.lib;

public enum Idiomas {
    SP("Español"),
    EN("English"),
    FR("Français"),
    IT("Italiano");

    private String nombre;

    Idiomas(String nombre) {
        this.nombre = nombre;
    }

    @Override
    public String toString() {
        return this.nombre;
    }
}
