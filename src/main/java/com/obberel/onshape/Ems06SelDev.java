/*
 * Lists the Bluetooth devices that Dispositivos builds from the shared adapter and hands the one
 * the user taps back to the calling activity. On create it applies the saved language, inflates
 * the layout, titles the screen with the current equipment slot's name and fills the list. A tap
 * puts the device's name and address into a RESULT_OK intent and finishes. The back button clears
 * the shared slot to -1 and finishes without setting a result, so the caller sees RESULT_CANCELED.
 */
package com.obberel.onshape;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obberel.onshape.lib.Dispositivo;
import com.obberel.onshape.lib.DispositivoAdapter;
import com.obberel.onshape.lib.Dispositivos;
import com.obberel.onshape.lib.Equipo;
import com.obberel.onshape.lib.Equipos;
import com.obberel.onshape.lib.Idiomas;

import java.util.ArrayList;

@SuppressWarnings("all")
//////////////////////////////////////////////////////////////////////////////////////
public class Ems06SelDev extends Ems__Base implements DispositivoAdapter.ListaDispositivoListener {

    ArrayList<Equipo> mEquipos = null;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The language is applied before setContentView, so the layout is inflated after the
        // locale change.
        setIdioma();
        setContentView(R.layout.p06_sel_dev);

        p06__SelDev();

	} // FIN onCreate

    /**
     * Reads the code stored under the R.string.preference_idioma key, which also names the
     * preferences file, and maps "en", "es", "fr" and "it" to Idiomas values; any other code, or
     * none stored, falls back to EN.
     */
    private void setIdioma() {
        SharedPreferences prefs = getSharedPreferences(getString(R.string.preference_idioma), MODE_PRIVATE);
        String idioma = prefs.getString(getString(R.string.preference_idioma), null);

        if(idioma!=null) {
            if(idioma.equals("en")) {
                base__cambiaIdiomaLocal(Idiomas.EN);
            } else if(idioma.equals("es")) {
                base__cambiaIdiomaLocal(Idiomas.SP);
            } else if(idioma.equals("fr")) {
                base__cambiaIdiomaLocal(Idiomas.FR);
            } else if(idioma.equals("it")) {
                base__cambiaIdiomaLocal(Idiomas.IT);
            } else {
                base__cambiaIdiomaLocal(Idiomas.EN);
            }
        } else {
            base__cambiaIdiomaLocal(Idiomas.EN);
        }
    }
    // ----------------------------------------------------------------------------------------------------------------

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private void p06__SelDev() {
        p06_inicializaTitulo();
        p06_muestraDispositivos();

        mEquipos = Equipos.cargaEquipos(this);
    }
    // FIN SelDev -------------------------------------------------------------------------------------


    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private void p06_inicializaTitulo() {
        TextView tvTitulo = findViewById(R.id.p06_sel_dev_titulo);

        String packageName = getPackageName();
        // The string resource name comes from the 0-based slot plus one, so slot 0 looks up
        // "equipo1_nombre"; if no such string exists getIdentifier returns 0 and getString then
        // throws, so the slot must match a defined name.
        int resId = getResources().getIdentifier("equipo" + String.valueOf(Ems00Main.estado_app_num_equipo + 1) + "_nombre", "string", packageName);

        String titulo = getString(R.string.p06_sel_dev_titulo) + " [" + getString(resId) + "]";
        tvTitulo.setText(titulo);

    }
    // FIN inicializaTitulo


    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @SuppressWarnings("all")
    private void p06_muestraDispositivos() {
        ListView listaEquipos = findViewById(R.id.p06_sel_dev_lista_dispositivos);

        // This activity registers as the item listener, so a tap on a row reaches
        // onDispositivoClickListener below.
        DispositivoAdapter listaAdapter = new DispositivoAdapter(this, Dispositivos.creaListaDispositivos(Ems00Main.mBluetoothAdapter));
        listaAdapter.setItemClickListener(this);
        listaEquipos.setAdapter(listaAdapter);
    }
    // FIN muestraDispositivos


    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onDispositivoClickListener(int position, Dispositivo dispositivo) {
        Intent returnIntent = new Intent();
        // The caller must read the result back under these same two extra keys.
        returnIntent.putExtra("BT_DEVICE_NOMBRE", dispositivo.getNombre());
        returnIntent.putExtra("BT_DEVICE_ADDRESS", dispositivo.getAddress());
        setResult(RESULT_OK,returnIntent);
        finish();
    }
    // FIN del OnItemClickListener




    ////////////////////////////////////////////////////////////////////////////////////////////
    public void p06_onClickBtn_volver(View view) {

        // -1 is the value every exit in these screens writes to mark that no equipment slot is
        // selected.
        Ems00Main.estado_app_num_equipo = -1;

        finish();
    }



}
