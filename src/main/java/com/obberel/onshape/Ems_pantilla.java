/*
 * Screen built on Ems__Base whose button handlers either close it with finish or open the base
 * class's exit confirmation dialog.
 */
package com.obberel.onshape;

import android.os.Bundle;
import android.view.View;

/**
 * Inherits the crash handler, fullscreen window, landscape lock and ignored back key that
 * Ems__Base sets up, so the buttons are the way out.
 */
public class Ems_pantilla extends Ems__Base {
	// ***********************************************
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// ***********************************************
		super.onCreate(savedInstanceState);
		pxx__xxxxx();
	}

	// ***********************************************
	private void pxx__xxxxx() {
		// ***********************************************

	}

	// ***********************************************
	public void pxx_btn_continuar(View view){
	// ***********************************************

	}

	// ***********************************************
	public void pxx_btn_volverAxxxxx(View view) {
		// ***********************************************
		finish();
	}

	// ***********************************************
	public void pxx_btn_xxxxx(View view) {
		// ***********************************************
		base__dlgPreguntaSalir();
	}

}
