/*
 * Custom view that stacks a Background image layer under a HightLightView crop frame, draws them
 * in list order and sends each gesture to the topmost layer hit at ACTION_DOWN. The layers are
 * built once, only after a Uri is set and the first layout gives a nonzero width, so either
 * setBackground or onLayout may trigger that build. Scale changes from the crop frame arrive
 * through ScaleListen and zoom the background, and cropImage returns the image region under the
 * frame.
 */
package com.evrinia.daydaytobusiness.view.crop;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.evrinia.daydaytobusiness.tdc.detector.FinderPatternInfo;

import java.util.ArrayList;
import java.util.List;

public class CropImageView extends View implements HightLightView.ScaleListen {

	/**
	 * Null until init has run.
	 */
	public Background background;

	HightLightView mHightLightView;
	private List<Base> baseList;

	/**
	 * Ensures the layers are built only once, whichever of setBackground or onLayout comes last.
	 */
	private boolean isInit = false;

	public int mWidth;
	public int mHeight;

	private Uri souceUri;

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBackground(Uri uri) {
		souceUri = uri;
		init();
	}

	private void init() {
		// Needs both a Uri and a measured width.
		if (souceUri != null && !isInit && mWidth != 0) {
			isInit = true;
			mHightLightView = new HightLightView(this, 1.0F);
			mHightLightView.setScaleListen(this);
			background = new Background(this, souceUri);
			// The crop rectangle must be set before the background is drawn or touched; adding it
			// first puts it under the frame.
			background.setMinRectF(mHightLightView.mCropRectF);
			add(background);
			add(mHightLightView);
			postInvalidate();
		}
	}

	public void findLocationTDC(FinderPatternInfo info) {
		if (info != null) {
			// A QR finder pattern spans 7 modules. With module size 4, top-left x 100 and
			// top-right x 300, the pattern is 28, the side is 300 - 100 + 28 = 228, and the square
			// starts 14 before the top-left center.
			float patternPosint = info.getTopLeft().getEstimatedModuleSize() * 7;
			int lenght = (int) (info.getTopRight().getX()
					- info.getTopLeft().getX() + patternPosint);
			findLocationTDC(info.getTopLeft().getX() - patternPosint / 2,
					info.getTopLeft().getY() - patternPosint / 2, lenght,
					lenght);
		}
	}

	public void findLocationTDC(float x, float y, int width, int height) {
		// Requires init to have run, since background is null before that.
		background.location(x, y, width, height);
	}

	private void add(Base object) {
		if (baseList == null) {
			baseList = new ArrayList<>();
		}
		baseList.add(object);
	}

	/**
	 * Layer chosen at the last ACTION_DOWN; later events of the gesture go to it even outside its
	 * bounds.
	 */
	Base focus = null;

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Size is taken from the first layout only; later resizes do not update it.
		if (mWidth == 0) {
			mWidth = this.getWidth();
			mHeight = this.getHeight();
		}
		init();
	}

	@SuppressLint("WrongCall")
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (baseList != null) {
			for (Base item : baseList) {
				item.onDraw(canvas);
			}
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		// Without masking, only a first-finger down picks a layer; a second-pointer down goes to
		// the current focus.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			focus = findFocus(x, y);
			break;
		}
		// Returning false when no layer is hit means the rest of that gesture is not delivered to
		// this view.
		return focus != null ? focus.onTouchEvent(event) : false;
	}

	private Base findFocus(float x, float y) {
		Base result = null;

		if (baseList != null) {
			// Searching from the end checks the crop frame, added last and drawn on top, before
			// the background.
			for (int i = baseList.size() - 1; i >= 0; i--) {
				Base item = baseList.get(i);
				if (item.isTouch(x, y)) {
					result = item;
					break;
				}
			}
		}
		return result;
	}

	@Override
	public void onSacle(float rate, float px, float py) {
		background.zoom(rate, px, py);
	}

	/**
	 * After this, draw and findFocus find no layers, and the background bitmap has been recycled.
	 */
	public void clear() {
		if (baseList != null) {
			baseList.clear();
			baseList = null;
		}
		if (background != null) {
			background.clear();
		}
	}

	/**
	 * Returns null until the layers have been built.
	 */
	public Bitmap cropImage() {
		Bitmap cropImage = null;
		if (background != null) {
			cropImage = background.cropImage();
		}
		return cropImage;
	}
}
