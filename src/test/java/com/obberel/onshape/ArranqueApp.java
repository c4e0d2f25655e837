/*
 * Robolectric run that launches Ems00Main under Pruebas.tablet(), prints every visible non-empty
 * text of the launcher window and of the latest showing dialog, and saves each as a PNG under
 * target/. It asserts nothing, so it only reports what a user would see at start.
 */
package com.obberel.onshape;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, as the README says: Robolectric builds the launcher on a landscape
 * tablet, prints the texts the screen and its dialog show, and writes screenshots under target/.
 * Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArranqueApp {

	@Test
	public void arranca() throws Exception {
		Pruebas.tablet();
		Activity main = Robolectric.buildActivity(Ems00Main.class).setup().get();
		// Draining the main looper lets anything posted during setup, such as the activation or
		// abandon dialog, appear before the capture.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== Screen:");
		imprime(main.getWindow().getDecorView());
		guarda(main.getWindow().getDecorView().getRootView(), "target/ems00main.png");

		Dialog dialogo = ShadowDialog.getLatestDialog();
		// The dialog capture is skipped when no dialog was created or it is no longer showing, for
		// example once an activation is stored.
		if (dialogo != null && dialogo.isShowing()) {
			System.out.println("== Dialog:");
			imprime(dialogo.getWindow().getDecorView());
			guarda(dialogo.getWindow().getDecorView().getRootView(), "target/ems00main-dialog.png");
		}
	}

	private static void imprime(View vista) {
		// An invisible or gone view is skipped with its whole subtree, so hidden texts are never
		// printed.
		if (vista.getVisibility() != View.VISIBLE) return;
		if (vista instanceof TextView && ((TextView) vista).getText().length() > 0) System.out.println(((TextView) vista).getText());
		if (vista instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) imprime(((ViewGroup) vista).getChildAt(i));
		}
	}

	private static void guarda(View vista, String fichero) throws Exception {
		// Sizes are clamped to at least 1 because createBitmap rejects a zero width or height,
		// which a view that was never laid out reports.
		Bitmap imagen = Bitmap.createBitmap(Math.max(1, vista.getWidth()), Math.max(1, vista.getHeight()), Bitmap.Config.ARGB_8888);
		vista.draw(new Canvas(imagen));
		try (FileOutputStream salida = new FileOutputStream(fichero)) {
			// PNG is lossless, so the quality argument 100 does not change the output.
			imagen.compress(Bitmap.CompressFormat.PNG, 100, salida);
		}
		System.out.println("== Screenshot: " + fichero);
	}
}
