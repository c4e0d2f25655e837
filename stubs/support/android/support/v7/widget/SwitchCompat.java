package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * Stand-in for the support library's SwitchCompat, which no reachable registry serves.
 * It is the framework's Switch under the name the layouts and screens use.
 */
public class SwitchCompat extends Switch {

	/**
	 * The support class extends CompoundButton and draws its own track, not Switch.
	 */
	public SwitchCompat(Context context) {
		super(context);
	}

	public SwitchCompat(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SwitchCompat(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
