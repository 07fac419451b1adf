/*
 * Lets a tile be lifted into a floating copy and deleted by releasing it high enough. After
 * openDrag, the long press that HListView reports starts a drag when none is running and the
 * position is not listed; startDrag draws the tile into a bitmap, shows it with the hint in a
 * window added through WindowManager, and hides the tile. While dragPosition is 0 or more,
 * onTouchEvent takes every event to move that window. UP, CANCEL, closeDrag, setAdapter and
 * detaching all end in stopDrag, which removes the window and shows the tile again, and only a
 * release past the threshold calls outUp on the app's BaseAdapter and refreshes the list.
 */
package com.evrinia.daydaytobusiness.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * An HListView whose tiles can be deleted by dragging them up. After openDrag(), a long press
 * lifts a tile (its place stays empty) and it follows the finger, with the hint text above it.
 * Once it has been dragged up by more than its own height the release hint shows, and letting go
 * there deletes the item through the adapter's outUp(position). Positions in the tercept list
 * cannot be lifted.
 */
public class DragHListView extends HListView {

	private boolean dragEnable;
	private List<Integer> terceptPosition;
	private String msg;
	private String releaseMsg;

	/**
	 * -1 means no drag; the touch path and stopDrag both test this first.
	 */
	private int dragPosition = -1;
	private View dragChild;
	private WindowManager windowManager;
	private WindowManager.LayoutParams floatParams;
	private LinearLayout floatLayout;
	private TextView floatText;
	private float downRawX;
	private float downRawY;
	/**
	 * Screen position of the floating window when the drag began; each move adds the finger offset
	 * to it.
	 */
	private int startX;
	private int startY;
	/**
	 * Whether the finger is currently past the delete threshold; the hint text is only changed
	 * when this flips.
	 */
	private boolean overDelete;

	public DragHListView(Context context) {
		super(context);
	}

	public DragHListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void openDrag() {
		dragEnable = true;
	}

	public void closeDrag() {
		dragEnable = false;
		// Any running drag ends without deleting.
		stopDrag(false);
	}

	/**
	 * @param terceptPosition positions that cannot be dragged; null for none
	 */
	public void setTerceptPosition(List<Integer> terceptPosition) {
		this.terceptPosition = terceptPosition;
	}

	/**
	 * @param msg        shown while a tile is dragged; null shows nothing
	 * @param releaseMsg shown once letting go would delete the tile
	 */
	public void setMsg(String msg, String releaseMsg) {
		this.msg = msg;
		this.releaseMsg = releaseMsg;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// A running drag is dropped before the rows are replaced, because its position belongs to
		// the old data.
		stopDrag(false);
		super.setAdapter(adapter);
	}

	@Override
	protected void onItemLongPress(int position, View child, MotionEvent e) {
		// Only one drag at a time: a long press while dragPosition is set is ignored.
		if (!dragEnable || dragPosition >= 0
				|| (terceptPosition != null && terceptPosition.contains(position))) {
			return;
		}
		startDrag(position, child, e);
	}

	private void startDrag(int position, View child, MotionEvent e) {
		// A tile with no size yet cannot be drawn into a bitmap, so no drag starts.
		if (child.getWidth() <= 0 || child.getHeight() <= 0) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(child.getWidth(), child.getHeight(), Bitmap.Config.ARGB_8888);
		// The floating image is a snapshot of the tile at this moment and does not follow later
		// changes to the tile.
		child.draw(new Canvas(bitmap));

		Context context = getContext();
		floatLayout = new LinearLayout(context);
		floatLayout.setOrientation(LinearLayout.VERTICAL);
		floatLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		floatText = new TextView(context);
		floatText.setTextColor(Color.WHITE);
		floatText.setBackgroundColor(0x99000000);
		int pad = (int) (4 * getResources().getDisplayMetrics().density);
		floatText.setPadding(pad * 2, pad, pad * 2, pad);
		floatText.setText(msg);
		floatText.setVisibility(msg == null ? View.GONE : View.VISIBLE);
		floatLayout.addView(floatText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		ImageView image = new ImageView(context);
		image.setImageBitmap(bitmap);
		floatLayout.addView(image, new LinearLayout.LayoutParams(child.getWidth(), child.getHeight()));
		// Measured without limits so the text height and total width are known before the window
		// is placed.
		floatLayout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		int[] location = new int[2];
		child.getLocationOnScreen(location);
		int textHeight = msg == null ? 0 : floatText.getMeasuredHeight();
		// Centres the window on the tile and raises it by the text height so the image lies over
		// the tile; a tile at x 100 that is 80 wide, with a 120-wide layout, gives startX 80.
		startX = location[0] + (child.getWidth() - floatLayout.getMeasuredWidth()) / 2;
		startY = location[1] - textHeight;

		floatParams = new WindowManager.LayoutParams();
		floatParams.gravity = Gravity.TOP | Gravity.LEFT;
		floatParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		floatParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		floatParams.format = PixelFormat.TRANSLUCENT;
		// The window takes neither focus nor touches, so the gesture keeps arriving at this list.
		floatParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		floatParams.x = startX;
		floatParams.y = startY;
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(floatLayout, floatParams);

		downRawX = e.getRawX();
		downRawY = e.getRawY();
		overDelete = false;
		dragPosition = position;
		dragChild = child;
		// INVISIBLE rather than GONE keeps the tile's space in the row.
		child.setVisibility(View.INVISIBLE);
		performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		ViewParent parent = getParent();
		if (parent != null) {
			// Stops scrolling parents from taking over the gesture during the drag.
			parent.requestDisallowInterceptTouchEvent(true);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragPosition < 0) {
			// Without a drag, touches go to the normal scrolling and tap handling.
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getRawX() - downRawX;
			float dy = ev.getRawY() - downRawY;
			// The window follows the finger by its raw screen offset from the long-press point.
			floatParams.x = startX + (int) dx;
			floatParams.y = startY + (int) dy;
			windowManager.updateViewLayout(floatLayout, floatParams);
			// Past the threshold once the finger is higher than the start by more than the tile's
			// height; a 150 px tile with dy of −160 counts as over.
			boolean over = -dy > dragChild.getHeight();
			if (over != overDelete) {
				overDelete = over;
				if (msg != null) {
					floatText.setText(overDelete && releaseMsg != null ? releaseMsg : msg);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			// Releasing deletes only when the last move left the finger past the threshold.
			stopDrag(overDelete);
			break;
		case MotionEvent.ACTION_CANCEL:
			stopDrag(false);
			break;
		default:
			break;
		}
		// Every event of the drag is consumed, so the list neither scrolls nor reports taps
		// meanwhile.
		return true;
	}

	private void stopDrag(boolean delete) {
		if (dragPosition < 0) {
			return;
		}
		if (floatLayout != null) {
			windowManager.removeView(floatLayout);
			floatLayout = null;
		}
		if (dragChild != null) {
			dragChild.setVisibility(View.VISIBLE);
		}
		// The drag state is cleared before the adapter is called, so the relayout after
		// notifyDataSetChanged finds no drag running.
		int position = dragPosition;
		dragPosition = -1;
		dragChild = null;
		overDelete = false;
		// Only the app's BaseAdapter can delete; with any other adapter the tile simply reappears.
		if (delete && mAdapter instanceof com.evrinia.daydaytobusiness.adapter.BaseAdapter) {
			com.evrinia.daydaytobusiness.adapter.BaseAdapter<?> adapter = (com.evrinia.daydaytobusiness.adapter.BaseAdapter<?>) mAdapter;
			adapter.outUp(position);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// The floating window is removed while this view is still attached.
		stopDrag(false);
		super.onDetachedFromWindow();
	}
}
