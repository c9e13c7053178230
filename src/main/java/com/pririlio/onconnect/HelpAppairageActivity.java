/*
 * Pairing help screen chosen by the device type in the intent. For OnMove200 it shows three
 * illustrated steps and keeps the search parameters from the intent, so the relaunch button can
 * pass them on to PairingProductActivity. For OnScale700 it forwards every extra to
 * ProductManagerNoteActivity and closes at once. A missing type closes the screen. Analytics are
 * reported only for OnMove200, the one case that stays on screen.
 */
package com.pririlio.onconnect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririlio.onconnect.api.device.DeviceFactory;
import com.pririlio.onconnect.api.device.OnMove200;
import com.pririlio.onconnect.api.device.OnScale700;
import com.pririlio.onconnect.utils.SystemUtil;
import com.pririlio.onconnect.utils.ui.OpenButton;
import com.pririlio.onconnect.utils.ui.OpenTextView;

import java.util.ArrayList;
import java.util.List;

/*
 * Tutoriel des instructions à suivre pour appairer un appareil
 */
public class HelpAppairageActivity extends Activity {

    /**
     * Mode values read from the intent: MODE_FIRST_SCAN marks a new device and labels the button
     * for detection, while MODE_RESTART_SCAN labels it for searching again.
     */
    public static final String PARAM_MODE_SCREEN = "PARAM_MODE_SCREEN";
    public static final int MODE_FIRST_SCAN = 1;
    public static final int MODE_RESTART_SCAN = 2;

    // Views
    private OpenTextView mTvTitle;
    private OpenButton btRelaunchSearch;

    private ImageView imExpli1;
    private ImageView imExpli2;
    private ImageView imExpli3;

    private OpenTextView tvExpli1Titre;
    private OpenTextView tvExpli2Titre;
    private OpenTextView tvExpli3Titre;

    private TextView tvExpli1Detail;
    private TextView tvExpli2Detail;
    private TextView tvExpli3Detail;
    private int mTypeDevice;
    private String mProductName;

    // Paramètres concernant la récupération de l'intent
    private boolean isNewDevice = false;
    private String mName;
    private List<String> mBroadcast;
    private String mProtocolName;
    private String mConnectivityName;
    /**
     * -1 means no next screen was given, and in that case relaunch leaves the extra out instead of
     * sending -1.
     */
    private int nextScreen = -1;

    private AnalyticsApplication gacApplication;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );


        //Google Analytics
        gacApplication = (AnalyticsApplication) getApplication();
        gacApplication.getDefaultTracker();

        // Gestion des paramètres
        mTypeDevice = getIntent().getIntExtra("PARAM_FIND_DEVICE_TYPE", -1);
        // -1 means the caller gave no type. finish does not stop onCreate, so execution carries on
        // into the switch below, where the -1 case finishes as well.
        if (mTypeDevice != -1) {
            mProductName = DeviceFactory.getDeviceNameFromType(mTypeDevice);
        } else {
            finish();
        }


        switch (mTypeDevice) {
            case OnMove200.ONMOVE200_TYPE: {

                setContentView( R.layout.activity_help_appairage );

                // UI Component
                btRelaunchSearch = (OpenButton) findViewById( R.id.btn_relaunch_search );
                mTvTitle = (OpenTextView) findViewById( R.id.tvTitle );

                btRelaunchSearch.setOnClickListener( relaunchClickListener );

                // Used only by relaunchClickListener and kept as received, including null when an
                // extra is absent.
                mName = getIntent().getStringExtra( "PARAM_FIND_DEVICE_NAME" );
                mBroadcast = getIntent().getStringArrayListExtra( "PARAM_FIND_DEVICE_BROADCAST" );
                mProtocolName = getIntent().getStringExtra( "PARAM_FIND_DEVICE_PROTOCOL" );
                mConnectivityName = getIntent().getStringExtra( "PARAM_FIND_DEVICE_CONN" );

                int modeScreen = getIntent().getIntExtra( PARAM_MODE_SCREEN, -1 );
                nextScreen = getIntent().getIntExtra("PARAM_NEXT_SCREEN", -1);

                // Any other mode value leaves isNewDevice false and keeps the button text from the
                // layout.
                if( modeScreen == MODE_FIRST_SCAN ) {
                    isNewDevice = true;
                    btRelaunchSearch.setText( R.string.InstructionsReloadDetectButton );
                } else if( modeScreen == MODE_RESTART_SCAN ) {
                    isNewDevice = false;
                    btRelaunchSearch.setText( R.string.InstructionsReloadSearchButton );
                }

                OpenButton btBack = (OpenButton) findViewById( R.id.actionBarRetour );
                if( btBack != null ) {
                    btBack.setOnClickListener( new View.OnClickListener() {

                        @Override
                        public void onClick( View arg0 ) {
                            // The action bar back opens HomeActivity, unlike the system back key,
                            // which only finishes this screen.
                            Intent i = new Intent( HelpAppairageActivity.this, HomeActivity.class );
                            startActivity( i );
                            finish();
                        }
                    } );
                }

                // Components
                imExpli1 = (ImageView) findViewById( R.id.imExpli1 );
                imExpli2 = (ImageView) findViewById( R.id.imExpli2 );
                imExpli3 = (ImageView) findViewById( R.id.imExpli3 );

                tvExpli1Titre = (OpenTextView) findViewById( R.id.tvExpli1Titre );
                tvExpli2Titre = (OpenTextView) findViewById( R.id.tvExpli2Titre );
                tvExpli3Titre = (OpenTextView) findViewById( R.id.tvExpli3Titre );

                tvExpli1Detail = (TextView) findViewById( R.id.tvExpli1Detail );
                tvExpli2Detail = (TextView) findViewById( R.id.tvExpli2Detail );
                tvExpli3Detail = (TextView) findViewById( R.id.tvExpli3Detail );

                // Init view datas
                mTvTitle.setText( getString( R.string.InstructionsTitle, mProductName.toUpperCase() ) );

                imExpli1.setImageDrawable(getResources().getDrawable( R.drawable.ic_detection_prod_1 ));
                imExpli2.setImageDrawable( getResources().getDrawable( R.drawable.ic_detection_prod_2 ) );
                imExpli3.setImageDrawable( getResources().getDrawable( R.drawable.ic_detection_prod_3 ) );

                tvExpli1Titre.setText( getString( R.string.InstructionsStep1Title, mProductName ) );
                tvExpli2Titre.setText( getResources().getString( R.string.InstructionsStep2Title ) );
                tvExpli3Titre.setText( getResources().getString( R.string.InstructionsStep3Title ) );

                tvExpli1Detail.setText( getResources().getString( R.string.InstructionsStep1SubTitle ) );
                tvExpli2Detail.setText( getResources().getString( R.string.InstructionsStep2SubTitle ) );

                tvExpli3Detail.setText( getString( R.string.InstructionsStep3SubTitle, SystemUtil.getDeviceType( this ) ) );
                break;
            }
            case OnScale700.ONSCALE700_TYPE: {
                // Every extra is copied unchanged, so the next screen receives the same type,
                // protocol and any other parameters sent here.
                Bundle deviceBundle = getIntent().getExtras();

                Intent i = new Intent( this, ProductManagerNoteActivity.class );

                i.putExtras(deviceBundle);

                startActivity(i);
                // Finishing at once keeps this screen out of the back stack for scales.
                this.finish();
                break;
            }
            case -1:
                this.finish();
            break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Google analytics
        if(mTypeDevice == OnMove200.ONMOVE200_TYPE) {
            gacApplication.onInScreen();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Google analytics
        if(mTypeDevice == OnMove200.ONMOVE200_TYPE) {
            gacApplication.onOutScreen("ONmove pairing: instructions");
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /*****
     * Listener
     *****/
    private final View.OnClickListener relaunchClickListener = new View.OnClickListener() {

        @Override
        public void onClick( View view ) {
            Intent i = new Intent( HelpAppairageActivity.this, PairingProductActivity.class );
            i.putExtra( "PARAM_FIND_NEW_DEVICE_BL", isNewDevice );
            i.putExtra( "PARAM_FIND_DEVICE_TYPE", mTypeDevice );
            i.putExtra( "PARAM_FIND_DEVICE_PROTOCOL", mProtocolName );
            i.putExtra( "PARAM_FIND_DEVICE_CONN", mConnectivityName );
            i.putExtra( "PARAM_FIND_DEVICE_NAME", mName );
            // getStringArrayListExtra returns an ArrayList, so the cast holds for the value read
            // in onCreate; if that value was null, null is passed on.
            i.putStringArrayListExtra( "PARAM_FIND_DEVICE_BROADCAST", (ArrayList<String>) mBroadcast );

            if( nextScreen != -1 )
                i.putExtra( "PARAM_NEXT_SCREEN", nextScreen );

            // PARAM_NEW_DEVICE is always true here, while PARAM_FIND_NEW_DEVICE_BL carries the
            // flag set from the mode.
            i.putExtra( PairingProductActivity.PARAM_NEW_DEVICE, true );

            startActivity( i );
            HelpAppairageActivity.this.finish();
        }
    };



}
