package android.support.v7.app;

import android.app.Activity;

/**
 * Stand-in for the support library's AppCompatActivity, which no reachable registry serves.
 * The screens only use what android.app.Activity already does, so it adds nothing.
 */
public class AppCompatActivity extends Activity {
}
