/*
 * Base for buttons drawn straight onto a canvas. onDraw runs updata and then draw, and onClick(x,
 * y) hit-tests with isTouch and fires the no-argument onClick only on a hit. The boolean result
 * lets a container stop at the first button that handled the tap.
 */
package com.evrinia.daydaytobusiness.templateedit.button;

import android.graphics.Canvas;

public abstract class BaseButton {
    
    public abstract void updata();
    public abstract void draw(Canvas canvas);
    public abstract float getX();
    public abstract float getY();
    public abstract float getImageWidth();
    public abstract float getImageHeight();
    public abstract float getImageX();
    public abstract float getImageY();
    public abstract void setPosition(float x,float y);
    public abstract float getWidth();
    public abstract float getHeight();
    public abstract void setOnClickListen(OnClickListen listen);
    public abstract void onClick();
    public abstract boolean isTouch(float x,float y);
    public abstract void clear();
    
    
    public void onDraw(Canvas canvas){
        updata();
        draw(canvas);
    }
    
    public boolean onClick(float x,float y){
        if(isTouch(x, y)){
            onClick();
            return true;
        }else{
            return false;
        }
    }
}
