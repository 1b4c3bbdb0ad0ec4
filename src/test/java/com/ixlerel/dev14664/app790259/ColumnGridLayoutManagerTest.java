package com.ixlerel.dev14664.app790259;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ColumnGridLayoutManagerTest {

    private static RecyclerView attach(final int width) {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final FrameLayout frame = new FrameLayout(activity);
        activity.setContentView(frame);
        final RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        frame.addView(recycler, new FrameLayout.LayoutParams(width, 400));
        shadowOf(Looper.getMainLooper()).idle();
        return recycler;
    }

    @Test
    public void columnCountFollowsViewWidthOnceLaidOut() {
        // 1080 px screen, 2 columns: target width 540; a 2000 px view fits 4 columns of 500.
        final RecyclerView recycler = attach(2000);
        final ColumnGridLayoutManager manager = (ColumnGridLayoutManager) recycler.getLayoutManager();
        assertEquals(4, manager.getSpanCount());

        // Attached again at the same width, the count is worked out from the given 2 again.
        final FrameLayout frame = (FrameLayout) recycler.getParent();
        frame.removeView(recycler);
        frame.addView(recycler, new FrameLayout.LayoutParams(2000, 400));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, manager.getSpanCount());
    }
}
