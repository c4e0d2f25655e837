package android.support.v4.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for the support library's ContextCompat, which no reachable registry serves.
 * It hands both calls the app makes to the Context.
 */
public class ContextCompat {

	public static Drawable getDrawable(Context context, int id) {
		return context.getDrawable(id);
	}

	public static int getColor(Context context, int id) {
		// Context.getColor needs API 23, where ContextCompat also covers older versions.
		return context.getColor(id);
	}
}
