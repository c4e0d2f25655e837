/*
 * Shows an error report passed in through the intent extras DEVICEINFO, ERRORMESSAGE and
 * STACKTRACE, one per text view. The copy button joins the three, each under its localized
 * heading, into one plain-text clip on the system clipboard, and the exit button just finishes.
 */
package com.obberel.onshape;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

@SuppressWarnings("all")
//////////////////////////////////////////////////////////////////////////////////////
public class Ems10ErrorLog extends Ems__Base {

    String deviceInfo;
    String errorMessage;
    String stackTrace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.p10_error_log);

        Intent intent = getIntent();

        deviceInfo = intent.getStringExtra("DEVICEINFO");
        errorMessage = intent.getStringExtra("ERRORMESSAGE");
        stackTrace = intent.getStringExtra("STACKTRACE");

        TextView texto1 = findViewById(R.id.p10_texto_dispositivo);
        texto1.setText(deviceInfo);

        TextView texto2 = findViewById(R.id.p10_texto_error);
        texto2.setText(errorMessage);

        TextView texto3 = findViewById(R.id.p10_texto_stack);
        texto3.setText(stackTrace);
    }
    // FIN onCreate


    ////////////////////////////////////////////////////////////////////////////////////////////
    public void p10_onClickBtnSalir(View v) {
        finish();
    }
    // FIN onClickBtnSalir


    ////////////////////////////////////////////////////////////////////////////////////////////
    public void p10_onClickBtn_copiar(View v) {
        ClipboardManager clipboard = (ClipboardManager)
                getSystemService(Context.CLIPBOARD_SERVICE);

        // The clip text runs error message, stack trace, then device info, each after its heading;
        // "Error Log\n" is only the clip's label.
        ClipData clip = ClipData.newPlainText("Error Log\n",
                    getString(R.string.p10_titulo_error)+"\n" + errorMessage + "\n"
                + getString(R.string.p10_titulo_detalles)+"\n" + stackTrace + "\n"
                + getString(R.string.p10_titulo_dispositivo)+"\n" + deviceInfo + "\n");

        clipboard.setPrimaryClip(clip);

        // The confirmation text is a literal, not a string resource, so it does not follow the
        // app's language.
        Toast.makeText(this, "Copiado al portapapeles", Toast.LENGTH_SHORT).show();
	}
    // FIN onClickBtn_copiar


}
