// Stand-in for the ad service: it shows no ad.
package com.gallabex;

public final class AdHelper {

    private AdHelper() {
    }

    public static void init() {
    }
}
