package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the stimulation device, for tests and runs under Robolectric. It is not a rebuilt
 * device: it takes the one Bluetooth socket Robolectric hands every device, reads the app's framed
 * requests (0x21, function code, payload; a 0x21 data byte as 0x21 0x4C) and answers each with the
 * reply code and length EFDevice waits for, from its own state: info block, battery words, state,
 * battery level, the ten channel levels (device units), error bits and the accessory reading.
 * Every request it read stays in recibidas, function code first. The socket gets an output stream
 * that hands each write on at once, as a real socket does without flush().
 */
public class DispositivoEms extends Thread {

	public final byte[] info = new byte[32];
	public final int[] voltajes = { 3700, 3900, 4100 };
	public volatile int estado = 7;			// ST_STOP_CONECTADO
	public volatile int nivelBateria = 4;	// BAT_ST_ALTA
	public final int[] canales = new int[10];
	public volatile int errorHi = 0;
	public volatile int errorLo = 0;
	public volatile int accesorio = 2000;
	public final List<int[]> recibidas = new ArrayList<>();

	private final InputStream peticiones;
	private final OutputStream respuestas;
	private volatile boolean parado = false;

	public DispositivoEms(BluetoothSocket socket) throws IOException {
		ShadowBluetoothSocket shadow = shadowOf(socket);
		PipedInputStream entrada = new PipedInputStream();
		shadow.setOutputStream(new PipedOutputStream(entrada) {
			@Override
			public void write(byte[] datos, int desde, int longitud) throws IOException {
				super.write(datos, desde, longitud);
				flush();		// wakes a read() that is already waiting, instead of its one-second wait
			}
		});
		peticiones = entrada;
		respuestas = shadow.getInputStreamFeeder();
		info[0] = 1;							// memory page
		info[1] = 2;							// model and tariff mode
		info[2] = 1;							// battery type
		info[5] = 3;							// software version
		info[6] = 2;							// hardware version
		escribe16(info, 3, 300);				// elevator
		for (int i = 0; i < 12; i++) info[11 + i] = (byte) "A0B1C2D3E4F5".charAt(i);
		escribe32(info, 23, 3600);				// time counter
		escribe32(info, 27, 1200);				// power counter
		setDaemon(true);
	}

	/** Takes the socket the device with this MAC gets from the default adapter and answers on it. */
	public static DispositivoEms enciende(String mac) throws IOException {
		BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		DispositivoEms dispositivo = new DispositivoEms(socket);
		dispositivo.start();
		return dispositivo;
	}

	public void apaga() {
		parado = true;
		interrupt();
	}

	/** The payloads received with this function code, oldest first. */
	public List<int[]> recibidas(int funcion) {
		List<int[]> lista = new ArrayList<>();
		synchronized (recibidas) {
			for (int[] trama : recibidas) {
				if (trama[0] == funcion) {
					int[] datos = new int[trama.length - 1];
					System.arraycopy(trama, 1, datos, 0, datos.length);
					lista.add(datos);
				}
			}
		}
		return lista;
	}

	@Override
	public void run() {
		while (!parado) {
			try {
				int valor = peticiones.read();
				if (valor < 0) return;		// the app closed the socket, which stays closed
				if (valor != 0x21) continue;
				int funcion = peticiones.read();
				int[] trama = new int[1 + longitud(funcion)];
				trama[0] = funcion;
				for (int i = 1; i < trama.length; i++) {
					trama[i] = peticiones.read();
					if (trama[i] == 0x21) peticiones.read();		// 0x21 0x4C is a 0x21 byte
				}
				synchronized (recibidas) {
					recibidas.add(trama);
				}
				responde(trama);
			} catch (IOException e) {
				// The app's thread that wrote or read last has ended; wait for the next one.
				try {
					sleep(50);
				} catch (InterruptedException fin) {
					return;
				}
			}
		}
	}

	private static int longitud(int funcion) {
		if (funcion >= 0x6C && funcion <= 0x75) return 1;	// X_CH1..X_CH10
		switch (funcion) {
		case 0x65: return 10;	// SETCH
		case 0x8D: return 21;	// WRITE_INFO
		case 0x8E: return 10;	// WRITE_BAT
		case 0x61: return 12;	// RUN_TOT
		case 0x87: return 27;	// CXRUN_TOT
		case 0x80: return 3;	// X_TODOS
		default: return 0;		// READ_INFO, ESTADO_S, READ_BAT, ESTADO_TOT, STOP, PAUSE
		}
	}

	private void responde(int[] trama) throws IOException {
		int funcion = trama[0];
		if (funcion >= 0x6C && funcion <= 0x75) {
			int canal = funcion - 0x6C;
			canales[canal] = nivel(canales[canal] + trama[1] - 100);
			envia(0x76 + canal, estado, canales[canal]);
			return;
		}
		switch (funcion) {
		case 0x8B:
			envia(0x4E, info);
			break;
		case 0x5F:
			envia(0x60, estado, nivelBateria, errorHi, errorLo);
			break;
		case 0x8C:
			byte[] bateria = new byte[9];
			for (int i = 0; i < 3; i++) escribe16(bateria, 3 + 2 * i, voltajes[i]);
			envia(0x50, bateria);
			break;
		case 0x5B:
			byte[] total = new byte[28];
			total[0] = (byte) estado;
			total[1] = (byte) nivelBateria;
			total[2] = (byte) errorHi;
			total[3] = (byte) errorLo;
			for (int i = 0; i < 10; i++) total[4 + i] = (byte) canales[i];
			escribe16(total, 26, accesorio);
			envia(0x5C, total);
			break;
		case 0x65:
			for (int i = 0; i < 10; i++) canales[i] = trama[1 + i];
			envia(0x86, 0, 0);
			break;
		case 0x8D:
			info[2] = (byte) trama[1];
			info[1] = (byte) trama[2];
			info[3] = (byte) trama[3];
			info[4] = (byte) trama[4];
			for (int i = 0; i < 12; i++) info[11 + i] = (byte) trama[5 + i];
			info[0] = (byte) trama[21];
			envia(0x52, 0);
			break;
		case 0x8E:
			for (int i = 0; i < 3; i++) voltajes[i] = (trama[1 + 2 * i] << 8) + trama[2 + 2 * i];
			envia(0x56, 0);
			break;
		case 0x61:
		case 0x87:
			estado = 10;	// ST_RUN
			envia(funcion == 0x61 ? 0x82 : 0x88, 0);
			break;
		case 0x63:
			estado = 7;		// ST_STOP_CONECTADO
			envia(0x84, 0);
			break;
		case 0x64:
			estado = 8;		// ST_PAUSE
			envia(0x85, 0);
			break;
		case 0x80:
			int mascara = (trama[2] << 8) + trama[3];
			byte[] todos = new byte[12];
			todos[0] = (byte) errorHi;
			todos[1] = (byte) errorLo;
			for (int i = 0; i < 10; i++) {
				if ((mascara & (1 << i)) != 0) canales[i] = nivel(canales[i] + trama[1] - 100);
				todos[2 + i] = (byte) canales[i];
			}
			envia(0x81, todos);
			break;
		default:
			break;
		}
	}

	private static int nivel(int valor) {
		return Math.max(0, Math.min(255, valor));
	}

	private void envia(int funcion, int... datos) throws IOException {
		byte[] bytes = new byte[datos.length];
		for (int i = 0; i < datos.length; i++) bytes[i] = (byte) datos[i];
		envia(funcion, bytes);
	}

	private void envia(int funcion, byte[] datos) throws IOException {
		byte[] trama = new byte[2 + 2 * datos.length];
		int longitud = 0;
		trama[longitud++] = 0x21;
		trama[longitud++] = (byte) funcion;
		for (byte dato : datos) {
			trama[longitud++] = dato;
			if (dato == 0x21) trama[longitud++] = 0x4C;
		}
		respuestas.write(trama, 0, longitud);
		respuestas.flush();
	}

	private static void escribe16(byte[] destino, int posicion, int valor) {
		destino[posicion] = (byte) (valor >> 8);
		destino[posicion + 1] = (byte) valor;
	}

	private static void escribe32(byte[] destino, int posicion, long valor) {
		escribe16(destino, posicion, (int) (valor >> 16));
		escribe16(destino, posicion + 2, (int) valor);
	}
}
