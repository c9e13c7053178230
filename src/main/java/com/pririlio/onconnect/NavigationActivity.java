/*
 * Base for screens that host the left navigation drawer. Subclasses call the two-argument onCreate
 * with a layout that holds the drawer_layout DrawerLayout and the left_navigation_drawer fragment.
 * getId names the screen, and NavigationDrawerLeftFragment reads it to highlight its button and to
 * skip a destination already showing.
 */
package com.pririlio.onconnect;

import android.os.Bundle;
import android.view.Gravity;

import androidx.appcompat.app.ActionBar;
import androidx.drawerlayout.widget.DrawerLayout;

public class NavigationActivity extends BaseActivity {

    public static final String KEY_ID = "NavigationActivity";

    protected NavigationDrawerLeftFragment mNavigationDrawerLeftFragment;

    protected void onCreate(Bundle savedInstanceState, int layout) {
        super.onCreate(savedInstanceState);

        setContentView(layout);

        // The support action bar must exist here, since it is used without a null check.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        mNavigationDrawerLeftFragment = (NavigationDrawerLeftFragment) getSupportFragmentManager().findFragmentById(R.id.left_navigation_drawer);

        DrawerLayout drawerLayoutLeft = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayoutLeft.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        mNavigationDrawerLeftFragment.setUp(R.id.left_navigation_drawer, drawerLayoutLeft);

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mNavigationDrawerLeftFragment != null) {
            // Runs after state restoration so the toggle icon matches whether the drawer was left
            // open.
            mNavigationDrawerLeftFragment.getmDrawerToggle().syncState();
        }
    }

    protected String getId() {
        return KEY_ID;
    }
}
