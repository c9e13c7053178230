/*
 * Drives the scale's help screens under Robolectric, with a new ServiceStandIn server for each
 * test. ScaleHome puts the app into a signed-in state with a paired scale before any screen opens.
 * Each test clicks through from a home screen. It takes each started Intent with
 * Screens.nextStarted, opens it with Screens.open, and checks what the next screen shows or what
 * its Intent carries. tearDown closes the homes that ScaleHome opened before it stops the server.
 */
package com.pririlio.onconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayerView;
import com.pririlio.onconnect.api.device.GDeviceInfo;
import com.pririlio.onconnect.api.device.OnMove200;
import com.pririlio.onconnect.api.device.OnScale700;
import com.pririlio.onconnect.pref.PreferenceManager;
import com.pririlio.onconnect.utils.ZendeskUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.ServiceStandIn;

/** The scale's help screen and what it opens. */
@RunWith(RobolectricTestRunner.class)
public class ScaleHelpTest {

    private ServiceStandIn server;

    @Before
    public void setUp() {
        // A new server is started for each test; ScaleHome.signIn points the app's config at its
        // baseUrl and registers the account there.
        server = ServiceStandIn.start(0);
    }

    @After
    public void tearDown() {
        // Pauses, stops and destroys every screen opened through ScaleHome.open or openHome, then
        // empties that list, before the server stops.
        ScaleHome.closeAll();
        server.stop();
    }

    @Test
    public void helpFromHomeShowsFirmwareTutorialPagesAndLinks() throws Exception {
        // postWeight posts five measures for the user that signIn returns and waits until all
        // succeed, so Home has measures to load.
        ScaleHome.postWeight(ScaleHome.signIn(server));
        // The firmware saved here is the text that the help screen's tv_firmware must show.
        ScaleHome.pairScale("V1.07");
        // get() is reached only after ScaleHome.measured has seen the home's loading progress bar
        // go.
        HomeActivity home = ScaleHome.openHome().get();
        home.findViewById(R.id.btHelpScale700).performClick();
        GlobalHelpActivity help = Screens.open(Screens.nextStarted(2000));
        assertEquals("Scale software version: V1.07", ((TextView) help.findViewById(R.id.tv_firmware)).getText().toString());

        help.findViewById(R.id.ib_tutoriel).performClick();
        AdviceFollowWeightActivity tutorial = Screens.open(Screens.nextStarted(2000));
        ViewPager pager = tutorial.findViewById(R.id.pager);
        TextView next = tutorial.findViewById(R.id.btnNextStep);
        // There is one dot per tutorial page, and on page p only dots[p] may show the selected
        // bullet; for example, on page 2 only ivBp3 does.
        int[] dots = {R.id.ivBp1, R.id.ivBp2, R.id.ivBp3, R.id.ivBp4};
        for (int page = 0; page < 4; page++) {
            assertEquals(page, pager.getCurrentItem());
            // instantiateItem returns the fragment for this page, and its view holds that page's
            // own dots.
            View shown = ((Fragment) ((PagerAdapter) pager.getAdapter()).instantiateItem(pager, page)).getView();
            for (int dot = 0; dot < 4; dot++) {
                Drawable drawable = ((ImageView) shown.findViewById(dots[dot])).getDrawable();
                // A dot with no drawable counts as not selected, so the check gives false instead
                // of throwing.
                assertEquals(dot == page, drawable != null && shadowOf(drawable).getCreatedFromResId() == R.drawable.ic_bulletpoint_selected);
            }
            // The button reads Next on pages 0 to 2 and Finish on page 3; the click on Finish is
            // what finishes the tutorial.
            assertEquals(page == 3 ? "Finish" : "Next", next.getText().toString());
            next.performClick();
            // The condition never holds, so the call lasts up to its limit of 300 and lets the
            // pager move before the next round reads getCurrentItem.
            Screens.runUntil(() -> false, 300);
        }
        assertTrue(tutorial.isFinishing());

        help.findViewById(R.id.ib_notice).performClick();
        // The default of 0 makes a missing wv_extra fail this check.
        assertEquals(7, Screens.nextStarted(2000).getIntExtra("wv_extra", 0));
        help.findViewById(R.id.ib_videos).performClick();
        Intent videos = Screens.nextStarted(2000);
        assertEquals(WvBackActivity.class.getName(), videos.getComponent().getClassName());
        assertEquals(5, videos.getIntExtra("wv_extra", 0));

        help.findViewById(R.id.btApropos).performClick();
        // getLatestDialog is read right after each click, so each check sees the dialog that click
        // opened.
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals("About", ((TextView) about.findViewById(R.id.tv_global_title)).getText().toString());
        assertEquals(help.getString(R.string.LightboxAboutText), ((TextView) about.findViewById(R.id.tv_info)).getText().toString());
        about.findViewById(R.id.btn_close).performClick();
        assertFalse(about.isShowing());
        help.findViewById(R.id.btMentionsLegales).performClick();
        Dialog legal = ShadowDialog.getLatestDialog();
        // The legal box uses the same tv_info view id as the about box, filled with its own text.
        assertEquals(help.getString(R.string.LightboxLegalText), ((TextView) legal.findViewById(R.id.tv_info)).getText().toString());
    }

    @Test
    public void supportSendsAMailHoldingIdentityDevicesAndLocation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registers an activity that resolves SENDTO with a mailto scheme in the default category,
        // so the package manager has an app for the help mail.
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, mailto);
        ScaleHome.postWeight(ScaleHome.signIn(server));
        ScaleHome.pairScale("V1.07");
        // This watch is saved under key 2000, next to the scale that pairScale saves under 2001,
        // and gives the mail its Watch line.
        GDeviceInfo watch = new GDeviceInfo();
        watch.setDeviceBroadcast(OnMove200.ONMOVE200_BROADCAST);
        watch.setDeviceName("ONmove 220");
        watch.setSerialNumber("W220-0007");
        watch.setFirmwareVersion("252");
        PreferenceManager.getInstance().saveLastDevice(2000, watch);
        ZendeskUtils.getInstance().setLocation("12 Rue Nationale, 59000 Lille");
        // The scale's title on Home opens the scale's own home; opening it through ScaleHome.open
        // lets closeAll close it too.
        ScaleHome.openHome().get().findViewById(R.id.rlTitleOnScale700).performClick();
        HomeChoiceDeviceActivity scaleHome = ScaleHome.open(HomeChoiceDeviceActivity.class, Screens.nextStarted(2000)).get();
        Screens.waitUntil(() -> scaleHome.findViewById(R.id.loadingProgressBar).getVisibility() == View.GONE, 10000);
        scaleHome.findViewById(R.id.btHelpScale700).performClick();
        GlobalHelpActivity help = Screens.open(Screens.nextStarted(2000));
        help.findViewById(R.id.btnHelp).performClick();

        // The help button starts a chooser that holds the mail intent in EXTRA_INTENT.
        Intent chooser = Screens.nextStarted(2000);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:", email.getDataString());
        // Each line ends in a newline. Name and email come from signIn, the watch from the values
        // above, the scale from pairScale's name, serial and firmware, and last the location.
        assertEquals("Name: Ann Lee\nEmail: ann@example.org\nWatch: ONmove 220, serial W220-0007, firmware 252\n"
                + "Scale: 01257B Scale 700, serial S700-0042, firmware V1.07\n"
                + "Location: 12 Rue Nationale, 59000 Lille\n", email.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void pairingVideoPlaysInALoopAndAFailureShowsItsDialog() throws Exception {
        // PARAM_NEXT_SCREEN 2 given here must come back on the search intent below.
        Intent pairScale = new Intent(RuntimeEnvironment.getApplication(), HelpAppairageActivity.class)
                .putExtra("PARAM_FIND_DEVICE_TYPE", 2001)
                .putExtra("PARAM_FIND_DEVICE_PROTOCOL", "BLE_OnScale700")
                .putExtra("PARAM_FIND_DEVICE_CONN", "BLE")
                .putExtra("PARAM_FIND_DEVICE_NAME", "Scale 700")
                .putStringArrayListExtra("PARAM_FIND_DEVICE_BROADCAST", new ArrayList<>(OnScale700.ONSCALE700_BROADCAST))
                .putExtra("PARAM_NEXT_SCREEN", 2)
                .putExtra("PARAM_MODE_SCREEN", 1);
        Screens.open(pairScale);
        Screens.open(Screens.nextStarted(2000)).findViewById(R.id.btnPairingProcessNextStep).performClick();
        Screens.open(Screens.nextStarted(2000)).findViewById(R.id.btnPairingProcessNextStep).performClick();
        // Step two's intent is kept so the same screen can be opened again with the player set to
        // fail.
        Intent stepTwo = Screens.nextStarted(2000);
        HelpAppairageStep2Activity step = Screens.open(stepTwo);
        YouTubePlayerView video = step.findViewById(R.id.ytpvPairingProcessScale700);
        Screens.waitUntil(() -> video.player != null && video.player.calls.contains("play"), 2000);
        assertEquals(List.of("cueVideo RJaVEQrMgc4", "setPlayerStyle CHROMELESS", "play"), video.player.calls);
        // Ending the video adds a second play to the recorded calls, so the video loops.
        video.player.listener.onVideoEnded();
        assertEquals(List.of("cueVideo RJaVEQrMgc4", "setPlayerStyle CHROMELESS", "play", "play"), video.player.calls);

        step.findViewById(R.id.btnPairingProcessNextStep).performClick();
        Intent search = Screens.nextStarted(2000);
        assertEquals(PairingProductActivity.class.getName(), search.getComponent().getClassName());
        assertTrue(search.getBooleanExtra("PARAM_FIND_NEW_DEVICE_BL", false));
        assertEquals(2, search.getIntExtra("PARAM_NEXT_SCREEN", -1));

        // The static failure applies to the next player set up; the finally block clears it so
        // later tests get a working player.
        YouTubePlayerView.sInitializationFailure = YouTubeInitializationResult.SERVICE_MISSING;
        try {
            HelpAppairageStep2Activity failed = Screens.open(stepTwo);
            Screens.runUntil(() -> false, 300);
            // When setup fails, no player is set on the view and a dialog is shown instead.
            assertNull(((YouTubePlayerView) failed.findViewById(R.id.ytpvPairingProcessScale700)).player);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            YouTubePlayerView.sInitializationFailure = null;
        }
    }
}
