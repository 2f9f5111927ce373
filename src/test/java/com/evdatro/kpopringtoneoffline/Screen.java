package com.evdatro.kpopringtoneoffline;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/** One of the app's screens started as the launcher starts it, with its services run for it. */
class Screen<A extends AppCompatActivity> {
    static final int TRACK_MILLIS = 5000;
    private static final String P = "com.evdatro.kpopringtoneoffline.";

    final Services services;
    ActivityController<A> controller;
    A activity;

    /** The screen, with the intents for the services left out kept in services.kept. */
    Screen(Class<A> screenClass, Class<?>... leftOut) throws Exception {
        Services.reset();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        services = new Services().bindable(AudioService.class, P + "audio.action.START", P + "audio.action.PLAY")
                .bindable(AudioCacheService.class, (String) null);
        for (Class<?> serviceClass : leftOut) {
            services.leaveOut(serviceClass);
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), screenClass.getName());
        controller = Robolectric.buildActivity(screenClass, launcher).setup();
        activity = controller.get();
        services.await("the track list", () -> list().getAdapter() != null && list().getAdapter().getItemCount() > 0);
    }

    RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    AudioService player() {
        return services.get(AudioService.class);
    }

    /** Lets the started services and the main looper run their due work. */
    void settle() throws Exception {
        for (int i = 0; i < 3; i++) {
            services.deliver();
        }
    }

    void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        settle();
    }

    View row(int position) {
        RecyclerView list = list();
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    void tapRow(int position) throws Exception {
        row(position).performClick();
        settle();
    }

    /**
     * Hands the screen a playlist the way its playlist manager does: the playlist is saved under
     * the screen's file name and the manager is asked to load it.
     */
    void handOver(String[] files, String[] titles, String[] types) throws Exception {
        String name = activity.getClass().getSimpleName();
        Playlist playlist = new Playlist.PlaylistExpander(name + "/playlist_1035534_893159_" + name.substring(5), null)
                .addTracks(files, titles, new String[files.length], types).build();
        new Playlist.PlaylistStorage(playlist).save(activity, name + "_playlist.json");
        Intent load = new Intent(P + name + ".PlaylistManager.action.LOAD", null, activity,
                Class.forName(activity.getClass().getName() + "_PlaylistManager"));
        load.putExtra(P + "PlaylistManager.extra.FILENAME", name + "_playlist.json");
        load.putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        activity.startService(load);
        services.await("the playlist handed over", () -> list().getAdapter().getItemCount() == files.length
                && files[0].equals(((PlaylistAdapter) list().getAdapter()).getItem(0).uri));
    }

    /** Long-presses a row: the context menu the screen fills for it. */
    ContextMenu longPress(int position) throws Exception {
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(activity);
        row(position).createContextMenu(menu);
        return menu;
    }

    /** Picks the entry of a row's context menu that has this group. */
    void choose(ContextMenu menu, int group) throws Exception {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
                settle();
                return;
            }
        }
        throw new AssertionError("no entry of group " + group);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void menu(int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        settle();
    }

    void waitMillis(long millis) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /** Turns the device: the screen is made again from its saved state. */
    void rotate() throws Exception {
        controller.recreate();
        activity = controller.get();
        services.await("the track list", () -> list().getAdapter() != null && list().getAdapter().getItemCount() > 0);
    }
}
