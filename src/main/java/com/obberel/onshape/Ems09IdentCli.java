/*
 * Collects a customer code from a ten-key on-screen pad and, if it has 1 to 6 characters, stores
 * it in Ems00Main and starts Ems04ExePro. The code is kept twice, in m_cod_cli and in the text
 * view, and the key handlers update both. Whatever result comes back from Ems04ExePro, this
 * activity finishes.
 */
package com.obberel.onshape;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

@SuppressWarnings("all")
public class Ems09IdentCli extends Ems__Base {

    private String m_cod_cli;

    ////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.p09_iden_cli);

        p09__IdenCli();
    }
    // FIN onCreate

    ////////////////////////////////////////////////////////////////////////////////////////////
    private void p09__IdenCli() {
        // Starts from the shared value, so a code entered earlier is shown and can be extended or
        // edited.
        m_cod_cli = Ems00Main.estado_app_cod_cli;

        TextView tvCodCli = findViewById(R.id.p09_iden_cod_cli);
        tvCodCli.setText(m_cod_cli);

        p09_asignaTecladoNumerico();
    }

    // ---------------------------------------------------------------------------------------------
    private void p09_limpiaCodCli() {
        m_cod_cli = "";

        TextView tvCodCli = findViewById(R.id.p09_iden_cod_cli);
        tvCodCli.setText("");
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    private void p09_asignaTecladoNumerico() {
        // Buttons are found by the names p09_iden_cli_tecla0 to p09_iden_cli_tecla9, so the layout
        // must define all ten or the listener assignment fails.
        Button btnNum[] = new Button[10];

        for(int i = 0; i < 10; i++) {

            String b ="p09_iden_cli_tecla"+i;
            btnNum[i] = findViewById(getResources().getIdentifier(b, "id", getPackageName()));
            btnNum[i].setOnClickListener(tecladoNumListener);

        }
    }
    // FIN AsignaTecladoNumerico

    ////////////////////////////////////////////////////////////////////////////////////////////
    View.OnClickListener tecladoNumListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Button button = (Button) v;
            // The appended text is the button's own label, so each key enters whatever its label
            // shows.
            String strnum = button.getText().toString();

            TextView tvCodCli = findViewById(R.id.p09_iden_cod_cli);
            tvCodCli.append(strnum);

            m_cod_cli += strnum;

        }
    };


    ////////////////////////////////////////////////////////////////////////////////////////////
    public void p09_teclaAtras (View v)	{
        TextView tvCodCli = findViewById(R.id.p09_iden_cod_cli);

        // Removes the last character; a length of 1 or 0 leaves an empty code.
        if(m_cod_cli.length() > 1) {
            m_cod_cli = m_cod_cli.substring(0, m_cod_cli.length() - 1);
        } else {
            m_cod_cli = "";
        }

        // The displayed text is trimmed on its own with the same rule, so it stays in step with
        // m_cod_cli.
        String strMostrar = tvCodCli.getText().toString();

        if(strMostrar.length() > 1) {
            strMostrar = strMostrar.substring(0, strMostrar.length() - 1);
        } else {
            strMostrar = "";
        }

        tvCodCli.setText(strMostrar);
    }
    // FIN teclaAtras

    ////////////////////////////////////////////////////////////////////////////////////////////
    public void p09_teclaBorrarTodo(View v) {
        p09_limpiaCodCli();
    }
    // FIN borrarTodo


    ////////////////////////////////////////////////////////////////////////////////////////////
    public void p09_btn_comprobarCli(View v) {

        // Accepts 1 to 6 characters: "123456" passes, while "" and "1234567" get the error dialog.
        if(m_cod_cli.length() > 0 && m_cod_cli.length() <= 6) {
            Ems00Main.estado_app_cod_cli = m_cod_cli;

            Intent i = new Intent(this, Ems04ExePro.class);
            Ems00Main.estado_app_traza_ejecucion = "OK";

            // Request code 1000 is the one onActivityResult checks for.
            startActivityForResult(i, 1000);
        } else {
            base__dlgInfo(getString(R.string.p09_titulo), getString(R.string.p09_dlg_mal_texto));
        }
    }
    // FIN btn_comprobarCli

    ////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Every outcome for request 1000 finishes the screen, whatever ESTADO_RETORNO_04EXEPRO
        // holds.
        if(requestCode == 1000) {
            if(resultCode == RESULT_OK) {
                int resultado = data.getIntExtra("ESTADO_RETORNO_04EXEPRO", 0);

                if(resultado == 0) {


                    finish();

                } else {

                    finish();

                }

            } else {
                finish();  // No se pudo obtener resultado
            }
        }
    }
    // FIN onActivityResult

    ////////////////////////////////////////////////////////////////////////////////////////////
    public void p09_btn_volverAMain(View v) {
        finish();
    }
}
