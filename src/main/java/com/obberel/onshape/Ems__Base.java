/*
 * Base activity that the screens in this code extend. On create it installs a process-wide
 * uncaught exception handler, goes fullscreen with the screen kept on, and locks landscape. On a
 * crash, base__logError turns the exception into device info, message and a cause-chained stack
 * trace stored in ApplicationError's static fields. The error screen then starts in a fresh task,
 * and the exception goes on to the handler saved before any of these screens installed theirs. It
 * also offers locale switching, a screen-size check against minimum dimensions, exit, info,
 * forced-quit and finish dialogs, and toasts, and it ignores the back key.
 */
package com.obberel.onshape;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.obberel.onshape.lib.ApplicationError;
import com.obberel.onshape.lib.Cons;
import com.obberel.onshape.lib.Idiomas;
import com.obberel.onshape.lib.Utils;

import java.util.Locale;

public class Ems__Base extends AppCompatActivity {
	/**
	 * Intent extra key that base__stopApp sends to Ems00Main with the value true.
	 */
	public static String					EMS_FORZAR_SALIDA	= "EMS_FORZAR_SALIDA";
	/**
	 * Static, so it outlives each screen; holds the handler found before the first of this class's
	 * handlers, which the crash handler delegates to.
	 */
	private static Thread.UncaughtExceptionHandler	androidDefaultUEH;

	// ***********************************************
	private Thread.UncaughtExceptionHandler	handler				= new Thread.UncaughtExceptionHandler() {
																	// ***********************************************
																	public void uncaughtException(Thread thread, Throwable ex)
																	// ***********************************************
																	{
																		// Reconocer las propiedades del error
																		base__logError(ex);

																		// Mostrar la pantalla de error
																		Intent intent = new Intent(getApplicationContext(), Ems10ErrorLog.class);
																		// These extras come from ApplicationError's static
																		// fields, which base__logError has just filled.
																		intent.putExtra("DEVICEINFO", ApplicationError.mDeviceInfo);
																		intent.putExtra("ERRORMESSAGE", ApplicationError.mErrorMessage);
																		intent.putExtra("STACKTRACE", ApplicationError.mStackTrace);
																		// NEW_TASK with CLEAR_TASK clears any existing task
																		// that would hold the error screen, so it starts as
																		// that task's root.
																		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
																		startActivity(intent);

																		// Pasar el error al Default UEH de Android
																		// recogido antes de instalar el nuestro.
																		if (androidDefaultUEH != null) {
																			// Handing on keeps the earlier handler's crash
																			// behaviour; with none saved, System.exit(1) ends
																			// the process here.
																			androidDefaultUEH.uncaughtException(thread, ex);
																		}
																		else {
																			System.exit(1);
																		}
																	} // uncaughtException
																};

	// ***********************************************
	public static void base__logError(Throwable throwable)
	// ***********************************************
	{
		String stackTrace = "";
		try {
			// Stack del error inicial
			for (int i = 0; i < throwable.getStackTrace().length; i++) {
				stackTrace += throwable.getStackTrace()[i].toString() + "\n";
			}

			// Stack de los errores getCause (como máximo 5 niveles)
			Throwable _throwable = throwable;
			int recursividad = 0;
			// The cause is fetched before the limit is tested, so at most five cause levels are
			// appended, each under a "Caused by:" header; a cyclic cause chain is still bounded by
			// this limit.
			while ((_throwable = _throwable.getCause()) != null && recursividad < 5) {
				recursividad++;
				stackTrace += "\nCaused by:\n";
				for (int i = 0; i < _throwable.getStackTrace().length; i++) {
					stackTrace += _throwable.getStackTrace()[i].toString() + "\n";
				}
			}

			// Reconocer las propiedades del dispositivo donde se genera el
			// error
			String myDeviceInfo = "";
			myDeviceInfo += "OS version: " + System.getProperty("os.version") + "\n";
			myDeviceInfo += "API level: " + Build.VERSION.SDK_INT + "\n";
			myDeviceInfo += "Manufacturer: " + Build.MANUFACTURER + "\n";
			myDeviceInfo += "Device: " + Build.DEVICE + "\n";
			myDeviceInfo += "Model: " + Build.MODEL + "\n";
			myDeviceInfo += "Product: " + Build.PRODUCT + "\n";

			ApplicationError.mDeviceInfo = myDeviceInfo;
			// getMessage returns null for an exception without a detail message, and then null is
			// what gets stored.
			ApplicationError.mErrorMessage = throwable.getMessage();
			ApplicationError.mStackTrace = stackTrace;
		}
		catch (Exception e) {
			// ApplicationError's fields are assigned only after all text is built, so a failure
			// here leaves them as they were.
			Utils.LogD("Exception en base__logError");
		}
	}

	// ***********************************************
	@Override
	protected void onCreate(Bundle savedInstanceState)
	// ***********************************************
	{
		super.onCreate(savedInstanceState);

		ApplicationError.init();

		// Each screen saves the handler installed at its onCreate unless it is a previous screen's,
		// so every screen hands on to the one that was there before any screen, and a crash shows
		// the error screen once.
		Thread.UncaughtExceptionHandler previo = Thread.getDefaultUncaughtExceptionHandler();
		if (previo == null || previo.getClass() != handler.getClass()) androidDefaultUEH = previo;
		Thread.setDefaultUncaughtExceptionHandler(handler);

		// Runs inside super.onCreate, which the subclasses call before setContentView, as
		// requestWindowFeature requires.
		ocultaStatusBar();
		try {
			// Any exception is only logged, so the screen still opens in whatever orientation it
			// has.
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		catch (Exception e) {
			Utils.LogD("Exception en setRequestedOrientation " + e.getMessage());
		}
	}

	// ***********************************************
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// ***********************************************
		super.onConfigurationChanged(newConfig);
		try {
			// Reasserts landscape whenever a configuration change reaches this callback.
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		catch (Exception e) {
			Utils.LogD("Exception en setRequestedOrientation " + e.getMessage());
		}
	}

	// ***********************************************
	protected void ocultaStatusBar()
	// ***********************************************
	{
		try {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			final Window window = getWindow();

			// If there is no window, no flags can be set, so the method returns early.
			if (window == null)
				return;

			// Setting the FULLSCREEN flag under its own mask hides the status bar.
			window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

			// Para que no se duerma la pantalla.
			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		catch (Exception e) {
			// On failure it only logs, and the window keeps its default decorations.
			Utils.LogD("Exception en ocultaStatusBar " + e.getMessage());
		}
	}

	// ***********************************************
	@Override
	public void onBackPressed()
	// ***********************************************
	{
		// La tecla atrás se ignora
	}

	// ***********************************************
	public void base__cambiaIdiomaLocal(Idiomas idioma)
	// ***********************************************
	{
		// Android utiliza el idioma configurado en cada moento por default. Si
		// el programa
		// se va a usar en distintos idiomas habra que forzar el forzado de la
		// clase Locale:

		Resources res = getResources(); // Change locale settings in the app.
		// Edits the Configuration object of these Resources, then applies it through
		// updateConfiguration below.
		Configuration conf = res.getConfiguration();
		switch (idioma) {
		case SP:
			conf.setLocale(new Locale("es"));
			break;
		case EN:
			conf.setLocale(new Locale("en"));
			break;
		case FR:
			conf.setLocale(new Locale("fr"));
			break;
		case IT:
			conf.setLocale(new Locale("it"));
			break;
		// Any other Idiomas value falls back to Spanish, the same as SP.
		default:
			conf.setLocale(new Locale("es"));
		}

		// Affects resources loaded afterwards; strings already set on views are not reloaded by
		// this call.
		getResources().updateConfiguration(conf, getResources().getDisplayMetrics());
	}

	// ***********************************************
	private static Point getScreenResolution(Context context)
	// ***********************************************
	{
		try {
			// Returns null if anything fails, which base__pantallaCorrecta treats as a passing
			// screen.
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();

			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);

			@SuppressWarnings("deprecation")
			int width = metrics.widthPixels;
			int height = metrics.heightPixels;
			return new Point(width, height);
		}
		catch (Exception e) {
			Utils.LogD("Exception en getScreenResolution " + e.getMessage());
			return null;
		}
	}

	// ***********************************************
	private static String getDensity(Context context)
	// ***********************************************
	{
		// Names four density buckets; any other density, e.g. 480 dpi, is returned as its number,
		// "480".
		switch (context.getResources().getDisplayMetrics().densityDpi) {
		case DisplayMetrics.DENSITY_HIGH:
			return "HDPI";
		case DisplayMetrics.DENSITY_MEDIUM:
			return "MDPI";
		case DisplayMetrics.DENSITY_LOW:
			return "LDPI";
		case DisplayMetrics.DENSITY_XHIGH:
			return "XHDPI";
		default:
			return String.valueOf(context.getResources().getDisplayMetrics().densityDpi);
		}
	}

	// ***********************************************
	static boolean base__pantallaCorrecta(Context context)
	// ***********************************************
	{
		int screenSize;
		String mensaje = "Pantalla - Tamaño: ";

		// Masking keeps only the size bits of screenLayout; a size outside the three named cases
		// appears in the message as its number only.
		screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		mensaje += String.valueOf(screenSize) + ": ";

		switch (screenSize) {
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			mensaje += "LARGE";
			break;
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			mensaje += "NORMAL";
			break;
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			mensaje += "SMALL";
		}

		Point res = getScreenResolution(context);
		if (res != null) {
			Utils.LogD(mensaje + " - Resolución: " + res + " - Densidad: " + getDensity(context));

			// Passes only if both width and height reach the Cons minimums; one dimension below
			// its minimum fails the check even if the other is large.
			return res.x >= Cons.MIN_PANTALLA_WIDTH && res.y >= Cons.MIN_PANTALLA_HEIGHT;
		}
		// When no resolution could be read, the check passes.
		return true;
	}

	// ************************************************
	private void base__stopApp()
	// Para limpiar la cola totalmente.
	// ************************************************
	{
		Intent intent = new Intent(this, Ems00Main.class);
		// CLEAR_TOP finishes the screens above an existing Ems00Main in this task, and the extra
		// below is set for Ems00Main to read.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(EMS_FORZAR_SALIDA, true);
		startActivity(intent);
	}

	// ***********************************************
	public void base__dlgPreguntaSalir()
	// ***********************************************
	{
		// Only the positive button acts, through base__stopApp; the negative button has a null
		// listener and just dismisses the dialog.
		new AlertDialog.Builder(this).setTitle(getString(R.string.app_name)).setMessage(getString(R.string.dlg_preguntaSalir_texto))
				.setPositiveButton(R.string.dlg_btnSalir, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						base__stopApp();
					}
				}).setNegativeButton(R.string.dlg_btnCancelar, null).setIcon(android.R.drawable.ic_dialog_alert).show();
	}

	// ***********************************************
	public void base__dlgInfo(String titulo, String texto)
	// ***********************************************
	{
		new AlertDialog.Builder(this).setTitle(titulo).setMessage(texto).setPositiveButton(R.string.dlg_btnAceptar, null).setIcon(android.R.drawable.ic_dialog_info).show();
	}

	// ***********************************************
	public void base__dlgAbandonar(String titulo, String texto)
	// ***********************************************
	{
		// Not cancelable, so the button is the only way out, and it ends the process with
		// System.exit(0) rather than finishing screens.
		new AlertDialog.Builder(this).setTitle(titulo).setMessage(texto).setPositiveButton(R.string.dlg_btnSalir, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				System.exit(0);
			}
		}).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).show();
	}

	// ***********************************************
	public void base__dlgFinish(String titulo, String texto)
	// ***********************************************
	{
		// Not cancelable; accepting finishes only this screen.
		new AlertDialog.Builder(this).setTitle(titulo).setMessage(texto).setPositiveButton(R.string.dlg_btnAceptar, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).show();
	}

	// ***********************************************
	public void base__showToast(String texto, Boolean largo)
	// ***********************************************
	{
		// largo must not be null, since unboxing a null Boolean throws NullPointerException.
		Toast.makeText(this, texto, largo ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	// ***********************************************
	public void base__dlgException(String titulo, String texto)
	// ***********************************************
	{
		// Shows the details last stored by base__logError, pushing the error screen onto the
		// current task without the clearing flags the crash handler uses.
		Intent intent = new Intent(getApplicationContext(), Ems10ErrorLog.class);
		intent.putExtra("DEVICEINFO", ApplicationError.mDeviceInfo);
		intent.putExtra("ERRORMESSAGE", ApplicationError.mErrorMessage);
		intent.putExtra("STACKTRACE", ApplicationError.mStackTrace);
		startActivity(intent);
	}

}
