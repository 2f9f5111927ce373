package com.evdatro.kpopringtoneoffline;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: the screen's layout, its toolbar as the action bar with its title
 * and Up navigation, the toolbar colours handed to the screen, and the ads loaded a moment after
 * the screen starts.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private static final long AD_DELAY_MILLIS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Finds whether a screen has a parent screen to go Up to. */
    public static class ActivityParentHelper {
        private static final String STYLE_MATERIAL = "material";

        /**
         * True when, in the material style (Up arrow in the toolbar), one of the screen's parent
         * classes is a screen of this app.
         */
        public boolean isReachable(Activity activity, String style) {
            return STYLE_MATERIAL.equals(style) && findParent(activity) != null;
        }

        static ComponentName findParent(Activity activity) {
            if (!(activity instanceof AndromoActivity)) {
                return null;
            }
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            for (String parent : parents != null ? parents : new String[0]) {
                ComponentName component = new ComponentName(activity, parent);
                try {
                    activity.getPackageManager().getActivityInfo(component, 0);
                    return component;
                } catch (PackageManager.NameNotFoundException e) {
                    // not a screen of this app
                }
            }
            return null;
        }
    }

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
                }
            }
        }
        handler.postDelayed(delayedAdLoad, AD_DELAY_MILLIS);
    }

    /** Once the screen has built its views, it is told the toolbar's colours. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            int backgroundColor = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1;
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            int controlColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeRes));
            onToolbarSwatchReady(backgroundColor, controlColor);
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    /** Whether the status bar is to take the toolbar's colour; the screens override it with false. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** A detail screen always offers Up. */
    protected boolean isDetailActivity() {
        return false;
    }

    /** Class names of the screens Up may lead to. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    /** Told the toolbar's background colour (-1 for none) and the colour of its controls. */
    protected void onToolbarSwatchReady(int backgroundColor, int controlColor) {
    }

    /** Called a moment after the screen starts, when its ads may be loaded. */
    public void onDelayedAdLoad() {
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /**
     * Ends a screen's menu set-up. The screens pass false, as they add every item they show
     * themselves; the menu shows when it holds any item.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            ComponentName parent = ActivityParentHelper.findParent(this);
            if (parent != null) {
                startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
