/*
 * Keeps an element's box in two forms: mOriginalRect in template space, parsed from the resource
 * frame and shifted by a base offset, and mContentByMatrix, that box mapped through a matrix for
 * display. The constructor, setWH and setPosition each change mOriginalRect and then remap it
 * through the background node's mMatrix, while onNotify remaps with whatever matrix it is handed.
 * Drawing, touch handling, hit testing and export do nothing here, so a subclass supplies them.
 * Focus only switches the outline paint between blue and red.
 */
package com.evrinia.daydaytobusiness.templateedit.base;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.evrinia.daydaytobusiness.modle.TemplateDetailsResource;
import com.evrinia.daydaytobusiness.util.Util;
import com.evrinia.daydaytobusiness.view.TemplateEditView;

/**
 *
 * @ClassName: TemElement
 * @Description: 元素基类
 *
 */
public class TemElement extends TemNode {
    
    public final boolean DEBUG = false;
    

    /**
     * With a null res, elementRes and mOriginalRect stay unset, so setPosition (which reads
     * elementRes.frame) and setWH need an element built from a real resource.
     */
    public TemElement(TemplateEditView parent,float baseX,float baseY,TemplateDetailsResource.Element res) {
        this.parentView = parent;
        paint.setAntiAlias(true);
        paint.setColor(Color.BLUE);
        paint.setStyle(Paint.Style.STROKE);
        mContentByMatrix = new RectF();
        if(res!=null){
            elementRes = res;
            mOriginalRect = Util.parseRectIndexPX(res.frame);
            // The parsed frame is moved by the base offset, so a parsed left of 10 with baseX 100
            // becomes 110.
            mOriginalRect.offset(baseX, baseY);
            updataByMatrix(parentView.getTemBackground().mMatrix);
        }
        
    }
    
    @Override
    public void setWH(float dW,float dH){

        // Left and top stay fixed while the deltas grow the box: a 100-wide rect with dW 20
        // becomes 120 wide, and a negative delta shrinks it.
        mOriginalRect.set(mOriginalRect.left, mOriginalRect.top, mOriginalRect.right+dW, mOriginalRect.bottom+dH);
        updataByMatrix(parentView.getTemBackground().mMatrix);
    }
    @Override
    public void setPosition(float baseX,float baseY){
        // Re-parsing the frame throws away any size change made earlier by setWH.
        mOriginalRect = Util.parseRectIndexPX(elementRes.frame);
        mOriginalRect.offset(baseX, baseY);
        updataByMatrix(parentView.getTemBackground().mMatrix);
    }
    
    public void updataByMatrix(Matrix matrix){
        if(matrix==null||mContentByMatrix==null||mOriginalRect==null)
            return;
        // mapRect writes the bounding box of the transformed rect into mContentByMatrix, so a
        // rotating matrix gives an axis-aligned box that encloses the result.
        matrix.mapRect(mContentByMatrix, mOriginalRect);
    }

    @Override
    public void updata() {
        
    }
    
    public void draw(Canvas canvas){
    }
    
    
    /**
     * Only the mapped box, padded by 5 px on each side and truncated to ints, is invalidated;
     * after clear nothing is invalidated.
     */
    public void postInvalidate(){
        if(mContentByMatrix!=null)
            parentView.postInvalidate((int)mContentByMatrix.left-5, (int)mContentByMatrix.top-5, (int)mContentByMatrix.right+5, (int)mContentByMatrix.bottom+5);
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
    }

    @Override
    public void clear() {
        elementRes = null;
        mOriginalRect = null;
        mContentByMatrix = null;
    }

    @Override
    public boolean isTouch(float x, float y) {
        return false;
    }

    @Override
    public void setFocus(boolean focus) {
        isFocus = focus;
        if(isFocus)
            paint.setColor(Color.RED);
        else
            paint.setColor(Color.BLUE);
    }

    @Override
    public void onNotify(Matrix matrix) {
        updataByMatrix(matrix);
        
    }

    @Override
    public void exportImage(Canvas canvas) {
        
    }
}
