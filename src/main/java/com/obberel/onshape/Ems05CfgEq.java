/*
 * Lists the stored Equipo items and lets the user assign one to a device picked in Ems06SelDev, or
 * open Ems07ExeTest for it. The chosen list position passes to the other screen through
 * Ems00Main.estado_app_num_equipo. Edits stay in memory until Equipos.guardaEquipos saves them
 * from the OK button or before a test is opened.
 */
package com.obberel.onshape;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.obberel.onshape.lib.Equipo;
import com.obberel.onshape.lib.EquipoAdapter;
import com.obberel.onshape.lib.Equipos;
import com.obberel.onshape.lib.Idiomas;

import java.util.ArrayList;

public class Ems05CfgEq extends Ems__Base implements EquipoAdapter.ListaEquipoListener {
	
	/**
	 * Request code that onActivityResult matches to recognise the return from Ems06SelDev.
	 */
	private static final int REQUEST_BT_DEVICE = 1;
	/**
	 * Static, so it is shared by all instances of the class. It holds the item being reassigned
	 * between onEquipoClickListener and onActivityResult.
	 */
	private static Equipo mEquipoActual = null;
	private EquipoAdapter mlistaAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setIdioma();
		setContentView(R.layout.p05_cfg_eq);
		p05__CfgEq();
	}
	
	/**
	 * Always English, with no lookup of a saved language.
	 */
	private void setIdioma(){
		base__cambiaIdiomaLocal(Idiomas.EN);
	}

	@Override
	protected void onResume() {
	  super.onResume();
	}
	
		
	private void p05__CfgEq(){
		p05_muestraEquipos();
	}
	
	private static ArrayList<Equipo> mEquipos;
	
	/**
	 * Reloads the list from storage each time the screen is built, replacing the static list that
	 * the adapter and the result handler use.
	 */
	private void p05_muestraEquipos(){
	 	mEquipos = Equipos.cargaEquipos(this);
		ListView listaEquipos = findViewById(R.id.p05_cfg_eq_lista_equipos);
		mlistaAdapter = new EquipoAdapter(this, mEquipos);
		mlistaAdapter.setItemClickListener(this);
		listaEquipos.setAdapter(mlistaAdapter);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		switch(requestCode){
		case REQUEST_BT_DEVICE:
			// On success, the name and address extras are copied into the remembered item, which
			// is marked active and put back at the stored position. A cancel leaves the list
			// unchanged, and in both cases the position is reset to -1.
			if(resultCode == RESULT_OK){ // Se ha seleccionado un dispositivo
				mEquipoActual.setNombre(data.getStringExtra("BT_DEVICE_NOMBRE"));
				mEquipoActual.setMac_address(data.getStringExtra("BT_DEVICE_ADDRESS"));
				mEquipoActual.setActivo(true);
				mEquipos.set(Ems00Main.estado_app_num_equipo, mEquipoActual);
				mlistaAdapter.notifyDataSetChanged();
			}
			Ems00Main.estado_app_num_equipo = -1;
			break;
		}
	}

	@Override
	public void onEquipoClickListener(int position, Equipo equipo, boolean buscar) {
		// When buscar is true, the device picker opens for this item. Otherwise the whole list is
		// saved first, then Ems07ExeTest opens with the position in the shared state.
		if(buscar){
			Ems00Main.estado_app_num_equipo = position;
			Intent intent = new Intent(this, Ems06SelDev.class);
			mEquipoActual = mEquipos.get(position);
			startActivityForResult(intent, REQUEST_BT_DEVICE);
		} else {
			Equipos.guardaEquipos(this, mEquipos);
			Ems00Main.estado_app_num_equipo = position;
			startActivity(new Intent(this, Ems07ExeTest.class));
		}
	}

	// Cuando el botón ok es presionado se abandona esta activity
	public void p05_onClickBtn_ok(View V) {
		base__showToast(getString(R.string.toast_cfg_eq_guardada),false);
		Equipos.guardaEquipos(this, mEquipos);
		Ems00Main.estado_app_num_equipo = -1;
		finish();
	}

	// Cuando presionamos el botón volver salimos con un dialogo de advertencia
	public void p05_onClickBtn_volver(View v) {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setTitle(getResources().getString(R.string.p05_cfg_eq_titulo));
		alertbox.setMessage(getResources().getString(R.string.p05_cfg_eq_exit_save));
		alertbox.setPositiveButton(R.string.dlg_btnSalir,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Ems00Main.estado_app_num_equipo = -1;
						finish();
					}
				});
		alertbox.setNegativeButton(R.string.dlg_btnCancelar, null);
		alertbox.setIcon(android.R.drawable.ic_dialog_alert);
		alertbox.show();
	}
}
