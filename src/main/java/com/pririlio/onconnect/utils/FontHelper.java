package com.pririlio.onconnect.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Applies fonts shipped in the assets folder (e.g. "OpenSans.ttf"); each font file is loaded
 * once and kept.
 */
public class FontHelper {

    private static final Map<String, Typeface> sTypefaces = new HashMap<String, Typeface>();

    public static void setCustomFont(TextView textView, Context context, String fontName) {
        Typeface typeface;
        // The lock covers both lookup and load, so two threads never create the same font twice.
        synchronized (sTypefaces) {
            typeface = sTypefaces.get(fontName);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getAssets(), fontName);
                sTypefaces.put(fontName, typeface);
            }
        }
        // Applied outside the lock. One shared Typeface serves every view that uses this font.
        textView.setTypeface(typeface);
    }
}
