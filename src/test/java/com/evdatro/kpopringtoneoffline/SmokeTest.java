package com.evdatro.kpopringtoneoffline;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() throws Exception {
        Services.reset();
        Services services = new Services().bindable(AudioService.class, "com.evdatro.kpopringtoneoffline.audio.action.START", "com.evdatro.kpopringtoneoffline.audio.action.PLAY");
        Audio595570 a = Robolectric.buildActivity(Audio595570.class).setup().get();
        System.err.println("TITLE " + a.getSupportActionBar().getTitle());
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        services.await("rows", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        list.measure(0, 0); list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) System.err.println("ROW " + ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText());
    }
}
