/*
 * Shows one tab title per page of a bound ViewPager and keeps the tabs and the pager in step.
 * setViewPager must be called before anything else, because notifyDataSetChanged reads the pager.
 * It adds the page listener, registers an observer on the adapter and builds the tabs. Each
 * adapter change rebuilds every TextView. While the pager scrolls, its position and offset are
 * stored, the strip scrolls and onDraw slides the underline between tabs. A settled page only
 * recolours the titles.
 */
package com.evrinia.daydaytobusiness.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A scrolling row of tab titles, one per page of the bound ViewPager (from getPageTitle). A tap
 * on a title selects its page; a line under the titles follows the pager while it scrolls.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	private static final int TEXT_COLOR = 0xFF666666;
	private static final int SELECTED_COLOR = 0xFFF93F25;

	protected ViewPager pager;
	private LinearLayout tabsContainer;
	/**
	 * currentPosition and currentPositionOffset move the underline during a swipe.
	 * selectedPosition colours the titles and changes only once a page is selected, so mid-swipe
	 * the two can differ.
	 */
	private int currentPosition;
	private float currentPositionOffset;
	private int selectedPosition;
	private Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int indicatorHeight;
	private int tabPadding;
	/**
	 * Holds the adapter the observer was registered on, so it can be unregistered even if the
	 * pager later gets another adapter.
	 */
	private PagerAdapter observedAdapter;

	private DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}
	};

	private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			currentPosition = position;
			currentPositionOffset = positionOffset;
			// The pager can report a page that has no tab yet when the tabs have not been rebuilt.
			if (position < tabsContainer.getChildCount()) {
				View tab = tabsContainer.getChildAt(position);
				// The offset is turned into pixels of the current tab. Halfway to the next page
				// with a 200px tab scrolls 100px past that tab's centred position.
				scrollToChild(tab, (int) (positionOffset * tab.getWidth()));
			}
			invalidate();
		}

		@Override
		public void onPageSelected(int position) {
			selectedPosition = position;
			updateTabStyles();
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFillViewport(true);
		setHorizontalScrollBarEnabled(false);
		// ViewGroups skip onDraw by default, and the underline is painted there.
		setWillNotDraw(false);
		float density = getResources().getDisplayMetrics().density;
		// Sizes are in dp. At density 3 this gives a 6px underline and 36px side padding.
		indicatorHeight = (int) (2 * density);
		tabPadding = (int) (12 * density);
		indicatorPaint.setColor(SELECTED_COLOR);
		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setViewPager(ViewPager pager) {
		// Detaches from the previous pager and adapter first, so rebinding never leaves two
		// listeners or observers firing.
		if (this.pager != null) {
			this.pager.removeOnPageChangeListener(pageListener);
		}
		if (observedAdapter != null) {
			observedAdapter.unregisterDataSetObserver(observer);
			observedAdapter = null;
		}
		this.pager = pager;
		pager.addOnPageChangeListener(pageListener);
		observedAdapter = pager.getAdapter();
		if (observedAdapter != null) {
			observedAdapter.registerDataSetObserver(observer);
		}
		notifyDataSetChanged();
	}

	private void notifyDataSetChanged() {
		tabsContainer.removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		int count = adapter == null ? 0 : adapter.getCount();
		for (int i = 0; i < count; i++) {
			TextView tab = new TextView(getContext());
			CharSequence title = adapter.getPageTitle(i);
			tab.setText(title == null ? "" : title);
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine();
			tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tab.setPadding(tabPadding, 0, tabPadding, 0);
			final int position = i;
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position);
				}
			});
			// Weight 1 with WRAP_CONTENT, together with setFillViewport, makes the tabs share any
			// spare width when they all fit on screen.
			tabsContainer.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT, 1f));
		}
		// After a rebuild, the underline and the colours restart at the pager's current page, with
		// no partial offset.
		currentPosition = pager.getCurrentItem();
		selectedPosition = currentPosition;
		currentPositionOffset = 0;
		updateTabStyles();
		invalidate();
	}

	private void updateTabStyles() {
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			TextView tab = (TextView) tabsContainer.getChildAt(i);
			tab.setTextColor(i == selectedPosition ? SELECTED_COLOR : TEXT_COLOR);
		}
	}

	private void scrollToChild(View tab, int offset) {
		// Centres the tab. A tab at left 300 and 100 wide, in a 400px strip with offset 0, gives
		// 300 - (400 - 100) / 2 = 150.
		int target = tab.getLeft() + offset - (getWidth() - tab.getWidth()) / 2;
		// Negative targets become 0, and HorizontalScrollView.scrollTo also clamps the right end
		// to the child's width.
		scrollTo(Math.max(0, target), 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = tabsContainer.getChildCount();
		if (count == 0 || currentPosition >= count) {
			return;
		}
		View current = tabsContainer.getChildAt(currentPosition);
		float left = current.getLeft();
		float right = current.getRight();
		// Interpolates toward the next tab. With current 0..100, next 100..250 and offset 0.5, the
		// line spans 50..175.
		if (currentPositionOffset > 0f && currentPosition < count - 1) {
			View next = tabsContainer.getChildAt(currentPosition + 1);
			left = left + currentPositionOffset * (next.getLeft() - left);
			right = right + currentPositionOffset * (next.getRight() - right);
		}
		int height = getHeight();
		canvas.drawRect(left, height - indicatorHeight, right, height, indicatorPaint);
	}
}
