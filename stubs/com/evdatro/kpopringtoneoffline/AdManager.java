package com.evdatro.kpopringtoneoffline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it shows no ad, so the screens'
 * ad space stays empty and out of the way.
 */
public class AdManager {

    /** Would load an ad into the layout; here the layout is simply hidden. */
    public static void showContentAd(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    /** Would refresh the ads shown; there are none. */
    public static void refresh() {
    }
}
