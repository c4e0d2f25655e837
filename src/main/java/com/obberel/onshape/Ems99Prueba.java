/*
 * Runs a timed demo of two progress shapes: a triangle with a separate label, and a square that
 * draws its own text. Both step once every 100 ms through the main-thread handler. Each shape
 * fills to 25 in a contraction phase, then turns red and restarts from 0 toward 10 in a rest
 * phase, while its text shows position and elapsed seconds. pxx_iniControles resets the phase
 * flags and limits before the first run. Each checker reposts itself for 36 updates, and
 * stopRepeatingTask removes both checkers and closes the screen.
 */
package com.obberel.onshape;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.obberel.onshape.customviews.EmsProgressView;
import com.obberel.onshape.customviews.TriangularView;
import com.obberel.onshape.lib.Utils;

public class Ems99Prueba extends Ems__Base {
	/**
	 * At MILIS_ESPERA per step, the contraction maximum of 25 spans 25 × 100 = 2500 ms, and the
	 * rest maximum of 10 spans 1000 ms.
	 */
	public static final int	NUM_MILI_CONTRACCION	= 2500;
	public static final int	NUM_MILIS_REPOSO		= 1000;
	/**
	 * Delay in milliseconds between two updates of each shape; the labels also multiply the
	 * position by it to show seconds.
	 */
	public static final int	MILIS_ESPERA			= 100;

	/**
	 * Static, and set back to the contraction phase each time the screen starts its shapes.
	 */
	public static boolean	enContraccionTriangulo	= true;
	/**
	 * The square's counterpart of the flag above; true while the square is in its contraction
	 * phase.
	 */
	public static boolean	enContraccionCuadrado	= true;

	/**
	 * Created with the activity on the main thread, so the posted checkers run there and may touch
	 * the views.
	 */
	Handler					pxx_Handler				= new Handler();
	TriangularView			triangulo;
	TextView				textoTriangulo;
	EmsProgressView			cuadrado;

	// ***********************************************
	// ON CREATE
	// ***********************************************
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	// ***********************************************
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prueba);

		pxx__Prueba();
	}

	// ***********************************************
	void pxx__Prueba()
	// ***********************************************
	{
		pxx_iniControles();
	}

	// ***********************************************
	private void pxx_iniControles()
	// ***********************************************
	{
		triangulo = findViewById(R.id.triangulo);
		cuadrado = findViewById(R.id.cuadrado);

		textoTriangulo = findViewById(R.id.texto_trianguulo);

		// Reset because static flags outlive the screen, and a previous run ends in the rest phase
		// with both still false.
		enContraccionTriangulo = true;
		enContraccionCuadrado = true;

		// Contraction lasts 25 steps; the update later switches the maximum to 10 for the rest
		// phase.
		triangulo.setMaxValue(25);
		triangulo.setPosition(0);

		cuadrado.setMaxValue(25);
		cuadrado.setPosition(0);

		// Must come after the views and limits are set, since the first update of each shape runs
		// synchronously inside this call.
		startRepeatingTask();
	}

	// ***********************************************
	Runnable	mTrianguloChecker	= new Runnable() {
										// Counts runs of this checker; only runs with times 0 to
										// 35 update and repost, so the triangle gets 36 updates.
										int	times		= 0;

										@Override
										public void run()
										{
											if (times <= 35) {
												try {
													pxx_updateTriangulo();
												}
												finally {
													// Reposting in finally keeps the 100 ms cycle going
													// even if the update throws.
													pxx_Handler.postDelayed(mTrianguloChecker, MILIS_ESPERA);
												}
											}
											// Incremented after the check, so the 37th run (times
											// 36) neither updates nor reposts, and the triangle's
											// cycle ends there.
											times++;
											Utils.LogD("Times: " + times);
										}
									};

	// ***********************************************
	Runnable	mCuadradoChecker	= new Runnable() {
										int	times		= 0;

										@Override
										public void run()
										{
											// Trace: ticks 1–25 fill the contraction, tick 26
											// switches to rest at 0, and ticks 27–36 bring the
											// rest position to 10. The 37th run then takes the
											// else branch, which stops both checkers and finishes
											// before the rest phase reaches its own stop branch.
											if (times <= 35) {
												try {
													pxx_updateCuadrado();
												}
												finally {
													pxx_Handler.postDelayed(mCuadradoChecker, MILIS_ESPERA);
												}
											}
											else
												stopRepeatingTask();
											times++;
											Utils.LogD("Times: " + times);
										}
									};

	// ***********************************************
	void pxx_updateTriangulo()
	// ***********************************************
	{
		int incremento = 1;
		int posicion = triangulo.getPosition();

		// The strict < draws positions 1 to 25; the tick that finds 25 draws no 26th step but
		// switches to the rest phase.
		if (enContraccionTriangulo == true) {
			if (posicion < triangulo.getMaxValue()) {
				posicion += incremento;
				triangulo.setPosition(posicion);
				// Seconds are position × 100 / 1000 as a float, e.g. position 7 shows 0.7.
				textoTriangulo.setText("Posicion: " + posicion + "\nSegundos: " + String.valueOf(((float) posicion * MILIS_ESPERA) / 1000));
			}
			else {
				enContraccionTriangulo = false;
				posicion = 0;
				triangulo.setPosition(posicion);
				triangulo.setFrontColor(Color.RED);
				triangulo.setMaxValue(10);
				triangulo.setPosition(posicion);
			}
		}
		else {
			// Uses <=, so the rest phase counts up to 11 before a following tick resets the flag
			// and stops.
			if (posicion <= triangulo.getMaxValue()) {
				posicion += incremento;
				triangulo.setPosition(posicion);
				textoTriangulo.setText("Posicion: " + posicion + "\nSegundos: " + String.valueOf(((float) posicion * MILIS_ESPERA) / 1000));
			}
			else {
				enContraccionTriangulo = true;
				// Stops both shapes and finishes the screen, not only the triangle.
				stopRepeatingTask();
			}
		}
	}

	// ***********************************************
	void pxx_updateCuadrado()
	// ***********************************************
	{
		// Same two-phase stepping as pxx_updateTriangulo, but the square view draws its text
		// through setTexto.
		int incremento = 1;
		int posicion = cuadrado.getPosition();

		if (enContraccionCuadrado == true) {
			if (posicion < cuadrado.getMaxValue()) {
				posicion += incremento;
				cuadrado.setPosition(posicion);
				cuadrado.setTexto("Posicion: " + posicion + "\nSegundos: " + String.valueOf(((float) posicion * MILIS_ESPERA) / 1000));
			}
			else {
				enContraccionCuadrado = false;
				posicion = 0;
				cuadrado.setPosition(posicion);
				cuadrado.setFrontColor(Color.RED);
				cuadrado.setMaxValue(10);
				cuadrado.setPosition(posicion);
			}
		}
		else {
			if (posicion <= cuadrado.getMaxValue()) {
				posicion += incremento;
				cuadrado.setPosition(posicion);
				cuadrado.setTexto("Posicion: " + posicion + "\nSegundos: " + String.valueOf(((float) posicion * MILIS_ESPERA) / 1000));
			}
			else {
				enContraccionCuadrado = true;
				stopRepeatingTask();
			}
		}
	}

	// ***********************************************
	void startRepeatingTask()
	// ***********************************************
	{
		// run() is called directly, so the first update of each shape happens here; later ones
		// come from the handler.
		mTrianguloChecker.run();
		mCuadradoChecker.run();
	}

	// ***********************************************
	void stopRepeatingTask()
	// ***********************************************
	{
		// Removes any pending checker posts before finish, so no checker runs again for this
		// closing screen.
		pxx_Handler.removeCallbacks(mTrianguloChecker);
		pxx_Handler.removeCallbacks(mCuadradoChecker);
		finish();
	}

}
