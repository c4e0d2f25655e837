/*
 * Plain holder for one sesiones row. EmsDatabaseHelper fills it from a cursor and writes it field
 * by field; its fields match the table's columns by name and type.
 */
package com.obberel.onshape.database;

/**
 * Clase que guarda registros sobre la actividad.
 *
 */
public class SesionDB {

	/**
	 * Set only when a row is read back; addSesion ignores it, because SQLite assigns the id on
	 * insert.
	 */
	public long id;					// Id en la tabla Sesiones.
	public String programa;
	public String mac;
	public String entrenador;
	public String cliente;
	public int iniAny;
	public int iniMes;
	public int iniDia;
	public int iniHora;
	public int iniMins;
	public int iniSecs;
	public int finAny;
	public int finMes;
	public int finDia;
	public int finHora;
	public int finMins;
	public int finSecs;
	public long tiempo;
	public String tabletClave;
	public long tabletId;

	@Override
	public String toString() {
		// Prints start and end as day-month-year hour:minutes:seconds with no zero padding, so
		// iniMins 7 shows as ":7:" and not ":07:".
		return "SesionDB{" +
				"id=" + id +
				", programa='" + programa + '\'' +
				", mac='" + mac + '\'' +
				", entrenador='" + entrenador + '\'' +
				", cliente='" + cliente + '\'' +
				", inicio=" + iniDia + "-" + iniMes + "-" + iniAny + " " + iniHora + ":" + iniMins + ":" + iniSecs +
				", fin=" + finDia + "-" + finMes + "-" + finAny + " " + finHora + ":" + finMins + ":" + finSecs +
				", tiempo=" + tiempo +
				", tabletClave=" + tabletClave +
				", tabletId=" + tabletId +
				'}';
	}
}
