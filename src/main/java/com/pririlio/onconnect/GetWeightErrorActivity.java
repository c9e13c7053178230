/*
 * Shows a failure screen when reading a weight from the scale fails, and the mode passed in from
 * SynchronizeActivity decides what it offers. In first-weight mode the next button returns to the
 * step-5 pairing screen; in any other mode it restarts pairing through the inherited
 * launchPairingOnScale. The not-first-weight mode shows home and support links. Every other mode,
 * including the default -1, shows only a cancel link. The same mode also picks the analytics label
 * sent on pause.
 */
package com.pririlio.onconnect;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.pririlio.onconnect.utils.ui.OpenButton;

/**
 * Ecran de gestion des erreurs lors de la récupération du poids
 */
public class GetWeightErrorActivity extends PairingActivity {

    private Button lnkAnnuler;
    private Button lnkHome;
    private Button lnkSupport;

    private OpenButton btnNextStep;
    /**
     * Holds -1 when the intent carries no mode, and then behaves like any mode other than the two
     * named ones.
     */
    private int modeScreen = -1;

    private AnalyticsApplication gacApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_get_weight_error);

        //Google Analytics
        gacApplication = (AnalyticsApplication) getApplication();
        gacApplication.getDefaultTracker();

        // Extra
        modeScreen = getIntent().getIntExtra(SynchronizeActivity.PARAM_MODE_SCREEN, -1);

        // Button next
        btnNextStep = (OpenButton)findViewById(R.id.btnNextStep);
        btnNextStep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // In first-weight mode the button goes back to the step asking for the first weight.
                Intent i = null;
                if(modeScreen == SynchronizeActivity.MODE_FIRST_WEIGHT) {
                    i = new Intent(GetWeightErrorActivity.this, HelpAppairageStep5Activity.class);
                    startActivity(i);
                } else {
                    // Both branches fall through to finish, so the error screen closes once the
                    // next step starts.
                    launchPairingOnScale();
                }
                finish();
            }
        });

        // Link
        lnkAnnuler = (Button)findViewById(R.id.lnkAnnuler);
        lnkHome = (Button)findViewById(R.id.lnkHome);
        lnkSupport = (Button)findViewById(R.id.lnkSupport);



        if(modeScreen == SynchronizeActivity.MODE_NOT_FIRST_WEIGHT) {
            lnkAnnuler.setVisibility(View.GONE);
            lnkHome.setVisibility(View.VISIBLE);
            lnkSupport.setVisibility(View.VISIBLE);

            lnkHome.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent i = new Intent(GetWeightErrorActivity.this, HomeActivity.class);
                    startActivity(i);
                    finish();
                }
            });

            lnkSupport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    // ACTION_SENDTO with bare mailto: data limits the choice to apps that handle
                    // email. The resolveActivity check skips startActivity when no such app
                    // exists, because the call would otherwise throw ActivityNotFoundException.
                    intent.setData(Uri.parse("mailto:"));
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});

                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(Intent.createChooser(intent, null));
                    }
                }
            });
        } else {
            // Reached for the first-weight mode and for a missing or unknown mode.
            lnkAnnuler.setVisibility(View.VISIBLE);
            lnkHome.setVisibility(View.GONE);
            lnkSupport.setVisibility(View.GONE);

            lnkAnnuler.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // onBackPressed runs the default back handling, then finish closes this
                    // screen.
                    onBackPressed();
                    finish();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Google analytics
        gacApplication.onInScreen();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Google analytics
        if(modeScreen == SynchronizeActivity.MODE_FIRST_WEIGHT) {
            gacApplication.onOutScreen("Scale700 pairing: get first weight failed");
        } else {
            gacApplication.onOutScreen("Scale700 synchro: get weight failed");
        }
    }
}
