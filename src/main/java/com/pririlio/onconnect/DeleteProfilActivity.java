/*
 * Lets the user pick which of up to eight profile slots on an OnScale700-type scale to replace
 * during pairing. onResume resets the inherited connection parameters and loads the current
 * device, device info and user from the application. It then reveals one button for each profile
 * that OnScale700Manager holds. A tap goes through uiClickListener to deleteProfil, which saves
 * the chosen slot in preferences and on the user, then opens the step-5 pairing screen with a
 * replace flag. Back instead drops the last device, disconnects and returns to product selection.
 */
package com.pririlio.onconnect;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pririlio.onconnect.api.GProfil;
import com.pririlio.onconnect.api.GUser;
import com.pririlio.onconnect.api.device.OnScale700;
import com.pririlio.onconnect.application.ONConnectApplication;
import com.pririlio.onconnect.application.OnScale700Manager;
import com.pririlio.onconnect.pref.PreferenceManager;
import com.pririlio.onconnect.utils.ui.OpenButton;

import java.util.Iterator;
import java.util.Map;

public class DeleteProfilActivity extends ConnectedActivity {

    /**
     * The eight profile buttons map one-to-one to scale slots 1 to 8. They start with the
     * visibility the layout gives them, and onResume only ever makes them visible.
     */
    private OpenButton btBack;
    private OpenButton btnProfil1;
    private OpenButton btnProfil2;
    private OpenButton btnProfil3;
    private OpenButton btnProfil4;
    private OpenButton btnProfil5;
    private OpenButton btnProfil6;
    private OpenButton btnProfil7;
    private OpenButton btnProfil8;

    /**
     * The current user from the application, set in onResume; deleteProfil writes the chosen slot
     * into it and saves it.
     */
    private GUser mUser;
    private AnalyticsApplication gacApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_delete_profil);

        //Google Analytics
        gacApplication = (AnalyticsApplication) getApplication();
        gacApplication.getDefaultTracker();

        btBack = (OpenButton) findViewById(R.id.actionBarRetour);

        // BACK
        if (btBack != null) {
            btBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    onBackPressed();
                }
            });
        }
        // Buttons
        btnProfil1 = (OpenButton) findViewById(R.id.btnProfil1);
        btnProfil2 = (OpenButton) findViewById(R.id.btnProfil2);
        btnProfil3 = (OpenButton) findViewById(R.id.btnProfil3);
        btnProfil4 = (OpenButton) findViewById(R.id.btnProfil4);
        btnProfil5 = (OpenButton) findViewById(R.id.btnProfil5);
        btnProfil6 = (OpenButton) findViewById(R.id.btnProfil6);
        btnProfil7 = (OpenButton) findViewById(R.id.btnProfil7);
        btnProfil8 = (OpenButton) findViewById(R.id.btnProfil8);

        // uiClickListener is a field initializer, so it is already built when onCreate runs, even
        // though it is declared further down.
        btnProfil1.setOnClickListener(uiClickListener);
        btnProfil2.setOnClickListener(uiClickListener);
        btnProfil3.setOnClickListener(uiClickListener);
        btnProfil4.setOnClickListener(uiClickListener);
        btnProfil5.setOnClickListener(uiClickListener);
        btnProfil6.setOnClickListener(uiClickListener);
        btnProfil7.setOnClickListener(uiClickListener);
        btnProfil8.setOnClickListener(uiClickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Google analytics
        gacApplication.onInScreen();

        // Paramètres
        isNewDevice = true;                                // Nouveau produit ?
        mNextScreen = 2;                                   // Ecran suivant
        removeDeviceOnError = true;                        // Si besoin de supprimer le produit
        mType = OnScale700.ONSCALE700_TYPE;
        mProtocolName = "BLE_OnScale700";
        mConnectivityName = "BLE";

        // Appareil courant
        mDevice = ((ONConnectApplication) getApplication()).getCurrentDevice();
        // Registers the inherited listener on the current device's connection each time the screen
        // comes back to the foreground.
        mDevice.getConnection().setDeviceListener(mDeviceListener);
        mDeviceInfo = ((ONConnectApplication) getApplication()).getCurrentDeviceInfo();
        mUser = ((ONConnectApplication) getApplication()).getCurrentUser();

        // Load profils
        final Map<String, GProfil> profils = OnScale700Manager.getInstance().getProfils();
        // Each map key is a slot number as text, and Integer.parseInt turns "03" into 3, so that
        // entry fills btnProfil3 with "P3 - " plus its username. A key that is not numeric throws
        // NumberFormatException. A number outside 1 to 8 matches no case and is skipped. This loop
        // only shows buttons; it hides none.
        Iterator<Map.Entry<String, GProfil>> it = profils.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<String, GProfil> pairs = it.next();
            switch(Integer.parseInt(pairs.getKey())) {
                case 1:
                    btnProfil1.setText("P1 - " + pairs.getValue().getUsername());
                    btnProfil1.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    btnProfil2.setText("P2 - " + pairs.getValue().getUsername());
                    btnProfil2.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    btnProfil3.setText("P3 - " + pairs.getValue().getUsername());
                    btnProfil3.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    btnProfil4.setText("P4 - " + pairs.getValue().getUsername());
                    btnProfil4.setVisibility(View.VISIBLE);
                    break;
                case 5:
                    btnProfil5.setText("P5 - " + pairs.getValue().getUsername());
                    btnProfil5.setVisibility(View.VISIBLE);
                    break;
                case 6:
                    btnProfil6.setText("P6 - " + pairs.getValue().getUsername());
                    btnProfil6.setVisibility(View.VISIBLE);
                    break;
                case 7:
                    btnProfil7.setText("P7 - " + pairs.getValue().getUsername());
                    btnProfil7.setVisibility(View.VISIBLE);
                    break;
                case 8:
                    btnProfil8.setText("P8 - " + pairs.getValue().getUsername());
                    btnProfil8.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Google analytics
        gacApplication.onOutScreen("Scale700 pairing: erase profil");
    }

    /**
     * Left empty: ready, connect, connected, connecting and error events cause nothing on this
     * screen.
     */
    @Override
    protected void onReady() {

    }

    @Override
    protected void onConnect() {

    }

    @Override
    protected void onConnected() {

    }

    @Override
    protected void onConnecting() {

    }

    @Override
    protected void onDisconnect() {
        // A disconnect is the only connection event this screen reacts to.
        showDeviceConnectProblem();
    }

    @Override
    protected void onError(int err, String msg) {

    }

    /**
     * Capture les évènements boutons
     */
    private final View.OnClickListener uiClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Views are matched by identity. Each button sends its slot as a two-digit string, so
            // button 5 sends "05", together with its current text turned into a String.
            if (view == btnProfil1) {
                deleteProfil("01", btnProfil1.getText()+"");
            } else if (view == btnProfil2) {
                deleteProfil("02", btnProfil2.getText()+"");
            } else if (view == btnProfil3) {
                deleteProfil("03", btnProfil3.getText()+"");
            } else if (view == btnProfil4) {
                deleteProfil("04", btnProfil4.getText()+"");
            } else if (view == btnProfil5) {
                deleteProfil("05", btnProfil5.getText()+"");
            } else if (view == btnProfil6) {
                deleteProfil("06", btnProfil6.getText()+"");
            } else if (view == btnProfil7) {
                deleteProfil("07", btnProfil7.getText()+"");
            } else if (view == btnProfil8) {
                deleteProfil("08", btnProfil8.getText()+"");
            }
        }
    };

    /**
     * Remplace le profil sélectionné
     * @param numProfile numéro du profil sur la balance
     * @param label libellé du bouton
     */
    private void deleteProfil(String numProfile, String label) {

        // On enregistre le profil dans les préférences
        PreferenceManager.getInstance().saveOnScaleProfilUser(numProfile);

        // On met à jour l'utilisateur  (et l'appareil)
        mUser.setProfil(numProfile);
        // Runs after the slot has been written to preferences and set on the user, so the saved
        // user carries the new slot.
        saveUserInformation(mUser);

        // On lance le nouvel appariement
        Intent i = new Intent(this, HelpAppairageStep5Activity.class);
        // IS_REPLACING_PROFIL tells the step-5 screen that this is a replacement, and the slot
        // travels under the "profil" key in the same two-digit form.
        i.putExtra(HelpAppairageStep5Activity.IS_REPLACING_PROFIL, true);
        i.putExtra("profil", numProfile);

        startActivity(i);
        // Finishing removes this screen from the back stack, so leaving step 5 does not return to
        // the slot chooser.
        this.finish();
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, the pairing in progress is abandoned: the last device
        // is removed, the connection is closed, product selection opens, and this screen finishes.
        super.onBackPressed();

        removeLastDevice();
        disconnect(null);
        startActivity(new Intent(this, SelectProductActivity.class));
        finish();
    }
}
