/*
 * Checks the paired-device picker Ems06SelDev, which lists the adapter's bonded devices and
 * returns the one tapped to its caller. Before each test, a shadowed default adapter is enabled
 * with two bonded devices and placed in Ems00Main.mBluetoothAdapter. The shared slot index is set
 * to 1, which the title shows as Equipment 2. Tapping a row's address ends the screen with
 * RESULT_OK and the name and address extras. Back ends it with RESULT_CANCELED, no data, and the
 * index reset to -1.
 */
package com.obberel.onshape;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: pick a paired device. */
@RunWith(RobolectricTestRunner.class)
public class Ems06SelDevTest {

	@Before
	public void emparejados() {
		BluetoothAdapter adaptador = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adaptador).setEnabled(true);
		// A LinkedHashSet is iterated in the order devices were added; the test expects row 1 to
		// be the second address.
		Set<BluetoothDevice> emparejados = new LinkedHashSet<>();
		for (String mac : new String[] { "00:11:22:33:44:55", "00:11:22:33:44:66" }) {
			BluetoothDevice dispositivo = adaptador.getRemoteDevice(mac);
			// Each device is named from its last two octets: for 00:11:22:33:44:66, substring(12)
			// gives "44:66", removing the colon gives "4466", and the name is ONSHAPE-4466.
			shadowOf(dispositivo).setName("ONSHAPE-" + mac.substring(12).replace(":", ""));
			emparejados.add(dispositivo);
		}
		shadowOf(adaptador).setBondedDevices(emparejados);
		// Sets the app's shared adapter and selects slot index 1, the second slot.
		Ems00Main.mBluetoothAdapter = adaptador;
		Ems00Main.estado_app_num_equipo = 1;
	}

	@Test
	public void listaLosEmparejadosYDevuelveElElegido() {
		Ems06SelDev pantalla = Robolectric.buildActivity(Ems06SelDev.class).setup().get();
		assertEquals("Paired devices [Equipment 2]", ((TextView) pantalla.findViewById(R.id.p06_sel_dev_titulo)).getText().toString());
		ListView lista = pantalla.findViewById(R.id.p06_sel_dev_lista_dispositivos);
		shadowOf(lista).populateItems();
		// Both bonded devices appear, one row each.
		assertEquals(2, lista.getAdapter().getCount());
		TextView mac = lista.getChildAt(1).findViewById(R.id.p06_sel_dev_list_mac_address);
		assertEquals("00:11:22:33:44:66", mac.getText().toString());

		// Tapping the address text of row 1 chooses that device.
		mac.performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(pantalla).getResultCode());
		assertEquals("ONSHAPE-4466", shadowOf(pantalla).getResultIntent().getStringExtra("BT_DEVICE_NOMBRE"));
		assertEquals("00:11:22:33:44:66", shadowOf(pantalla).getResultIntent().getStringExtra("BT_DEVICE_ADDRESS"));
		assertTrue(pantalla.isFinishing());
	}

	@Test
	public void volverNoDevuelveNada() {
		Ems06SelDev pantalla = Robolectric.buildActivity(Ems06SelDev.class).setup().get();
		Pruebas.pulsa(pantalla, R.string.btn_volver);
		// Back sets no result data and clears the shared index.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(pantalla).getResultCode());
		assertNull(shadowOf(pantalla).getResultIntent());
		assertEquals(-1, Ems00Main.estado_app_num_equipo);
		assertTrue(pantalla.isFinishing());
	}
}
