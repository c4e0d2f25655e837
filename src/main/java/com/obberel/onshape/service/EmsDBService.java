/*
 * A started Android service that every 15 seconds, when a network is active, reads the sessions
 * stored in the local database and posts each one to a web endpoint from a background task. A
 * session is deleted locally only after the server replies with "ok". mEnviosPendientes counts
 * tasks that are queued but not finished: the periodic runnable queues a new batch only when it is
 * zero, and onPostExecute decrements it. Each request is form-encoded by getPostDataString and
 * carries an MD5 hex digest of the session fields. The server reply becomes a Respuesta, whose
 * libre and bloquear flags also lead to calls into EmsSerial.
 */
package com.obberel.onshape.service;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.StrictMode;

import com.obberel.onshape.database.EmsDatabaseHelper;
import com.obberel.onshape.database.SesionDB;
import com.obberel.onshape.lib.EmsSerial;
import com.obberel.onshape.lib.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class EmsDBService extends Service {
	/**
	 * Reposts mUpdateTimeTask every 15 s; onDestroy removes the pending post.
	 */
	private final Handler mHandler = new Handler();
	// Envíos encolados y aún sin respuesta; mientras quede alguno no se encola ninguno más
	private int mEnviosPendientes = 0;
	
	@Override
	public IBinder onBind(Intent i) {
		// Binding is not supported, so the service can only be started.
		return null;
	}

	@Override
	public int onStartCommand(Intent i, int flags, int startId) {
		// We want this service to continue running until it is explicitly
		// stopped, so return sticky.
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Lets the calling thread do any operation without StrictMode reporting it, including the
		// database work the runnable does on the Handler's thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy); 
		
		// The first pass runs right away; after that the runnable reschedules itself.
		mUpdateTimeTask.run();
	}

	Runnable mUpdateTimeTask = new Runnable() {
		int contador = 0;
		
		public void run() {
			contador++;
			
			if (isConnected()) {
				EmsDatabaseHelper mDbHelper = EmsDatabaseHelper.getsInstance(getApplicationContext());
				long numRecs = mDbHelper.getNumRecsSesiones();
				
				// Example: with 3 stored sessions and none pending, 3 tasks are queued and the
				// counter becomes 3. Later ticks skip sending until all three onPostExecute calls
				// bring it back to 0.
				if (numRecs > 0 && mEnviosPendientes == 0)  {
					// Hay sesiones en la BD local, hay que vaciarla contra la web
					
					List <SesionDB> listaSesiones = mDbHelper.getSesiones();
				
					for (SesionDB ses : listaSesiones)  {
						// Connectivity is checked again for each session. A session skipped here
						// stays in the database and is picked up on a later tick.
						if (isConnected()) {
							mEnviosPendientes++;
							new EnviaPostSesionAsyncTask().execute(ses);
						}
					}
				}	
				
				mDbHelper.close();
			}
			
			// Rescheduled even when offline, so polling goes on every 15000 ms.
			mHandler.postDelayed(mUpdateTimeTask, 15000);			
		}
		
	};
	
	@Override
    public void onDestroy() {
        mHandler.removeCallbacks(mUpdateTimeTask);
        super.onDestroy();
    }	
	
	
	private boolean isConnected(){
	    ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
	    if (networkInfo != null && networkInfo.isConnected()) {
	        return true;
	    } else {
	        return false;
	    }
	}
	
	
	/**
	 * Only args[0] is read, so each execute call sends exactly one session.
	 */
	private class EnviaPostSesionAsyncTask extends AsyncTask <SesionDB, Void, Respuesta> {

		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected Respuesta doInBackground(SesionDB... args) {
			// Los envíos van uno tras otro; cada uno espera un segundo, fuera del hilo principal
	        try {
	        	Thread.sleep(1000);
	        } catch (InterruptedException e) {
	            e.printStackTrace();
	        }
			try {
				URL url = new URL("https://api.example/registro_new.php");
				String strresponse;
				
				// Versión
				String versionSoft = "?";
				// If the package lookup fails, versionSoft stays "?".
				try {
				    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				    versionSoft = pInfo.versionName;
				} catch (PackageManager.NameNotFoundException e) {
				}
				
				JSONObject postDataParams = new JSONObject();
				postDataParams.put("ebc_android", true);
				postDataParams.put("sesionid", args[0].id);
				postDataParams.put("programa", args[0].programa);
				postDataParams.put("entrenador", args[0].entrenador);
				postDataParams.put("cliente", args[0].cliente);
				postDataParams.put("mac", args[0].mac);
				postDataParams.put("fechainiany", args[0].iniAny);
				postDataParams.put("fechainimes", args[0].iniMes);
				postDataParams.put("fechainidia", args[0].iniDia);
				postDataParams.put("fechainihora", args[0].iniHora);
				postDataParams.put("fechainimins", args[0].iniMins);
				postDataParams.put("fechainisecs", args[0].iniSecs);
				postDataParams.put("fechafinany", args[0].finAny);
				postDataParams.put("fechafinmes", args[0].finMes);
				postDataParams.put("fechafindia", args[0].finDia);
				postDataParams.put("fechafinhora", args[0].finHora);
				postDataParams.put("fechafinmins", args[0].finMins);
				postDataParams.put("fechafinsecs", args[0].finSecs);
				postDataParams.put("tiempo", args[0].tiempo);
				postDataParams.put("tabletclave", args[0].tabletClave);
				postDataParams.put("tabletId", args[0].tabletId);
				postDataParams.put("versionsoft", " OnShape " + versionSoft);		// Concatenar OnShape al principio te indica que se envía desde OnShape
				// The values are joined in this order with no separators. ebc_android, tabletId
				// and versionsoft are sent but are not part of the digest.
				postDataParams.put("md5", md5(args[0].id + args[0].programa + args[0].entrenador + args[0].cliente + args[0].mac + 
						args[0].iniAny + args[0].iniMes + args[0].iniDia + args[0].iniHora + args[0].iniMins + args[0].iniSecs + 
						args[0].finAny + args[0].finMes + args[0].finDia + args[0].finHora + args[0].finMins + args[0].finSecs + 
						args[0].tiempo + args[0].tabletClave));

				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				 
				// Connecting and reading each time out after 10 seconds, and the timeout ends up
				// in the catch below.
				conn.setReadTimeout(10000 /* milliseconds */);
				conn.setConnectTimeout(10000 /* milliseconds */);
				conn.setRequestMethod("POST");
	 
				conn.setDoInput(true);
				conn.setDoOutput(true);
	 
				// The body is written in full before getResponseCode, which completes the request
				// and waits for the reply.
				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				writer.write(getPostDataString(postDataParams));
				writer.flush();
				writer.close();
				os.close();
	 
				int responseCode = conn.getResponseCode();
	 
				// A non-200 status gives a failed Respuesta that still carries the local id, so
				// the log names the session.
				if (responseCode == HttpURLConnection.HTTP_OK) {
		
					InputStreamReader inputStream = new InputStreamReader(conn.getInputStream(), "UTF-8");
					BufferedReader reader = new BufferedReader(inputStream);
					StringBuilder sb = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null) {
						sb.append(line+"\n");
					}
					strresponse = sb.toString();
				
					// Any JSON that cannot be parsed, and any missing resultado, id, bloqueo or
					// libre key, throws and falls through to the catch.
					JSONObject jObject = new JSONObject(strresponse);
				
					String resultado = jObject.getString("resultado");
				
					if (resultado.equals("ok")) {
						long sesionid = jObject.getLong("id");
						boolean licenciaBloqueada = jObject.getBoolean("bloqueo");
						boolean licenciaLibre = jObject.getBoolean("libre");
						
						return new Respuesta(true, sesionid, licenciaBloqueada, licenciaLibre);						
					} else {
						return new Respuesta(false, args[0].id, false);
					}
				} else {
					return new Respuesta(false, args[0].id, false); 
				}
			} catch (Exception e) {
			}
			
			// Reached after any exception (I/O, JSON, digest). The default Respuesta has sesionid
			// -1, so the failure log shows -1, and the session stays stored for the next tick.
			return new Respuesta();
		}

		@Override
		protected void onPostExecute(Respuesta respuesta) {
			String logtxt;
			// Decremented for every result, success or failure, so sending can resume once all
			// queued tasks finish.
			mEnviosPendientes--;
			
			if (respuesta.respuestaOK) {
				// Enviada correctamente, hay que borrarla de BD SQLITE
				// La borramos...
				EmsDatabaseHelper mDbHelper = EmsDatabaseHelper.getsInstance(getApplicationContext());
				
				// libre wins: bloquear is only looked at when libre is false.
				if (respuesta.libre) {
					EmsSerial.almacenaL2("turulo123", getApplicationContext());
				} else {
					if (respuesta.bloquear) {
						Utils.LogD("[EmsDBService] onPostExecute OK: Tablet bloqueada - Creando nuevo RANDOM ");
						EmsSerial.cambiaRandom(getApplicationContext());
					}
				}
				
				// Deletes by the id the server returned, not the id that was sent.
				mDbHelper.deleteSesion(respuesta.sesionid);
				logtxt = "[EmsDBService] onPostExecute OK: Eliminando sesión de SQLite - Id: " + String.valueOf(respuesta.sesionid);
			} else {
				logtxt = "[EmsDBService] Error transmitiendo sesión. Volverá a enviarse - ID:" + respuesta.sesionid;
			}
			
			Utils.LogD(logtxt);
		}
	}
	
	/**
	 * Bytes come from the platform default charset. The 16-byte digest always gives 32 lowercase
	 * hex characters.
	 */
	public static String md5(String s) throws NoSuchAlgorithmException {
	    MessageDigest digest = MessageDigest.getInstance("MD5");
	    digest.update(s.getBytes());
	    byte[] messageDigest = digest.digest();

	    // Create Hex String
	    StringBuilder hexString = new StringBuilder();
	    for (byte aMessageDigest : messageDigest) {
	        // Masking with 0xFF maps a negative byte into 0..255, e.g. -1 gives "ff" instead of
	        // "ffffffff". The loop below pads single digits, so 0x0A becomes "0a".
	        String h = Integer.toHexString(0xFF & aMessageDigest);
	        while (h.length() < 2)
	            h = "0" + h;
	        hexString.append(h);
	    }
	    return hexString.toString();
	}
	
	/**
	 * Every field defaults to a failed, non-blocking, non-free reply. The three-argument
	 * constructor leaves libre false.
	 */
	class Respuesta {
		boolean libre = false;
		boolean respuestaOK = false;
		long sesionid = -1;
		boolean bloquear = false;
		
		Respuesta() {
			respuestaOK = false;
			sesionid = -1;
			bloquear = false;
		}
		
		Respuesta(boolean isOK, long idSession, boolean dobloquear) {
			this.respuestaOK = isOK;
			this.sesionid = idSession;
			this.bloquear = dobloquear;
		}
		
		Respuesta (boolean isOK, long idSession, boolean dobloquear, boolean islibre) {
			this.libre = islibre;
			this.respuestaOK = isOK;
			this.sesionid = idSession;
			this.bloquear = dobloquear;
		}
	}
	
	/**
	 * Builds key=value pairs joined by '&', with both key and value URL-encoded in UTF-8 and
	 * listed in the order keys() returns. Example: {"a":"x y","b":true} gives "a=x+y&b=true". An
	 * empty object gives "".
	 */
	public String getPostDataString(JSONObject params) throws Exception {
	    StringBuilder result = new StringBuilder();
	    boolean first = true;
	    Iterator<String> itr = params.keys();
	 
	    while (itr.hasNext()) {
	        String key = itr.next();
	        Object value = params.get(key);
	 
	        if (first)
	            first = false;
	        else
	            result.append("&");
	 
	        result.append(URLEncoder.encode(key, "UTF-8"));
	        result.append("=");
	        result.append(URLEncoder.encode(value.toString(), "UTF-8"));
	    }
	    return result.toString();
	}
}
