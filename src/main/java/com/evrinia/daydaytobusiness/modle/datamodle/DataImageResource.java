/*
 * Holds one image in two forms, PNG bytes and a decoded Bitmap, keyed by a network URI.
 * getInstance builds both forms from a Bitmap, getImage decodes lazily from the bytes, and save
 * hands the object to DBHelp and then drops the bytes. find looks an image up by URI through
 * DBHelp.
 */
package com.evrinia.daydaytobusiness.modle.datamodle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evrinia.daydaytobusiness.DBHelp;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * 图片资源类
 */
public class DataImageResource {
    public String uri;   //网络
    public byte[] image_byte;
    public Bitmap image;

    /**
     * Decodes image_byte only on the first call and caches the result; if decoding hits an
     * OutOfMemoryError, image stays null, so the next call tries again.
     */
    public Bitmap getImage() {
        if (image == null) {
            try {

                image = BitmapFactory.decodeByteArray(image_byte, 0, image_byte.length);
            } catch (OutOfMemoryError e) {
                image = null;
            }
        }
        return image;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void clear() {
        image_byte = null;
        image = null;
    }

    /**
     * Recycles the Bitmap before releasing both references; after this call the Bitmap can no
     * longer be drawn.
     */
    public void destroy() {
        if (image != null) {
            image.recycle();
        }
        clear();
    }

    /**
     * Drops the PNG bytes as soon as DBHelp.saveBitmap returns, while the cached Bitmap is kept.
     */
    public void save(Context context) {
        DBHelp.saveBitmap(context, this);
        image_byte = null;
    }

    public void save(Context context,onDataImageSaveListener listener){
        DBHelp.saveBitmap(context,this,listener);
        image_byte = null;
    }

    /**
     * PNG is lossless, so the quality argument of 100 has no effect; the result keeps both the
     * encoded bytes and the passed Bitmap.
     */
    public static DataImageResource getInstance(String uri, Bitmap bitmap) {
        DataImageResource res = new DataImageResource();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        res.image_byte = baos.toByteArray();
        res.uri = uri;
        res.image = bitmap;
        return res;
    }

    public static DataImageResource find(Context context, String uri) {
        return DBHelp.findImageResource(context,uri);
    }

    public interface onDataImageSaveListener{
        void onSaveSuccess(File file);
        void onSaveFailure();
    }
}
