/*
 * Checks that ColumnGridLayoutManager keeps the span count it was given except on an xlarge
 * landscape screen, where it uses one more. It also checks that re-attaching the same RecyclerView
 * recomputes from the given count rather than stacking the increase.
 */
package com.solvetra.kaza.music;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    private RecyclerView view;

    /**
     * Builds a fresh activity on each call so that the qualifiers currently set take effect. It
     * lays out a new RecyclerView with a manager given 2 spans and reads the count after the
     * pending layout runs. The view is kept in a field so the test can re-attach it.
     */
    private int spanCountAfterLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(manager);
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    @Test
    public void spanCountRisesOnlyOnALargeScreenInLandscape() {
        // Default qualifiers give 2, as does xlarge-port; only xlarge-land gives 3, i.e. 2 + 1.
        assertEquals(2, spanCountAfterLayout());
        RuntimeEnvironment.setQualifiers("xlarge-port");
        assertEquals(2, spanCountAfterLayout());
        RuntimeEnvironment.setQualifiers("xlarge-land");
        assertEquals(3, spanCountAfterLayout());

        // Attached again, the count is worked out from the given 2 again, not from 3.
        Activity activity = (Activity)view.getContext();
        // Replacing the content detaches the RecyclerView, so the next setContentView attaches it
        // again.
        activity.setContentView(new View(activity));
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ((ColumnGridLayoutManager)view.getLayoutManager()).getSpanCount());
    }
}
