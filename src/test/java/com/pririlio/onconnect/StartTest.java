/*
 * Checks that, with Bluetooth on and no stored user, the first screen the splash starts within 10
 * s is AuthentActivity.
 */
package com.pririlio.onconnect;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Start-up for a new user. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void newUserIsSentToSignIn() throws Exception {
        Screens.bluetoothOn();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // nextStarted returns null on timeout, so a missing start fails on the next line.
        Intent next = Screens.nextStarted(10000);
        assertEquals(AuthentActivity.class.getName(), next.getComponent().getClassName());
    }
}
