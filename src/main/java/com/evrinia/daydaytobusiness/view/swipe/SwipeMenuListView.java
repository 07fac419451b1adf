/*
 * Turns horizontal drags on list rows into a slide that uncovers a row of buttons behind each row.
 * setAdapter wraps the caller's adapter in MenuAdapter, whose getView puts every row view inside a
 * SwipeItemLayout with a SwipeMenu filled by the creator. trackSwipe runs from both
 * onInterceptTouchEvent and onTouchEvent and decides, gesture by gesture, when the list takes
 * over. It then drives the touched layout through startDrag, dragBy and settle. The row left open
 * is remembered in openLayout, and a press on any other row, a button click, or the recycling of
 * that layout clears it.
 */
package com.evrinia.daydaytobusiness.view.swipe;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.util.List;

/**
 * A ListView whose rows can be swiped to the left to show a menu of buttons behind them. The
 * menu of each row comes from the SwipeMenuCreator; a tap on a button goes to the
 * OnMenuItemClickListener with the row's position and the button's index, and closes the row.
 * The list measures all of its rows, as it sits inside a scroll view.
 */
public class SwipeMenuListView extends ListView {

	/**
	 * position is the adapter position stored on the row when getView last bound it; index is the
	 * button's place in SwipeMenu.getMenuItems.
	 */
	public interface OnMenuItemClickListener {
		void onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	private SwipeMenuCreator menuCreator;
	private OnMenuItemClickListener onMenuItemClickListener;
	private int touchSlop;
	/**
	 * Reset to the finger's x when the swipe is recognized, so the first dragBy moves by 0 and the
	 * row does not jump by the slop distance.
	 */
	private float downX;
	private float downY;
	/**
	 * True from the move that starts a swipe until UP or CANCEL; while it is set, every event of
	 * the gesture is consumed.
	 */
	private boolean swiping;
	/**
	 * Limits the ListView to one synthetic cancel per gesture; trackSwipe clears it on each DOWN.
	 */
	private boolean cancelSent;
	/**
	 * Row under the press, or null when the press missed every row or hit a child that is not a
	 * SwipeItemLayout.
	 */
	private SwipeItemLayout touchLayout;
	private SwipeItemLayout openLayout;

	public SwipeMenuListView(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setMenuCreator(SwipeMenuCreator menuCreator) {
		this.menuCreator = menuCreator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		this.onMenuItemClickListener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Wrapping means getAdapter returns the MenuAdapter, not the caller's adapter; a null
		// adapter is passed through so the list is cleared.
		super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec can hold next to its mode bits;
		// with AT_MOST, ListView measures all its rows and takes their total height, which the
		// list needs inside a scroll view.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// A DOWN that no child takes passes through trackSwipe here and again in onTouchEvent; the
		// second pass computes the same press point and row, and the open row was already closed
		// on the first pass.
		if (trackSwipe(ev)) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (trackSwipe(ev)) {
			if (!cancelSent) {
				// The list forgets the press it started, so no item click follows the swipe.
				cancelSent = true;
				// A copy is sent so the real event keeps its action for the rest of the dispatch;
				// recycle returns the copy to the pool.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * Follows a horizontal swipe on a row.
	 *
	 * @return true while the current gesture is a swipe that this list handles itself
	 */
	private boolean trackSwipe(MotionEvent ev) {
		// The masked action keeps pointer-index bits out of the switch, so secondary-pointer
		// events reach the default branch.
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (swiping) {
				return true;
			}
			downX = ev.getX();
			downY = ev.getY();
			cancelSent = false;
			touchLayout = null;
			// pointToPosition gives an adapter position, while getChildAt takes an index among
			// visible children: with the first visible position at 5, a press on position 7 is
			// child 2.
			int position = pointToPosition((int) downX, (int) downY);
			if (position != INVALID_POSITION) {
				View child = getChildAt(position - getFirstVisiblePosition());
				if (child instanceof SwipeItemLayout) {
					touchLayout = (SwipeItemLayout) child;
				}
			}
			// Pressing the open row leaves it open so it can be dragged shut or its buttons
			// tapped. A press anywhere else closes it, and returning false lets the DOWN reach
			// children and the list as usual.
			if (openLayout != null && openLayout != touchLayout) {
				openLayout.smoothClose();
				openLayout = null;
			}
			return false;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - downX;
			if (!swiping) {
				float dy = ev.getY() - downY;
				// With a slop of 16 px, a move of dx -20 and dy 5 starts a swipe, while dx -20 and
				// dy 25 does not and stays a vertical scroll. Rightward drags count too, which
				// lets an open row be dragged shut.
				if (touchLayout != null && touchLayout.hasMenu() && Math.abs(dx) > touchSlop
						&& Math.abs(dx) > Math.abs(dy)) {
					swiping = true;
					downX = ev.getX();
					// startDrag records the row's current offset, so a drag on an open row
					// continues from its open position.
					touchLayout.startDrag();
					ViewParent parent = getParent();
					if (parent != null) {
						// Keeps an enclosing scroll view from taking the rest of the horizontal
						// drag.
						parent.requestDisallowInterceptTouchEvent(true);
					}
				}
				return swiping;
			}
			// dx is measured from the point where the swipe began; a leftward move is negative and
			// opens the row further.
			touchLayout.dragBy(dx);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!swiping) {
				return false;
			}
			swiping = false;
			// A row that ends open becomes openLayout; if the remembered open row was just closed,
			// it is forgotten.
			if (touchLayout.settle()) {
				openLayout = touchLayout;
			} else if (openLayout == touchLayout) {
				openLayout = null;
			}
			return true;
		default:
			return swiping;
		}
	}

	private void onMenuClick(SwipeItemLayout layout, int index) {
		if (onMenuItemClickListener != null) {
			// The listener runs before the row starts closing.
			onMenuItemClickListener.onMenuItemClick(layout.position, layout.menu, index);
		}
		layout.smoothClose();
		if (openLayout == layout) {
			openLayout = null;
		}
	}

	/**
	 * A row: the adapter's view, with the menu buttons laid out just past its right edge. The
	 * row is opened by scrolling its content to the left.
	 */
	private class SwipeItemLayout extends ViewGroup {

		private View contentView;
		private LinearLayout menuView;
		/**
		 * Fixed when the layout is built, so the creator runs once per layout; a recycled layout
		 * keeps its first menu at every later position.
		 */
		private SwipeMenu menu;
		/**
		 * Rewritten by MenuAdapter.getView on each bind, so button clicks report the row's current
		 * position.
		 */
		private int position;
		private Scroller scroller;
		private int dragStartScroll;

		SwipeItemLayout(Context context, View contentView, SwipeMenu menu) {
			super(context);
			this.menu = menu;
			scroller = new Scroller(context);
			setContentView(contentView);
			menuView = new LinearLayout(context);
			menuView.setOrientation(LinearLayout.HORIZONTAL);
			List<SwipeMenuItem> items = menu.getMenuItems();
			for (int i = 0; i < items.size(); i++) {
				SwipeMenuItem item = items.get(i);
				TextView button = new TextView(context);
				button.setGravity(Gravity.CENTER);
				button.setText(item.getTitle());
				button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
				button.setTextColor(item.getTitleColor());
				button.setBackgroundDrawable(item.getBackground());
				final int index = i;
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						onMenuClick(SwipeItemLayout.this, index);
					}
				});
				menuView.addView(button, new LinearLayout.LayoutParams(item.getWidth(),
						LinearLayout.LayoutParams.MATCH_PARENT));
			}
			addView(menuView);
			// ListView needs AbsListView.LayoutParams on its children; the height wraps the
			// content row.
			setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}

		void setContentView(View view) {
			if (contentView == view) {
				return;
			}
			if (contentView != null) {
				removeView(contentView);
			}
			contentView = view;
			// Index 0 keeps the content before the menu view among the children.
			addView(view, 0);
		}

		boolean hasMenu() {
			return getMenuWidth() > 0;
		}

		/**
		 * Recomputed from the items on each call: two items 180 px wide give 360.
		 */
		int getMenuWidth() {
			int width = 0;
			for (SwipeMenuItem item : menu.getMenuItems()) {
				width += item.getWidth();
			}
			return width;
		}

		void startDrag() {
			// Stops a running settle or close animation so computeScroll does not move the row
			// while the finger does.
			scroller.forceFinished(true);
			dragStartScroll = getScrollX();
		}

		void dragBy(float dx) {
			int target = (int) (dragStartScroll - dx);
			// Clamped to the range from 0 to the menu width: from closed, dx -100 gives 100, and a
			// rightward drag of +50 gives -50, which becomes 0.
			scrollTo(Math.max(0, Math.min(getMenuWidth(), target)), 0);
		}

		/**
		 * Opens the row when it was dragged past half the menu width, else closes it.
		 *
		 * @return true when the row ends open
		 */
		boolean settle() {
			// Integer half: with a 360 px menu, 181 opens and 180 closes; with a 361 px menu, the
			// threshold is also 180.
			boolean open = getScrollX() > getMenuWidth() / 2;
			smoothScrollTo(open ? getMenuWidth() : 0);
			return open;
		}

		void smoothClose() {
			smoothScrollTo(0);
		}

		/**
		 * Used when a layout is reused for another position, so the new row never appears open or
		 * animating.
		 */
		void closeNow() {
			scroller.forceFinished(true);
			scrollTo(0, 0);
		}

		private void smoothScrollTo(int x) {
			scroller.forceFinished(true);
			// Animates from the current offset by the difference to x over 250 ms; computeScroll
			// applies each step on the following frames.
			scroller.startScroll(getScrollX(), 0, x - getScrollX(), 0, 250);
			postInvalidateOnAnimation();
		}

		@Override
		public void computeScroll() {
			// Keeps posting frames until the Scroller reports that the animation has finished.
			if (scroller.computeScrollOffset()) {
				scrollTo(scroller.getCurrX(), 0);
				postInvalidateOnAnimation();
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			LayoutParams lp = contentView.getLayoutParams();
			// A positive fixed height is used exactly. MATCH_PARENT, WRAP_CONTENT or 0 measure the
			// content at its natural height instead.
			int heightSpec = lp != null && lp.height > 0
					? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			contentView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
			int height = contentView.getMeasuredHeight();
			// The buttons get exactly the summed item widths and the content's height, so they
			// fill the row from top to bottom.
			menuView.measure(MeasureSpec.makeMeasureSpec(getMenuWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			// The layout's own width leaves out the menu; the menu lies past the right edge and is
			// seen only through scrollX.
			setMeasuredDimension(width, height);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int width = r - l;
			contentView.layout(0, 0, width, contentView.getMeasuredHeight());
			// The menu sits from width to width plus menuWidth, so a scrollX of menuWidth shows it
			// whole.
			menuView.layout(width, 0, width + menuView.getMeasuredWidth(), menuView.getMeasuredHeight());
		}
	}

	/**
	 * Wraps the caller's adapter so each of its row views sits in a SwipeItemLayout.
	 */
	private class MenuAdapter implements WrapperListAdapter {

		private final ListAdapter adapter;

		MenuAdapter(ListAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public ListAdapter getWrappedAdapter() {
			return adapter;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SwipeItemLayout layout;
			// Forwarding getItemViewType lets the ListView recycler hand back only layouts of the
			// same view type, and the wrapped adapter gets the old content view to reuse.
			if (convertView instanceof SwipeItemLayout) {
				layout = (SwipeItemLayout) convertView;
				layout.closeNow();
				layout.setContentView(adapter.getView(position, layout.contentView, parent));
			} else {
				// A new SwipeMenu is made for each new layout; with no creator it stays empty and
				// the row cannot swipe.
				SwipeMenu menu = new SwipeMenu(getContext());
				if (menuCreator != null) {
					menuCreator.create(menu);
				}
				layout = new SwipeItemLayout(getContext(), adapter.getView(position, null, parent), menu);
			}
			// The reused layout was just closed by closeNow, so it must no longer count as the
			// open row.
			if (layout == openLayout) {
				openLayout = null;
			}
			layout.position = position;
			return layout;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return adapter.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return adapter.isEnabled(position);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			// Observers are registered on the caller's adapter, so its change notifications reach
			// the list directly.
			adapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			adapter.unregisterDataSetObserver(observer);
		}

		@Override
		public int getCount() {
			return adapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return adapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return adapter.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return adapter.hasStableIds();
		}

		@Override
		public int getItemViewType(int position) {
			return adapter.getItemViewType(position);
		}

		@Override
		public int getViewTypeCount() {
			return adapter.getViewTypeCount();
		}

		@Override
		public boolean isEmpty() {
			return adapter.isEmpty();
		}
	}
}
