/*
 * Welcome screen in the scale pairing flow, built on the shared step-template layout. It greets
 * the current user by first name, fills the template with the welcome texts and makes the
 * product-manager block visible. Next forwards the incoming extras unchanged to
 * HelpAppairageStep1Activity and closes this screen. Both the bar button and the system back key
 * go to SelectProductActivity instead of the previous screen.
 */
package com.pririlio.onconnect;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pririlio.onconnect.api.GUser;
import com.pririlio.onconnect.application.ONConnectApplication;
import com.pririlio.onconnect.utils.ui.OpenButton;
import com.google.android.youtube.player.YouTubeBaseActivity;

public class ProductManagerNoteActivity extends YouTubeBaseActivity {

    public static final String PARAM_MODE_SCREEN = "PARAM_MODE_SCREEN";

    private AnalyticsApplication gacApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help_appairage_steps_template);

        gacApplication = (AnalyticsApplication) getApplication();
        gacApplication.getDefaultTracker();

        //Get parameters
        final Bundle bundle = getIntent().getExtras();

        //Initialize action bar with back button
        OpenButton actionBarBt = ((OpenButton) findViewById(R.id.actionBarRetour));
        if (actionBarBt != null) {
            actionBarBt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Routed through the overridden onBackPressed, so the bar button and the
                    // system back key behave the same.
                    onBackPressed();
                }
            });
        }

        //Get layout element
        TextView tvTitle = (TextView) findViewById(R.id.textViewPairingProcessScale700Title);
        TextView tvSubTitle = (TextView) findViewById(R.id.textViewPairingProcessScale700SubTitle);
        TextView tvName = (TextView) findViewById(R.id.textViewProductManagerNoteScale700Name);
        TextView tvDescription = (TextView) findViewById(R.id.textViewProductManagerNoteScale700Job);
        OpenButton btnNext = (OpenButton) findViewById(R.id.btnPairingProcessNextStep);
        RelativeLayout rlProductManager = (RelativeLayout) findViewById(R.id.RelativeLayoutProductManagerNote);
        ImageView imStep = (ImageView) findViewById(R.id.imageViewPairingProcessScale700);

        //Set image
        imStep.setImageResource(R.drawable.s_conseils_suivi_step4);

        //Set message
        GUser user = ((ONConnectApplication)getApplication()).getCurrentUser();
        // With no signed-in user, the title placeholder gets an empty string, so the format still
        // has its argument.
        if (user != null) {
            tvTitle.setText(String.format(getResources().getString(R.string.WelcomeMessageTitle), user.getFirstName()));
        } else {
            tvTitle.setText(String.format(getResources().getString(R.string.WelcomeMessageTitle), ""));
        }
        tvSubTitle.setText(R.string.WelcomeMessageDescription);
        btnNext.setText(R.string.WelcomeMessageButtonValidate);
        tvName.setText(R.string.WelcomeMessageProductManagerName);
        tvDescription.setText(R.string.WelcomeMessageProductManagerDescription);
        rlProductManager.setVisibility(View.VISIBLE);

        //Initialize next step button
        if (btnNext != null) {
            btnNext.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(ProductManagerNoteActivity.this, HelpAppairageStep1Activity.class);
                    // The extras that opened this screen are passed on unchanged, so step 1
                    // receives the same device parameters.
                    intent.putExtras(bundle);
                    startActivity(intent);
                    finish();
                }
            });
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
        // Screen name reported to analytics on leaving, paired with onInScreen in onResume.
        gacApplication.onOutScreen("Scale700 pairing: welcome message");
    }

    @Override
    public void onBackPressed() {
        // Back always opens the product selection and closes this screen, rather than returning to
        // whatever launched it.
        startActivity(new Intent(ProductManagerNoteActivity.this, SelectProductActivity.class));
        finish();
    }

}
