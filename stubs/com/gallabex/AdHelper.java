// Stand-in for the ad service: it shows no ad.
package com.gallabex;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdHelper {

    private AdHelper() {
    }

    public static void init() {
    }

    /** Loads the content ad into the layout: with no ad to show, the slot is emptied and hidden. */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    /** Drops the loaded ads so the next load fetches new ones; there are none here. */
    public static void reset() {
    }
}
