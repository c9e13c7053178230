/*
 * Reports authentication validity as a constant true, without reading any state.
 */
package com.pririlio.onconnect.utils;

public class AuthentUtils {

    public static boolean isAuthentValid() {
        return true;
    }
}
