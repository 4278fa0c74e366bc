/*
 * Robolectric tests of the span count ColumnGridLayoutManager settles on once laid out. A
 * tablet-sized configuration replaces the three requested columns, a phone keeps them, and the
 * tablet choice survives detaching and reattaching the RecyclerView.
 */
package com.fenvirel.laguminang;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

	/** A RecyclerView 2000 pixels wide, laid out in a window, asking for three columns. */
	private static ColumnGridLayoutManager layOut() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView recyclerView = new RecyclerView(activity);
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
		recyclerView.setLayoutManager(manager);
		// The 2000 by 800 pixel size comes from the content view's layout params. Idling the main
		// looper lets the layout pass run.
		activity.setContentView(recyclerView, new FrameLayout.LayoutParams(2000, 800));
		shadowOf(Looper.getMainLooper()).idle();
		return manager;
	}

	@Test
	@Config(qualifiers = "sw800dp-w1200dp-h800dp-mdpi")
	public void tabletPicksTheColumnsNearestTheIdealWidth() {
		ColumnGridLayoutManager manager = layOut();
		// At mdpi one pixel is one dp, so five columns share the 2000 pixels at 400 each.
		assertEquals(5, manager.getSpanCount());

		// Detached and attached again, as when a fragment comes back from the back stack.
		RecyclerView recyclerView = manager.recyclerViewRef.get();
		ViewGroup parent = (ViewGroup) recyclerView.getParent();
		parent.removeView(recyclerView);
		parent.addView(recyclerView, new FrameLayout.LayoutParams(2000, 800));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, manager.getSpanCount());
	}

	@Test
	@Config(qualifiers = "sw360dp-w360dp-h640dp-mdpi")
	public void phoneKeepsTheCount() {
		// In a phone-sized 360dp configuration, the three columns asked for stay.
		assertEquals(3, layOut().getSpanCount());
	}
}
