/*
 * Shown after an upload finishes, this screen offers two exits, each of which closes it. One opens
 * a web page in the browser when the device is online, or shows an internet error dialog
 * otherwise. The other returns to HomeActivity.
 */
package com.pririlio.onconnect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.pririlio.onconnect.dialog.PririlioAlertDialog;
import com.pririlio.onconnect.utils.NetworkUtils;

public class EndUploadActivity extends Activity {
	
	/**
	 * Holds the activity so the anonymous click listeners can pass it as a Context, since inside
	 * them `this` is the listener.
	 */
	private Activity mThis=this;
	private View btGoOnPririlio;
	private Button btHome;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_end_upload);
		
		btGoOnPririlio=this.findViewById(R.id.btGoOnPririlio);
		btHome=(Button)this.findViewById(R.id.btRetourAccueil);
		
		btGoOnPririlio.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// When offline, only the error dialog is shown and this screen stays open.
				if (NetworkUtils.isConnected(mThis)) {
					Intent consulterSeance = new Intent (Intent.ACTION_VIEW, Uri.parse("http://sport-portal.example/"));
					startActivity(consulterSeance);
					// Finishing after the hand-off takes this screen out of the task's back stack.
					EndUploadActivity.this.finish();

				}
				else
				{
					PririlioAlertDialog dialog = new PririlioAlertDialog(mThis);
					dialog.showInternetError();
				}
			}
		});
		btHome.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent intentHome = new Intent(mThis, HomeActivity.class);
				startActivity(intentHome);
				EndUploadActivity.this.finish();
			}
		});
	}
}
