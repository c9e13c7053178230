/*
 * Settings screen for the Strava link, automatic deletion of activities and the OnMove200 default
 * sport, with two help tooltips. onCreate wires the views and shows the stored defaults; onStart
 * hands any auth code from the launching intent to the shared Strava API and connects; onResume
 * re-verifies the token. setStravaConnection derives the Strava controls from isConnectionValid:
 * when connected the checkbox is visible and ticked and the login button is disabled at half
 * alpha, otherwise the reverse. Unticking the checkbox acts as a disconnect by removing the stored
 * connection data. Each tooltip field is non-null only while its tooltip is shown.
 */
package com.pririlio.onconnect;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatDelegate;

import com.pririlio.onconnect.api.device.OnMove200;
import com.pririlio.onconnect.apiexternal.ExternalAPI;
import com.pririlio.onconnect.apiexternal.ExternalAPIStrava;
import com.pririlio.onconnect.apiexternal.exceptions.ConnectionException;
import com.pririlio.onconnect.application.ONConnectApplication;
import com.pririlio.onconnect.application.SportManager;
import com.pririlio.onconnect.dialog.PririlioSportSelectDialog;
import com.pririlio.onconnect.externalapi.strava.AppAuthStrava;
import com.pririlio.onconnect.pref.PreferenceManager;
import com.pririlio.onconnect.utils.ui.OpenButton;
import com.pririlio.onconnect.utils.ui.OpenImageButton;
import com.pririlio.onconnect.utils.ui.tooltips.ToolTip;
import com.pririlio.onconnect.utils.ui.tooltips.ToolTipRelativeLayout;
import com.pririlio.onconnect.utils.ui.tooltips.ToolTipView;

import java.util.List;

public class PreferenceActivity extends BaseActivity {

    /**
     * Returned by getId as this screen's identifier.
     */
    public static final String KEY_ID = "PreferenceActivity";

    static {
        // Runs once when the class loads, before any instance, letting AppCompat load vector
        // drawables from resources for the whole process.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private CheckBox cbDelete;
    private CheckBox cbStrava;
    private ImageButton btStravaLogin;

    private ToolTipRelativeLayout mToolTipFrameLayout;
    /**
     * Non-null only while the default-sport tooltip is shown; the touch handler, its click
     * listener and the tooltip's own click all set it back to null.
     */
    private ToolTipView mToolTipDefautSport;
    /**
     * Same lifecycle as mToolTipDefautSport, for the deletion tooltip.
     */
    private ToolTipView mToolTipDelete;

    private AnalyticsApplication gacApplication;

    /**
     * Request code matched in onActivityResult against a login result that carries an auth code
     * extra.
     */
    private final static int RQ_STRAVA_LOGIN = 1;
    private ExternalAPI stravaAPI;
    private AppAuthStrava appAuthStrava;

    private OpenImageButton btSportForOnMove200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preference);

        gacApplication = (AnalyticsApplication) getApplication();
        gacApplication.getDefaultTracker();

        stravaAPI = ((ONConnectApplication)getApplication()).getStravaAPI();
        // Listener on the application-wide Strava API object: a successful connection refreshes
        // the Strava controls, while errors are ignored and leave them as they are.
        stravaAPI.setOnConnectionListener(new ExternalAPI.OnConnectionListener() {
            @Override
            public void onSuccess() {
                setStravaConnection();
            }

            @Override
            public void onError(ConnectionException exception) {
            }
        });

        btStravaLogin = (ImageButton) findViewById(R.id.bt_strava_login);
        btStravaLogin.setOnClickListener(loginStravaListener);

        cbStrava = (CheckBox) findViewById(R.id.cbPrefStravaTransfer);
        cbStrava.setOnCheckedChangeListener(cbStravaTransfertListener);

        appAuthStrava = new AppAuthStrava(this, PreferenceActivity.class);

        //Initialisation de la barre du haut avec le bouton de retour
        OpenButton actionBarBt = ((OpenButton) findViewById(R.id.actionBarRetour));
        if (actionBarBt != null) {
            actionBarBt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });
        }

        btSportForOnMove200 = (OpenImageButton) findViewById(R.id.btSportForOnMove200);
        btSportForOnMove200.setOnClickListener(changeSportListener);

        cbDelete = (CheckBox) findViewById(R.id.cbPrefAlwaysDelete);

        //Init tooltips
        mToolTipFrameLayout = (ToolTipRelativeLayout) findViewById(R.id.activity_main_tooltipframelayout);
        // Each touch on the tooltip layer closes at most one tooltip, the default-sport one first;
        // it returns true only when something was closed, so other touches are not consumed.
        mToolTipFrameLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent motion) {
                if (mToolTipDefautSport != null) {
                    mToolTipDefautSport.remove();
                    mToolTipDefautSport = null;
                    return true;
                } else if (mToolTipDelete != null) {
                    mToolTipDelete.remove();
                    mToolTipDelete = null;
                    return true;
                } else {
                    return false;
                }
            }
        });
        RelativeLayout rlToolTipDefautSport = (RelativeLayout) findViewById(R.id.rl_imToolTipDefautSport);
        RelativeLayout rlToolTipDelete = (RelativeLayout) findViewById(R.id.rl_imToolTipDelete);
        rlToolTipDefautSport.setOnClickListener(toolTipDefautSportListener);
        rlToolTipDelete.setOnClickListener(toolTipDeleteListener);

        // The stored default sport id is resolved through SportManager; with no matching sport the
        // button shows the generic choice title and no image. Either way the result is mirrored
        // into SportManager's selected sport.
        int idSport = PreferenceManager.getInstance().getDefautSportId(OnMove200.ONMOVE200_TYPE);
        SportManager.Sport cSport = SportManager.getInstance().getSportById(idSport);
        if (cSport != null) {
            btSportForOnMove200.setTitle(getResources().getString(cSport.idRessName));
            btSportForOnMove200.setImNormal(getResources().getDrawable(cSport.idDrawableNormal));
            btSportForOnMove200.setImPressed(getResources().getDrawable(cSport.idDrawablePressed));
            SportManager.getInstance().setSelectedSport(cSport);
        } else {
            btSportForOnMove200.setTitle(getResources().getString(R.string.ButtonChoiceSport));
            btSportForOnMove200.setImNormal(null);
            SportManager.getInstance().setSelectedSport(null);
        }
        // The title and images set above reach the view through refreshUI.
        btSportForOnMove200.refreshUI();

        // The box is set before its listener is attached at the end of onCreate, so the initial
        // state does not write preferences back.
        if (PreferenceManager.getInstance().isDeleteAuto()) {
            cbDelete.setChecked(true);
        } else {
            cbDelete.setChecked(false);
        }

        cbDelete.setOnCheckedChangeListener(cbDeleteChangeListener);
    }

    protected String getId() {
        return KEY_ID;
    }

    private final CompoundButton.OnCheckedChangeListener cbDeleteChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Writes only when the new state differs from the stored one, and sets
            // remember-my-choice and delete-auto to the same value.
            if (isChecked != PreferenceManager.getInstance().isDeleteAuto()) {
                PreferenceManager.getInstance().setRememberMyChoice(isChecked);
                PreferenceManager.getInstance().setDeleteAuto(isChecked);
            }
        }
    };
    private final CompoundButton.OnCheckedChangeListener cbStravaTransfertListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Ticked means connected, so login is disabled and dimmed. Unticked re-enables login,
            // hides the box and deletes the stored connection data. setChecked(false) in
            // setStravaConnection also fires this listener when the box was ticked.
            if (isChecked) {
                btStravaLogin.setEnabled(false);
                btStravaLogin.setAlpha(0.5f);
            } else {
                btStravaLogin.setEnabled(true);
                btStravaLogin.setAlpha(1);

                // reset del'UI et des données en cas de déconnexion
                cbStrava.setVisibility(View.INVISIBLE);
                stravaAPI.removeConnectionData();
            }
        }
    };
    private final View.OnClickListener loginStravaListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The login flow starts and this screen closes; the returned auth code is later read
            // from the launching intent in onStart.
            appAuthStrava.startLoginStrava();
            finish();
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        // on récupère l'auth code renvoyé par AppAuth pour initialiser la connexion de strava
        String authCode = appAuthStrava.getAuthCode(getIntent());
        ((ExternalAPIStrava)stravaAPI).setAuthCode(authCode);
        stravaAPI.connect();
    }

    @Override
    protected void onResume() {
        super.onResume();
        gacApplication.onInScreen();

        // The token is checked on each resume; any failure resets the controls to the logged-out
        // state, with the box's listener detached so the stored connection data is kept.
        stravaAPI.verifyToken(new ExternalAPI.OnConnectionListener() {
            @Override
            public void onSuccess() {
                setStravaConnection();
            }

            @Override
            public void onError(ConnectionException exception) {
                cbStrava.setOnCheckedChangeListener(null);
                cbStrava.setChecked(false);
                cbStrava.setOnCheckedChangeListener(cbStravaTransfertListener);
                cbStrava.setVisibility(View.INVISIBLE);
                btStravaLogin.setEnabled(true);
                btStravaLogin.setAlpha(1);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Screen name reported to analytics on leaving, paired with onInScreen in onResume.
        gacApplication.onOutScreen("ONmove preferences");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // appAuthStrava lives as long as the activity and is disposed only here.
        appAuthStrava.dispose();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Needs the matching request code, RESULT_OK and a non-null intent; the code is read from
        // a string extra and set before connect, with a listener equivalent to the one in
        // onCreate.
        if (requestCode == RQ_STRAVA_LOGIN && resultCode == RESULT_OK && intent != null) {
            String authCode = intent.getStringExtra("StravaLoginActivity.RESULT_CODE");
            if (stravaAPI != null) {
                ((ExternalAPIStrava)stravaAPI).setAuthCode(authCode);
                stravaAPI.setOnConnectionListener(new ExternalAPI.OnConnectionListener() {
                    @Override
                    public void onSuccess() {
                        setStravaConnection();
                    }

                    @Override
                    public void onError(ConnectionException exception) {
                    }
                });
                stravaAPI.connect();
            }
        }
    }

    /**
     * A null API leaves the controls untouched; otherwise both control states follow
     * isConnectionValid alone.
     */
    private void setStravaConnection() {
        if (stravaAPI != null) {
            boolean isSynchronized = stravaAPI.isConnectionValid();
            Log.d("Preferences", "StraveAPI connected : " + isSynchronized);
            if (isSynchronized) {
                cbStrava.setVisibility(View.VISIBLE);
                cbStrava.setChecked(true);
                btStravaLogin.setEnabled(false);
                btStravaLogin.setAlpha(0.5f);
            } else {
                cbStrava.setChecked(false);
                cbStrava.setVisibility(View.INVISIBLE);
                btStravaLogin.setEnabled(true);
                btStravaLogin.setAlpha(1);
            }
        }
    }

    private final View.OnClickListener changeSportListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The selection is read when the dialog is dismissed; a null selection, such as
            // closing without choosing, changes nothing.
            PririlioSportSelectDialog pririlioSportSelectDialog = new PririlioSportSelectDialog(PreferenceActivity.this);
            pririlioSportSelectDialog.showDefaultSportSelect();
            pririlioSportSelectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    SportManager.Sport cSport = pririlioSportSelectDialog.getSelectedSport();

                    if (cSport != null) {
                        btSportForOnMove200.setTitle(getResources().getString(cSport.idRessName));
                        btSportForOnMove200.setImNormal(getResources().getDrawable(cSport.idDrawableNormal));
                        btSportForOnMove200.setImPressed(getResources().getDrawable(cSport.idDrawablePressed));
                        btSportForOnMove200.refreshUI();

                        // A sport chosen as default is added to the user's preferred sports if it
                        // is not already listed, so it then appears among them.
                        List<Integer> lSport = PreferenceManager.getInstance().getPreferedSport(PreferenceActivity.this, getCurrentUser());
                        boolean isPrefered = false;
                        for (Integer cIdSport : lSport) {
                            if (cIdSport == cSport.id) {
                                isPrefered = true;
                            }
                        }
                        if (!isPrefered) {
                            PreferenceManager.getInstance().addNewSportPrefered(cSport.id);
                        }

                        // Saved under the OnMove200 type, the same key PairingActivity fills with
                        // a default when it is -1.
                        PreferenceManager.getInstance().setDefautSportId(OnMove200.ONMOVE200_TYPE, cSport.id);
                    }
                }
            });
        }
    };

    private final View.OnClickListener toolTipDefautSportListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicking toggles the tooltip: it is shown when hidden and removed when shown;
            // clicking the tooltip itself only clears the field.
            if (mToolTipDefautSport == null) {
                mToolTipDefautSport = mToolTipFrameLayout.showToolTipForView(new ToolTip()
                        .withText(R.string.PreferencesSportHelp)
                        .withColor(getResources().getColor(R.color.grey2))
                        .withShadow(false), findViewById(R.id.imToolTipDefautSport));
                mToolTipDefautSport.setOnToolTipViewClickedListener(new ToolTipView.OnToolTipViewClickedListener() {
                    @Override
                    public void onToolTipViewClicked(ToolTipView toolTipView) {
                        mToolTipDefautSport = null;
                    }
                });
            } else {
                mToolTipDefautSport.remove();
                mToolTipDefautSport = null;
            }
        }
    };

    private final View.OnClickListener toolTipDeleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same toggle as the default-sport tooltip, for the deletion help text.
            if (mToolTipDelete == null) {
                mToolTipDelete = mToolTipFrameLayout.showToolTipForView(new ToolTip()
                        .withText(R.string.PreferencesActivitiesHelp)
                        .withColor(getResources().getColor(R.color.grey2))
                        .withShadow(false), findViewById(R.id.imToolTipDelete));
                mToolTipDelete.setOnToolTipViewClickedListener(new ToolTipView.OnToolTipViewClickedListener() {
                    @Override
                    public void onToolTipViewClicked(ToolTipView toolTipView) {
                        mToolTipDelete = null;
                    }
                });
            } else {
                mToolTipDelete.remove();
                mToolTipDelete = null;
            }
        }
    };
}
