/*
 * Builds the left navigation drawer's menu and ties it to the host NavigationActivity.
 * onCreateView inflates the buttons, marks the one matching the host's getId and shows the user's
 * first name. The host must then call setUp to attach an ActionBarDrawerToggle to its
 * DrawerLayout. A button click closes the drawer and opens the chosen screen unless it is already
 * shown, and the four web pages also need a network. The host is then finished unless it is the
 * home screen, and disconnect clears the user, access token and WebView session cookies before
 * leaving.
 */
package com.pririlio.onconnect;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.pririlio.onconnect.api.GUser;
import com.pririlio.onconnect.api.device.OnMove200;
import com.pririlio.onconnect.application.ONConnectApplication;
import com.pririlio.onconnect.dialog.PririlioAlertDialog;
import com.pririlio.onconnect.pref.PreferenceManager;
import com.pririlio.onconnect.utils.NetworkUtils;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerLeftFragment extends Fragment {

    private static final String LOG_TAG = "NavigationDrawerLeftFragment";

    /**
     * Created in setUp; onConfigurationChanged and onOptionsItemSelected call it without a null
     * check, so setUp must run before them.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    private DrawerLayout mDrawerLayout;

    /**
     * Holds the inflated layout at first, then is replaced in setUp by the fragment's view looked
     * up in the activity; isDrawerOpen passes it to the DrawerLayout.
     */
    private View view;

    private final int mCurrentSelectedPosition = 0;

    private Button bt_home;
    private Button bt_activity;
    private Button bt_stats;
    private Button bt_community;
    private Button bt_fitness;
    private Button bt_preferency;
    private Button bt_account;
    private Button bt_disconnect;

    private TextView tv_name;
    /**
     * Kept in a field so the dialog's own click listener can reach it to dismiss it.
     */
    private PririlioAlertDialog connectErrorDialog;

    public NavigationDrawerLeftFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Indicate that this fragment would like to influence the set of actions in the action bar.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        PreferenceManager preferenceManager = PreferenceManager.getInstance();
        // Preferences are loaded here, before loadUserPref and the default sport id are used
        // below.
        preferenceManager.load(getActivity());
        view = inflater.inflate(R.layout.fragment_left_navigation_drawer, container, false);

        bt_home = (Button) view.findViewById(R.id.bt_home);
        bt_home.setOnClickListener(uiClickListener);

        bt_activity = (Button) view.findViewById(R.id.bt_activity);
        bt_activity.setOnClickListener(uiClickListener);

        bt_stats = (Button) view.findViewById(R.id.bt_stats);
        bt_stats.setOnClickListener(uiClickListener);

        bt_community = (Button) view.findViewById(R.id.bt_community);
        bt_community.setOnClickListener(uiClickListener);

        bt_fitness = (Button) view.findViewById(R.id.bt_fitness);
        bt_fitness.setOnClickListener(uiClickListener);

        bt_preferency = (Button) view.findViewById(R.id.bt_preferency);
        bt_preferency.setOnClickListener(uiClickListener);

        bt_account = (Button) view.findViewById(R.id.bt_account);
        bt_account.setOnClickListener(uiClickListener);

        bt_disconnect = (Button) view.findViewById(R.id.bt_disconnect);
        bt_disconnect.setOnClickListener(uiClickListener);

        tv_name = (TextView) view.findViewById(R.id.tv_name);

        // The host must be a NavigationActivity. Its id picks the button to mark, so "STATS"
        // selects bt_stats, and an id matching none of these leaves every button unselected.
        String id = ((NavigationActivity) this.getActivity()).getId();

        if (id.equals("HomeActivity")) {
            bt_home.setSelected(true);
        } else if (id.equals("TrainingActivity")) {
            bt_activity.setSelected(true);
        } else if (id.equals("STATS")) {
            bt_stats.setSelected(true);
        } else if (id.equals("COMMUNAUTE")) {
            bt_community.setSelected(true);
        } else if (id.equals("MYBODY")) {
            bt_fitness.setSelected(true);
        } else if (id.equals("SelectProductActivity")) {
            bt_preferency.setSelected(true);
        } else if (id.equals("ACCOUNT")) {
            bt_account.setSelected(true);
        }

        if (tv_name != null) {
            /* Loading name */
            GUser user = ((ONConnectApplication) getActivity().getApplication()).getCurrentUser();
            if (user != null) {
                preferenceManager.loadUserPref(getActivity().getApplicationContext(), user);

                // The code treats -1 as "no default sport" for the OnMove200 and writes
                // ONMOVE200_DEFAULT_SPORT_ID in its place.
                if (preferenceManager.getDefautSportId(OnMove200.ONMOVE200_TYPE) == -1) {
                    preferenceManager.setDefautSportId(OnMove200.ONMOVE200_TYPE, OnMove200.ONMOVE200_DEFAULT_SPORT_ID);
                }

                String name = user.getFirstName();
                // A user with no first name leaves tv_name at its layout text.
                if (name != null) {
                    tv_name.setText(name + " !");
                }
            }
        }
        return view;
    }

    /**
     * Called after a new screen is started; it finishes the host except on HomeActivity, which
     * stays in the back stack beneath the new screen.
     */
    public void closeScreen() {
        String id = ((NavigationActivity) this.getActivity()).getId();
        if (!id.equals("HomeActivity")) {
            this.getActivity().finish();
        }
    }

    /**
     * Returns false and shows an internet error dialog when there is no connection, and the caller
     * then starts nothing.
     */
    private boolean checkNetworkConnected() {
        if (!NetworkUtils.isConnected(getActivity())) {
            connectErrorDialog = new PririlioAlertDialog(getActivity());
            connectErrorDialog.showInternetError(new View.OnClickListener() {
                public void onClick(View v) {
                    connectErrorDialog.dismiss();
                }
            });
            return false;
        }
        return true;
    }

    private final View.OnClickListener uiClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            // The drawer closes on any click, even when the chosen screen is already showing or
            // the network check fails.
            closeDrawer();
            String id = ((NavigationActivity) NavigationDrawerLeftFragment.this.getActivity()).getId();
            String compareId;
            // Set only when a new activity was started, so the host is finished only in that case.
            boolean isClose = false;

            if (view == bt_home) {
                compareId = "HomeActivity";
                if (!id.equals(compareId)) {
                    Intent intent = new Intent(NavigationDrawerLeftFragment.this.getActivity(), HomeActivity.class);
                    startActivity(intent);
                    isClose = true;
                }
            } else if (view == bt_activity) {
                compareId = "TrainingActivity";
                if (!id.equals(compareId)) {
                    // Every destination other than home and product selection requires a network;
                    // without one the dialog shows and isClose stays false.
                    if (checkNetworkConnected()) {
                        Intent intent = new Intent(NavigationDrawerLeftFragment.this.getActivity(), UpdateTrainingActivity.class);
                        startActivity(intent);
                        isClose = true;
                    }
                }
            } else if (view == bt_stats) {
                compareId = "STATS";
                if (!id.equals(compareId)) {
                    if (checkNetworkConnected()) {
                        // Stats, community, body and account all open WvActivity, told apart by
                        // the value under WV_EXTRA.
                        Intent intent = new Intent(NavigationDrawerLeftFragment.this.getActivity(), WvActivity.class);
                        intent.putExtra(WvActivity.WV_EXTRA, WvActivity.WV_STATS);
                        startActivity(intent);
                        isClose = true;
                    }
                }
            } else if (view == bt_community) {
                compareId = "COMMUNAUTE";
                if (!id.equals(compareId)) {
                    if (checkNetworkConnected()) {
                        Intent intent = new Intent(NavigationDrawerLeftFragment.this.getActivity(), WvActivity.class);
                        intent.putExtra(WvActivity.WV_EXTRA, WvActivity.WV_COMMUNAUTE);
                        startActivity(intent);
                        isClose = true;
                    }
                }
            } else if (view == bt_fitness) {
                compareId = "MYBODY";
                if (!id.equals(compareId)) {
                    if (checkNetworkConnected()) {
                        Intent intent = new Intent(NavigationDrawerLeftFragment.this.getActivity(), WvActivity.class);
                        intent.putExtra(WvActivity.WV_EXTRA, WvActivity.WV_MY_BODY);
                        startActivity(intent);
                        isClose = true;
                    }
                }
            } else if (view == bt_preferency) {
                compareId = "SelectProductActivity";
                if (!id.equals(compareId)) {
                    Intent intent = new Intent(NavigationDrawerLeftFragment.this.getActivity(), SelectProductActivity.class);
                    startActivity(intent);
                    isClose = true;
                }
            } else if (view == bt_account) {
                compareId = "ACCOUNT";
                if (!id.equals(compareId)) {
                    if (checkNetworkConnected()) {
                        Intent intent = new Intent(NavigationDrawerLeftFragment.this.getActivity(), WvActivity.class);
                        intent.putExtra(WvActivity.WV_EXTRA, WvActivity.WV_ACCOUNT);
                        startActivity(intent);
                        isClose = true;
                    }
                }
            } else if (view == bt_disconnect) {
                // Disconnect starts its own screen and finishes the host itself, so isClose is not
                // set.
                launchDisconnect();
            }
            if (isClose) {
                closeScreen();
            }
        }
    };

    /**
     * Clears the logged-in user and access token and removes WebView session cookies. From
     * HomeActivity it then goes to AuthentActivity, and from any other screen to HomeActivity with
     * "disconnect" set to true. The host finishes in both cases.
     */
    public void launchDisconnect() {
        ((ONConnectApplication) getActivity().getApplication()).setUser(null);
        PreferenceManager.getInstance().setPririlioAccessToken(null);

        String id = ((NavigationActivity) NavigationDrawerLeftFragment.this.getActivity()).getId();

        // clear WebView session cookies
        CookieSyncManager.createInstance(getActivity().getApplication());
        CookieManager cm = CookieManager.getInstance();
        cm.removeSessionCookie();

        Intent intent;
        if (id.equals("HomeActivity")) {
            intent = new Intent(getActivity(), AuthentActivity.class);
        } else {
            intent = new Intent(getActivity(), HomeActivity.class);
            intent.putExtra("disconnect", true);
        }
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * Users of this fragment must call this method to set up the navigation
     * drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's
     *                     layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // Swaps the inflated view for the fragment's view in the host layout, which isDrawerOpen
        // later checks.
        view = getActivity().findViewById(fragmentId);

        mDrawerLayout = drawerLayout;
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), /*
         * host Activity
         */
                mDrawerLayout, /* DrawerLayout object */
                R.string.navigation_drawer_open, /* "open drawer" description for accessibility */
                R.string.navigation_drawer_close /* "close drawer" description for accessibility */
        ) {
            // Resetting the slide offset to 0 after closing keeps the toggle icon in its closed
            // form. The menu is refreshed only while the fragment is still added, since
            // getActivity is needed for it.
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                super.onDrawerSlide(drawerView, 0);
                if (!isAdded()) {
                    return;
                }
                getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerSlide(View v, float offset) {
                // Any real drawer view forwards offset 0, so the toggle icon does not animate as
                // the drawer moves; only a null view passes the true offset.
                if (v != null) {
                    super.onDrawerSlide(v, 0);
                } else {
                    super.onDrawerSlide(v, offset);
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Opening also forces offset 0, so the icon looks the same whether the drawer is
                // open or closed.
                super.onDrawerOpened(drawerView);
                super.onDrawerSlide(drawerView, 0);
                if (!isAdded()) {
                    return;
                }

                getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };

        // Defer code dependent on restoration of previous instance state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        mDrawerLayout.addDrawerListener(mDrawerToggle);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // mDrawerToggle must already exist, so setUp has to run before any configuration change
        // reaches this fragment.
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The null check covers menu creation before setUp has set the DrawerLayout.
        if (mDrawerLayout != null && isDrawerOpen()) {
            showGlobalContextActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the toggle take the home button tap that opens or closes the drawer before normal
        // menu handling.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showGlobalContextActionBar() {
    }

    private ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    public ActionBarDrawerToggle getmDrawerToggle() {
        return mDrawerToggle;
    }

    public void setmDrawerToggle(ActionBarDrawerToggle mDrawerToggle) {
        this.mDrawerToggle = mDrawerToggle;
    }

    public boolean isDrawerOpen() {
        // Returns false before setUp, while no DrawerLayout is set.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(view);
    }

    public void closeDrawer() {
        // Needs setUp to have set mDrawerLayout; it closes the drawer on the start side, the side
        // setUp gave its shadow.
        mDrawerLayout.closeDrawer(Gravity.START);
    }

    protected boolean dismissFromResume;

    public void openDrawer() {
        // HomeActivity and HomeChoiceDeviceActivity each have their tooltip dismissed before the
        // drawer opens over them.
        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) this.getActivity()).dismissTooltip();
        }

        if (getActivity() instanceof HomeChoiceDeviceActivity) {
            ((HomeChoiceDeviceActivity) this.getActivity()).dismissTooltip();
        }
        mDrawerLayout.openDrawer(Gravity.START);
    }
}
