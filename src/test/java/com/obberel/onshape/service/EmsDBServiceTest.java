/*
 * Checks EmsDBService, which uploads session rows stored through EmsDatabaseHelper to a
 * ServidorRegistro server and deletes the ones accepted. Each test starts from a fresh database
 * singleton holding two sessions that differ only by address, with the tablet's address and
 * licence random set by Pruebas.tablet. Creating the service starts the uploads, which run on
 * AsyncTask's serial executor. Tests therefore poll with Pruebas.espera, and para waits for the
 * executor before stopping the server. The cases are a normal upload, not blocking or repeating on
 * the next tick, a schema upgrade, no network, and no server.
 */
package com.obberel.onshape.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;

import com.obberel.onshape.Pruebas;
import com.obberel.onshape.database.EmsDatabaseHelper;
import com.obberel.onshape.database.SesionDB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.ServidorRegistro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 16: stored sessions go to registro_new.php and leave the tablet once accepted. */
@RunWith(RobolectricTestRunner.class)
public class EmsDBServiceTest {

	private Context app;
	private EmsDatabaseHelper base;
	private ServidorRegistro servidor;

	@Before
	public void dosSesiones() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Pruebas.tablet();
		// Clears the helper's static instance so that getsInstance builds one over this test's
		// application.
		Pruebas.baseDeDatosNueva();
		base = EmsDatabaseHelper.getsInstance(app);
		for (String mac : new String[] { "00:11:22:33:44:55", "00:11:22:33:44:66" }) {
			SesionDB sesion = new SesionDB();
			sesion.programa = "Definition";
			sesion.entrenador = "321123";
			sesion.cliente = "905";
			sesion.mac = mac;
			// Start and end share the date and the hour; only the end has minutes, 25, which
			// arrives as fechafinmins.
			sesion.iniAny = sesion.finAny = 2026;
			sesion.iniMes = sesion.finMes = 12;
			sesion.iniDia = sesion.finDia = 12;
			sesion.iniHora = sesion.finHora = 10;
			sesion.finMins = 25;
			sesion.tiempo = 1500;
			sesion.tabletClave = "4282783";
			base.addSesion(sesion, app);
		}
	}

	@After
	public void para() throws Exception {
		// Uploads run one after another on AsyncTask's serial executor; let this test's finish first.
		CountDownLatch hechos = new CountDownLatch(1);
		// The queued task runs only after any uploads ahead of it; para waits up to ten seconds
		// for it.
		AsyncTask.SERIAL_EXECUTOR.execute(hechos::countDown);
		hechos.await(10, TimeUnit.SECONDS);
		if (servidor != null) servidor.para();
	}

	private String random() {
		// Reads the licence random stored by Pruebas.tablet.
		return app.getSharedPreferences("EMSPrefs", Context.MODE_PRIVATE).getString("EMS_RANDOM", "");
	}

	@Test
	public void enviaLasSesionesYBorraLasAceptadas() throws Exception {
		servidor = ServidorRegistro.arranca();
		String randomAntes = random();
		Robolectric.buildService(EmsDBService.class).create();
		// Polls until both rows have been deleted.
		Pruebas.espera(() -> base.getNumRecsSesiones() == 0);

		assertEquals(2, servidor.sesiones.size());
		Map<String, String> recibida = servidor.sesiones.get(0);
		// Compares the fields of the first received session as one list, so a failure shows all of
		// them.
		assertEquals(Arrays.asList("Definition", "321123", "905", "00:11:22:33:44:55", "1500", "25", "4282783"),
				Arrays.asList(recibida.get("programa"), recibida.get("entrenador"), recibida.get("cliente"), recibida.get("mac"),
						recibida.get("tiempo"), recibida.get("fechafinmins"), recibida.get("tabletclave")));
		// The server refuses the licence, so the tablet's random changes and the launcher asks again.
		assertNotEquals(randomAntes, random());
	}

	@Test
	public void noParaElHiloPrincipalNiRepiteLosEnviosPendientes() throws Exception {
		servidor = ServidorRegistro.arranca();
		long inicio = System.nanoTime();
		Robolectric.buildService(EmsDBService.class).create();
		// create must return within one second, so the uploads cannot be running on the main
		// thread.
		assertTrue(System.nanoTime() - inicio < 1000000000L);
		// The next tick comes while both uploads still wait their turn.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		// Once both rows are gone, waits 2.5 s and idles again so that any repeated upload would
		// reach the server.
		Pruebas.espera(() -> base.getNumRecsSesiones() == 0);
		Thread.sleep(2500);
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly two sessions: the tick did not send again rows already queued.
		assertEquals(2, servidor.sesiones.size());
	}

	@Test
	public void unaVersionNuevaRehaceLasTablas() {
		// Upgrading from version 1 to 2 recreates the tables, which leaves no rows.
		base.onUpgrade(base.getWritableDatabase(), 1, 2);
		assertEquals(0, base.getNumRecsSesiones());
	}

	@Test
	public void sinRedNoEnviaNada() throws Exception {
		servidor = ServidorRegistro.arranca();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Robolectric.buildService(EmsDBService.class).create();
		// Allows 500 ms for any upload to start, then checks that nothing was sent and both rows
		// remain.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, servidor.sesiones.size());
		assertEquals(2, base.getNumRecsSesiones());
	}

	@Test
	public void sinServidorLasSesionesSeQuedan() throws Exception {
		// No server was started, so the uploads fail and both rows stay.
		Robolectric.buildService(EmsDBService.class).create();
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, base.getNumRecsSesiones());
	}
}
