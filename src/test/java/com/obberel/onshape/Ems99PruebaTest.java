/*
 * Steps Ems99Prueba's timer by advancing the main looper's clock in MILIS_ESPERA steps. It checks
 * the two indicators, triangulo and cuadrado, through a contraction phase, a rest phase and the
 * screen closing.
 */
package com.obberel.onshape;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 21: the triangle and the bar fill through contraction, then rest, then the screen closes. */
@RunWith(RobolectricTestRunner.class)
public class Ems99PruebaTest {

	@Test
	public void llenaContraccionLuegoReposoYSeCierra() {
		Ems99Prueba prueba = Robolectric.buildActivity(Ems99Prueba.class).setup().get();
		// Takes at most 40 steps, stopping when the triangle reaches 25. Both indicators must then
		// be at 25, with the static contraction flag still set.
		for (int tick = 0; tick < 40 && prueba.triangulo.getPosition() < 25; tick++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Ems99Prueba.MILIS_ESPERA));
		}
		assertEquals(25, prueba.triangulo.getPosition());
		assertEquals(25, prueba.cuadrado.getPosition());
		assertTrue(Ems99Prueba.enContraccionTriangulo);

		// One more step switches to rest: the flag clears, the triangle's maximum becomes 10 and
		// the bar starts again at 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Ems99Prueba.MILIS_ESPERA));
		assertFalse(Ems99Prueba.enContraccionTriangulo);
		assertEquals(10, prueba.triangulo.getMaxValue());
		assertEquals(0, prueba.cuadrado.getPosition());
		assertFalse(prueba.isFinishing());

		// Twenty more steps let the bar reach at least 10, after which the screen finishes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20 * Ems99Prueba.MILIS_ESPERA));
		assertTrue(prueba.cuadrado.getPosition() >= 10);
		assertTrue(prueba.isFinishing());
	}
}
