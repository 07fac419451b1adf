package com.evrinia.daydaytobusiness.view.galleryView;

import android.content.Context;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal RecyclerView that moves one page at a time: after a drag or fling it settles with
 * one page centred. Pages narrower than the view leave room on both sides, and the first and last
 * page can be centred too. OnPageChangedListeners hear when the centred page changes.
 */
public class RecyclerViewPager extends RecyclerView {

	public interface OnPageChangedListener {
		void OnPageChanged(int oldPosition, int newPosition);
	}

	private PagerSnapHelper snapHelper = new PagerSnapHelper();
	private List<OnPageChangedListener> onPageChangedListeners = new ArrayList<OnPageChangedListener>();
	private int currentPosition;

	public RecyclerViewPager(Context context) {
		this(context, null);
	}

	public RecyclerViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClipToPadding(false);
		snapHelper.attachToRecyclerView(this);
		addOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				if (newState == SCROLL_STATE_IDLE) {
					updateCurrentPosition();
				}
			}
		});
	}

	public void addOnPageChangedListener(OnPageChangedListener listener) {
		onPageChangedListeners.add(listener);
	}

	/**
	 * The adapter position of the centred page.
	 */
	public int getCurrentPosition() {
		return currentPosition;
	}

	private void updateCurrentPosition() {
		if (getLayoutManager() == null) {
			return;
		}
		View snapView = snapHelper.findSnapView(getLayoutManager());
		if (snapView == null) {
			return;
		}
		int position = getChildAdapterPosition(snapView);
		if (position != NO_POSITION && position != currentPosition) {
			int old = currentPosition;
			currentPosition = position;
			for (int i = 0; i < onPageChangedListeners.size(); i++) {
				onPageChangedListeners.get(i).OnPageChanged(old, position);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (getChildCount() > 0) {
			// Side padding of half the free width lets the first and last page sit centred.
			View page = getChildAt(0);
			LayoutParams lp = (LayoutParams) page.getLayoutParams();
			int pageWidth = page.getWidth() + lp.leftMargin + lp.rightMargin;
			int pad = Math.max(0, (getWidth() - pageWidth) / 2);
			if (pad != getPaddingLeft() || pad != getPaddingRight()) {
				setPadding(pad, getPaddingTop(), pad, getPaddingBottom());
				// Lays the current page out again at the new padding, i.e. centred.
				scrollToPosition(currentPosition);
				super.onLayout(changed, l, t, r, b);
			}
		}
	}
}
