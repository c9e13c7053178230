/*
 * Runs the first screen of the Scale 700 pairing help. It reads the device type from the launching
 * intent's extras. For a Scale 700 it fills the shared step template with an image, a title, a
 * description and a button label, and the button hands the same extras on to step 2. Any other
 * device type closes the screen at once. Back opens ProductManagerNoteActivity with those extras,
 * and resume and pause report the screen to the analytics application.
 */
package com.pririlio.onconnect;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririlio.onconnect.api.device.OnScale700;
import com.pririlio.onconnect.utils.ui.OpenButton;
import com.google.android.youtube.player.YouTubeBaseActivity;

public class HelpAppairageStep1Activity extends YouTubeBaseActivity {

    /**
     * Step 2 reads the screen mode from the forwarded extras under this key.
     */
    public static final String PARAM_MODE_SCREEN = "PARAM_MODE_SCREEN";

    private AnalyticsApplication gacApplication;
 
    /**
     * Holds -1 when the extra is absent. It decides whether this screen fills in its views or
     * finishes.
     */
    private int mTypeDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_appairage_steps_template);
        gacApplication = (AnalyticsApplication) getApplication();
        gacApplication.getDefaultTracker();

        // The bundle is kept in a field so the click handler and onBackPressed can forward it
        // unchanged. The launching intent must carry extras, because the next line reads from them
        // directly.
        extras = getIntent().getExtras();
        mTypeDevice = extras.getInt("PARAM_FIND_DEVICE_TYPE", -1);

        //
        // AcionBar
        //

        OpenButton actionBarRetour = (OpenButton) findViewById(R.id.actionBarRetour);

        if (actionBarRetour != null){
            actionBarRetour.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        /**
         * Pairing
         */


        // Only the Scale 700 (type 2001) has this pairing step
        if (mTypeDevice == OnScale700.ONSCALE700_TYPE){

            ImageView imageViewPairingProcessScale700 = (ImageView) findViewById(R.id.imageViewPairingProcessScale700);
            TextView textViewPairingProcessScale700Title = (TextView) findViewById(R.id.textViewPairingProcessScale700Title);
            TextView textViewPairingProcessScale700SubTitle = (TextView) findViewById(R.id.textViewPairingProcessScale700SubTitle);
            OpenButton btnPairingProcessNextStep = (OpenButton) findViewById(R.id.btnPairingProcessNextStep);

            imageViewPairingProcessScale700.setImageResource(R.drawable.img_feet);

            textViewPairingProcessScale700Title.setText(R.string.AppairingScaleStep1Title);
            textViewPairingProcessScale700SubTitle.setText(R.string.AppairingScaleStep1Description);
            btnPairingProcessNextStep.setText(R.string.AppairingScaleStep1ButtonValidate);

            if (btnPairingProcessNextStep != null){
                btnPairingProcessNextStep.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                            // Passing the whole bundle gives step 2 the device fields and the
                            // screen mode without copying each key.
                            Intent nextIntent = new Intent(HelpAppairageStep1Activity.this, HelpAppairageStep2Activity.class);
                            nextIntent.putExtras(extras);
                            startActivity(nextIntent);
                            // Step 1 leaves the back stack here. Step 2 reopens it explicitly when
                            // the user goes back.
                            finish();

                    }
                });
            }
        } else {
            // Any other device type ends the screen before it is shown to the user.
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        gacApplication.onInScreen();

    }

    @Override
    protected void onPause() {
        super.onPause();

        // This label is reported when the screen is left, pairing with onInScreen in onResume.
        gacApplication.onOutScreen("Scale700 pairing: step1 naked feets");
    }

    Bundle extras = null;


    @Override
    public void onBackPressed() {

        // Back does not rely on the task stack. It closes this screen and opens the product note
        // screen with the same extras.
        finish();
        Intent previousIntent = new Intent(this, ProductManagerNoteActivity.class);
        previousIntent.putExtras(extras);
        startActivity(previousIntent);
        
    }
}
