/*
 * Help screen that shows the firmware version of the last known OnScale700-type scale and opens
 * the tutorial, manual, videos, support, about and legal content. On each resume, onResume reloads
 * preferences, formats the firmware line and passes the last device of each type to the support
 * helper. Every button shares one click listener, which opens the matching screen or dialog. The
 * pref field is set only in onResume, so initializeZendesk must run after it.
 */
package com.pririlio.onconnect;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pririlio.onconnect.api.device.GDeviceInfo;
import com.pririlio.onconnect.api.device.OnMove200;
import com.pririlio.onconnect.api.device.OnScale700;
import com.pririlio.onconnect.dialog.PririlioInfoDialog;
import com.pririlio.onconnect.pref.PreferenceManager;
import com.pririlio.onconnect.utils.ZendeskUtils;
import com.pririlio.onconnect.utils.ui.OpenButton;

/**
 * Gestion de l'écran d'aide
 */
public class GlobalHelpActivity extends BaseActivity {

    private TextView firmware;
    private ImageButton btnTuto;
    private ImageButton btnNotice;
    private ImageButton btnVideos;
    private OpenButton btnContactSupport;

    private Button lnkApropos;
    private Button lnkMentionsLegales;

    private AnalyticsApplication gacApplication;
    /**
     * Filled in onResume, not in onCreate, so code that reads it must run after the first resume.
     */
    PreferenceManager pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_global_help);

        //Google Analytics
        gacApplication = (AnalyticsApplication) getApplication();
        gacApplication.getDefaultTracker();

        // Bouton retour
        OpenButton btBack = (OpenButton) findViewById(R.id.actionBarRetour);
        if (btBack != null){
            btBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    finish();
                }
            });
        }

        // onResume writes the firmware text into this view each time the screen returns.
        firmware= (TextView) findViewById(R.id.tv_firmware);

        // Links
        btnTuto = (ImageButton) findViewById(R.id.ib_tutoriel);
        btnNotice = (ImageButton)findViewById(R.id.ib_notice);
        btnVideos = (ImageButton)findViewById(R.id.ib_videos);
        btnContactSupport = (OpenButton)findViewById(R.id.btnHelp);
        lnkApropos = (Button)findViewById(R.id.btApropos);
        lnkMentionsLegales = (Button)findViewById(R.id.btMentionsLegales);

        // Ecouteur
        btnTuto.setOnClickListener(uiClickListener);
        btnNotice.setOnClickListener(uiClickListener);
        btnVideos.setOnClickListener(uiClickListener);
        btnContactSupport.setOnClickListener(uiClickListener);

        lnkApropos.setOnClickListener(uiClickListener);
        lnkMentionsLegales.setOnClickListener(uiClickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Google analytics
        gacApplication.onInScreen();

        pref= PreferenceManager.getInstance();
        // Reloading on every resume means values saved elsewhere since the last visit are shown.
        pref.load(this);

        // On:scale
        GDeviceInfo devInfo = pref.getLastDevice(OnScale700.ONSCALE700_TYPE);
        String textFirmware;
        // A null or empty version is shown as "?". Otherwise the version string fills the same
        // format resource.
        if(devInfo.getFirmwareVersion() == null || devInfo.getFirmwareVersion().equals("")) {
            textFirmware = String.format(getResources().getString(R.string.ONscaleFirmwareVersion), "?");
        } else {
            textFirmware = String.format(getResources().getString(R.string.ONscaleFirmwareVersion), devInfo.getFirmwareVersion());
        }
        firmware.setText(textFirmware);

        initializeZendesk();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Google analytics
        gacApplication.onOutScreen("Help Scale700");
    }

    /**
     * Capture les évènements boutons
     */
    private final View.OnClickListener uiClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // The first chain opens screens. The tutorial gets SCREEN_WITH_BACK, and the two web
            // view screens differ only in their wv_extra value.
            if (view == btnTuto) {
                Intent i = new Intent(GlobalHelpActivity.this, AdviceFollowWeightActivity.class);
                i.putExtra("TYPE_SCREEN_PARAM", AdviceFollowWeightActivity.SCREEN_WITH_BACK);
                startActivity(i);
            } else if (view == btnNotice) {
                Intent i = new Intent(GlobalHelpActivity.this, WvBackActivity.class);
                i.putExtra("wv_extra", WvBackActivity.WV_NOTICE);
                startActivity(i);
            }  else if (view == btnVideos) {
                Intent i = new Intent(GlobalHelpActivity.this, WvBackActivity.class);
                i.putExtra("wv_extra", WvBackActivity.WV_VIDEOS);
                startActivity(i);
            } else if (view == btnContactSupport) {
                ZendeskUtils.getInstance().launchZendesk();
            }

            // A separate if chain handles the two dialog links. Each branch in both chains
            // compares against a different view, so one tap matches at most one branch.
            if (view == lnkApropos) {
                // Gestion popup A propos
                new PririlioInfoDialog(GlobalHelpActivity.this).showAbout();
            } else if (view == lnkMentionsLegales) {
                // Gestion popup CGU
                new PririlioInfoDialog(GlobalHelpActivity.this).showCGU();
            }

        }

    };

    /**
     * Gestion de Zendesk
     */
    private void initializeZendesk() {

        // Passes the last saved device of each type. It is called from onResume after pref has
        // been reloaded, so it sees the fresh values.
        ZendeskUtils.getInstance().setDevices(pref.getLastDevice(OnMove200.ONMOVE200_TYPE), pref.getLastDevice(OnScale700.ONSCALE700_TYPE));
    }
}
