/*
 * Tests of the prompts Home raises unasked: the scale-rating dialog and the partner app's popup.
 * setUp signs a user in against a fresh ServiceStandIn server, posts a weight, pairs a scale and
 * keeps the PreferenceManager singleton; tearDown closes screens, restores the default locale and
 * stops the server. The rating tests set up each case by recording sync successes and failures
 * through PreferenceManager and by writing the cancel date and count straight into the user's
 * SharedPreferences. They then resume Home and look for a showing PririlioRateDialog. The popup
 * test finds the popup as the latest dialog, checked by its title.
 */
package com.pririlio.onconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pririlio.onconnect.api.GUser;
import com.pririlio.onconnect.dialog.PririlioAlertDialog;
import com.pririlio.onconnect.dialog.PririlioGrowls;
import com.pririlio.onconnect.dialog.PririlioRateDialog;
import com.pririlio.onconnect.pref.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Locale;

import standin.ServiceStandIn;

/** What Home asks of the user on its own: rating the scale, the partner app's popup. */
@RunWith(RobolectricTestRunner.class)
public class HomePromptsTest {

    /**
     * Milliseconds in a day, 86,400,000; the long suffix keeps days * DAY in long arithmetic, so 8
     * days gives 691,200,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private ServiceStandIn server;
    private Locale locale;
    private GUser user;
    private PreferenceManager pref;

    @Before
    public void setUp() throws Exception {
        // The default locale is JVM-wide and one test changes it, so it is saved here and put back
        // in tearDown.
        locale = Locale.getDefault();
        server = ServiceStandIn.start(0);
        user = ScaleHome.signIn(server);
        ScaleHome.postWeight(user);
        ScaleHome.pairScale("V1.07");
        pref = PreferenceManager.getInstance();
    }

    @After
    public void tearDown() {
        ScaleHome.closeAll();
        Locale.setDefault(locale);
        server.stop();
    }

    @Test
    public void fiveSyncsBringTheRatingPromptWhoseOkOpensTheRatingPage() throws Exception {
        // The French locale makes the rating dialog use the French bubble icon checked below.
        Locale.setDefault(Locale.FRANCE);
        syncs(5);
        ScaleHome.openHome();
        Dialog rate = rateDialog();
        assertNotNull(rate);
        // Compares the resource the icon drawable was created from, not the bitmap.
        assertEquals(R.drawable.bubble_fr, shadowOf(((ImageView) rate.findViewById(R.id.icon_dialog)).getDrawable()).getCreatedFromResId());
        rate.findViewById(R.id.btn_ok).performClick();
        assertFalse(rate.isShowing());
        Intent page = Screens.nextStarted(2000);
        assertEquals(WvActivity.class.getName(), page.getComponent().getClassName());
        // The rating page opens in WvActivity with wv_extra 5.
        assertEquals(5, page.getIntExtra("wv_extra", 0));
    }

    @Test
    public void ratingPromptKeepsToItsLimits() throws Exception {
        syncs(4);
        ActivityController<HomeActivity> home = ScaleHome.openHome();
        // Four syncs are below the threshold; the fifth, after a resume, brings the prompt.
        assertNull(rateDialog());
        syncs(1);
        ScaleHome.resume(home);
        rateDialog().findViewById(R.id.btn_cancel).performClick();
        assertNull(rateDialog());
        ScaleHome.resume(home);
        // Resuming again without a new sync must not show the prompt a second time.
        assertNull("once per sync", rateDialog());
        syncs(1);
        ScaleHome.resume(home);
        assertNull("not within a week of a cancel", rateDialog());

        // Backdating the cancel by 8 days clears the one-week wait, so the next sync shows the
        // prompt and this cancel becomes the second.
        cancelledDaysAgo(8);
        syncs(1);
        ScaleHome.resume(home);
        rateDialog().findViewById(R.id.btn_cancel).performClick();
        // Backdated again so the week rule cannot be what hides the prompt; only the two-cancel
        // limit can.
        cancelledDaysAgo(8);
        syncs(1);
        ScaleHome.resume(home);
        assertNull("not after two cancels", rateDialog());

        pref.saveOS700SynchroFailure();
        // Cancel data is cleared so only the failure decides; four syncs then show nothing and the
        // fifth does, so the count restarted at the failure.
        clearCancels();
        syncs(4);
        ScaleHome.resume(home);
        assertNull("a failed sync starts the count again", rateDialog());
        syncs(1);
        ScaleHome.resume(home);
        // Accepting marks the scale rated; five more syncs must not bring the prompt back.
        rateDialog().findViewById(R.id.btn_ok).performClick();
        syncs(5);
        ScaleHome.resume(home);
        assertNull("never again once rated", rateDialog());
    }

    /**
     * Today is past the end of the code's third phase (2022-01-11), so it is in its fourth: on
     * every resume of Home and AuthentActivity the popup shows with its install button only and
     * stays up; after a sync it no longer shows.
     */
    @Test
    public void partnerAppPopupAsTodaysPhaseDecides() throws Exception {
        HomeActivity home = ScaleHome.openHome().get();
        PririlioAlertDialog popup = partnerPopup();
        // In this phase the popup has no cancel button.
        assertEquals(View.GONE, popup.findViewById(R.id.btn_cancel).getVisibility());
        popup.findViewById(R.id.btn_ok).performClick();
        // The install button starts the store intent but leaves the popup up, and back below does
        // not close it either.
        assertTrue(popup.isShowing());
        Intent store = Screens.nextStarted(2000);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("com.android.vending", store.getPackage());
        // The intent targets the store app's package with a details page address.
        assertTrue(store.getDataString().startsWith("https://play.google.com/store/apps/details?id="));
        popup.onBackPressed();
        assertTrue(popup.isShowing());

        // Dialogs before the broadcast; afterwards exactly one more, a growl, must appear, so the
        // popup is not shown a second time.
        int shown = ScaleHome.dialogsOf(home).size();
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("update-home-weight"));
        // The condition is never true, so this only runs the looper for 200 to let the broadcast
        // be handled.
        Screens.runUntil(() -> false, 200);
        assertEquals(shown + 1, ScaleHome.dialogsOf(home).size());
        assertTrue(ScaleHome.dialogsOf(home).get(shown) instanceof PririlioGrowls);

        AuthentActivity authent = Robolectric.buildActivity(AuthentActivity.class).setup().get();
        // A freshly set-up sign-in screen must show exactly one dialog, the popup, which
        // partnerPopup also checks is showing.
        assertEquals(List.of(partnerPopup()), ScaleHome.dialogsOf(authent));
    }

    /** Successful scale syncs, counted as SynchronizeActivity counts them. */
    private void syncs(int count) {
        for (int i = 0; i < count; i++) {
            // Each call records one successful sync.
            pref.saveOS700SynchroSuccess();
        }
    }

    private void cancelledDaysAgo(int days) {
        // Written with commit so the value is on disk before the next resume reads it; the key
        // name must match the one the app uses.
        userPrefs().edit().putLong("OS700_RATE_CANCEL_DATE", System.currentTimeMillis() - days * DAY).commit();
    }

    private void clearCancels() {
        // Removes both the last cancel date and the cancel count, as if the user had never
        // cancelled.
        userPrefs().edit().remove("OS700_RATE_CANCEL_DATE").remove("OS700_RATE_CANCEL_NB").commit();
    }

    private android.content.SharedPreferences userPrefs() {
        // The per-user preference file, named with the user's ldid; it must match the file
        // PreferenceManager writes for this user.
        return RuntimeEnvironment.getApplication().getSharedPreferences("pririlio_preference_" + user.getLdid(), Context.MODE_PRIVATE);
    }

    private static Dialog rateDialog() {
        Dialog latest = null;
        // Shown dialogs are scanned in order and the last matching one wins; isShowing is checked
        // so a dialog already dismissed is not returned, and null means none is open.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof PririlioRateDialog && d.isShowing()) {
                latest = d;
            }
        }
        return latest;
    }

    private static PririlioAlertDialog partnerPopup() {
        Dialog latest = ShadowDialog.getLatestDialog();
        assertTrue(latest.isShowing());
        // The popup is recognised by its title text, then cast to its dialog class.
        assertEquals(latest.getContext().getString(R.string.DKTCPopupTitle), ((TextView) latest.findViewById(R.id.tv_title)).getText().toString());
        return (PririlioAlertDialog) latest;
    }
}
