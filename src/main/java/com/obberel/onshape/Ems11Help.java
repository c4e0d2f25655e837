/*
 * Shows the help layout; Ems__Base ignores the back key, so the back button handler's finish is
 * how this screen closes.
 */
package com.obberel.onshape;

import android.os.Bundle;
import android.view.View;

public class Ems11Help extends Ems__Base {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.p11_help);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void p11_onClickBtn_back(View view) {
		finish();
	}

}
