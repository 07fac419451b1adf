/*
 * A button that draws one bitmap, scaled into a w by h image rect centered inside a larger button
 * rect padded by 80 px across and 40 px down. setPosition moves the button rect and re-centers the
 * image. Hit testing uses the whole padded rect, and a hit forwards to the registered listener.
 * clear recycles the bitmap, so the button must not be drawn after it.
 */
package com.evrinia.daydaytobusiness.templateedit.button;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class TemPopuWindowButton extends BaseButton {
    protected RectF buttonRect;
    protected RectF buttonImageRect;
    protected Bitmap normalImage;
    protected Paint paint;
    private OnClickListen listen;
    protected Rect originalImageRect;
    private float paddingLeftRight = 80f;
    private float paddingTopBottom = 40f;

    public TemPopuWindowButton(Bitmap normal, int w, int h) {
        normalImage = normal;
        // The source rect covers the whole bitmap, so drawBitmap scales it to the w by h
        // destination rect whatever its real size.
        originalImageRect = new Rect(0, 0, normal.getWidth(), normal.getHeight());
        buttonImageRect = new RectF(0, 0, w, h);
        // For w 60 and h 60 the button is 140 by 100.
        buttonRect = new RectF(0, 0, w+paddingLeftRight, h+paddingTopBottom);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(Color.WHITE);
    }
    
    @Override
    public void setPosition(float x,float y){
        // Only the origin moves; the size set in the constructor is kept.
        buttonRect.set(x, y, x+buttonRect.width(), y+buttonRect.height());
        
        // center the image inside the button
        float tempX = x+(buttonRect.width()-buttonImageRect.width())/2;
        // A 140 by 100 button at (0, 0) with a 60 by 60 image puts the image at (40, 20).
        float tempY = y+(buttonRect.height()-buttonImageRect.height())/2;
        buttonImageRect.set(tempX, tempY,tempX+ buttonImageRect.width(), tempY+buttonImageRect.height());
    }

    @Override
    public float getWidth() {
        return buttonRect.width();
    }

    @Override
    public float getHeight() {
        return buttonRect.height();
    }

    @Override
    public float getImageWidth() {
        return buttonImageRect.width();
    }

    @Override
    public float getImageHeight() {
        return buttonImageRect.height();
    }

    @Override
    public float getX() {
        return buttonRect.left;
    }

    @Override
    public float getY() {
        return buttonRect.top;
    }

    @Override
    public void updata() {
        
    }

    @Override
    public float getImageX() {
        return buttonImageRect.left;
    }

    @Override
    public float getImageY() {
        return buttonImageRect.top;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(normalImage, originalImageRect, buttonImageRect, paint);
    }

    @Override
    public void setOnClickListen(OnClickListen listen) {
        this.listen = listen;
    }

    @Override
    public void onClick() {
        // Without a listener the tap does nothing, yet onClick(x, y) still returns true, so the
        // popup stops looking at the other buttons.
        if(listen!=null)
            listen.onClick();
    }

    @Override
    public boolean isTouch(float x, float y) {
        return buttonRect.contains(x, y);
    }
    
    @Override
    public void clear() {
        normalImage.recycle();
        normalImage = null;
        originalImageRect = null;
        buttonImageRect = null;
        buttonRect = null;
        paint = null;
    }
    

}
