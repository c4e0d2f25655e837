package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the two registration servers the app posts to: registro_new.php (sessions, https,
 * api.example) and equipo_new.php (devices, http, registro-equipos.example). It parses the form,
 * recomputes the md5 the app sends over the same fields, refuses a mismatch, stores each accepted
 * record and answers the JSON the app reads. As the licence server it always refuses: every
 * answer says bloqueo true and libre false. The host names are pointed at this machine outside
 * the code (jdk.net.hosts.file, stubs/server/hosts), and its certificate is the key store named by
 * javax.net.ssl.trustStore, which the app's side trusts.
 */
public class ServidorRegistro {

	public final List<Map<String, String>> sesiones = new ArrayList<>();
	public final List<Map<String, String>> equipos = new ArrayList<>();
	private HttpsServer https;
	private HttpServer http;

	public static void main(String[] args) throws Exception {
		arranca();
		System.out.println("Registration stand-in on https://api.example and http://registro-equipos.example (Ctrl-C ends it)");
	}

	public static ServidorRegistro arranca() throws Exception {
		ServidorRegistro servidor = new ServidorRegistro();
		String almacen = System.getProperty("javax.net.ssl.trustStore");
		char[] clave = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore claves = KeyStore.getInstance("PKCS12");
		try (InputStream entrada = new FileInputStream(almacen)) {
			claves.load(entrada, clave);
		}
		KeyManagerFactory gestor = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		gestor.init(claves, clave);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(gestor.getKeyManagers(), null, null);

		servidor.https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		servidor.https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		servidor.https.createContext("/registro_new.php", servidor::sesion);
		servidor.https.start();
		servidor.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		servidor.http.createContext("/equipo_new.php", servidor::equipo);
		servidor.http.start();
		return servidor;
	}

	public void para() {
		https.stop(0);
		http.stop(0);
	}

	private void sesion(HttpExchange intercambio) throws IOException {
		Map<String, String> f = formulario(intercambio);
		String firmado = f.get("sesionid") + f.get("programa") + f.get("entrenador") + f.get("cliente") + f.get("mac")
				+ f.get("fechainiany") + f.get("fechainimes") + f.get("fechainidia") + f.get("fechainihora") + f.get("fechainimins") + f.get("fechainisecs")
				+ f.get("fechafinany") + f.get("fechafinmes") + f.get("fechafindia") + f.get("fechafinhora") + f.get("fechafinmins") + f.get("fechafinsecs")
				+ f.get("tiempo") + f.get("tabletclave");
		if (!md5(firmado).equals(f.get("md5"))) {
			responde(intercambio, "{\"resultado\":\"md5\",\"bloqueo\":true,\"libre\":false}");
			return;
		}
		synchronized (sesiones) {
			sesiones.add(f);
		}
		responde(intercambio, "{\"resultado\":\"ok\",\"id\":" + Long.parseLong(f.get("sesionid")) + ",\"bloqueo\":true,\"libre\":false}");
	}

	private void equipo(HttpExchange intercambio) throws IOException {
		Map<String, String> f = formulario(intercambio);
		if (!md5(f.get("mac") + f.get("fecha") + f.get("info")).equals(f.get("md5"))) {
			responde(intercambio, "{\"resultado\":\"md5\",\"bloqueo\":true,\"libre\":false}");
			return;
		}
		synchronized (equipos) {
			equipos.add(f);
		}
		responde(intercambio, "{\"resultado\":\"ok\",\"bloqueo\":true,\"libre\":false}");
	}

	private static Map<String, String> formulario(HttpExchange intercambio) throws IOException {
		Map<String, String> campos = new LinkedHashMap<>();
		String cuerpo = new String(intercambio.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String par : cuerpo.split("&")) {
			int igual = par.indexOf('=');
			if (igual > 0) campos.put(URLDecoder.decode(par.substring(0, igual), "UTF-8"), URLDecoder.decode(par.substring(igual + 1), "UTF-8"));
		}
		return campos;
	}

	private static void responde(HttpExchange intercambio, String json) throws IOException {
		byte[] cuerpo = json.getBytes(StandardCharsets.UTF_8);
		intercambio.getResponseHeaders().set("Content-Type", "application/json");
		intercambio.sendResponseHeaders(200, cuerpo.length);
		try (OutputStream salida = intercambio.getResponseBody()) {
			salida.write(cuerpo);
		}
	}

	private static String md5(String texto) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(texto.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
