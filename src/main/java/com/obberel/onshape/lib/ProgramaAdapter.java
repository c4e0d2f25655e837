package com.obberel.onshape.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obberel.onshape.Ems00Main;
import com.obberel.onshape.R;

import java.util.ArrayList;

public class ProgramaAdapter extends BaseAdapter {

    // Definición del Listener
    public interface ListaProgramaListener {
        void onlistaProgramaClickListener(int position, Programa p, Boolean seleccion);
    }

    // Variable interna para registrar el Listener
    ListaProgramaListener listaProgramaListener;

    // Declaramos las variables con las que vamos a trabajar
    private Context context;
    private ArrayList<Programa> datos;

    // Declaramos el método por el cual obtenemos el Listener
    public void setItemClickListener(ListaProgramaListener IL) {
        this.listaProgramaListener = IL;
    }

    // Constructor
    public ProgramaAdapter(Context context, ArrayList<Programa> datos) {
        this.context = context;
        this.datos = datos;
    }

    @Override
    public int getCount() {
        // Throws if the list passed to the constructor was null; the adapter holds that same list
        // rather than a copy.
        return this.datos.size();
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

        // recurso layout del diseño por item
        int layout = R.layout.p02_sel_pro_list;

        // Se infla una vista nueva para el item según el layout
        // A fresh view is inflated on every call and convertView is never reused, so no listener
        // or visibility set below can leak from a previous row.
        View view = ((LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layout, parent, false);

        // variable textView del layout
        final TextView tvNombre = view.findViewById(R.id.p02_sel_pro_list_nombre);
        final Programa progActual = this.datos.get(position);
        tvNombre.setText(progActual.toString());


        ImageButton btn_config = view.findViewById(R.id.p02_sel_pro_list_btn_cfg);

        CheckBox cbSeguridad = view.findViewById(R.id.p02_sel_pro_checkBox_seguridad);
        LinearLayout llSeguridad = view.findViewById(R.id.p02_sel_pro_checkBox_contenedor);

        final ImageView imagen = view.findViewById(R.id.p02_sel_pro_imagen);
        // Icons are chosen by list position, not by program number, so they match only while the
        // six fixed programs stay in load order; any later row hides its image.
        switch(position)
        {
            case 0:
                imagen.setImageResource(R.drawable.icono_definition);
                break;
            case 1:
                imagen.setImageResource(R.drawable.icono_muscle_building);
                break;
            case 2:
                imagen.setImageResource(R.drawable.icono_cellulite);
                break;
            case 3:
                imagen.setImageResource(R.drawable.icono_recovery);
                break;
            case 4:
                imagen.setImageResource(R.drawable.icono_expert_mode);
                break;
            case 5:
                imagen.setImageResource(R.drawable.icono_anti_arrugas);
                break;
            default:
                imagen.setVisibility(View.GONE);
                break;
        }

        // The fake program row (number 999) shows only the safety checkbox; every real program row
        // hides it and shows name, image and config button instead.
        if (!progActual.isFalsoPrograma()) {

            // Ponemos el programa como Listener
            tvNombre.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listaProgramaListener != null) {
                        // The true flag means the program was selected; false, sent from the
                        // config button, means it should be modified.
                        listaProgramaListener.onlistaProgramaClickListener(position, progActual, true);
                    }
                }
            });

            imagen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listaProgramaListener != null) {
                        listaProgramaListener.onlistaProgramaClickListener(position, progActual, true);
                    }
                }
            });

            // Fixed programs cannot be edited, so their config button is hidden and never gets a
            // listener.
            if (progActual.isFijo()) {
                // Ocultar el botón de modificar si es de fabrica
                btn_config.setVisibility(View.GONE);
            } else {
                // Si es un programa de usuario, añadir el listener al botón para modificar
                btn_config.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listaProgramaListener != null) {
                            listaProgramaListener.onlistaProgramaClickListener(position, progActual, false);
                        }
                    }
                });
            }

            // Ocultar componentes para activar o desactivar seguridad
            llSeguridad.setVisibility(View.GONE);
            cbSeguridad.setVisibility(View.GONE);

        } else {

            // Esconder los siguientes elementos para que no se muestre el programa
            btn_config.setVisibility(View.GONE);
            tvNombre.setVisibility(View.GONE);

            // Mostrar los siguientes elementos
            llSeguridad.setVisibility(View.VISIBLE);
            cbSeguridad.setVisibility(View.VISIBLE);
            // The checkbox reflects and writes the shared static flag directly, so ticking it
            // takes effect app-wide without notifying the listener.
            cbSeguridad.setChecked(Ems00Main.estado_app_seguridad_desactivada);

            cbSeguridad.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Ems00Main.estado_app_seguridad_desactivada = isChecked;
                }
            });

        }



        // Devolver la vista
        return view;
    }


}
