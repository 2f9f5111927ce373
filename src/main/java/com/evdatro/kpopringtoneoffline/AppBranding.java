package com.evdatro.kpopringtoneoffline;

import android.content.Context;

/** The app's name as the share texts use it. */
public class AppBranding {

    /** The string resource of the app's label. */
    public static int getBrandId(Context context) {
        int labelRes = context.getApplicationInfo().labelRes;
        return labelRes != 0 ? labelRes : R.string.app_name;
    }

    public static String getBrandName(Context context, int brandId) {
        return context.getString(brandId);
    }
}
