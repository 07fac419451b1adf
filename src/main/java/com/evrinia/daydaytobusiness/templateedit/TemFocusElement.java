/*
 * Draws the overlay shown while one template element has focus. It dims the whole view with
 * translucent black, except a hole shaped like the element (oval or rounded rect), and outlines
 * the element in red. It also shows a popup with two buttons: one asks the view for a new picture
 * and one rotates the image by 90 degrees. setFocusElement must come before updata, draw or a
 * button press, since they all read focusElement; it scrolls the template to bring the element
 * into view and places the popup. isTouch always answers true, so the overlay takes every touch,
 * and a release outside the popup buttons closes the focus.
 */
package com.evrinia.daydaytobusiness.templateedit;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;

import com.evrinia.daydaytobusiness.HlgApplication;
import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.modle.TemplateDetailsResource;
import com.evrinia.daydaytobusiness.templateedit.base.TemElement;
import com.evrinia.daydaytobusiness.templateedit.button.OnClickListen;
import com.evrinia.daydaytobusiness.templateedit.button.TemPopuWindow;
import com.evrinia.daydaytobusiness.templateedit.button.TemPopuWindowButton;
import com.evrinia.daydaytobusiness.util.Util;
import com.evrinia.daydaytobusiness.view.TemplateEditView;

public class TemFocusElement extends TemElement {
    private TemElement focusElement;
    private TemPopuWindow temPopuWindow;
    /**
     * Strips of the view to the left, right, top and bottom of the focused element, recomputed in
     * updata.
     */
    private RectF leftRect = new RectF();
    private RectF rightRect = new RectF();
    private RectF topRect = new RectF();
    private RectF BottomRect = new RectF();
    private Paint rectPaint;

    /**
     * View-sized dim layer with the element's hole cut out; rebuilt in updata and recycled in
     * close and clear.
     */
    private Bitmap grayBorderImage;

    public TemFocusElement(TemplateEditView parentView, TemplateDetailsResource.Element res) {
        super(parentView, 0, 0,null);
        // The inherited paint becomes the red 5 px stroke that drawBorder uses for the outline.
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5);

        rectPaint = new Paint();
        rectPaint.setAntiAlias(true);
        rectPaint.setColor(Color.parseColor("#99000000"));

        initPopuwindow();
    }

    /**
     * 初始化pop按钮
     */
    private void initPopuwindow() {
        temPopuWindow = new TemPopuWindow();

        // Both buttons are squares of the tem_popuwindow_size dimension.
        int w = (int)parentView.getResources().getDimension(R.dimen.tem_popuwindow_size);

        TemPopuWindowButton popuWindowButton = new TemPopuWindowButton(BitmapFactory.decodeResource(parentView.getResources(), R.drawable.ic_tem_choice_image),w,w);
        popuWindowButton.setOnClickListen(new OnClickListen() {
            @Override
            public void onClick() {
                changePicture();
            }
        });
        temPopuWindow.addButton(popuWindowButton);

        TemPopuWindowButton popuWindowButton1 = new TemPopuWindowButton(BitmapFactory.decodeResource(parentView.getResources(),R.drawable.ic_tem_rotation),w,w);
        popuWindowButton1.setOnClickListen(new OnClickListen() {
            @Override
            public void onClick() {
                roatePicture();
            }
        });
        temPopuWindow.addButton(popuWindowButton1);
    }

    /**
     * 切换图片
     */
    private void changePicture() {
        parentView.choicePicture();
    }

    public void choicePictureReturn(Uri selectedImagePath){
        ((TemImageElement)focusElement).setImage(selectedImagePath,true);
    }

    /**
     * 旋转图片
     */
    private void roatePicture() {
        ((TemImageElement)focusElement).angle90Rotate();
    }

    public void setFocusElement(TemElement element){
        focusElement = element;

        initPopuwindowPosition();
    }

    public void close(){
        if (grayBorderImage != null){
            grayBorderImage.recycle();
            grayBorderImage = null;
        }
    }

    private void initPopuwindowPosition(){
        // If the element lies below the screen, it scrolls by minus (bottom − view height), so the
        // bottom lines up with the view's bottom edge; bottom 2500 and height 1800 pass −700. If
        // the element lies wholly above (bottom < 0), it passes −top, for example 900 for a top of
        // −900.
        if (focusElement.mContentByMatrix.top > HlgApplication.getApp().getScreenHeight()){
            float scrollInstance = focusElement.mContentByMatrix.bottom - parentView.getHeight();
            parentView.getTemBackground().Scroll(-scrollInstance);
        }else if(focusElement.mContentByMatrix.bottom < 0){
            float scrollInstance = -focusElement.mContentByMatrix.top;
            parentView.getTemBackground().Scroll(scrollInstance);
        }

        // The popup is centered under the element: left 100, width 400 and popup width 200 give x
        // = 200.
        float x = focusElement.mContentByMatrix.left + (focusElement.mContentByMatrix.width() - temPopuWindow.getWidth())/2f;
        float y = focusElement.mContentByMatrix.bottom;
        temPopuWindow.setTrigonUpDir(true);
        // The popup moves above the element and its pointer flips when the space below is smaller
        // than the popup. For example, view height 1800, bottom 1700 and popup height 150 leave
        // 100 < 150, so y = top − 150.
        if (parentView.mHeight - y < temPopuWindow.getHeight()){
            y = focusElement.mContentByMatrix.top - temPopuWindow.getHeight();
            temPopuWindow.setTrigonUpDir(false);
        }
        temPopuWindow.setPosition(x,y);
    }

    @Override
    public void updata() {
        super.updata();
        // Each call also reallocates the full-view gray bitmap through createGrayImage.
        leftRect.set(0,0,focusElement.mContentByMatrix.left,parentView.mHeight);
        rightRect.set(focusElement.mContentByMatrix.right,0,parentView.mWidth,parentView.mHeight);
        topRect.set(focusElement.mContentByMatrix.left,0,focusElement.mContentByMatrix.right,focusElement.mContentByMatrix.top);
        BottomRect.set(focusElement.mContentByMatrix.left,focusElement.mContentByMatrix.bottom,focusElement.mContentByMatrix.right,parentView.mHeight);
        createGrayImage();
    }

    @SuppressLint("WrongCall")
    @Override
    public void draw(Canvas canvas) {
        // The dim layer and outline are drawn first and the popup last, so the popup stays on top.
        super.draw(canvas);
        drawBorder(canvas);
        temPopuWindow.onDraw(canvas);
    }

    private void drawBorder(Canvas canvas) {
        if (grayBorderImage != null){
            canvas.drawBitmap(grayBorderImage,0,0,paint);
        }
        // Only image elements get an outline. A radius of exactly "0.5px" means an oval; any other
        // value is parsed as the corner radius.
        if (focusElement.elementRes instanceof TemplateDetailsResource.Imageelement){
            TemplateDetailsResource.Imageelement imageElementRes = (TemplateDetailsResource.Imageelement)focusElement.elementRes;
            if (imageElementRes.border_radius.equals("0.5px")){
                canvas.drawOval(focusElement.mContentByMatrix,paint);
            }else {
                float rx = Util.parseValuePX(imageElementRes.border_radius);
                canvas.drawRoundRect(focusElement.mContentByMatrix,rx,rx,paint);
            }
        }
    }

    private void createGrayImage(){
        // The previous overlay is recycled before a new one is allocated, so only one is held at a
        // time.
        if (grayBorderImage != null){
            grayBorderImage.recycle();
            grayBorderImage = null;
        }

        int gw = parentView.mWidth;
        int gh = parentView.mHeight;
        grayBorderImage = Bitmap.createBitmap(gw,gh, Bitmap.Config.ARGB_4444);

        // Sized to the content rect with the size truncated to int, and kept at least 1 pixel
        // wide and high.
        Bitmap mask = Bitmap.createBitmap(Math.max(1,(int)focusElement.mContentByMatrix.width()),Math.max(1,(int)focusElement.mContentByMatrix.height()), Bitmap.Config.ARGB_4444);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(Color.RED);

        Canvas sCanvas = new Canvas(mask);
        // For a non-image element the mask stays fully transparent, so no hole is cut and the
        // whole view is dimmed.
        if (focusElement.elementRes instanceof TemplateDetailsResource.Imageelement){
            TemplateDetailsResource.Imageelement imageElementRes = (TemplateDetailsResource.Imageelement)focusElement.elementRes;
            if (imageElementRes.border_radius.equals("0.5px")){
                sCanvas.drawOval(new RectF(0,0,focusElement.mContentByMatrix.width(),focusElement.mContentByMatrix.height()),paint);
            }else {
                float rx = Util.parseValuePX(imageElementRes.border_radius);
                sCanvas.drawRoundRect(new RectF(0,0,focusElement.mContentByMatrix.width(),focusElement.mContentByMatrix.height()),rx,rx,paint);
            }
        }

        // the mask shape punches a hole into the gray overlay
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        // The same Canvas is retargeted from the mask to the overlay, so the shape is already in
        // mask before the overlay is painted.
        sCanvas.setBitmap(grayBorderImage);

        sCanvas.drawColor(Color.parseColor("#99000000"));

        // With DST_OUT, the overlay is cleared wherever the mask is opaque, at the element's
        // on-screen top-left.
        sCanvas.drawBitmap(mask,focusElement.mContentByMatrix.left,focusElement.mContentByMatrix.top,paint);
        mask.recycle();
    }

    public void onTouchEvent(MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();
        // Only ACTION_UP is handled; down and move events are ignored.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                if (!temPopuWindow.onClick(x,y)){
                    parentView.closeFocus();
                }
                break;
        }
    }

    /**
     * Left empty, so focus changes passed down from the view have no effect on the overlay.
     */
    @Override
    public void setFocus(boolean focus) {
    }

    public void clear(){
        super.clear();
        if (grayBorderImage != null){
            grayBorderImage.recycle();
            grayBorderImage = null;
        }
    }

    @Override
    public boolean isTouch(float x, float y) {
        // Always true, so this overlay claims every touch while it is shown.
        return true;
    }
}
