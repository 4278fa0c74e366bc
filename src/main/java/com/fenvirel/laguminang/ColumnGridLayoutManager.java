/*
 * A GridLayoutManager that, on tablets, picks the span count whose column width comes closest to
 * the screen width divided by a base column count, trying up to nine counts upward from the base.
 * The base is stored by setSpanCount, while recomputed counts go straight to the superclass.
 * Recomputation happens on attach; if the RecyclerView is still unmeasured, a one-shot layout
 * listener repeats it after layout.
 */
package com.fenvirel.laguminang;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * Null while detached, and then computeSpanCount returns the base count unchanged.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef;
	protected int columnCount;

	public ColumnGridLayoutManager(Context context, int columnCount) {
		super(context, columnCount);
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	protected final int computeSpanCount(int columnCount) {
		RecyclerView recyclerView = recyclerViewRef.get();

		if (recyclerView == null) {
			return columnCount;

		} else if (recyclerView.getWidth() == 0) {
			// The view was not measured yet. We need to wait until it is completely laid out
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
			return columnCount;
		}

		Context context = recyclerView.getContext();

		if (ScreenUtils.isTablet(context) == true) {
			int recyclerViewWidth = recyclerView.getWidth();
			int screenWidth = ScreenUtils.getScreenWidth(context);

			int maxRange = 9;
			int previousDelta = Integer.MAX_VALUE;
			int delta = Integer.MAX_VALUE;
			int bestColumnCount = columnCount;
			// Example: screen 1200 and base 3 give an ideal width of 400.
			int idealColumnWidth = screenWidth / columnCount;
			int currentColumnWidth = 0;

			// Pick the column count whose width is closest to the ideal one
			for (int i = 0; i < maxRange; ++i) {
				int currentColumnCount = columnCount + i;
				currentColumnWidth = recyclerViewWidth / currentColumnCount;
				delta = Math.abs(currentColumnWidth - idealColumnWidth);

				// With a 900-wide view, 3 columns give 300 (delta 100) and 4 give 225 (delta 175),
				// so the loop stops and returns 3. An equal delta neither updates nor stops.
				if (delta < previousDelta) {
					previousDelta = delta;
					bestColumnCount = currentColumnCount;

				} else if (delta > previousDelta) {
					break;
				}
			}

			return bestColumnCount;

		} else {
			return columnCount;
		}
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);
		recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
		// Goes to the superclass so the base in columnCount is not overwritten.
		super.setSpanCount(computeSpanCount(columnCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		// A count set here becomes the base. The recomputed counts go to the superclass directly,
		// so each recomputation starts from the same base.
		columnCount = spanCount;
	}

	protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		public SpanCountUpdater(RecyclerView view) {
			recyclerView = view;
		}

		@SuppressWarnings("deprecation")
		@SuppressLint("NewApi")
		@Override
		public final void onGlobalLayout() {
			// removeOnGlobalLayoutListener exists only from Jelly Bean on; older versions need the
			// deprecated name.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			// The width is measured by now; if it is still zero, computeSpanCount registers
			// another listener.
			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columnCount));
		}
	}
}
