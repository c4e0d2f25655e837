/*
 * Builds list rows for Equipo objects and reports button presses to a ListaEquipoListener. getView
 * fills each row from the Equipo at its position: its label, a one-based slot number, and test and
 * activate buttons styled by the active flag. The deactivate button edits that Equipo in place,
 * while the test and search buttons pass the position and the Equipo to the listener. The listener
 * must be set through setItemClickListener, or those presses do nothing.
 */
package com.obberel.onshape.lib;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obberel.onshape.R;

import java.util.ArrayList;

public class EquipoAdapter extends BaseAdapter {
    private ListaEquipoListener listaEquipoListener;
    private Context context;
    private ArrayList<Equipo> datos;

    public void setItemClickListener(ListaEquipoListener listener) {
        listaEquipoListener = listener;

    }

    public interface ListaEquipoListener {
        /**
         * esBuscar is true for the search button and false for the test button.
         */
        void onEquipoClickListener(int position, Equipo equipo, boolean esBuscar);
    }

    public EquipoAdapter(Context context, ArrayList<Equipo> datos) {
        this.context = context;
        this.datos = datos;
    }

    @Override
    public int getCount() {
        // Always one row, so only datos.get(0) is shown whatever the list length; datos must hold
        // at least one element.
        return 1;
    }

    @Override
    public Object getItem(int position) {
        return datos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row view is inflated on every call; convertView is not reused.
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(//el layout que vamos a utilizar
                Context.LAYOUT_INFLATER_SERVICE);
        //p05_cfg_eq_list es el item de la lista
        final View itemView = layoutInflater.inflate(R.layout.p05_cfg_eq_list, parent, false);

        Equipo equipoActual = datos.get(position);

        final TextView tvDescripcion = itemView.findViewById(R.id.p05_cfg_eq_list_descripcion);
        TextView tvNumero = itemView.findViewById(R.id.p05_cfg_eq_list_identificador);
        String strNumero = context.getResources().getString(R.string.p06_cfg_eq_equipo_id);
        // Slots start at zero, so numero 0 is shown with the number 1.
        strNumero = strNumero + " " + String.valueOf(equipoActual.getNumero()+1);
        tvNumero.setText(strNumero);

        tvDescripcion.setText(equipoActual.toString());

        final Button btn_test = itemView.findViewById(R.id.p05_cfg_eq_list_btn_test);

        // Active units get an enabled test button; inactive ones get a blank, disabled one.
        if (equipoActual.isActivo()) {
            btn_test.setBackground(ContextCompat.getDrawable(this.context,R.drawable.ems_shape_btn_white));
            btn_test.setText(context.getResources().getString(R.string.p06_cfg_eq_btnTest));
            btn_test.setEnabled(true);
        } else {
            btn_test.setBackground(ContextCompat.getDrawable(this.context,R.drawable.ems_shape_btn_disabled));
            btn_test.setText("");
            btn_test.setEnabled(false);
        }

        final Button btn_activar = itemView.findViewById(R.id.p05_cfg_eq_list_btn_desactivar);

        // The activate button shows the "on" text for active units and the "off" text otherwise.
        if (equipoActual.isActivo()) {
            btn_activar.setBackground(ContextCompat.getDrawable(this.context,R.drawable.ems_shape_btn_red));
            btn_activar.setText(context.getResources().getString(R.string.p06_cfg_eq_btnDesactivar_text_on));
        } else {
            btn_activar.setBackground(ContextCompat.getDrawable(this.context,R.drawable.ems_shape_btn_black));
            btn_activar.setText(context.getResources().getString(R.string.p06_cfg_eq_btnDesactivar_text_off));
        }

        btn_activar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only an active unit reacts: it is reset to the default label, an empty address
                // and inactive, the same values Equipos.leeEquipo gives an unsaved slot. Because
                // the Equipo belongs to datos, the caller's list sees the change; once inactive,
                // further presses do nothing.
                if (equipoActual.isActivo()) {
                    String str = context.getResources().getString(R.string.p06_cfg_eq_equipo_des);
                    equipoActual.setNombre(str);
                    equipoActual.setMac_address("");
                    equipoActual.setActivo(false);
                    tvDescripcion.setText(str);
                    Button b = (Button) v;
                    b.setText(context.getResources().getString(R.string.p06_cfg_eq_btnDesactivar_text_off));

                    ContextCompat.getDrawable(context,R.drawable.ems_shape_btn_disabled);
                    // The test button is cleared and disabled to match the new inactive state.
                    btn_test.setText("");
                    btn_test.setEnabled(false);
                }
            }
        });

        btn_test.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (listaEquipoListener != null) {
                    // Test press: reported with esBuscar false, and only possible while the button
                    // is enabled.
                    listaEquipoListener.onEquipoClickListener(position, equipoActual, false);
                }
            }
        });

        ImageButton btn_buscar = itemView.findViewById(R.id.p05_cfg_eq_list_btn_buscar);
        // The search press uses the same callback with esBuscar true, whether or not the unit is
        // active.
        btn_buscar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (listaEquipoListener != null) {
                    listaEquipoListener.onEquipoClickListener(position, equipoActual, true);
                }
            }
        });

        return itemView;
    }
}
