/*
 * Draws a fixed element of a template: a background image if one is given, otherwise a solid color
 * filling its rect. The image is taken from a local database record when one decodes; otherwise it
 * is loaded by uri and saved to the database. Arrival of the image posts a redraw. draw paints
 * into the on-screen rect, while exportImage paints into the rect in template coordinates.
 */
package com.evrinia.daydaytobusiness.templateedit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.evrinia.daydaytobusiness.DBHelp;
import com.evrinia.daydaytobusiness.modle.TemplateDetailsResource;
import com.evrinia.daydaytobusiness.modle.datamodle.DataImageResource;
import com.evrinia.daydaytobusiness.templateedit.base.TemElement;
import com.evrinia.daydaytobusiness.util.StringUtil;
import com.evrinia.daydaytobusiness.util.Util;
import com.evrinia.daydaytobusiness.view.TemplateEditView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class TemFixedElement extends TemElement {
    /**
     * When non-null, it is drawn instead of the color.
     */
    private Bitmap fixedBitmap;
    private Paint backgroundPaint;
    /**
     * Passed as the source rect to drawBitmap; while it is null, Canvas draws the entire bitmap
     * scaled into the destination.
     */
    private Rect fixedBitmapRect;
    private TemplateDetailsResource.Fixedelement fixedElementRes;

    public TemFixedElement(TemplateEditView parentView,float x, float y,TemplateDetailsResource.Element res) {
        super(parentView,x, y,res);
        // The cast requires res to be a Fixedelement; any other element type throws
        // ClassCastException here.
        fixedElementRes = (TemplateDetailsResource.Fixedelement)res;
        loadImage();
    }

    private void loadImage() {
        // A paint is made only on the color path. On the image path backgroundPaint stays null, so
        // nothing is drawn until the image arrives.
        if (StringUtil.isEmpty(fixedElementRes.background_image)){
            backgroundPaint = new Paint();
            backgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            backgroundPaint.setAntiAlias(true);
            backgroundPaint.setColor(Color.parseColor(Util.AlphaTohead(fixedElementRes.background_color)));

        }else {
            // A database hit with a decoded bitmap skips the network load; an empty record is
            // cleared and the loader is used.
            DataImageResource dataImage = DBHelp.findImageResource(parentView.getContext(), fixedElementRes.background_image);
            if (dataImage != null){
                Bitmap bit = dataImage.getImage();
                if (bit != null) {
                    setFixedImage(dataImage.getImage());
                    dataImage.clear();
                    return;
                }else {
                    dataImage.clear();
                }
            }

            // Loads by the original uri, and the loaded bitmap is saved under that same uri.
            // Cancel and failure leave the element without an image.
            ImageLoader.getInstance().loadImage(fixedElementRes.background_image, new ImageLoadingListener() {
                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    setFixedImage(loadedImage);
                    DataImageResource newDataImage = DataImageResource.getInstance(imageUri,loadedImage);
                    newDataImage.save(parentView.getContext());
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

            });
        }
    }

    /**
     * postInvalidate is used because the loader callback can arrive after the first draw.
     */
    private void setFixedImage(Bitmap bit) {
        fixedBitmap = bit;
        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // The image wins over the color. If the image has been recycled, drawing falls back to the
        // color, when a color paint exists.
        if (fixedBitmap != null && !fixedBitmap.isRecycled()){
            canvas.drawBitmap(fixedBitmap,fixedBitmapRect,mContentByMatrix,paint);
        }else if (backgroundPaint != null){
            canvas.drawRect(mContentByMatrix,backgroundPaint);
        }
    }

    @Override
    public void exportImage(Canvas canvas) {
        super.exportImage(canvas);
        if (fixedBitmap != null){
            // Export targets mOriginalRect, in template coordinates, so the output does not depend
            // on the current zoom or scroll.
            canvas.drawBitmap(fixedBitmap,fixedBitmapRect,mOriginalRect,paint);
        }else if (backgroundPaint != null){
            canvas.drawRect(mOriginalRect,backgroundPaint);
        }
    }

    public void clear(){
        super.clear();

        if (fixedBitmap != null){
            // The bitmap is recycled here, so it must not be drawn after clear.
            fixedBitmap.recycle();
            fixedBitmap = null;
        }

        if (backgroundPaint != null){
            backgroundPaint = null;
        }

        fixedBitmapRect = null;
    }

}
