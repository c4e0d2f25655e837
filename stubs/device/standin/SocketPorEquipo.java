package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Host plumbing for runs with several devices: Robolectric hands every device one shared socket;
 * with this shadow each MAC gets a socket of its own, so one DispositivoEms answers each device.
 */
@Implements(BluetoothDevice.class)
public class SocketPorEquipo extends ShadowBluetoothDevice {

	/**
	 * Ignores the UUID and reuses one socket per MAC, unlike Android.
	 */
	private static final Map<String, BluetoothSocket> sockets = new HashMap<>();

	@RealObject
	private BluetoothDevice dispositivo;

	@Implementation
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
		synchronized (sockets) {
			return sockets.computeIfAbsent(dispositivo.getAddress(), mac -> Shadow.newInstanceOf(BluetoothSocket.class));
		}
	}

	@Resetter
	public static void borra() {
		synchronized (sockets) {
			sockets.clear();
		}
	}
}
