/*
 * Checks that every launcher entry of the app's package opens a working screen. The package
 * manager's launcher activities are queried, four are expected, and each is started with a fresh
 * Services setup binding AudioService and AudioCacheService. The test waits until the track list
 * fills, lays it out so rows exist, compares the action bar title with the entry's label and
 * prints the title and each row's title.
 */
package com.evdatro.kpopringtoneoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Starts the app as a user does: each launcher entry the package manager lists is started, and
 * what its screen shows (its title and its track rows) is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void everyLauncherEntryShowsItsTitleAndTracks() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<ResolveInfo> entries = context.getPackageManager().queryIntentActivities(launcher, 0);
        // The count must match the four screens the app declares for the launcher.
        assertEquals(4, entries.size());
        for (ResolveInfo entry : entries) {
            Class<?> screen = Class.forName(entry.activityInfo.name);
            // Clears static state left by the previous entry before its screen starts.
            Services.reset();
            Services services = new Services().bindable(AudioService.class,
                    "com.evdatro.kpopringtoneoffline.audio.action.START", "com.evdatro.kpopringtoneoffline.audio.action.PLAY")
                    .bindable(AudioCacheService.class, (String) null);
            Intent start = new Intent(launcher).setClassName(context, entry.activityInfo.name);
            @SuppressWarnings("unchecked")
            AppCompatActivity shown = (AppCompatActivity) Robolectric.buildActivity((Class<? extends Activity>) screen, start).setup().get();
            RecyclerView list = (RecyclerView) shown.findViewById(R.id.recycler);
            services.await("the tracks of " + entry.activityInfo.name,
                    () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
            // Without measure and layout the RecyclerView holds no child rows to read; 480 by 1600
            // pixels leaves room for them.
            list.measure(0, 0);
            list.layout(0, 0, 480, 1600);
            CharSequence title = shown.getSupportActionBar().getTitle();
            // The label the launcher shows must be the title the screen puts in its action bar.
            assertEquals(entry.loadLabel(context.getPackageManager()), title);
            System.out.println(title);
            // Only rows laid out as children are printed, which may be fewer than the adapter
            // holds.
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("  " + ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText());
            }
            assertTrue(list.getChildCount() > 0);
        }
    }
}
