/*
 * Shows the fast-fix error screen; the OK button and the action bar back button both just close
 * it.
 */
package com.pririlio.onconnect;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.pririlio.onconnect.utils.ui.OpenButton;

/**
 * This activity shows an error and closes when a button is clicked
 * 
 * @see Activity
 *
 */
public class UpdateFastFixActivityError extends Activity {

	// view
	private OpenButton btOk;
	private OpenButton btBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_update_fast_fix_activity_error);

		btOk = (OpenButton) findViewById(R.id.btOk);
		// Each button is wired only if the layout contains it, so either one can be left out of
		// the layout.
		if (btOk != null) {
			btOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}

		btBack = (OpenButton) findViewById(R.id.actionBarRetour);
		if (btBack != null) {
			btBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

}
