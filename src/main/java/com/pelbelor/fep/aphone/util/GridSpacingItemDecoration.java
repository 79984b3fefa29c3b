/*
 * Adds a bottom gap of spacing under every item of a RecyclerView grid and splits the horizontal
 * gap by column, taking the column as the item's layout position modulo spanCount.
 */
package com.pelbelor.fep.aphone.util;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

	private int spacing;
	private int spanCount;

	public GridSpacingItemDecoration(int spacing) {
		this.spacing = spacing;
		this.spanCount = 1;
	}

	public GridSpacingItemDecoration(int count, int spanCount) {
		this.spanCount = spanCount;
		this.spacing = count + spanCount - count % spanCount;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
							   RecyclerView.State state) {
		super.getItemOffsets(outRect, view, parent, state);
		outRect.bottom = spacing;
		// 当前view的position
		int position = parent.getChildLayoutPosition(view);
		// 也就是列号（从0开始）
		if (position % spanCount == 0) {
			// With spanCount 3 and spacing 12, column 0 gets right 8, column 2 gets left 8, and
			// the middle column gets 4 on each side; with spanCount 1 every item lands here and
			// gets right 0.
			outRect.right = (spanCount - 1) * spacing / spanCount;
		} else if (position % spanCount == spanCount - 1) {
			outRect.left = (spanCount - 1) * spacing / spanCount;
		} else {
			outRect.left = spacing / spanCount;
			outRect.right = spacing / spanCount;
		}
	}
}
