/*
 * Draws one template layer: a fill color and/or background image, with child nodes painted over it
 * in list order. It finds the background image in a static in-memory cache keyed by its uri, then
 * in a local database record, and only then loads it from the network at a width sized to the
 * screen; a network load is saved to both. setPosition sizes and places the layer rect, maps it
 * through the template background's matrix and moves every child to the same base. A touch picks
 * the topmost child that reports a hit, and later onTouchEvent and setFocus calls go to that
 * child.
 */
package com.evrinia.daydaytobusiness.templateedit;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.evrinia.daydaytobusiness.DBHelp;
import com.evrinia.daydaytobusiness.HlgApplication;
import com.evrinia.daydaytobusiness.modle.TemplateDetailsResource;
import com.evrinia.daydaytobusiness.modle.datamodle.DataImageResource;
import com.evrinia.daydaytobusiness.templateedit.base.TemElement;
import com.evrinia.daydaytobusiness.templateedit.base.TemNode;
import com.evrinia.daydaytobusiness.util.QNImageUtil;
import com.evrinia.daydaytobusiness.util.StringUtil;
import com.evrinia.daydaytobusiness.util.Util;
import com.evrinia.daydaytobusiness.view.TemplateEditView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TemBaseLayerElement extends TemElement {
    /**
     * Children in paint order: index 0 is drawn first, so later entries sit on top and win hit
     * tests.
     */
    protected List<TemNode> listObj = new ArrayList<>();
    public TemplateDetailsResource.Layout layout;

    protected Bitmap background;
    protected Rect backgroundOrgnialRect;
    protected Paint backgroundPaint;

    protected TemNode focusNode;
    /**
     * Static, so it is shared by every layer instance: a second layer with the same background uri
     * reuses the bitmap without a database read or network load.
     */
    public static HashMap<String,Bitmap> backgroundCache = new HashMap<>();

    public TemBaseLayerElement(TemplateEditView parentView, float baseX, float baseY, TemplateDetailsResource.Layout layout) {
        super(parentView,baseX, baseY, null);
        this.layout = layout;

        // layout has to be assigned before this call, because setPosition reads layout.height to
        // size the rect.
        setPosition(baseX, baseY);
        initBachground();

    }

    private void initBachground() {
        // With no image uri only the color is used, and background stays null.
        if (StringUtil.isEmpty(layout.background_image)){
            setBackground(null,layout.background_color);
        }else {
            loadBackground();
        }
    }


    private void loadBackground() {
        final String imageUri = layout.background_image;
        // Lookup order is memory cache, then the database, then the network.
        if (backgroundCache.containsKey(imageUri)){
            setBackground(backgroundCache.get(imageUri),layout.background_color);
        }else {
            DataImageResource oldImage = DBHelp.findImageResource(parentView.getContext(), imageUri);
            // A database hit whose bitmap decodes is used and cached at once, and the network load
            // is skipped; a record with no bitmap is cleared and falls through to the loader.
            if (oldImage != null){
                Bitmap oldimage = oldImage.getImage();
                if (oldimage != null) {
                    setBackground(oldimage,layout.background_color);
                    backgroundCache.put(imageUri,oldimage);
                    oldImage.clear();
                    return;
                }else {
                    oldImage.clear();
                }
            }
            // The request url asks for the image resized to the screen width, while both caches
            // stay keyed by the original uri.
            final String imageUriByQINIU = QNImageUtil.getImageByWidth(imageUri, HlgApplication.getApp().getScreenWidth());
            ImageLoader.getInstance().loadImage(imageUriByQINIU, new ImageLoadingListener() {

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    // The image loader cancels a load of the same uri that overlapped another;
                    // asked again, it answers from its memory cache.
                    ImageLoader.getInstance().loadImage(imageUriByQINIU, this);
                }

                @Override
                public void onLoadingComplete(String loadedUri, View view, Bitmap loadedImage) {
                    // The callback arrives asynchronously, after the first draw, so a redraw is
                    // posted.
                    setBackground(loadedImage,layout.background_color);
                    postInvalidate();
                    // stored under the original uri, not the resized one
                    DataImageResource.getInstance(imageUri,loadedImage).save(parentView.getContext());
                    backgroundCache.put(imageUri,loadedImage);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // On failure the layer keeps only its fill color.
                    setBackground(null,layout.background_color);
                    postInvalidate();
                }

                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

            });
        }
    }

    /**
     * The source rect covers the whole bitmap, so draw stretches the full image into the on-screen
     * rect. An empty color leaves backgroundPaint unchanged, which is null unless an earlier call
     * set it.
     */
    private void setBackground(Bitmap image,String color) {
        background = image;
        if (background != null){
            backgroundOrgnialRect = new Rect(0,0,background.getWidth(),background.getHeight());
        }
        if (!StringUtil.isEmpty(color)){
            backgroundPaint = new Paint();
            backgroundPaint.setAntiAlias(true);
            backgroundPaint.setColor(Color.parseColor(Util.AlphaTohead(color)));
        }
    }


    @Override
    public void setPosition(float baseX, float baseY) {
        // The first call builds the rect: 1242 wide, and 2208 high when the parsed layout height
        // is 0, else that height. For example, base (0,100) with height 0 gives (0,100,1242,2308).
        // Later calls keep the size and only move the origin, so (0,500) then gives
        // (0,500,1242,2708).
        if (mOriginalRect == null) {
            float dH = Util.parseValuePX(layout.height);
            if (dH == 0){
                mOriginalRect = new RectF(baseX,baseY,1242.0F+baseX,2208.0F+baseY);
            }else {
                mOriginalRect = new RectF(baseX,baseY,1242.0F+ baseX,baseY+dH);
            }
        }else {
            mOriginalRect.set( baseX,baseY,baseX+ mOriginalRect.width(),baseY+mOriginalRect.height());
        }
        // Recomputes the on-screen rect from the template background's current matrix, so it
        // follows the current zoom and scroll.
        updataByMatrix(parentView.getTemBackground().mMatrix);
        for (TemNode item : listObj){
            item.setPosition(baseX,baseY);
        }
    }



    protected void addElement(int location,TemNode e){
        listObj.add(location,e);
    }

    protected void addElement(TemNode e){
        listObj.add(e);
    }

    protected void deleteElement(TemNode e){
        listObj.remove(e);
    }


    /**
     * Returns the first image element in list order that has no photo yet, or null when each image
     * element already has one.
     */
    public TemImageElement checkTemImageElementNull(){
        for (TemNode item : listObj){
            if (item instanceof TemImageElement && !((TemImageElement)item).isHasPhoto()){
                return (TemImageElement)item;
            }
        }
        return null;
    }

    /**
     * Inserts e before the first node with a strictly greater z_index, so equal values keep
     * insertion order. For example, z values [1,3,3,5] plus a new 3 puts it at index 3, just
     * before the 5. If no node is greater, e is appended.
     */
    protected void addElementZindex(TemNode e){
        for (int i = 0;i<listObj.size();i ++){
            TemNode node = listObj.get(i);
            if (e.elementRes.z_index < node.elementRes.z_index){
                listObj.add(i,e);
                return;
            }
        }

        addElement(e);
    }

    @SuppressLint("WrongCall")
    public void draw(Canvas canvas) {
        // Order matters: the color fill first, then the image over it, then the children, then the
        // base element last.
        if (backgroundPaint != null){
            canvas.drawRect(mContentByMatrix,backgroundPaint);
        }
        // A recycled bitmap is skipped rather than drawn.
        if (background != null && !background.isRecycled()){
            canvas.drawBitmap(background,backgroundOrgnialRect,mContentByMatrix,paint);
        }
        for (TemNode item : listObj){
            item.onDraw(canvas);
        }
        super.draw(canvas);
    }

    public void onNotify(Matrix matrix) {
        super.onNotify(matrix);
        // Passes the new matrix on so each child recomputes its own screen rect.
        for (TemNode item : listObj){
            item.onNotify(matrix);
        }
    }

    public TemNode getFocus(){
        return focusNode;
    }

    /**
     * Relies on a previous isTouch that returned true, because that is the only place focusNode is
     * assigned.
     */
    @Override
    public void onTouchEvent(MotionEvent event) {
        focusNode.onTouchEvent(event);;
    }

    @Override
    public void setFocus(boolean focus) {
        super.setFocus(focus);
        focusNode.setFocus(focus);
    }

    public boolean isTouch(float x,float y){

        // Scans from the end because later entries are drawn on top. If A at index 0 and B at
        // index 1 both contain the point, B becomes the focus.
        for (int i = listObj.size() - 1;i >= 0; i --){
            if (listObj.get(i).isTouch(x,y)){
                focusNode = listObj.get(i);
                return true;
            }
        }
        return false;
    }

    public int getOriginalHeight(){
        // The parsed pixel height is truncated to an int.
        return (int)Util.parseValuePX(layout.height);
    }

    @Override
    public void clear() {
        super.clear();

        // After this the list and layout are null, so no method that walks the children or reads
        // layout may be called again on this layer.
        for (TemNode item : listObj){
            item.clear();
        }
        listObj = null;

        layout = null;
    }
}
