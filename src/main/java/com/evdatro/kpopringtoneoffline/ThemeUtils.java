package com.evdatro.kpopringtoneoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Reads colours and resources from a context's theme. */
public class ThemeUtils {

    /** The resource an attribute of the theme refers to, or 0. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context with a theme laid over its own; theme 0 leaves it as it is. */
    public static Context createThemedContext(Context context, int themeRes) {
        return themeRes != 0 ? new ContextThemeWrapper(context, themeRes) : context;
    }

    /** The colour an attribute of the theme gives, or black. */
    public static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, Color.BLACK);
        } finally {
            values.recycle();
        }
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or the active colour at half strength without one. */
    public static int getInactiveColor(Context context, int activeColor) {
        TypedArray values = context.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        try {
            if (values.hasValue(0)) {
                return values.getColor(0, activeColor);
            }
        } finally {
            values.recycle();
        }
        return (activeColor & 0x00FFFFFF) | 0x80000000;
    }
}
