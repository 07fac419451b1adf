/*
 * Loads the photo being edited, from a content Uri or a file path, and shows it fitted to the
 * screen, turned by its EXIF orientation and centred vertically. Both constructors build mMatrix
 * the same way and store the vertical offset in moveDitheight. upDate maps the bitmap bounds into
 * mContentRect, which the vertical drag in onTouchEvent relies on for its limits. Each applied
 * drag shifts mMatrix and sends the same dy to every object in the parent's list through
 * notifyUpdate. getScale and clone turn the on-screen state back into the export resolution chosen
 * by calculateBitmapSampleSize.
 */
package com.evrinia.daydaytobusiness.parts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.opengl.GLES10;
import android.view.MotionEvent;

import com.evrinia.daydaytobusiness.HlgApplication;
import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.parts.base.BaseObj;
import com.evrinia.daydaytobusiness.parts.base.RotateBitmap;
import com.evrinia.daydaytobusiness.util.FileUtils;
import com.evrinia.daydaytobusiness.util.IOUtil;
import com.evrinia.daydaytobusiness.util.ImageUtils;
import com.evrinia.daydaytobusiness.util.Util;
import com.evrinia.daydaytobusiness.view.ImageProceView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * @ClassName: Background
 * @Description: 底图
 */
public class Background extends BaseObj {
    /**
     * A power of two set by calculateBitmapSampleSize that divides full-size dimensions on export;
     * it stays 1 when the image comes from a path.
     */
    private float exportScaleSize = 1;
    private static final int SIZE_DEFAULT = 1024;
    private static final int SIZE_LIMIT = 4096;

    /**
     * The inSampleSize used when decoding from a Uri; it stays 1 for the path constructor.
     */
    private int sampleSize = 1;
    public RotateBitmap rotateBitmap;
    private Context context;

    private Uri sourceUri;

    private String sourcePath;

    /**
     * 代表 校正高度
     */
    private float topHeight;
    /**
     * topHeight is the lowest y the image top may reach when dragged down, and screenHeight is the
     * highest y its bottom may rise to: the screen height minus the bar and bottom panel.
     */
    private float bottomHeight;
    private float screenHeight;
    /**
     * 代表静止边缘时的值(上边和下边),当背景图的缩放值大于屏幕可视范围，移动到最底部或最顶部时状态值
     */
    final int DIR_TOP = 1;
    final int DIR_BOTTOM = 2;

    /**
     * 静态源图方式
     *
     * @param parentView
     * @param uri
     */
    public Background(ImageProceView parentView, Uri uri) {
        this.parentView = parentView;
        this.context = parentView.getContext();
        this.sourceUri = uri;
        topHeight = context.getResources().getDimension(R.dimen.image_process_top_height);
        bottomHeight = context.getResources().getDimension(R.dimen.image_process_bottom_height);
        screenHeight = HlgApplication.getApp().getScreenHeight() - Util.getBarHeight(context) - bottomHeight;
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.RED);
        loadUri();
        mOriginContentRect = new RectF(0, 0, rotateBitmap.getWidth(), rotateBitmap.getHeight());
        mContentRect = new RectF();
        mMatrix = new Matrix();
        // Rotates about the centre, then shifts by the swapped half sizes. For example, a 400 by
        // 300 bitmap turned 90 degrees has bounds spanning ±150 in x and ±200 in y; translating by
        // (150,200) puts its top-left at the origin.
        if (rotateBitmap.isOrientationChanged()) {
            float w = rotateBitmap.getWidth() / 2f;
            float h = rotateBitmap.getHeight() / 2f;
            mMatrix.preTranslate(-w, -h);
            mMatrix.postRotate(rotateBitmap.getRotation());
            mMatrix.postTranslate(h, w);
        }
        mMatrix.postScale(rotateBitmap.getScale(), rotateBitmap.getScale());
        // Centres the scaled image vertically; for example, a 1800 screen and a 1200 image give
        // 300.
        moveDitheight = (HlgApplication.getApp().getScreenHeightNoStateBar() - rotateBitmap.getRotationScaleHeight()) / 2;
        mMatrix.postTranslate(0, moveDitheight);
    }

    /**
     * 重拍文件方式
     *
     * @param parentView
     * @param path
     */
    public Background(ImageProceView parentView, String path) {
        // Same setup as the Uri constructor, but the bitmap is loaded from a file, so sampleSize
        // and exportScaleSize stay 1.
        this.parentView = parentView;
        this.context = parentView.getContext();
        this.sourcePath = path;
        topHeight = context.getResources().getDimension(R.dimen.image_process_top_height);
        bottomHeight = context.getResources().getDimension(R.dimen.image_process_bottom_height);
        screenHeight = HlgApplication.getApp().getScreenHeight() - Util.getBarHeight(context) - bottomHeight;
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.RED);
        loadPath();
        mOriginContentRect = new RectF(0, 0, rotateBitmap.getWidth(), rotateBitmap.getHeight());
        mContentRect = new RectF();
        mMatrix = new Matrix();
        if (rotateBitmap.isOrientationChanged()) {
            float w = rotateBitmap.getWidth() / 2f;
            float h = rotateBitmap.getHeight() / 2f;
            mMatrix.preTranslate(-w, -h);
            mMatrix.postRotate(rotateBitmap.getRotation());
            mMatrix.postTranslate(h, w);
        }
        mMatrix.postScale(rotateBitmap.getScale(), rotateBitmap.getScale());
        moveDitheight = (HlgApplication.getApp().getScreenHeightNoStateBar() - rotateBitmap.getRotationScaleHeight()) / 2;
        mMatrix.postTranslate(0, moveDitheight);
    }

    /**
     * 该底片偏离的高度
     */
    public float moveDitheight;

    /**
     * 加载源图片信息
     */
    private void loadUri() {
        // EXIF rotation is read first. The sample size comes from a separate bounds-only decode,
        // so the stream is opened again for the real decode.
        int exifRotation = FileUtils.getExifRotation(FileUtils.getFromMediaUri(context, context.getContentResolver(), sourceUri));
        InputStream is = null;

        try {
            sampleSize = calculateBitmapSampleSize(parentView.getContext(), sourceUri);
            is = context.getContentResolver().openInputStream(sourceUri);
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inSampleSize = sampleSize;
            option.inPurgeable = true;
            Bitmap bit = BitmapFactory.decodeStream(is, null, option);
            rotateBitmap = new RotateBitmap(bit, exifRotation);
        } catch (IOException e) {
            System.out.println();
        } finally {
            IOUtil.closeStream(is);
        }
    }

    /**
     * 加载源图片信息
     */
    private void loadPath() {
        File sourceFile = new File(sourcePath);
        if (sourceFile.exists()) {
            int exifRotation = FileUtils.getExifRotation(sourceFile);
            InputStream is = null;
            try {
                Bitmap bit = ImageUtils.revitionImageSize(sourcePath);
                rotateBitmap = new RotateBitmap(bit, exifRotation);
            } catch (IOException e) {
            } finally {
                IOUtil.closeStream(is);
            }
        }
    }

    private int getRotationOriginalWidth() {
        // Scales back to source pixels; for example, 1500 decoded pixels with sampleSize 4 gives
        // 6000.
        return rotateBitmap.getRotationOriginalWidth() * sampleSize;
    }

    private int getRotationOriginalHeight() {
        return rotateBitmap.getRotationOriginalHeight() * sampleSize;
    }

    public float getScale() {
        // Converts screen units to export pixels; for example, sampleSize 4, display scale 0.25
        // and exportScaleSize 2 give 4 × 4 × 0.5 = 8.
        return sampleSize * (1f / rotateBitmap.getScale()) * (1f / exportScaleSize);
    }

    @Override
    public void upDate() {
        // Must run after mMatrix changes, because isMove and the drag limits read mContentRect.
        mMatrix.mapRect(mContentRect, mOriginContentRect);
    }

    /**
     * 通知父类更显状态
     *
     * @param dy
     */
    @Override
    public void notifyUpdate(float dy) {
    }

    @Override
    public void draw(Canvas canvas) {
        if (rotateBitmap != null && rotateBitmap.getBitmap() != null) {
            canvas.drawBitmap(rotateBitmap.getBitmap(), mMatrix, mPaint);
        }
    }

    //移动底图时候上次点
    private float point1[] = new float[2];

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN://移动底图
                point1[0] = x;
                point1[1] = y;
                break;
            case MotionEvent.ACTION_UP:
                // A release only resets state; the drag reference is replaced at the next
                // ACTION_DOWN.
                state = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                baclgroundMove(x, y);
                break;

        }

        return true;
    }

    /**
     * 移动底图
     */
    private void baclgroundMove(float x, float y) {
        float cX = x - point1[0];
        float cY = y - point1[1];
        // Drags of 2 pixels or less are ignored without moving the reference. The step is clamped;
        // for example, with the top at 50, topHeight 100 and cY 80, cY becomes 50 and the top
        // lands exactly on topHeight.
        if (isMove(cY < 0 ? DIR_BOTTOM : DIR_TOP) && Math.abs(cY) > 2) {
            state = 1;
            if (cY > 0 && cY > topHeight - mContentRect.top) {
                cY = topHeight - mContentRect.top;
            } else if (cY < 0 && cY < screenHeight - mContentRect.bottom) {
                cY = screenHeight - mContentRect.bottom;
            }
            moveDitheight += cY;
            notifyBaseObj(cY);
            mMatrix.postTranslate(0, cY);
            parentView.postInvalidate();
            point1[0] = x;
            point1[1] = y;
        }
    }

    /**
     * 更新其他对像运动
     *
     * @param cY
     */
    private void notifyBaseObj(float cY) {
        // Every object receives the same dy, so overlays stay aligned with the photo.
        for (BaseObj o : parentView.getObjList()) {
            o.notifyUpdate(cY);
        }
    }

    /**
     * 是否能够移动
     *
     * @param dir
     * @return
     */
    private boolean isMove(int dir) {
        // Scrolling is allowed only while the image still overhangs the visible band in that
        // direction.
        return ((dir == DIR_BOTTOM && mContentRect.bottom > screenHeight) || (dir == DIR_TOP && mContentRect.top < topHeight));
    }

    @Override
    public boolean isInRect(float x, float y) {
        return mContentRect.contains(x, y);
    }

    @Override
    public void clear() {
        rotateBitmap.recycle();
    }

    /**
     * 计算采样大小，同时算出导出时的缩小倍数
     *
     * @param context
     * @param bitmapUri
     * @return
     * @throws IOException
     */
    private int calculateBitmapSampleSize(Context context, Uri bitmapUri) throws IOException {
        InputStream is = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes only the bounds into outWidth and outHeight, without allocating pixels.
        options.inJustDecodeBounds = true;
        try {
            is = context.getContentResolver().openInputStream(bitmapUri);
            BitmapFactory.decodeStream(is, null, options); // Just get image size
        } finally {
            IOUtil.closeStream(is);
        }

        int sampleSize = 1;

        float imageHeight = options.outHeight;
        float imageWidth = options.outWidth;
        //当前屏幕的最大像素值
        float screenH = HlgApplication.getApp().getScreenHeight();
        float screenW = HlgApplication.getApp().getScreenWidth();
        float imagePX = imageHeight * imageWidth;

        int MAX_SIZE_PX = 2000 * 2000;
        //最大图片信息 M 像素
        while ((imagePX / (sampleSize * sampleSize)) > MAX_SIZE_PX) {
            sampleSize = sampleSize << 1;
        }
        sampleSize = sampleSize > 0 ? sampleSize : 1;

        long temImageSizePx = (long) (imageHeight * imageWidth);
        float maxExportSize = 3000 * 3000;
        // Same doubling against a 3000 * 3000 limit for export. Both sides are divided, so 12M
        // gives exportScaleSize 2 and 3M pixels.
        while ((float) temImageSizePx / (exportScaleSize * exportScaleSize) > maxExportSize) {
            exportScaleSize = (int) exportScaleSize << 1;
        }

        return sampleSize;
    }

    /**
     * 获取图片最大大小
     *
     * @return
     */
    private int getMaxImageSize() {
        int textureLimit = HlgApplication.getApp().getScreenWidth();
        // Uses the screen width capped at SIZE_LIMIT, or SIZE_DEFAULT when the width is 0.
        if (textureLimit == 0) {
            return SIZE_DEFAULT;
        } else {
            return Math.min(textureLimit, SIZE_LIMIT);
        }
    }

    /**
     * 最大纹理
     *
     * @return
     */
    private int getMaxTextureSize() {
        // The OpenGL texture size is the maximum size that can be drawn in an ImageView
        int[] maxSize = new int[1];
        // Reads GL_MAX_TEXTURE_SIZE into the one-element array.
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);
        return maxSize[0];
    }

    @Override
    public Bitmap clone() {
        // Re-decodes the source at full size divided by exportScaleSize, converting a Uri to a
        // path first. It returns a new mutable ARGB_8888 copy and recycles the decoded bitmap.
        Bitmap b = ImageUtils.decodeBitmapWithOrientation(sourceUri != null ? ImageUtils.getUri2Path(parentView.getContext(), sourceUri) : sourcePath
                , (int) (getRotationOriginalWidth() / exportScaleSize), (int) (getRotationOriginalHeight() / exportScaleSize));

        Bitmap bit = b.copy(Bitmap.Config.ARGB_8888, true);
        b.recycle();
        return bit;
    }

    @Override
    public void exportImage(Canvas canvas) {
    }

    public Uri getUri() {
        return sourceUri;
    }
}
