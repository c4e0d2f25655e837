/*
 * Plain holder for one equipos row: its id, mac, fecha and info, plus a one-line toString.
 */
package com.obberel.onshape.database;

public class EquipoDB {

	public long id;
	public String mac;
	public String fecha;
	public String info;

	@Override
	public String toString() {
		return "EquipoDB{" +
				"id=" + id +
				", mac='" + mac + '\'' +
				", fecha='" + fecha + '\'' +
				", tabletId=" + info +
				'}';
	}
}
