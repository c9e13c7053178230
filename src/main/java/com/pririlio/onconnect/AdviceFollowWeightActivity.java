/*
 * Runs a four-page tutorial in a ViewPager whose Back and Next buttons step through the pages and
 * report the time spent on each one to AnalyticsApplication. Leaving a page sends the out-screen
 * hit for that page's name, then the pager moves and onInScreen restarts the shared timer. The
 * Next label and the visibility of Back are refreshed from the adapter's getCount, so they follow
 * whichever page the pager shows.
 */
package com.pririlio.onconnect;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pririlio.onconnect.pref.PreferenceManager;
import com.pririlio.onconnect.utils.ui.OpenButton;

public class AdviceFollowWeightActivity extends FragmentActivity {

    /**
     * Value a caller can pass under TYPE_SCREEN_PARAM; any non-zero value keeps Back visible on
     * the first page.
     */
    public static final int SCREEN_WITH_BACK = 1;
    public static final String TYPE_SCREEN_PARAM = "TYPE_SCREEN_PARAM";

    /**
     * Must equal the length of gacScreens, because pager positions 0 to 3 index that array
     * directly.
     */
    private static final int NUM_PAGES = 4;

    private OpenButton btBack;
    private OpenButton btnNextStep;

    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;

    private AnalyticsApplication gacApplication;
    private final String[] gacScreens = {
        AnalyticsApplication.PAGE_NAME_SCALE700_TUTORIAL_STEP1,
        AnalyticsApplication.PAGE_NAME_SCALE700_TUTORIAL_STEP2,
        AnalyticsApplication.PAGE_NAME_SCALE700_TUTORIAL_STEP3,
        AnalyticsApplication.PAGE_NAME_SCALE700_TUTORIAL_STEP4
    };


    /**
     * Stays 0 when the intent has no TYPE_SCREEN_PARAM extra, and 0 hides Back on the first page.
     */
    private int typeScreen= 0;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_advice_follow_weight);

        // Google analytics
        gacApplication = (AnalyticsApplication)getApplication();
        gacApplication.getDefaultTracker();
        
        typeScreen = getIntent().getIntExtra(TYPE_SCREEN_PARAM, 0);
        
        btBack = (OpenButton) findViewById(R.id.actionBarRetour);
        if (btBack != null) {
        	btBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Position 0 has no previous page, so Back leaves the tutorial after recording
					// the time for step 1.
					if (mPager.getCurrentItem() == 0) {
						gacApplication.onOutScreen(gacScreens[0]);
						finish();
					} else {
						// The hit for the page being left is sent before the page changes, because
						// afterwards getCurrentItem would return the new position.
						gacApplication.onOutScreen(gacScreens[mPager.getCurrentItem()]);				
						changeStep(mPager.getCurrentItem() - 1);
						gacApplication.onInScreen();
					}
				}
        	});
        }

        btnNextStep = ((OpenButton) findViewById(R.id.btnNextStep));
        btnNextStep.setOnClickListener(uiClickListener);
        
        // Instantiate a ViewPager and a PagerAdapter.
        mPager = (ViewPager) findViewById(R.id.pager);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Starts the unnamed timer, so the time for the shown page runs from when the activity
    	// becomes visible.
    	gacApplication.onInScreen();
    }

    private class ScreenSlidePagerAdapter extends
            FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return ScreenSlidePageFragment.newInstance(position);
        }

        @Override
        public int getCount() {
        	
        	// The buttons are refreshed here because the pager asks for the count when it updates
        	// its pages; this reads mPager, which onCreate assigns before setAdapter.
        	changeTextBtnNextStep();
        	
            return NUM_PAGES;
        }
    }

    private final View.OnClickListener uiClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Position 3 is the last page, so Next finishes; the step 4 hit is still sent, since
			// finish only schedules the close.
			if (mPager.getCurrentItem() == 3) {
				PreferenceManager.getInstance();
                finish();
				gacApplication.onOutScreen(gacScreens[3]);				
			} else {
				gacApplication.onOutScreen(gacScreens[mPager.getCurrentItem()]);				
				changeStep(mPager.getCurrentItem() + 1);
				gacApplication.onInScreen();
			}
		}
	};
	
	public void changeStep(int step) {
		mPager.setCurrentItem(step);
	}

	public void changeTextBtnNextStep() {
		// Back is hidden only when the screen type is 0 and the first page shows; for example,
		// typeScreen 1 on page 0 keeps it visible.
		if (this.typeScreen == 0 && mPager.getCurrentItem() == 0) {
			btBack.setVisibility(View.GONE);
		} else {
			btBack.setVisibility(View.VISIBLE);
		}
		if (mPager.getCurrentItem() == 3) {
			btnNextStep.setText(getString(R.string.BalanceTutorialButtonFinishTitle));
		} else {
			btnNextStep.setText(getString(R.string.BalanceTutorialButtonNextTitle));
		}	
	}	

}
