/*
 * A horizontal strip of buttons drawn as a white rounded rectangle with a small triangle pointing
 * above or below it. addButton grows the strip, and setPosition moves it, lays the buttons out in
 * equal slots and rebuilds the triangle. setTrigonUpDir therefore has to be called before
 * setPosition to change the triangle's direction. A tap goes through BaseButton.onClick(x, y):
 * isTouch records the point, and onClick hands that point to the first child that accepts it.
 */
package com.evrinia.daydaytobusiness.templateedit.button;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class TemPopuWindow extends BaseButton {
    
    private List<BaseButton> buttonList = new ArrayList<BaseButton>();
    
    private RectF popuWindowRect = new RectF();
    
    private Paint paint = null;
    
    private float clickX;
    private float clickY;
    
    private Path trigonPath;
    
    boolean isTrigonUp;
    
    private Paint linePaint;
    
    public TemPopuWindow() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(Color.WHITE);
        trigonPath = new Path();
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.parseColor("#99555555"));
    }

    public void addButton(BaseButton button){
        buttonList.add(button);
        // Each button adds its own width: starting from an empty rect, a 120-wide button makes the
        // width 120, and a second 100-wide button makes it 220.
        float right = popuWindowRect.left + popuWindowRect.width()+button.getWidth();
        // The height is set to the last added button's height, not the tallest one's.
        float bottom = popuWindowRect.top+button.getHeight();
        popuWindowRect.set(popuWindowRect.left, popuWindowRect.top, right, bottom);
    }

    @Override
    public float getWidth() {
        return popuWindowRect.width();
    }

    @Override
    public float getHeight() {
        return popuWindowRect.height();
    }
    
    @Override
    public float getX() {
        return 0;
    }

    @Override
    public float getY() {
        return 0;
    }
    
    public void setTrigonUpDir(boolean up){
        isTrigonUp = up;
    }


    @Override
    public void setPosition(float x, float y) {
        popuWindowRect.offsetTo(x, y);
        int size = buttonList.size();
        // Slots are equal shares of the total width: for 220 wide with two buttons, each slot is
        // 110, so buttons start at x and x+110 whatever their own widths are.
        float itemSize = getWidth() / size;
        for(int i=0;i<size;i++){
            float tempX = x + i*itemSize;
            float tempY = y;
            buttonList.get(i).setPosition(tempX, tempY);
        }
        
        // small triangle pointing above or below the popup
        trigonPath.reset();
        // The apex sits 20 px beyond the edge and the base spans 40 px around the center; the
        // one-pixel shift from the edge makes the triangle overlap the rect so no gap shows.
        if(isTrigonUp){
            float centerX = popuWindowRect.centerX();
            float Y = popuWindowRect.top+1;
            trigonPath.moveTo(centerX, Y-20f);
            trigonPath.lineTo(centerX+20f, Y);
            trigonPath.lineTo(centerX-20f, Y);
            
        }else{
            float centerX = popuWindowRect.centerX();
            float Y = popuWindowRect.bottom-1;
            trigonPath.moveTo(centerX, Y+20f);
            trigonPath.lineTo(centerX+20f, Y);
            trigonPath.lineTo(centerX-20f, Y);
        }
        trigonPath.close();
    }

    @Override
    public void updata() {
        
    }

    @SuppressLint("WrongCall") @Override
    public void draw(Canvas canvas) {
        // The order is the background, then the buttons over it, then the triangle, then the
        // separators on top.
        canvas.drawRoundRect(popuWindowRect, 5f, 5f, paint);
        for(BaseButton temButton:buttonList){
            temButton.onDraw(canvas);
        }
        
        canvas.drawPath(trigonPath, paint);
        // separator lines between buttons
        for(int i=1;i<buttonList.size();i++){
            
            // A separator is drawn at the left edge of every button after the first, covering only
            // the vertical span of that button's image.
            canvas.drawLine(buttonList.get(i).getX(), buttonList.get(i).getImageY(), buttonList.get(i).getX(), buttonList.get(i).getImageY()+buttonList.get(i).getImageHeight(), linePaint);
        }
    }

    @Override
    public void setOnClickListen(OnClickListen listen) {
        
    }

    @Override
    public void onClick() {
        for(BaseButton temButton:buttonList){
            // Only the first button whose rect contains the point gets the click.
            if(temButton.onClick(clickX, clickY)){
                break;
            }
        }
    }

    @Override
    public boolean isTouch(float x, float y) {
        // The point is stored because the no-argument onClick receives none; BaseButton.onClick(x,
        // y) always calls isTouch before it.
        clickX = x;
        clickY = y;
        return popuWindowRect.contains(x, y);
    }
    
    @Override
    public void clear() {
        // The children are cleared and the list reference is dropped, so the popup must not be
        // used after clear.
        for(BaseButton temButton:buttonList){
            temButton.clear();
        }
        buttonList.clear();
        buttonList = null;
    }

    /**
     * The popup has no image of its own, so every image getter returns 0.
     */
    @Override
    public float getImageWidth() {
        return 0;
    }

    @Override
    public float getImageHeight() {
        return 0;
    }

    @Override
    public float getImageX() {
        return 0;
    }

    @Override
    public float getImageY() {
        return 0;
    }

}
