/*
 * Runs the app from the splash screen until no new screen starts within 8 s, with the
 * ServiceStandIn server's base URL passed in through the onconnect.server system property, then
 * prints and draws the last screen opened.
 */
package com.pririlio.onconnect;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.ServiceStandIn;

/**
 * The start command (README): launches SplashScreenActivity under ONConnectApplication, with the
 * service stand-in on a free port, follows the screens the app opens, prints the one it reached
 * and writes a PNG of it under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ServiceStandIn server = ServiceStandIn.start(0);
        // Set before the splash is built, so the URL is in place for the whole start-up.
        System.setProperty("onconnect.server", server.baseUrl());
        Screens.bluetoothOn();
        try {
            Activity screen = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
            Intent next;
            while ((next = Screens.nextStarted(8000)) != null) {
                // An intent with no component is a request to the system, such as the Bluetooth
                // prompt; it is printed and skipped, and screen stays on the last activity opened.
                if (next.getComponent() == null) {
                    System.out.println("The app asked the system for: " + next.getAction());
                    continue;
                }
                screen = Screens.open(next);
            }
            String name = screen.getClass().getSimpleName();
            File png = new File("target/screen-" + name + ".png");
            View root = screen.getWindow().getDecorView();
            // Math.max(1, …) keeps the size valid when the decor view has not been laid out and
            // reports a width or height of zero, which createBitmap rejects.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Reached screen: " + name + " (" + png.getPath() + ")");
        } finally {
            server.stop();
        }
    }
}
