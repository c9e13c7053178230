/*
 * Shows the sessions read from the connected watch and passes them on for upload. onCreate copies
 * the session headers held by ActivityManager into mListActivity and overwrites each header's
 * sport id. SeanceAdapter draws that same list as rows. The transfer button then parcels the list
 * to the upload screen. onResume rebinds the application's current device and sets the listener on
 * its connection, so connection events reach this screen's callbacks. Only onDisconnect acts on
 * them.
 */
package com.pririlio.onconnect;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pririlio.onconnect.api.activity.GActivity;
import com.pririlio.onconnect.api.activity.GActivityHeader;
import com.pririlio.onconnect.api.device.OnMove200;
import com.pririlio.onconnect.api.utils.TimeUtils;
import com.pririlio.onconnect.application.ActivityManager;
import com.pririlio.onconnect.application.ONConnectApplication;
import com.pririlio.onconnect.application.SportManager;
import com.pririlio.onconnect.pref.PreferenceManager;
import com.pririlio.onconnect.utils.AdapterUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Sessions found on the connected watch (the headers PairingProductActivity read into
 * ActivityManager); the transfer button hands them all to UploadSceanceActivity. Leaving the
 * screen any other way disconnects the watch and goes home.
 */
public class ListSeanceActivity extends ConnectedActivity {

	private AnalyticsApplication gacApplication;
	private ArrayList<GActivity> mListActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_seance);

		gacApplication = (AnalyticsApplication) getApplication();
		gacApplication.getDefaultTracker();

		List<GActivity> headers = ActivityManager.getInstance().getListGActivity();
		// The ArrayList copy feeds both the adapter and putParcelableArrayListExtra, which needs
		// an ArrayList. A null list from ActivityManager becomes an empty list, so the code below
		// never sees null. The copy holds the same GActivity objects, so the sport ids set below
		// also change the headers ActivityManager holds.
		mListActivity = headers == null ? new ArrayList<GActivity>() : new ArrayList<>(headers);
		// The watch's own sport number is no LinkData sport: its sessions take the sport chosen
		// for the watch in the preferences.
		int sportId = PreferenceManager.getInstance().getDefautSportId(OnMove200.ONMOVE200_TYPE);
		for (GActivity activity : mListActivity) {
			activity.getActivityheader().setSportId(sportId);
		}

		ListView lvListSeance = (ListView) findViewById(R.id.lvListSeance);
		lvListSeance.setAdapter(new SeanceAdapter());

		View btnTransfer = findViewById(R.id.btnTransferSeance);
		// With no session, the empty notice appears and the button is disabled. The click listener
		// is still attached but cannot fire while the button is disabled.
		if (mListActivity.isEmpty()) {
			findViewById(R.id.tvListSeanceEmpty).setVisibility(View.VISIBLE);
			btnTransfer.setEnabled(false);
		}
		btnTransfer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ListSeanceActivity.this, UploadSceanceActivity.class);
				// mListActivity is the same list the adapter shows, so the upload screen receives
				// exactly the rows on screen, with the sport ids already replaced.
				intent.putParcelableArrayListExtra(UploadSceanceActivity.EXTRA_LIST_ACTIVITY, mListActivity);
				startActivity(intent);
				// Finishing here means going back from the upload screen does not return to this
				// list.
				finish();
			}
		});

		findViewById(R.id.actionBarRetour).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back arrow goes through onBackPressed, so it leaves the same way as the
				// system back key.
				onBackPressed();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		gacApplication.onInScreen();

		// Same device set-up as the transfer screen, so a lost connection can be retried
		// towards this list (next screen 8).
		mNextScreen = 8;
		// The device is looked up again on every resume, so the listener is always on the
		// application's current device.
		ONConnectApplication application = (ONConnectApplication) getApplication();
		mDevice = application.getCurrentDevice();
		mDeviceInfo = application.getCurrentDeviceInfo();
		mType = mDevice.getType();
		mDevice.getConnection().setDeviceListener(mDeviceListener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		gacApplication.onOutScreen(AnalyticsApplication.PAGE_NAME_ONMOVE_LIST_ACTIVITIES_FOUND);
	}

	@Override
	public void onBackPressed() {
		goHomeScreen();
	}

	@Override
	protected void onDisconnect() {
		// A lost connection shows the device problem screen. The other connection callbacks are
		// left empty here.
		showDeviceConnectProblem();
	}

	@Override
	protected void onError(int type, String message) {
	}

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

	/**
	 * One row per session: sport icon, date, distance, duration.
	 */
	private class SeanceAdapter extends ArrayAdapter<GActivity> {

		SeanceAdapter() {
			// The adapter wraps mListActivity itself rather than a copy.
			super(ListSeanceActivity.this, R.layout.item_list_seance, mListActivity);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// A recycled row is reused and only a missing one is inflated. Every field below is
			// then rewritten so no value from an earlier session stays.
			if (row == null) {
				row = LayoutInflater.from(getContext()).inflate(R.layout.item_list_seance, parent, false);
			}
			GActivityHeader header = getItem(position).getActivityheader();
			SportManager.Sport sport = SportManager.getInstance().getSportById(header.getSportId());
			ImageView ivIconSport = (ImageView) row.findViewById(R.id.ivIconSport);
			// An unknown sport id clears the icon, so a recycled row does not keep the previous
			// session's icon.
			if (sport != null) {
				ivIconSport.setImageResource(sport.idDrawableNormal);
			} else {
				ivIconSport.setImageDrawable(null);
			}
			((TextView) row.findViewById(R.id.tvDate)).setText(TimeUtils.dateDayInLetter.format(header.getDate()));
			((TextView) row.findViewById(R.id.tvDistance)).setText(AdapterUtil.distanceToKm(header.getDistance()));
			((TextView) row.findViewById(R.id.tvTime)).setText(AdapterUtil.durationToString(header.getDuration()));
			return row;
		}
	}
}
