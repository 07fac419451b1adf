/*
 * Base type for the nodes of the template editor, holding the state they share: the parent view, a
 * matrix, the element resource, the template-space rect and its mapped rect, a paint, a focus flag
 * and a two-float point buffer. Subclasses supply the drawing, touch, hit-test, notification,
 * export and resize methods. onDraw fixes the order: updata runs before draw, so a node refreshes
 * its state before painting.
 */
package com.evrinia.daydaytobusiness.templateedit.base;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.evrinia.daydaytobusiness.modle.TemplateDetailsResource;
import com.evrinia.daydaytobusiness.view.TemplateEditView;

/**
 *
 * @ClassName: TemNode
 * @Description: 模板编辑图元素基类
 *
 */
public abstract class TemNode {

    protected TemplateEditView parentView;
    
    public Matrix mMatrix;
    
    public TemplateDetailsResource.Element elementRes;
    
    public RectF mOriginalRect;
    
    public RectF mContentByMatrix;
    
    protected Paint paint = new Paint();
    
    protected boolean isFocus=false;
    
    protected float lastPoints[] = new float[2];
    
    public abstract void updata();
    
    public abstract void draw(Canvas canvas);
    
    public abstract void onTouchEvent(MotionEvent event);
    
    public abstract void clear();
    
    public abstract boolean isTouch(float x,float y);
    
    public abstract void setFocus(boolean focus);
    
    public abstract void onNotify(Matrix matrix);
    
    public abstract void exportImage(Canvas canvas);
    
    public void onDraw(Canvas canvas){
        updata();
        draw(canvas);
    }

    
    public abstract void setWH(float dW,float dH);

    public abstract void setPosition(float baseX, float baseY);
}
