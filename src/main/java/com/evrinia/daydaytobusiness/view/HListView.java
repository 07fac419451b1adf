/*
 * Lays adapter rows out left to right and keeps as children only those covering the padded width,
 * located by mFirstPosition and mFirstLeft. Scrolls and flings shift mFirstLeft and call fill,
 * which adds rows on either side, keeps the strip against the ends, drops rows outside the width
 * into pools keyed by view type, and positions what remains. Data changes reach mObserver, which
 * sets mDataChanged so the next onLayout removes every row and fills again from the kept position.
 * Every touch event also goes to a GestureDetector; horizontal movement past the touch slop, seen
 * in intercept or in onTouchEvent, turns on scrolling, while taps and long presses on rows are
 * reported only when this view itself took the DOWN.
 */
package com.evrinia.daydaytobusiness.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * A list laid out left to right that scrolls and flings horizontally. Only the rows that are on
 * screen exist as children; rows that leave the screen are kept and handed back to the adapter
 * as convertView. getChildAt(0) is the first visible row. A tap on a row goes to the
 * OnItemClickListener with the row's adapter position.
 */
public class HListView extends AdapterView<ListAdapter> {

	/**
	 * The adapter that supplies rows; while it is null onLayout places nothing.
	 */
	protected ListAdapter mAdapter;
	/** Adapter position of getChildAt(0). */
	protected int mFirstPosition;
	/** Left edge of getChildAt(0), relative to the left padding; 0 or less. */
	private int mFirstLeft;
	/**
	 * Set by setAdapter, setSelection and data changes; the next onLayout then discards all rows
	 * and rebuilds from mFirstPosition.
	 */
	private boolean mDataChanged;

	/**
	 * Off-screen rows, one queue per view type, reused as convertView by obtainView.
	 */
	private SparseArray<LinkedList<View>> mRecycler = new SparseArray<LinkedList<View>>();
	/**
	 * Each row's view type as recorded when it was made, so recycle puts it in the right queue.
	 */
	private Map<View, Integer> mViewTypes = new HashMap<View, Integer>();

	private OverScroller mScroller;
	private int mLastFlingX;
	private GestureDetector mGesture;
	private int mTouchSlop;
	private float mDownX;
	/**
	 * True once the current gesture moved sideways beyond the touch slop; cleared on DOWN, UP and
	 * CANCEL.
	 */
	private boolean mScrolling;
	/** True when this view itself (no row child) received the current gesture's DOWN. */
	private boolean mSelfTouched;

	private DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Both callbacks only mark the rows stale; the rebuild happens in the next onLayout.
			mDataChanged = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			mDataChanged = true;
			requestLayout();
			invalidate();
		}
	};

	public HListView(Context context) {
		super(context);
		init(context);
	}

	public HListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mScroller = new OverScroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// A new touch stops a running fling at once.
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (mScrolling) {
					// distanceX is positive when the finger moves left, which moves the rows left;
					// nothing moves before the slop is crossed.
					scrollByX((int) distanceX);
				}
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (mScrolling) {
					mLastFlingX = 0;
					// The fling runs in a coordinate starting at 0 with very wide limits;
					// computeScroll uses only the change per frame, and a real end is detected
					// when scrollByX returns false. The velocity is negated so a rightward swipe
					// scrolls the rows right.
					mScroller.fling(0, 0, (int) -velocityX, 0, Integer.MIN_VALUE / 2, Integer.MAX_VALUE / 2, 0, 0);
					postInvalidateOnAnimation();
				}
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Gestures whose DOWN a row child took, or that turned into a scroll, are not
				// reported as item clicks.
				if (!mSelfTouched || mScrolling) {
					return false;
				}
				int index = findChildIndex(e.getX());
				if (index >= 0 && mAdapter != null) {
					// Child index plus the first visible position gives the adapter position.
					int position = mFirstPosition + index;
					playSoundEffect(android.view.SoundEffectConstants.CLICK);
					performItemClick(getChildAt(index), position, mAdapter.getItemId(position));
				}
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				if (!mSelfTouched || mScrolling) {
					return;
				}
				int index = findChildIndex(e.getX());
				if (index >= 0) {
					// Long presses are handed to subclasses with the row's adapter position and
					// view.
					onItemLongPress(mFirstPosition + index, getChildAt(index), e);
				}
			}
		});
	}

	/**
	 * Called when a row is long-pressed; the base list does nothing.
	 */
	protected void onItemLongPress(int position, View child, MotionEvent e) {
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		// Old rows and pools are dropped because they came from the previous adapter and its view
		// types.
		removeAllViewsInLayout();
		mRecycler.clear();
		mViewTypes.clear();
		mFirstPosition = 0;
		mFirstLeft = 0;
		mScroller.forceFinished(true);
		mDataChanged = true;
		requestLayout();
		invalidate();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
		// Positions outside the adapter's range are ignored.
		if (mAdapter == null || position < 0 || position >= mAdapter.getCount()) {
			return;
		}
		mFirstPosition = position;
		mFirstLeft = 0;
		mDataChanged = true;
		requestLayout();
	}

	@Override
	public int getFirstVisiblePosition() {
		return mFirstPosition;
	}

	@Override
	public int getLastVisiblePosition() {
		// With no rows this returns mFirstPosition − 1.
		return mFirstPosition + getChildCount() - 1;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		// Only a height that is not EXACTLY wraps, and only when there are rows; the width stays
		// as super measured it.
		if (heightMode != MeasureSpec.EXACTLY && mAdapter != null && mAdapter.getCount() > 0) {
			// Wrap-content height is the height of the first row.
			int width = getMeasuredWidth();
			int height = getPaddingTop() + getPaddingBottom();
			View child = getChildCount() > 0 ? getChildAt(0) : null;
			if (child == null) {
				// Before any layout, row 0 is made only to be measured, then pooled so fill can
				// reuse it.
				child = obtainView(0);
				measureRow(child, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				recycle(child);
			} else {
				measureRow(child, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			}
			height += child.getMeasuredHeight();
			if (heightMode == MeasureSpec.AT_MOST) {
				// AT_MOST caps the result; top and bottom padding of 10 with a 120 px row under a
				// 100 px limit gives 100.
				height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
			}
			setMeasuredDimension(width, height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (mAdapter == null) {
			return;
		}
		// changed covers a new size or position; rows are removed one at a time so each one goes
		// back to its pool.
		if (mDataChanged || changed) {
			mDataChanged = false;
			while (getChildCount() > 0) {
				View child = getChildAt(0);
				removeViewInLayout(child);
				recycle(child);
			}
			int count = mAdapter.getCount();
			// If the data shrank below the first position, start at the last row; first 7 with
			// count 5 gives 4, and count 0 gives 0.
			if (mFirstPosition >= count) {
				mFirstPosition = Math.max(0, count - 1);
				mFirstLeft = 0;
			}
		}
		// fill runs on every layout, also without a change, so rows whose size changed are
		// measured and placed again.
		fill();
	}

	/**
	 * Moves the rows dx pixels to the left (negative: to the right), clamped to the ends.
	 *
	 * @return false when nothing moved because an end was reached
	 */
	protected boolean scrollByX(int dx) {
		if (getChildCount() == 0 || dx == 0) {
			// With no rows a nonzero step reports no movement, which ends a fling; a zero step
			// counts as success.
			return dx == 0;
		}
		int oldFirst = mFirstPosition;
		int oldLeft = mFirstLeft;
		// A leftward scroll lowers the first row's left edge; fill then pulls it back if an end is
		// passed.
		mFirstLeft -= dx;
		fill();
		invalidate();
		// Movement is judged by comparing before and after fill; at the right end, subtracting 20
		// then having fill add the same 20 back leaves both equal and returns false.
		return oldFirst != mFirstPosition || oldLeft != mFirstLeft;
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			int x = mScroller.getCurrX();
			// The scroller reports a position; only its change since the last frame is scrolled.
			int dx = x - mLastFlingX;
			mLastFlingX = x;
			// A fling stops as soon as a step cannot move the rows.
			if (!scrollByX(dx)) {
				mScroller.forceFinished(true);
			} else {
				postInvalidateOnAnimation();
			}
		}
	}

	/**
	 * Adds the rows that come on screen, drops those that left it, keeps the row strip inside the
	 * ends and positions every row.
	 */
	private void fill() {
		if (mAdapter == null) {
			return;
		}
		int count = mAdapter.getCount();
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		// Nothing is placed until there are rows and a positive inner width.
		if (count == 0 || width <= 0) {
			return;
		}
		int innerHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.isLayoutRequested()) {
				// A row whose content changed (e.g. an image arrived) is measured again.
				measureRow(child, MeasureSpec.makeMeasureSpec(Math.max(0, innerHeight), MeasureSpec.AT_MOST));
			}
		}
		if (getChildCount() == 0) {
			// The first row is created at mFirstPosition when no row exists yet.
			addRow(mFirstPosition, -1);
		}
		// Fills any gap left of the first row, which scrolling right creates.
		fillLeft();
		int right = fillRight(width, count);
		// With width 300 and the strip ending at 260, mFirstLeft grows by 40 and fillLeft adds
		// earlier rows; if every row fits, fillLeft resets mFirstLeft to 0 and the space stays at
		// the end.
		if (mFirstPosition + getChildCount() == count && right < width) {
			// The last row is on screen: no empty space after it unless all rows fit.
			mFirstLeft += width - right;
			// Shifting the strip right may open a gap on the left, so earlier rows are added
			// again.
			fillLeft();
		}
		// Drop rows gone off the left.
		while (getChildCount() > 1 && mFirstLeft + getChildAt(0).getMeasuredWidth() <= 0) {
			// At least one row is kept; dropping a row adds its width to mFirstLeft so the next
			// row stays in place, e.g. left −130 with a 100 px row becomes −30.
			View child = getChildAt(0);
			mFirstLeft += child.getMeasuredWidth();
			mFirstPosition++;
			removeViewInLayout(child);
			recycle(child);
		}
		// Position rows and drop those gone off the right.
		int x = mFirstLeft;
		int i = 0;
		while (i < getChildCount()) {
			View child = getChildAt(i);
			// The first row always stays; later rows starting at or past the width are removed,
			// and i is not raised because the next child moves into index i.
			if (i > 0 && x >= width) {
				removeViewInLayout(child);
				recycle(child);
				continue;
			}
			int top = getPaddingTop();
			int l = getPaddingLeft() + x;
			// Rows are placed at the top padding with their measured height, not centred
			// vertically.
			child.layout(l, top, l + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
			i++;
		}
	}

	private void fillLeft() {
		while (mFirstLeft > 0 && mFirstPosition > 0) {
			// Inserted at index 0 so getChildAt(0) stays the first row; its width moves the left
			// edge back, e.g. left 40 with a 100 px row gives −60.
			View child = addRow(mFirstPosition - 1, 0);
			mFirstPosition--;
			mFirstLeft -= child.getMeasuredWidth();
		}
		// No empty space is allowed before the first adapter row.
		if (mFirstPosition == 0 && mFirstLeft > 0) {
			mFirstLeft = 0;
		}
	}

	private int fillRight(int width, int count) {
		int right = mFirstLeft;
		for (int i = 0; i < getChildCount(); i++) {
			right += getChildAt(i).getMeasuredWidth();
		}
		// Adds rows after the last one until the strip reaches the width or the adapter ends, and
		// returns the strip's right edge relative to the left padding.
		while (right < width && mFirstPosition + getChildCount() < count) {
			View child = addRow(mFirstPosition + getChildCount(), -1);
			right += child.getMeasuredWidth();
		}
		return right;
	}

	private View addRow(int position, int index) {
		View child = obtainView(position);
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		if (lp == null) {
			lp = generateDefaultLayoutParams();
		}
		// addViewInLayout with true adds the row without asking for another layout while one is
		// running; each new row is measured at once so widths are known.
		addViewInLayout(child, index, lp, true);
		int innerHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		measureRow(child, MeasureSpec.makeMeasureSpec(Math.max(0, innerHeight), MeasureSpec.AT_MOST));
		return child;
	}

	private View obtainView(int position) {
		int type = mAdapter.getItemViewType(position);
		View convertView = null;
		// Rows with a negative view type never get a pooled view.
		LinkedList<View> scrap = type >= 0 ? mRecycler.get(type) : null;
		if (scrap != null && !scrap.isEmpty()) {
			convertView = scrap.removeFirst();
		}
		View child = mAdapter.getView(position, convertView, this);
		// The returned view may be new or the reused one; its type is recorded either way.
		mViewTypes.put(child, type);
		return child;
	}

	private void recycle(View child) {
		Integer type = mViewTypes.remove(child);
		// Views with no recorded type, or a negative one, are not pooled.
		if (type == null || type < 0) {
			return;
		}
		LinkedList<View> scrap = mRecycler.get(type);
		if (scrap == null) {
			scrap = new LinkedList<View>();
			mRecycler.put(type, scrap);
		}
		scrap.add(child);
	}

	private void measureRow(View child, int parentHeightSpec) {
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		if (lp == null) {
			lp = generateDefaultLayoutParams();
		}
		// Rows take their own width unless LayoutParams gives a positive size; MATCH_PARENT width
		// is also measured as unspecified.
		int widthSpec = lp.width > 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int heightSpec;
		int parentHeight = MeasureSpec.getSize(parentHeightSpec);
		boolean bounded = MeasureSpec.getMode(parentHeightSpec) != MeasureSpec.UNSPECIFIED;
		// A fixed height wins, MATCH_PARENT fills a bounded parent height exactly, other rows are
		// capped by it, and with no bound rows take their natural height.
		if (lp.height > 0) {
			heightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
		} else if (lp.height == ViewGroup.LayoutParams.MATCH_PARENT && bounded) {
			heightSpec = MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.EXACTLY);
		} else if (bounded) {
			heightSpec = MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.AT_MOST);
		} else {
			heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(widthSpec, heightSpec);
	}

	private int findChildIndex(float x) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Left edge inclusive and right exclusive, so an x on a shared border goes to the
			// right-hand row.
			if (x >= child.getLeft() && x < child.getRight()) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			// Flags are reset before super runs, because onTouchEvent sets mSelfTouched during
			// super.dispatchTouchEvent when no row takes the DOWN.
			mSelfTouched = false;
			mScrolling = false;
			mDownX = ev.getX();
		}
		boolean handled = super.dispatchTouchEvent(ev);
		// The detector sees every event once, whether a row or this view handled it.
		mGesture.onTouchEvent(ev);
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			// Cleared only after the detector has seen UP, so onFling and onSingleTapUp still find
			// the gesture's scrolling state.
			mScrolling = false;
		}
		return handled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Once a row holding the touch has moved sideways beyond the slop, returning true takes
		// the gesture from it and later events come to onTouchEvent.
		if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !mScrolling
				&& Math.abs(ev.getX() - mDownX) > mTouchSlop) {
			startScrolling();
		}
		return mScrolling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			// A DOWN reaches here only when no row took it.
			mSelfTouched = true;
		} else if (action == MotionEvent.ACTION_MOVE && !mScrolling
				&& Math.abs(ev.getX() - mDownX) > mTouchSlop) {
			startScrolling();
		}
		// Always true so the rest of the gesture keeps coming to this view.
		return true;
	}

	private void startScrolling() {
		mScrolling = true;
		ViewParent parent = getParent();
		if (parent != null) {
			// Keeps scrolling parents from taking the horizontal drag away.
			parent.requestDisallowInterceptTouchEvent(true);
		}
	}
}
