/*
 * Works out which of four phases the app is in by comparing the clock with three fixed end
 * timestamps, then shows or skips an alert dialog for that phase. getInstance runs init again on
 * every call, so the stored phase follows the clock. The two display methods read that phase
 * together with two preferences, a first-launch flag and a last-display timestamp, and write them
 * back when they show a dialog. getIntent builds a view intent that opens a store page in the
 * market app.
 */
package com.pririlio.onconnect.service;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.pririlio.onconnect.api.utils.Log;
import com.pririlio.onconnect.dialog.PririlioAlertDialog;
import com.pririlio.onconnect.pref.PreferenceManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DKTCAlertService {

    private final static String TAG = DKTCAlertService.class.getSimpleName();

    private static final String END_PHASE_01 = "2020-12-10T23:59:59";
    private static final String END_PHASE_02 = "2020-12-21T23:59:59";
    private static final String END_PHASE_03 = "2022-01-11T23:59:59";

    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * Used by init to parse the phase ends, and by displayDKTCPopup both to write and to read the
     * last-display preference, so the stored string always follows this pattern.
     */
    private static final SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);

    private static DKTCAlertService instance = null;

    /**
     * Starts as OUT_PHASE. init overwrites it only when one of its branches matches, so a parse
     * failure keeps the previous value.
     */
    private Phases phase = Phases.OUT_PHASE;

    public interface OnShowPopup {
        void onShow();
    }

    /**
     * PHASE_02 gets a dialog only through displayPopupAfterSync, and OUT_PHASE gets none from
     * either display method.
     */
    private enum Phases {
        PHASE_01,
        PHASE_02,
        PHASE_03,
        PHASE_04,
        OUT_PHASE
    }

    private DKTCAlertService() {
        init();
    }

    public static DKTCAlertService getInstance() {
        if (instance == null) {
            instance = new DKTCAlertService();
        }
        // init runs again for an existing instance, so a long-lived singleton moves to the next
        // phase once the clock crosses a boundary. On first creation it runs twice.
        instance.init();
        return instance;
    }

    /**
     * The end strings are parsed in the default time zone and compared with now in order: before
     * the first end gives PHASE_01, between the first and second PHASE_02, between the second and
     * third PHASE_03, and after the third PHASE_04.
     */
    private void init() {
        try {
            Calendar currentDate = Calendar.getInstance();
            Calendar end01 = Calendar.getInstance();
            end01.setTime(formatter.parse(END_PHASE_01));
            Calendar end02 = Calendar.getInstance();
            end02.setTime(formatter.parse(END_PHASE_02));
            Calendar end03 = Calendar.getInstance();
            end03.setTime(formatter.parse(END_PHASE_03));
            if (currentDate.before(end01)) {
                phase = Phases.PHASE_01;
            } else if (currentDate.after(end01) && currentDate.before(end02)) {
                phase = Phases.PHASE_02;
            } else if (currentDate.after(end02) && currentDate.before(end03)) {
                phase = Phases.PHASE_03;
            } else if (currentDate.after(end03)) {
                phase = Phases.PHASE_04;
            }
        } catch (ParseException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * The first-launch flag is read before any write below, so a PHASE_01 popup shows once until
     * that preference is reset. In PHASE_03 it shows once a day, and in PHASE_04 on every call,
     * regardless of the flag.
     */
    public void displayDKTCPopup(Activity activity, OnShowPopup onShowPopup, View.OnClickListener yesClickListener, View.OnClickListener annulClickListener) {
        boolean firstPopup = PreferenceManager.getInstance().getPopupFirstLaunch();
        String lastDate = PreferenceManager.getInstance().getDKTCPopupLastDisplay();
        boolean shownToday = false;
        // A missing last-display value leaves shownToday false, so PHASE_03 shows the dialog.
        if (lastDate != null) {
            try {
                Calendar currentDate = Calendar.getInstance();
                String curDate = formatter.format(currentDate.getTime());
                Calendar lastDayPopup = Calendar.getInstance();
                lastDayPopup.setTime(formatter.parse(lastDate));
                // A popup already shown on the same day is not shown again in PHASE_03.
                if ((currentDate.get(Calendar.YEAR) == lastDayPopup.get(Calendar.YEAR)) && (currentDate.get(Calendar.MONTH) == lastDayPopup.get(Calendar.MONTH))) {
                    // Reached only when year and month match. For example, last shown on the 5th
                    // and now the 5th of the same month gives true.
                    int lastCDay = lastDayPopup.get(Calendar.DAY_OF_MONTH);
                    int curCDay = currentDate.get(Calendar.DAY_OF_MONTH);
                    shownToday = lastCDay == curCDay;
                }
            } catch (ParseException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        PririlioAlertDialog alertDialog = new PririlioAlertDialog(activity);
        // PHASE_02 and OUT_PHASE match neither branch, so nothing is shown here.
        if ((phase == Phases.PHASE_01 && !firstPopup) || (phase == Phases.PHASE_03 && !shownToday)) {
            // Both preferences are written before the dialog shows, so later calls see it as
            // already displayed.
            PreferenceManager.getInstance().setPopupFirstLaunch(true);
            String date = formatter.format(Calendar.getInstance().getTime());
            PreferenceManager.getInstance().setDKTCPopupLastDisplay(date);
            // Only the cancel path is wrapped to dismiss the dialog first. The yes listener is
            // passed through unchanged.
            alertDialog.showDKTCAppPopup(false, yesClickListener::onClick, v -> {
                alertDialog.dismiss();
                annulClickListener.onClick(v);
            });
            onShowPopup.onShow();
        } else if (phase == Phases.PHASE_04) {
            PreferenceManager.getInstance().setPopupFirstLaunch(true);
            // The last-display date is not written in PHASE_04, and neither listener is wrapped
            // with a dismiss here.
            alertDialog.showDKTCAppPopup(true, yesClickListener::onClick, annulClickListener::onClick);
            onShowPopup.onShow();
        }
    }

    /**
     * Shows a dialog on every call in PHASE_01 or PHASE_02, with no daily or first-launch check.
     * Both buttons dismiss the dialog before calling their listener.
     */
    public void displayPopupAfterSync(Activity activity, OnShowPopup onShowPopup, View.OnClickListener yesClickListener, View.OnClickListener annulClickListener) {
        if (phase == Phases.PHASE_01 || phase == Phases.PHASE_02) {
            PririlioAlertDialog alertDialog = new PririlioAlertDialog(activity);
            PreferenceManager.getInstance().setPopupFirstLaunch(true);
            alertDialog.showDKTCAppPopup(false, v -> {
                alertDialog.dismiss();
                yesClickListener.onClick(v);
            }, v -> {
                alertDialog.dismiss();
                annulClickListener.onClick(v);
            });
            onShowPopup.onShow();
        }
    }

    public Intent getIntent() {
        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
        marketIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.decathlon.decathlonconnect"));
        // setPackage restricts the intent to the market app package, so starting it needs that
        // package installed.
        marketIntent.setPackage("com.android.vending");
        return marketIntent;
    }
}
