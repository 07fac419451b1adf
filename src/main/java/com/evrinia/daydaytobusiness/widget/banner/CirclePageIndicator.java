/*
 * Draws one dot per page of the attached ViewPager's adapter, with the current page's dot opaque
 * white and the others at half alpha. setViewPager adds this view as a page-change listener and as
 * a data observer on the adapter the pager holds at that moment. A page selection updates
 * currentPage and redraws, and all three page callbacks are passed on to the listener set through
 * setOnPageChangeListener. Size and spacing come from a 3 dp radius, with each dot in a slot four
 * radii wide.
 */
package com.evrinia.daydaytobusiness.widget.banner;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One dot per page of the bound ViewPager, the current page's dot drawn opaque.
 */
public class CirclePageIndicator extends View implements PageIndicator {

	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener listener;
	private int currentPage;
	private float radius;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Kept so the observer can be unregistered from the same adapter it was registered on when
	 * another pager is bound.
	 */
	private PagerAdapter observedAdapter;

	private DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}
	};

	public CirclePageIndicator(Context context) {
		this(context, null);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		radius = 3 * getResources().getDisplayMetrics().density;
	}

	private int getCount() {
		if (viewPager == null || viewPager.getAdapter() == null) {
			return 0;
		}
		return viewPager.getAdapter().getCount();
	}

	@Override
	public void setViewPager(ViewPager view) {
		// Binding the same pager again returns early, so this view is never added to it twice as a
		// listener.
		if (viewPager == view) {
			return;
		}
		if (viewPager != null) {
			viewPager.removeOnPageChangeListener(this);
		}
		if (observedAdapter != null) {
			observedAdapter.unregisterDataSetObserver(observer);
			observedAdapter = null;
		}
		viewPager = view;
		// view must not be null; a null pager fails here.
		viewPager.addOnPageChangeListener(this);
		observedAdapter = viewPager.getAdapter();
		if (observedAdapter != null) {
			observedAdapter.registerDataSetObserver(observer);
		}
		currentPage = viewPager.getCurrentItem();
		notifyDataSetChanged();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		viewPager.setCurrentItem(item);
		currentPage = item;
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		if (viewPager != null) {
			// Reads the pager's position again, so the highlighted dot follows a pager that moved
			// while its data changed.
			currentPage = viewPager.getCurrentItem();
		}
		requestLayout();
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (listener != null) {
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		currentPage = position;
		invalidate();
		if (listener != null) {
			listener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null) {
			listener.onPageScrollStateChanged(state);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// At density 2 the radius is 6 px, so 5 pages need 5 × 24 = 120 px plus padding and the
		// height is 12 px plus padding. resolveSize then fits these to the parent's limits.
		int w = (int) (getCount() * radius * 4) + getPaddingLeft() + getPaddingRight();
		int h = (int) (radius * 2) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getCount();
		if (count <= 0) {
			return;
		}
		float step = radius * 4;
		// The dots are centered in the full width, without regard to horizontal padding: a width
		// of 200 px, a 24 px step and 5 dots give a first center at (200 - 120) / 2 + 12 = 52,
		// then 76, 100, 124 and 148.
		float startX = (getWidth() - step * count) / 2f + step / 2f;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < count; i++) {
			// Both colors are white; 0x80 in the alpha byte draws the other dots at about half
			// opacity.
			paint.setColor(i == currentPage ? 0xFFFFFFFF : 0x80FFFFFF);
			canvas.drawCircle(startX + i * step, cy, radius, paint);
		}
	}
}
