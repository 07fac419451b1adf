package com.evrinia.daydaytobusiness.view.dslv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.evrinia.daydaytobusiness.R;

/**
 * A ListView whose rows can be reordered by dragging. A touch on a row's drag handle (the view
 * with id img_drag) lifts the row: a picture of it follows the finger, the rows between its old
 * and new place move aside, and the list scrolls when the finger is near its top or bottom. On
 * release the listener's drop(from, to) gets both places as adapter positions, not counting
 * header views; the caller moves the data.
 */
public class DragSortListView extends ListView {

	public interface DragListener {
		void drag(int from, int to);
	}

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	public interface DragSortListener extends DropListener, DragListener, RemoveListener {
	}

	/** The row child that starts a drag when touched. */
	private int dragHandleId = R.id.img_drag;

	private DragSortListener dragSortListener;

	/** List positions (header views counted) of the lifted row and of its current slot. */
	private int srcPos = -1;
	private int floatPos = -1;
	private Bitmap floatBitmap;
	private int floatTop;
	private int touchOffsetY;
	private int lastY;
	private int floatHeight;

	private Runnable autoScroll = new Runnable() {
		@Override
		public void run() {
			autoScrolling = false;
			if (srcPos < 0) {
				return;
			}
			int delta = getAutoScrollDelta();
			if (delta != 0 && canScrollList(delta)) {
				scrollListBy(delta);
				updateFloat(lastY);
			}
		}
	};
	private boolean autoScrolling;

	/**
	 * Pixels to scroll in one frame while the finger is within the top or bottom sixth of the
	 * list, faster nearer the edge; 0 elsewhere.
	 */
	private int getAutoScrollDelta() {
		int edge = getHeight() / 6;
		if (lastY < edge) {
			return -Math.max(1, (edge - lastY) / 4);
		} else if (lastY > getHeight() - edge) {
			return Math.max(1, (lastY - (getHeight() - edge)) / 4);
		}
		return 0;
	}

	public DragSortListView(Context context) {
		super(context);
	}

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDragSortListener(DragSortListener listener) {
		this.dragSortListener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		cancelDrag();
		super.setAdapter(adapter);
	}

	/**
	 * Moves the checked state of the list along with an item moved from one adapter position to
	 * another (header views not counted); the items between shift by one.
	 */
	public void moveCheckState(int from, int to) {
		SparseBooleanArray checked = getCheckedItemPositions();
		if (checked == null || from == to) {
			return;
		}
		int headers = getHeaderViewsCount();
		from += headers;
		to += headers;
		boolean moved = checked.get(from);
		if (from < to) {
			for (int i = from; i < to; i++) {
				setItemChecked(i, checked.get(i + 1));
			}
		} else {
			for (int i = from; i > to; i--) {
				setItemChecked(i, checked.get(i - 1));
			}
		}
		setItemChecked(to, moved);
	}

	private boolean isDataPosition(int position) {
		ListAdapter adapter = getAdapter();
		int headers = getHeaderViewsCount();
		return adapter != null && position >= headers
				&& position < adapter.getCount() - getFooterViewsCount();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (srcPos >= 0) {
			return true;
		}
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && startDragIfOnHandle(ev)) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (srcPos < 0 && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			startDragIfOnHandle(ev);
		}
		if (srcPos < 0) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			updateFloat((int) ev.getY());
			break;
		case MotionEvent.ACTION_UP:
			drop();
			break;
		case MotionEvent.ACTION_CANCEL:
			cancelDrag();
			break;
		default:
			break;
		}
		return true;
	}

	private boolean startDragIfOnHandle(MotionEvent ev) {
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		int position = pointToPosition(x, y);
		if (position == INVALID_POSITION || !isDataPosition(position)) {
			return false;
		}
		View row = getChildAt(position - getFirstVisiblePosition());
		View handle = row == null ? null : row.findViewById(dragHandleId);
		if (handle == null || handle.getVisibility() != View.VISIBLE) {
			return false;
		}
		Rect rect = new Rect();
		handle.getDrawingRect(rect);
		offsetDescendantRectToMyCoords(handle, rect);
		if (!rect.contains(x, y) || row.getWidth() <= 0 || row.getHeight() <= 0) {
			return false;
		}
		floatBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(floatBitmap));
		floatHeight = row.getHeight();
		touchOffsetY = y - row.getTop();
		srcPos = position;
		floatPos = position;
		ViewParent parent = getParent();
		if (parent != null) {
			parent.requestDisallowInterceptTouchEvent(true);
		}
		updateFloat(y);
		return true;
	}

	/**
	 * Moves the floating row to follow the finger at y and works out the slot under it.
	 */
	private void updateFloat(int y) {
		lastY = y;
		floatTop = Math.max(0, Math.min(getHeight() - floatHeight, y - touchOffsetY));
		int center = floatTop + floatHeight / 2;
		int first = getFirstVisiblePosition();
		int target = -1;
		int lastData = -1;
		for (int i = 0; i < getChildCount(); i++) {
			int position = first + i;
			if (!isDataPosition(position)) {
				continue;
			}
			View child = getChildAt(i);
			if (target < 0 && (center < child.getBottom() || lastData < 0 && center < child.getTop())) {
				target = position;
			}
			lastData = position;
		}
		if (target < 0) {
			target = lastData;
		}
		int delta = getAutoScrollDelta();
		if (!autoScrolling && delta != 0 && canScrollList(delta)) {
			autoScrolling = true;
			postOnAnimation(autoScroll);
		}
		if (target >= 0 && target != floatPos) {
			int old = floatPos;
			floatPos = target;
			if (dragSortListener != null) {
				dragSortListener.drag(old - getHeaderViewsCount(), floatPos - getHeaderViewsCount());
			}
		}
		invalidate();
	}

	/**
	 * Hides the lifted row and moves the rows between its old and new slot by one row height.
	 */
	private void updateShifts() {
		int first = getFirstVisiblePosition();
		for (int i = 0; i < getChildCount(); i++) {
			int position = first + i;
			if (!isDataPosition(position)) {
				continue;
			}
			View child = getChildAt(i);
			float shift = 0;
			float alpha = 1f;
			if (srcPos >= 0) {
				if (position == srcPos) {
					alpha = 0f;
				} else if (srcPos < floatPos && position > srcPos && position <= floatPos) {
					shift = -floatHeight;
				} else if (srcPos > floatPos && position >= floatPos && position < srcPos) {
					shift = floatHeight;
				}
			}
			if (child.getTranslationY() != shift) {
				child.setTranslationY(shift);
			}
			if (child.getAlpha() != alpha) {
				child.setAlpha(alpha);
			}
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		updateShifts();
		super.dispatchDraw(canvas);
		if (srcPos >= 0 && floatBitmap != null) {
			canvas.drawBitmap(floatBitmap, 0, floatTop, null);
		}
	}

	private void drop() {
		int from = srcPos - getHeaderViewsCount();
		int to = floatPos - getHeaderViewsCount();
		endDrag();
		if (dragSortListener != null) {
			dragSortListener.drop(from, to);
		}
	}

	private void cancelDrag() {
		if (srcPos >= 0) {
			endDrag();
		}
	}

	private void endDrag() {
		removeCallbacks(autoScroll);
		autoScrolling = false;
		srcPos = -1;
		floatPos = -1;
		if (floatBitmap != null) {
			floatBitmap.recycle();
			floatBitmap = null;
		}
		updateShifts();
		invalidate();
	}

	@Override
	protected void onDetachedFromWindow() {
		cancelDrag();
		super.onDetachedFromWindow();
	}
}
