/*
 * A floating bar of four icon buttons shown next to a Tag, letting the user toggle its highlight,
 * flip its direction, edit its text or delete it. show adds the bar to the parent view and places
 * it with update, which puts it above or below the tag and spreads the items evenly across it.
 * onTouchEvent passes a lift to each item and then closes the bar. Item clicks come back to this
 * object as their listener, change the tag's settings and post events on the default EventBus.
 */
package com.evrinia.daydaytobusiness.parts;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;

import com.evrinia.daydaytobusiness.HlgApplication;
import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.event.ImageProceViewEvent;
import com.evrinia.daydaytobusiness.event.PopWindowEvent;
import com.evrinia.daydaytobusiness.view.ImageProceView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class PopuWindow extends Button implements Button.OnClickListen{
	private List<Button> buttonList = new ArrayList<Button>();
	private float padding;
	private boolean isShow;
	private Tag tag;
	private Path triangle;
	private Paint mPaint;
	
	public PopuWindow(ImageProceView parentView) {
		this(parentView, 0.0f, 0.0f, 0, 0, 0, null);
	}
	public PopuWindow(ImageProceView parentView, float x, float y,
			int bit, float width, float height, OnClickListen listen) {
		super(parentView, x, y, bit, width, height, listen);
		// The super constructor has already called the overridden update; that call did nothing
		// because isShow was still false, before even the item list existed.
		this.isShow = false;
		triangle = new Path();
		mPaint = new Paint();
		
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.parseColor("#F0FFFFFF"));
		initPopuWindow();
	}
	//初始化
	private void initPopuWindow()
	{
		// Padding is set before the items are added, because add counts it into the bar's width
		// and height.
		setPadding(parentView.getResources().getDimension(R.dimen.popuwinow_item_padding));
		float item_size = parentView.getResources().getDimension(R.dimen.popuwinow_item_size);

		Button but = new Button(parentView,R.drawable.tag_high_normal,R.drawable.tag_high_press,item_size,item_size, this);
		add(but);
		
		but = new Button(parentView,R.drawable.tag_sym,item_size,item_size, this);
		add(but);
		
		but = new Button(parentView,R.drawable.tag_paint,item_size,item_size, this);
		add(but);
		
		but = new Button(parentView,R.drawable.tag_delete,item_size,item_size, this);
		add(but);
		
	}
	public void setTag(Tag tag)
	{
		this.tag = tag;
	}
	public void show()
	{
		if(!isShow)
		{
			isShow = true;
			parentView.addObjet(-1, this);
			// isShow is set first because update does nothing while the bar is hidden; setTag must
			// already have been called.
			update(tag.mContentRect.centerX(), tag.mContentRect.centerY());
		}
	}
	public void dispose()
	{
		if(isShow)
		{
			isShow = false;
			parentView.delectObjet(this);
		}
		postInvalidate();
	}
	public boolean isShow()
	{
		return isShow;
	}
	public void setPadding(float padding)
	{
		this.padding = padding;
	}
	public void add(Button button)
	{
		buttonList.add(button);
		// Width grows by item width plus padding per item, and height becomes the tallest item
		// plus padding: four 40-pixel items with padding 8 give a 192 by 48 bar.
		mWidth += button.mWidth + padding;
		if(mHeight<button.mHeight)
		{
			mHeight = button.mHeight + padding;
		}
		mOriginRect.right = (int) mWidth;
	}
	public Button getItem(int position)
	{
		return buttonList.get(position);
	}
	@Override
	public boolean onClick(float x, float y)
	{
		boolean result = false;
		// Stops at the first item that handles the point; every item's listener is this object,
		// which returns true, so any hit ends the loop.
		for(Button but:buttonList)
		{
			if(but.onClick(x, y))
			{
				result = true;
				break;
			}
		}
		return result;
	}
	@Override
	public void update(float x,float y)
	{		
		if(isShow)
		{
			if(tag.tagConfig.tagResource.highlighted != 0)
			{			
				buttonList.get(0).setPress(true);
			}
			else {
				buttonList.get(0).setPress(false);	
			}
			triangle.reset();
			// Tags in the lower half of the screen get the bar above them, others below, offset by
			// 1.2 times the tag height: a tag centred at y 1200 with height 100 on a 1920-pixel
			// screen puts the bar's centre at 1080.
			if(y>HlgApplication.getApp().getScreenHeight()/2)
			{
				y = y -tag.mContentRect.height()*1.2f;
			}
			else {
				y = y +tag.mContentRect.height()*1.2f;
			}			
			mX = x;
			mY = y;
			// On the right half the bar ends at x and extends leftward, otherwise it starts at x,
			// keeping it toward the screen's middle.
			if(mX>HlgApplication.getApp().getScreenWidth()/2)
				mContentRect.set(mX-mWidth, mY-mHeight/2, mX, mY+mHeight/2);
			else {
				mContentRect.set(mX, mY-mHeight/2, mX+mWidth, mY+mHeight/2);
			}
			float item_width = mContentRect.width()/buttonList.size();
			for (int i = 0;i<buttonList.size();i++) {
				Button but = buttonList.get(i);
				// Each item is centred in an equal slot: a 192-wide bar with four items has
				// 48-pixel slots centred at left plus 24, 72, 120 and 168.
				but.update(mContentRect.left+item_width/2+i*item_width, mContentRect.centerY());
			}
		}
	}
	@Override
	public void draw(Canvas canvas) {
		if(isShow)
		{
			mPaint.setColor(Color.parseColor("#F0FFFFFF"));
			canvas.drawRoundRect(mContentRect, 7, 7, mPaint);
			mPaint.setColor(Color.parseColor("#292929"));
			float item_width = mContentRect.width()/buttonList.size();
			for (int i = 0;i<buttonList.size();i++) {
				Button but = buttonList.get(i);
				but.draw(canvas);
				if(i!=0)
				{
					// Dividers sit on the slot boundaries between items, inset by half the padding
					// at top and bottom.
					canvas.drawLine(mContentRect.left+i*item_width, mContentRect.top+padding/2, mContentRect.left+i*item_width, mContentRect.bottom-padding/2, mPaint);
				}
			}
		}
	}
	
	@Override
	public boolean isInRect(float x, float y) {
		return mContentRect.contains(x, y);
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		
        switch(event.getAction()&MotionEvent.ACTION_MASK)
		{
		case MotionEvent.ACTION_UP:				
			// The bar closes on every lift, whether or not an item was hit, and every event is
			// consumed.
			onClick(x, y);
			dispose();
			break;
		}
		
		return true;		
	}
	@Override
	public void clear() {
		super.clear();
		for(Button but:buttonList)
		{
			but.clear();
		}
		buttonList = null;
		
	}
	@Override
	public boolean onClick(Button but, float x, float y) {
		int id = but.getId();
		switch(id)
		{
		case R.drawable.tag_high_normal:
			// Toggles between 0 and 1; any non-zero value counts as highlighted and becomes 0.
			int hight = tag.tagConfig.tagResource.highlighted==0?1:0;
			tag.tagConfig.tagResource.highlighted = hight;
			if(hight==0){
				but.setPress(false);
			}else {
				but.setPress(true);
			}
			tag.highlightedBgTag();
			PopWindowEvent popWindowEvent1 = new PopWindowEvent("tag_high_normal");
			popWindowEvent1.setTag(tag);
			EventBus.getDefault().post(popWindowEvent1);
			break;
		case R.drawable.tag_sym:
			int directNum = tag.tagConfig.tagResource.direction==0?1:0;
			tag.tagConfig.tagResource.direction = directNum;
			tag.highlightedBgTag();
			PopWindowEvent popWindowEvent2 = new PopWindowEvent("tag_sym");
			popWindowEvent2.setTag(tag);
			EventBus.getDefault().post(popWindowEvent2);
			break;
		case R.drawable.tag_paint:
			PopWindowEvent popWindowEvent3 = new PopWindowEvent("opentTextEdit");
			popWindowEvent3.setTag(tag);
			EventBus.getDefault().post(popWindowEvent3);
			tag.startEdit();
			break;
		case R.drawable.tag_delete:
			tag.delect();
			ImageProceViewEvent delete = new ImageProceViewEvent("doDelete");
			delete.setObj(tag);
			EventBus.getDefault().post(delete);
			break;
		}
		return true;
	}
}
