/*
 * Checks that CenterLayoutManager's smooth scroll stops with the target item centred in the list.
 * A 400x1000 RecyclerView of fifty 100-pixel rows is measured and laid out by hand, scrolled
 * towards row 20, and the main looper is advanced until the animation ends.
 */
package com.elvalia.imagespirallib.selection;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import androidx.recyclerview.widget.RecyclerView;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CenterLayoutManagerTest {

    @Test public void smoothScrollCentresTheTarget() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        // The layout manager is built through its attribute-set constructor with empty attributes
        // and zero style values, as it would be when inflated from XML.
        list.setLayoutManager(new CenterLayoutManager(activity, Robolectric.buildAttributeSet().build(), 0, 0));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                View item = new View(parent.getContext());
                item.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
                return new RecyclerView.ViewHolder(item) {};
            }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {}
            @Override public int getItemCount() { return 50; }
        });
        // The list is measured and laid out explicitly so that it has a real 1000-pixel height
        // before scrolling; the centre position depends on that height.
        activity.setContentView(list, new ViewGroup.LayoutParams(400, 1000));
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 1000);

        list.smoothScrollToPosition(20);
        // Fifty steps of 100 ms give five seconds of simulated time, enough for the smooth
        // scroller's animation to run out.
        for (int i = 0; i < 50; i++) ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

        View target = list.getLayoutManager().findViewByPosition(20);
        // A centred row's top is (list height minus row height) / 2 = (1000 - 100) / 2 = 450.
        assertEquals(450, target.getTop());
    }
}
