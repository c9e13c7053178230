/*
 * Runs the second Scale 700 pairing step. It shows a looping, control-less YouTube video in the
 * shared step template instead of its image. onCreate reads the screen mode and the device fields
 * from the extras, and the button starts PairingProductActivity with those fields copied key by
 * key plus the new-device flags. Player setup is asynchronous. On success the video is cued,
 * played once loaded and replayed on end. On failure the player shows a recovery dialog, after
 * which onActivityResult initializes it again, or a toast. Back reopens step 1 with the received
 * extras.
 */
package com.pririlio.onconnect;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pririlio.onconnect.utils.ui.OpenButton;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import java.util.ArrayList;
import java.util.List;

public class HelpAppairageStep2Activity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {


    /**
     * The same key is passed to the player both in onCreate and after a recovery dialog.
     */
    public static final String YOUTUBE_API_KEY = "YOUR_YOUTUBE_API_KEY";

    YouTubePlayerView youtubePlayerView;

    /**
     * This request code links the recovery error dialog to onActivityResult.
     */
    private static final int RECOVERY_REQUEST = 1;

    /**
     * Pairing
     */
    private boolean isNewDevice = false;
    private int mTypeDevice;
    private String mProtocolName;
    private String mConnectivityName;
    private String mName;
    private List<String> mBroadcast;
    /**
     * Holds -1 when absent. It is only put on the next intent when a real value was received.
     */
    private int nextScreen;
    private int modeScreen;

    Bundle extras = null;

    private AnalyticsApplication gacApplication;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_appairage_steps_template);

        gacApplication = (AnalyticsApplication) getApplication();
        gacApplication.getDefaultTracker();


        extras = getIntent().getExtras();
        modeScreen = extras.getInt(HelpAppairageStep1Activity.PARAM_MODE_SCREEN, -1);
        // Only MODE_FIRST_SCAN sets the new-device flag. A missing mode (-1) or any other value
        // keeps the default false, the same as a restart scan.
        switch (modeScreen) {

            case HelpAppairageActivity.MODE_FIRST_SCAN:
                isNewDevice = true;
                break;

            case HelpAppairageActivity.MODE_RESTART_SCAN:
                isNewDevice = false;
                break;
        }

        // Each field is read separately. Absent strings and the broadcast list come back as null
        // and are forwarded as null.
        mTypeDevice = extras.getInt("PARAM_FIND_DEVICE_TYPE", -1);
        mProtocolName = extras.getString("PARAM_FIND_DEVICE_PROTOCOL");
        mConnectivityName = extras.getString("PARAM_FIND_DEVICE_CONN");
        mName = extras.getString("PARAM_FIND_DEVICE_NAME");
        mBroadcast = extras.getStringArrayList("PARAM_FIND_DEVICE_BROADCAST");
        nextScreen = extras.getInt("PARAM_NEXT_SCREEN", -1);

        TextView textViewPairingProcessScale700Title = (TextView) findViewById(R.id.textViewPairingProcessScale700Title);
        TextView textViewPairingProcessScale700SubTitle = (TextView) findViewById(R.id.textViewPairingProcessScale700SubTitle);
        OpenButton btnPairingProcessNextStep = (OpenButton) findViewById(R.id.btnPairingProcessNextStep);
        ImageView imageViewPairingProcessScale700 = (ImageView) findViewById(R.id.imageViewPairingProcessScale700);
        youtubePlayerView = (YouTubePlayerView) findViewById(R.id.ytpvPairingProcessScale700);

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
         * Title and text
         */
        textViewPairingProcessScale700Title.setText(R.string.AppairingScaleStep2Title);
        textViewPairingProcessScale700SubTitle.setText(R.string.AppairingScaleStep2Description);

        // The label resource is parsed as HTML, so any markup in it is shown as styled text.
        btnPairingProcessNextStep.setText(Html.fromHtml(getResources().getString(R.string.AppairingScaleStep2ButtonValidateLine1)));
        // The layout is the same one step 1 uses. Here the image is hidden and the video view
        // takes its place.
        imageViewPairingProcessScale700.setVisibility(View.GONE);
        youtubePlayerView.setVisibility(View.VISIBLE);

        // Initialization completes later through this activity's onInitializationSuccess or
        // onInitializationFailure.
        youtubePlayerView.initialize(YOUTUBE_API_KEY, this);

        if (btnPairingProcessNextStep != null){
            btnPairingProcessNextStep.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent nextIntent = new Intent(HelpAppairageStep2Activity.this, PairingProductActivity.class);
                    nextIntent.putExtra("PARAM_FIND_NEW_DEVICE_BL", isNewDevice);
                    nextIntent.putExtra("PARAM_FIND_DEVICE_TYPE", mTypeDevice);
                    nextIntent.putExtra("PARAM_FIND_DEVICE_PROTOCOL", mProtocolName);
                    nextIntent.putExtra("PARAM_FIND_DEVICE_CONN", mConnectivityName);
                    nextIntent.putExtra("PARAM_FIND_DEVICE_NAME", mName);
                    // mBroadcast came from getStringArrayList, which returns an ArrayList, so the
                    // cast back succeeds.
                    nextIntent.putStringArrayListExtra("PARAM_FIND_DEVICE_BROADCAST", (ArrayList<String>) mBroadcast);

                    // When no next screen was received, the key is left off so the pairing screen
                    // falls back to its own default.
                    if (nextScreen != -1) {
                        nextIntent.putExtra("PARAM_NEXT_SCREEN", nextScreen);
                    }
                    // This flag is always true. The mode-dependent isNewDevice value travels
                    // separately under PARAM_FIND_NEW_DEVICE_BL.
                    nextIntent.putExtra(PairingProductActivity.PARAM_NEW_DEVICE, true);
                    startActivity(nextIntent);
                    // Step 2 leaves the back stack. Going back from pairing has to rebuild the
                    // flow explicitly.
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

        gacApplication.onOutScreen("Scale700 pairing: step2 turn pairing ON");
    }

    @Override
    public void onBackPressed() {

        // Step 1 receives the original extras again and re-checks the device type before showing
        // itself.
        finish();
        Intent previousIntent = new Intent(this, HelpAppairageStep1Activity.class);
        previousIntent.putExtras(extras);
        startActivity(previousIntent);

    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, final YouTubePlayer player,
                                        boolean wasRestored) {
        // A restored player keeps its current video and position, so the video is only cued on a
        // fresh initialization.
        if (!wasRestored) {
            player.cueVideo("RJaVEQrMgc4");
        }
        // The chromeless style shows no player controls. Playback is driven only by the listener
        // below.
        player.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
        player
                .setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {

                    @Override
                    public void onLoading() {
                    }

                    @Override
                    public void onLoaded(String arg0) {
                        // Cueing loads the video without starting it, so playback starts here once
                        // loading finishes.
                        player.play();
                    }

                    @Override
                    public void onAdStarted() {
                    }

                    @Override
                    public void onVideoStarted() {
                    }

                    // Loop the video
                    @Override
                    public void onVideoEnded() {
                        player.play();
                    }

                    @Override
                    public void onError(YouTubePlayer.ErrorReason arg0) {
                    }
                });

    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider,
                                        YouTubeInitializationResult errorReason) {
        // A recoverable error shows the player library's dialog. Its outcome arrives in
        // onActivityResult with RECOVERY_REQUEST.
        if (errorReason.isUserRecoverableError()) {
            errorReason.getErrorDialog(this, RECOVERY_REQUEST).show();
        } else {
            // The format string has no placeholder, so the toast always shows the same fixed text.
            String errorMessage = String.format("Can't read video.", errorReason.toString());
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the recovery dialog's fix, the player is set up again.
        if (requestCode == RECOVERY_REQUEST) {
            // This runs whatever resultCode the dialog returned.
            youtubePlayerView.initialize(YOUTUBE_API_KEY, this);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
