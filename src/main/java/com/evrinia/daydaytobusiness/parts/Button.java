/*
 * Draws a bitmap stretched into a rectangle centred on a point, and reports taps inside that
 * rectangle to a listener. The constructor decodes the normal image from a drawable resource.
 * update(x, y) recomputes the centred rectangle that both draw and the hit test use, so moving the
 * button means calling update rather than only setXY. draw picks the pressed or normal bitmap from
 * the isPress flag, which callers set from outside. Build collects the constructor arguments
 * through chained setters and passes them to the seven-argument constructor in creat.
 */
package com.evrinia.daydaytobusiness.parts;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.evrinia.daydaytobusiness.parts.base.BaseObj;
import com.evrinia.daydaytobusiness.view.ImageProceView;

public class Button extends BaseObj{
	public interface OnClickListen {
		public boolean onClick(Button but, float x, float y);
	}
	/**
	 * The drawable resource id the button was built from; PopuWindow switches on it to tell its
	 * items apart.
	 */
	protected int id;
	protected float mX;
	protected float mY;
	protected Bitmap mBitmapNormal;
	protected Bitmap mBitmapPress;
	protected float mWidth;
	protected float mHeight;
	protected boolean isPress = false;
	protected OnClickListen mListen;
	protected Rect mOriginRect;
	private RectF backgroundRectF;
	public Button(ImageProceView parentView,float x,float y,int bitId,float width,float height,
					OnClickListen listen)
	{
		id=bitId;
		this.parentView = parentView;
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaint.setStrokeWidth(4.0f);
		setXY(x, y);
		mWidth = width;
		mHeight = height;
		mListen = listen;
		mOriginRect = new Rect();
		mContentRect = new RectF();
		backgroundRectF = new RectF();
		setBitmap(BitmapFactory.decodeResource(parentView.getResources(), bitId));
		// Computes mContentRect right away, so the button can be hit-tested and drawn before any
		// other update call.
		update(x, y);
	}
	public Button(ImageProceView parentView,int bitId,float width,float height,OnClickListen listen)
	{
		this(parentView,0.0f, 0.0f, bitId, width, height, listen);
	}
	
	public Button(ImageProceView parentView,int normalId,int pressId,float width,float height,OnClickListen listen)
	{
		this(parentView,0.0f, 0.0f, normalId, width, height, listen);
		mBitmapPress = BitmapFactory.decodeResource(parentView.getResources(), pressId); 
	}

	

	public int getId()
	{
		return id;
	}

	public float getX() {
		return mX;
	}

	public float getY() {
		return mY;
	}

	public void setXY(float x, float y) {
		this.mX = x;
		this.mY = y;
	}
	public void setBitmap(Bitmap bit)
	{
		if(bit!=null)
		{
			mBitmapNormal = bit;
			// The bitmap's full bounds become the source rectangle, so draw scales the whole image
			// into mContentRect.
			mOriginRect.set(0, 0, mBitmapNormal.getWidth(), mBitmapNormal.getHeight()); 
		}
	}
	//判断是否点击到按钮，如果点击到了返回true，没有点到返回false
	public boolean onClick(float x, float y) {
		boolean flag = false;
		// Without a listener the tap counts as missed; inside the rectangle, the listener's return
		// value decides whether it was handled.
		if(mListen != null && isInRect(x, y))
		{
			flag = mListen.onClick(this, x, y);
		}
		return flag;
	}
	public void update(float x, float y)
	{

		mX = x;
		mY = y;

		// Centres the width and height on (x, y): at (100, 200) with size 40 by 20 the rectangle
		// is 80, 190, 120, 210, and backgroundRectF grows by 10 on each side to 70, 180, 130, 220.
		mContentRect.set(mX - mWidth/2, mY - mHeight/2, mX + mWidth/2, mY + mHeight/2);
		backgroundRectF.set(mContentRect);
		backgroundRectF.inset(-10, -10);
	}
	@Override
	public void upDate() {
	}
	@Override
	public void draw(Canvas canvas) {
		if(isPress)
		{
			drawBitmap(canvas, mPaint, mBitmapPress);
		}else {
			drawBitmap(canvas, mPaint, mBitmapNormal);
		}
	}

	private void drawBitmap(Canvas canvas, Paint paint, Bitmap bit) {
		canvas.drawBitmap(bit,mOriginRect,mContentRect,paint);
	}
	public boolean isPress() {
		return isPress;
	}
	public void setPress(boolean ispress)
	{
		isPress = ispress;
	}
	@Override
	public boolean isInRect(float x, float y) {
		RectF rectF = new RectF(mX - mWidth/2, mY - mHeight/2, mX + mWidth/2,mY + mHeight/2);
		// Tests against mContentRect, so the hit area is wherever the last update placed the
		// button.
		return  mContentRect == null?false: mContentRect.contains(x, y);
	}
	//释放Bitmap资源
	@Override
	public void clear()
	{
		if(mBitmapNormal!=null)
		{
			// Recycling frees the pixel memory, so the button cannot be drawn after clear.
			mBitmapNormal.recycle();
		}
		if(mBitmapPress!=null)
		{
			mBitmapPress.recycle();
		}
		mBitmapNormal = null;
		mBitmapPress = null;
		System.gc();
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	@Override
	public void notifyUpdate(float dy) {		
	}

	@Override
	public void exportImage(Canvas canvas) {		
	}
	
	/**
	 * Unset fields stay zero or null; setImage must be called because the constructor reads
	 * resources through the view.
	 */
	static class Build {
		private int mBitmapId;
		private float mWidth;
		private float mHeight;
		private float mX;
		private float mY;
		private OnClickListen mListen;
		private ImageProceView view;
		
		public Build(){}
		public Build setImage(ImageProceView view,int id)
		{
			mBitmapId = id;
			this.view = view;
			return this;
		}	
		public Build setSize(float width,float height)
		{
			mWidth = width;
			mHeight = height;
			return this;
		}
		public Build setPosition(float x,float y)
		{
			mX = x;
			mY = y;
			return this;
		}
		public Build setListen(OnClickListen listen)
		{
			mListen = listen;
			return this;
		}
		public Button creat()
		{
			return new Button(view,mX, mY, mBitmapId,mWidth,mHeight,mListen);
		}
	}
	
}
