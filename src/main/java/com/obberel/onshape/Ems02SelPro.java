package com.obberel.onshape;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.obberel.onshape.lib.Cons;
import com.obberel.onshape.lib.Programa;
import com.obberel.onshape.lib.ProgramaAdapter;
import com.obberel.onshape.lib.Programas;
import com.obberel.onshape.lib.Usuario;

/**
 * Trainer login and program list. The trainer code sets Ems00Main.estado_app_num_usr, and a
 * program tap opens the client screen, or the program configuration from its config button.
 */
public class Ems02SelPro extends Ems__Base implements ProgramaAdapter.ListaProgramaListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.p02_sel_pro);
	}

	/**
	 * A code of Cons.USUARIOS gives its index (0..9); the special codes give 1000 to 4000, the
	 * numbers Usuario and Programas treat as MASTER, PUBLIC, BASICO and XMASTER.
	 */
	public void p02_onClickBtn_entrar(View view) {
		// Codes are compared exactly, without trimming.
		EditText etCodigo = findViewById(R.id.p02_sel_pro_cod_usuario);
		String codigo = etCodigo.getText().toString();

		// The special codes are checked after the lookup and override whatever it returned. An
		// unknown or empty code stays negative (-1 in the tests).
		int usuario = Usuario.encuentraUsuario(codigo);
		if (codigo.equals(Cons.USUARIO_MASTER)) {
			usuario = 1000;
		} else if (codigo.equals(Cons.USUARIO_LIMIT)) {
			usuario = 2000;
		} else if (codigo.equals(Cons.USUARIO_BASICO)) {
			usuario = 3000;
		} else if (codigo.equals(Cons.USUARIO_XMASTER)) {
			usuario = 4000;
		}
		// Stored even when negative, so a failed login replaces the previous trainer.
		Ems00Main.estado_app_num_usr = usuario;

		// Un usuario negativo no carga ningún programa
		p02_muestraProgramas();
		if (usuario < 0) {
			base__dlgInfo(getString(R.string.p02_titulo), getString(R.string.p02_dlg_usuario_mal));
		}
	}

	private void p02_muestraProgramas() {
		ListView listaProgramas = findViewById(R.id.p02_sel_pro_lista_programas);
		// The adapter is rebuilt on every login, so the list always matches the current number. A
		// negative number yields an empty list.
		ProgramaAdapter listaAdapter = new ProgramaAdapter(this, Programas.cargaProgramas(this, Ems00Main.estado_app_num_usr));
		listaAdapter.setItemClickListener(this);
		listaProgramas.setAdapter(listaAdapter);
	}

	@Override
	public void onlistaProgramaClickListener(int position, Programa p, Boolean seleccion) {
		// Position in the list as loaded for this trainer, used as the program number by the next
		// screens.
		Ems00Main.estado_app_num_prog = position;
		if (seleccion) {
			startActivity(new Intent(this, Ems09IdentCli.class));
		} else {
			startActivity(new Intent(this, Ems03CfgPro.class));
		}
	}

	public void p02_onClickBtn_volver(View view) {
		finish();
	}

}
