/*
 * Shows the failure screen after a device search during pairing or synchronisation finds nothing,
 * and offers the ways out for that case. onCreate reads the device description and a screen mode
 * from the launching intent, and initScreen uses them to pick the product image and which buttons
 * are shown, with their labels and click listeners. The listeners relaunch pairing through
 * launchAppairage, open a help or synchronisation screen with the same device data, compose a
 * support mail, or leave for the home or training screen. onResume records a pairing-failure
 * event, and onPause reports leaving the screen with a label chosen by device type and whether the
 * device was new.
 */
package com.pririlio.onconnect;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririlio.onconnect.api.device.DeviceFactory;
import com.pririlio.onconnect.api.device.OnMove200;
import com.pririlio.onconnect.api.device.OnScale700;
import com.pririlio.onconnect.api.utils.Log;
import com.pririlio.onconnect.utils.FabricUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Ecran produit non trouvé lors de l'appairage / de la synchronisation
 * Modes d'affichage :
 *  APPAIRAGE : 6
 *  APPAIRAGE ONCONNECT : 11
 *  SYNCHRO : 13
 *  SYNCHRO 1ere pesee : 16
 *  SYNCHRO pas 1ere pesee : 17
 **/
public class ProductNotFoundActivity extends PairingActivity {

    //APPAIRAGE
    private Button btRelaunchScan, btAideAppairage, lnkAnnuler, lnkReplaceProduct;

    /**
     * Set in onCreate from the application object; onResume and onPause use it for analytics, so
     * it must be assigned before either runs.
     */
    private AnalyticsApplication gacApplication;
    private View separatorButtonProductNotFound;
    /**
     * Read from PARAM_FIND_NEW_DEVICE_BL and passed only to launchAppairage; the separate
     * is_realNewDevice below only picks the analytics label in onPause.
     */
    private boolean isNewDevice;
    private TextView tvTitle;
    /**
     * Device data from the launching intent; the help listener forwards these values unchanged so
     * the next screen can search for the same device again.
     */
    private List<String> mBroadcast;
    private String mProtocolName, mConnectivityName, mName, mDeviceName;
    private ImageView imProduct;
    private boolean is_realNewDevice;

    /**
     * Defaults to -1 when the extra is missing, in which case no device switch in this class
     * matches and the type-specific branches are skipped.
     */
    private int mTypeDevice;
    /**
     * Chooses the button layout in initScreen; only 6, 11, 13, 16 and 17 are handled, and any
     * other value leaves the buttons with their layout defaults and no listeners.
     */
    private int mTypeScreen;

    /**
     * ACTION_SENDTO with a bare mailto: URI limits the chooser to mail apps; the resolveActivity
     * check keeps startActivity from throwing when no such app is installed.
     */
    private final View.OnClickListener onClickSupport = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //Activation Mail
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@helpdesk.example"});

            if (intent.resolveActivity(getPackageManager()) != null)
                startActivity(Intent.createChooser(intent, null));
        }
    };

    /**
     * Wired only in mode 13; finishing after the start keeps this screen out of the back stack.
     */
    private final View.OnClickListener onClickCancel = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(ProductNotFoundActivity.this, UpdateTrainingActivity.class);
            startActivity(intent);
            finish();
        }
    };

    /**
     * Used by the cancel link in modes 6, 11, 16 and 17 and by the back key.
     */
    private final View.OnClickListener onClickHome = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(ProductNotFoundActivity.this, HomeActivity.class);
            startActivity(intent);
            finish();
        }
    };

    /**
     * Relaunches the search with connectivity, protocol and name fixed per device type rather than
     * taken from the intent; PARAM_NEXT_SCREEN is passed on with -1 when absent, and the screen
     * finishes even when the type matches neither case.
     */
    private final View.OnClickListener onClickRelaunchScan = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mTypeDevice == OnMove200.ONMOVE200_TYPE) {
                detectNewProduct(OnMove200.ONMOVE200_TYPE, "BLE", "BLE_V3", "ONmove", OnMove200.ONMOVE200_BROADCAST, getIntent().getIntExtra("PARAM_NEXT_SCREEN", -1));
            }
            else if (mTypeDevice == OnScale700.ONSCALE700_TYPE) {
                detectNewProduct(OnScale700.ONSCALE700_TYPE, "BLE", "BLE_OnScale700", "Scale 700", OnScale700.ONSCALE700_BROADCAST, getIntent().getIntExtra("PARAM_NEXT_SCREEN",-1));
            }

            finish();
        }
    };

    /**
     * Wired only in mode 17; it does not finish, so pressing back in the synchronisation screen
     * returns here.
     */
    private final View.OnClickListener onClickFirstWeightInstruction = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //Activation synchronisation Onscale700
            Intent intent = new Intent(ProductNotFoundActivity.this, SynchronizeActivity.class);
            intent.putExtra(SynchronizeActivity.PARAM_MODE_SCREEN, SynchronizeActivity.MODE_NOT_FIRST_WEIGHT);
            startActivity(intent);
        }
    };

    /**
     * Wired in modes 6 and 16; the help screen depends on the device type and receives every
     * device value so it can restart detection itself.
     */
    private final View.OnClickListener onClickLireInstruction = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //Activation des instructions
            Intent intent = null;
            switch (mTypeDevice) {
                case OnMove200.ONMOVE200_TYPE:
                    intent = new Intent(ProductNotFoundActivity.this, HelpAppairageActivity.class);
                    break;
                case OnScale700.ONSCALE700_TYPE:
                    intent = new Intent(ProductNotFoundActivity.this, HelpAppairageStep1Activity.class);
                    break;
            }

            //synchro 1ere pesee
            if(mTypeScreen == 16){
                // Mode 16 maps to help mode 1 and every other caller, which here is only mode 6,
                // maps to help mode 2.
                intent.putExtra("PARAM_MODE_SCREEN", 1);
            }
            //sinon
            else{
                intent.putExtra("PARAM_MODE_SCREEN", 2);
            }

            intent.putExtra("PARAM_FIND_DEVICE_TYPE", mTypeDevice);
            intent.putExtra("PARAM_FIND_DEVICE_PROTOCOL", mProtocolName);
            intent.putExtra("PARAM_FIND_DEVICE_CONN", mConnectivityName);
            intent.putExtra("PARAM_FIND_DEVICE_NAME", mName);
            // mBroadcast came from getStringArrayListExtra, which returns an ArrayList, so the
            // cast holds for intent-supplied values.
            intent.putStringArrayListExtra("PARAM_FIND_DEVICE_BROADCAST", (ArrayList<String>) mBroadcast);
            intent.putExtra("PARAM_NEXT_SCREEN", getIntent().getIntExtra("PARAM_NEXT_SCREEN", -1));
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_not_found);

        // Tracker accessible
        gacApplication = (AnalyticsApplication) this.getApplication();
        // The returned tracker is discarded; the call only makes sure it is obtained before
        // onResume sends events.
        gacApplication.getDefaultTracker();
        // Uses the key defined by PairingProductActivity, unlike the literal keys read below.
        is_realNewDevice = (this.getIntent().getBooleanExtra(PairingProductActivity.PARAM_NEW_DEVICE, false));
        //Mode d'affichage selon la provenance
        mTypeScreen = 1;
        //APPAIRAGE
        lnkAnnuler = (Button) findViewById(R.id.lnkAnnuler);
        btRelaunchScan = (Button) findViewById(R.id.btRelaunchScan);
        btAideAppairage = (Button) findViewById(R.id.btAideAppairage);
        lnkReplaceProduct = (Button) findViewById(R.id.lnkReplaceProduct);
        separatorButtonProductNotFound = findViewById(R.id.separatorButtonProductNotFound);
        tvTitle = (TextView) findViewById(R.id.tv_info_box);
        imProduct = (ImageView) findViewById(R.id.imProduct);
        // Récupération des données du device non/mal trouvé
        mTypeDevice = this.getIntent().getIntExtra("PARAM_FIND_DEVICE_TYPE", -1);
        mName = this.getIntent().getStringExtra("PARAM_FIND_DEVICE_NAME");
        mBroadcast = this.getIntent().getStringArrayListExtra("PARAM_FIND_DEVICE_BROADCAST");
        mProtocolName = this.getIntent().getStringExtra("PARAM_FIND_DEVICE_PROTOCOL");
        mConnectivityName = this.getIntent().getStringExtra("PARAM_FIND_DEVICE_CONN");
        isNewDevice = this.getIntent().getBooleanExtra("PARAM_FIND_NEW_DEVICE_BL", false);
        // Replaces the value 1 set earlier; a missing extra gives -1.
        mTypeScreen = this.getIntent().getIntExtra("PARAM_MODE_SCREEN", -1);
        if(mTypeScreen == -1){
            // A missing mode is only logged and the screen still opens.
            Log.e("ProductNotFoundActivity : Mode non pr\u00ef\u00bf\u00bdvu : "+mTypeScreen);
        }

        // The readable device name becomes the argument of the title format in initScreen.
        mDeviceName = DeviceFactory.getDeviceNameFromType(mTypeDevice);

        // Must run after every intent value is read, since it switches on mTypeDevice and
        // mTypeScreen and formats mDeviceName.
        initScreen();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Répertorie un événement FAILURE
        gacApplication.onCustomEvent(mName, AnalyticsApplication.EventActions.PAIRING_FAILURE, null, null);
        // These calls run on every resume, so coming back from a help or synchronisation screen
        // records another failure event.
        gacApplication.onInScreen();

        // Fabric
        FabricUtils.onCustomEvent(mName, FabricUtils.Metrics.PAIRING_FAILURE, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Device types other than the two handled send no out-of-screen event.
        switch (mTypeDevice) {
            case OnMove200.ONMOVE200_TYPE:
                if(is_realNewDevice){
                    gacApplication.onOutScreen("ONmove pairing: detection device failed");
                }else{
                    gacApplication.onOutScreen("ONmove synchro: research failed");
                }
                break;
            case OnScale700.ONSCALE700_TYPE:
                if(is_realNewDevice){
                    gacApplication.onOutScreen("Scale700 pairing: detection device failed");
                }else{
                    gacApplication.onOutScreen("Scale700 synchro: get weight failed");
                }
                break;
        }
    }

    private void initScreen() {
        tvTitle.setText(getString(R.string.AppairingFailedNotDetectedTitle, mDeviceName));

        // Only the two handled device types get a product image; others keep the layout's image.
        switch (mTypeDevice) {
            case OnMove200.ONMOVE200_TYPE:
                imProduct.setImageResource(R.drawable.s6_pasproduit);
                break;
            case OnScale700.ONSCALE700_TYPE:
                imProduct.setImageResource(R.drawable.ic_s16_produit_pas_trouve);
                break;
        }

        // For example, mode 13 shows only the relaunch button and a Cancel link leading to
        // UpdateTrainingActivity, while mode 17 shows all four controls.
        switch (mTypeScreen) {
            case 6:
                lnkAnnuler.setText(R.string.ButtonHome);
                btRelaunchScan.setText(R.string.AppairingFailedReloadButtonSearch);
                btAideAppairage.setText(R.string.AppairingFailedInstructionButton);
                // Restart recherche du produit
                btRelaunchScan.setOnClickListener(onClickRelaunchScan);
                // Affichage des instructions
                btAideAppairage.setOnClickListener(onClickLireInstruction);
                lnkAnnuler.setOnClickListener(onClickHome);
                lnkReplaceProduct.setVisibility(View.GONE);
                // findViewById returns null when the inflated layout has no such view, so the
                // separator is hidden only when present.
                if(separatorButtonProductNotFound!=null){
                    separatorButtonProductNotFound.setVisibility(View.GONE);
                }
                break;
            case 11:
                lnkAnnuler.setText(R.string.ButtonHome);
                btRelaunchScan.setText(R.string.AppairingFailedReloadButtonSearch);
                btAideAppairage.setVisibility(View.GONE);
                lnkReplaceProduct.setVisibility(View.GONE);
                if(separatorButtonProductNotFound!=null){
                    separatorButtonProductNotFound.setVisibility(View.GONE);
                }
                // Restart recherche du produit
                btRelaunchScan.setOnClickListener(onClickRelaunchScan);
                lnkAnnuler.setOnClickListener(onClickHome);
                break;
            case 13:
                lnkAnnuler.setText(R.string.ButtonCancel);
                btRelaunchScan.setText(R.string.AppairingFailedReloadButtonSearch);
                btAideAppairage.setVisibility(View.GONE);
                lnkReplaceProduct.setVisibility(View.GONE);
                if(separatorButtonProductNotFound!=null){
                    separatorButtonProductNotFound.setVisibility(View.GONE);
                }
                // Restart recherche du produit
                btRelaunchScan.setOnClickListener(onClickRelaunchScan);
                lnkAnnuler.setOnClickListener(onClickCancel);
                break;
            // Here the relaunch button is hidden and the help button takes the detect label but
            // opens instructions with help mode 1; the separator is left visible.
            case 16:
                lnkAnnuler.setText(R.string.ButtonHome);
                btRelaunchScan.setVisibility(View.GONE);
                btAideAppairage.setText(R.string.AppairingFailedReloadButtonDetect);
                lnkReplaceProduct.setText(R.string.AppairingFailedSupportButton);
                // Affichage Instruction d'allumage à la 1ere pesee
                btAideAppairage.setOnClickListener(onClickLireInstruction);
                //Activation Mail
                lnkReplaceProduct.setOnClickListener(onClickSupport);
                lnkAnnuler.setOnClickListener(onClickHome);
                break;
            // The detect-labelled button relaunches the search directly, while the instruction
            // button goes to synchronisation in not-first-weight mode.
            case 17:
                lnkAnnuler.setText(R.string.ButtonHome);
                btRelaunchScan.setText(R.string.AppairingFailedReloadButtonDetect);
                btAideAppairage.setText(R.string.AppairingFailedReadInstructionButton);
                lnkReplaceProduct.setText(R.string.AppairingFailedSupportButton);
                // Restart recherche du produit
                btRelaunchScan.setOnClickListener(onClickRelaunchScan);
                // Affichage Instruction de la première pesée
                btAideAppairage.setOnClickListener(onClickFirstWeightInstruction);
                //Activation Mail
                lnkReplaceProduct.setOnClickListener(onClickSupport);
                lnkAnnuler.setOnClickListener(onClickHome);
                break;
        }
    }

    /**
     * The screen is finished after the launch, and the stored-device check is skipped.
     */
    private void detectNewProduct(int type, String connectivity, String protocol, String name, List<String> broadcast, int nextScreen) {
        // Appairage
        launchAppairage(name, broadcast, type, connectivity, protocol, nextScreen, isNewDevice, true, false);
    }

    @Override
    public void onBackPressed() {
        // Back behaves like the home link, so it opens HomeActivity and finishes instead of
        // returning to the previous screen.
        onClickHome.onClick(lnkAnnuler);
    }
}
