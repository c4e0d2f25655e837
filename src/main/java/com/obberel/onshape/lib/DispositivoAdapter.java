package com.obberel.onshape.lib;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obberel.onshape.R;

import java.util.ArrayList;

/**
 * Adaptador que rellena la celda de información referente a cada uno de los dispositivos.
 *
 */
public class DispositivoAdapter extends BaseAdapter {

    /**
     * Recibe notificaciones de cuándo se ha pulsado sobre una fila de la lista.
     */
    public interface ListaDispositivoListener {
        /**
         * Receives the row position together with the device at that position.
         */
        void onDispositivoClickListener(int position, Dispositivo dispositivo);
    }

    /**
     * Listener onClick asociado con los elementos de la lista.
     */
    private ListaDispositivoListener listaDispositivoListener;

    /**
     * Permite definir el receptor de eventos click sobre los elementos de la lista.
     * @param listener El receptor de eventos de los clicks sobre las filas de la lista.
     */
    public void setItemClickListener(ListaDispositivoListener listener) {
        this.listaDispositivoListener = listener;
    }

    /**
     * Contexto en el que se encuentra la actividad.
     */
    private Context context;

    /**
     * Datos que necesita visualizar cada una de las filas.
     */
    private ArrayList<Dispositivo> datos;

    /**
     * Constructor del adaptador recibiendo el contexto y los datos.
     * @param context  Contexto de la actividad que usa el LayOut.
     * @param datos    Datos a visualizar en el LayOut.
     */
    public DispositivoAdapter(Context context, ArrayList<Dispositivo> datos){
        this.context = context;
        this.datos = datos;
    }

    @Override
    public int getCount() {
        // Shows the list passed to the constructor as it is, without copying it. Changes to that
        // list show up after notifyDataSetChanged.
        return datos.size();
    }

    @Override
    public Object getItem(int position) {
        return datos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply its position, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row view is inflated on every call, and convertView is not reused.
        View item = inflater.inflate(R.layout.p06_sel_dev_list, parent, false);

        // Obtenemos el registro.
        final Dispositivo dispActual = datos.get(position);

        // Nombre del dispositivo.
        TextView tvNombre = item.findViewById(R.id.p06_sel_dev_list_nombre);
        tvNombre.setText(dispActual.getNombre());

        // MAC del dispositivo.
        TextView tvAddress = item.findViewById(R.id.p06_sel_dev_list_mac_address);
        tvAddress.setText(dispActual.getAddress());

        // Para mayor comodidad del usuario... gestionamos del clicks sobre cualquiera de los textView para seleccionar la fila.

        // Función a ejecutar cuando se seleccionan los textView.
        tvNombre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // El click identifica la fila
                if (listaDispositivoListener != null && !asignadoAOtroEquipo(dispActual, position)) {
                    listaDispositivoListener.onDispositivoClickListener(position, dispActual);
                }
            }
        });

        // Función a ejecutar cuando se seleccionan los textView.
        tvAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // El click identifica la fila
                if (listaDispositivoListener != null && !asignadoAOtroEquipo(dispActual, position)) {
                    listaDispositivoListener.onDispositivoClickListener(position, dispActual);
                }
            }
        });

        return item;
    }

    /**
     * Comprueba que el dispositivo no tenga asociado ya otro equipo.
     * @param seleccionado  Dispositivo seleccionado por el usuario.
     * @param posicion      Posición de la fila pulsada.
     * @return              true si ya tiene un equipo asignado, false en caso contrario.
     */
    private boolean asignadoAOtroEquipo(Dispositivo seleccionado, int posicion) {

        int posEncontrada;

        posEncontrada = Dispositivos.encuentraDispositivo(seleccionado);

        // -1 means the device is not in the list at all. Finding it at the same position means it
        // is the row itself, which does not count as assigned elsewhere.
        if ((posEncontrada != -1) && (posEncontrada != posicion)) {
            new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.dlg_dispositivo_ya_asignado_titulo))
                    .setMessage(context.getString(R.string.dlg_dispositivo_ya_asignado_texto))
                    .setPositiveButton(R.string.dlg_btnAceptar , null)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();
            return true;
        }

        return false;
    }

}
