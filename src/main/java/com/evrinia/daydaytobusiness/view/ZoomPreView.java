/*
 * Animates a bitmap from a source rectangle to the full view width, centred vertically, while a
 * black backdrop fades in, then plays the same motion in reverse when the view is tapped.
 * setOriginalInfo is expected to run before the first layout, because onLayout records the view
 * size once and at once starts the entry animation from mOriginalRectF. Each animation frame
 * writes scale, left, top and alpha into the shared TransfromInfo, updata rebuilds mContextRectF
 * from mOriginalRectF, and draw paints into that rectangle. Vertical drags shift mContextRectF,
 * and a release without a drag starts the exit.
 */
package com.evrinia.daydaytobusiness.view;

import android.animation.Animator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import java.lang.reflect.Field;

public class ZoomPreView extends View {
    /**
     * The constructors cast the Context to Activity, so inflating this view with any other Context
     * throws ClassCastException.
     */
    private Activity context;
    /**
     * One instance is shared by the entry and exit animations; transfromExit overwrites its start
     * and end pairs in place.
     */
    private TransfromInfo transfromInfo;
    private TransformListener startListen;
    private TransformListener endListen;
    private Bitmap mOriginalBitmap;
    /**
     * Source rectangle, with its top already shifted up by the status bar height; every frame's
     * rectangle is scaled from it.
     */
    private RectF mOriginalRectF;
    private Rect mOriginalBitmapRect;
    private Matrix mContentMatrix;
    /**
     * Destination rectangle for the bitmap, rewritten on each animation frame and shifted by
     * vertical drags.
     */
    private RectF mContextRectF;
    private float[] lastPoint = new float[2];
    private Paint mPaint;
    /**
     * A value of zero doubles as the not-yet-laid-out flag checked in onLayout.
     */
    private int viewWidth;
    private int viewHeight;

    public interface TransformListener {
        void onTransformstart();

        void onTransformComplete();
    }

    class TransfromInfo {
        float scale;
        float startScale;
        float endScale;
        float left;
        float startLeft;
        float endLeft;
        float top;
        float startTop;
        float endTop;
        int alpha;
        int startAlpha;
        int endAlpha;
    }

    public ZoomPreView(Context context, AttributeSet attrs){
        super(context,attrs);
        this.context=(Activity) context;
        init();
    }
    public ZoomPreView(Context context) {
        super(context);
        this.context=(Activity) context;
        init();
    }

    private void init() {
        mOriginalBitmapRect = new Rect();
        mOriginalRectF = new RectF();
        mContextRectF = new RectF();
        mContentMatrix = new Matrix();
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.FILL);
    }

    public void setOriginalInfo(Bitmap originalBitmap, int width, int height, int x, int y) {
        this.mOriginalBitmap = originalBitmap;
        if (mOriginalBitmap != null) {
            // Keeps the bitmap's aspect ratio, so the passed height is ignored; for example, a
            // 200x100 bitmap shown 400 wide gives w = 2 and height = 200.
            float w = (float) width / (float) originalBitmap.getWidth();
            height = (int) ((float) originalBitmap.getHeight() * w);
            this.mOriginalBitmapRect.set(0, 0, mOriginalBitmap.getWidth(), mOriginalBitmap.getHeight());
        }
        y = y - getStatusBarHeight(getContext());
        this.mOriginalRectF.set(x, y, x + width, y + height);
        // Both rectangles start equal, so the first frame draws the bitmap exactly over the source
        // area.
        this.mContextRectF.set(x, y, x + width, y + height);
    }

    /**
     * Reads the internal status_bar_height resource id by reflection; if any step throws, the
     * exception is printed and 0 is returned.
     */
    private static int getStatusBarHeight(Context context) {
        Class<?> c = null;
        Object obj = null;
        Field field = null;
        int x = 0, statusBarHeight = 0;
        try {
            c = Class.forName("com.android.internal.R$dimen");
            obj = c.newInstance();
            field = c.getField("status_bar_height");
            x = Integer.parseInt(field.get(obj).toString());
            statusBarHeight = context.getResources().getDimensionPixelSize(x);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusBarHeight;
    }

    public void setListen(TransformListener startListen, TransformListener endListen) {
        this.startListen = startListen;
        this.endListen = endListen;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs only on the first layout with a nonzero width, so later layouts do not restart the
        // entry animation.
        if (viewWidth == 0) {
            viewWidth = getMeasuredWidth();
            viewHeight = getMeasuredHeight();
            transfromStart();//直接启动动画吧
        }
    }

    public void transfromStart() {
        transfromInfo = new TransfromInfo();
        // Fits the source width to the view width. For example, a 270x200 source in a 1080x1920
        // view gives scale 4, y = 800 and endTop = (1920 - 800) / 2 = 560; an image taller than
        // the view is pinned to the top instead.
        float scale = (float) viewWidth / mOriginalRectF.width();
        transfromInfo.startScale = 1;
        transfromInfo.endScale= scale;

        float y = scale * mOriginalRectF.height();
        transfromInfo.startLeft= mOriginalRectF.left;
        transfromInfo.endLeft= 0;

        transfromInfo.startTop = mOriginalRectF.top;
        if (y < viewHeight) {
            transfromInfo.endTop= (viewHeight - y) / 2;
        } else {
            transfromInfo.endTop= 0;
        }

        transfromInfo.startAlpha = 0;
        transfromInfo.endAlpha= 255;
        startTransform(startListen);
    }

    /**
     * The reverse animation starts from the current mContextRectF, so any drag offset is kept, and
     * it ends back at the source rectangle; it does nothing if transfromStart never ran.
     */
    public void transfromExit() {
        if (transfromInfo != null) {
            transfromInfo.startScale= transfromInfo.endScale;
            transfromInfo.endScale= 1;

            transfromInfo.startLeft= mContextRectF.left;
            transfromInfo.endLeft= mOriginalRectF.left;

            transfromInfo.startTop = mContextRectF.top;
            transfromInfo.endTop= mOriginalRectF.top;

            transfromInfo.startAlpha = 255;
            transfromInfo.endAlpha= 0;
            startTransform(endListen);
        }
    }

    /**
     * 绘制按当前透明度变化的黑色背景，并在当前区域绘制图片
     */
    @Override
    public void draw(Canvas canvas) {
        // One paint serves both the backdrop and the bitmap, so the bitmap fades with the
        // background.
        mPaint.setAlpha(transfromInfo.alpha);
        canvas.drawPaint(mPaint);
        if (mOriginalBitmap != null) {
            canvas.drawBitmap(mOriginalBitmap, mOriginalBitmapRect, mContextRectF, mPaint);
        }
    }

    private void updata() {
        // mapRect scales the left and top as well as the size, so offsetTo then sets the position
        // from the animated values.
        mContentMatrix.setScale(transfromInfo.scale, transfromInfo.scale);
        mContentMatrix.mapRect(mContextRectF, mOriginalRectF);
        mContextRectF.offsetTo(transfromInfo.left, transfromInfo.top);
    }

    @SuppressLint("NewApi")
    private void startTransform(final TransformListener listener) {
        if (transfromInfo == null) {
            return;
        }
        // No target object is set, so the property names only serve as keys for getAnimatedValue
        // in the update listener.
        ValueAnimator valueAnimator=new ValueAnimator();
        valueAnimator.setDuration(300);
        valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        PropertyValuesHolder scaleHolder=PropertyValuesHolder.ofFloat("scale",transfromInfo.startScale,transfromInfo.endScale);
        PropertyValuesHolder leftHolder=PropertyValuesHolder.ofFloat("left",transfromInfo.startLeft,transfromInfo.endLeft);
        PropertyValuesHolder topHolder=PropertyValuesHolder.ofFloat("top",transfromInfo.startTop,transfromInfo.endTop);
        PropertyValuesHolder alphaHolder=PropertyValuesHolder.ofInt("alpha",transfromInfo.startAlpha,transfromInfo.endAlpha);
        valueAnimator.setValues(scaleHolder,leftHolder,topHolder,alphaHolder);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @SuppressLint("NewApi")
            @Override
            public synchronized void onAnimationUpdate(ValueAnimator animation) {
                // These keys must match the names given to the PropertyValuesHolders above, or
                // getAnimatedValue returns null.
                transfromInfo.scale=((Float) animation.getAnimatedValue("scale"));
                transfromInfo.left=((Float) animation.getAnimatedValue("left"));
                transfromInfo.top=((Float) animation.getAnimatedValue("top"));
                transfromInfo.alpha=((Integer) animation.getAnimatedValue("alpha"));
                updata();
                invalidate();
            }
        });
        valueAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animator) {
                if (listener != null) {
                    listener.onTransformstart();
                }
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (listener != null) {
                    listener.onTransformComplete();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }
        });
        valueAnimator.start();
    }

    private void exit() {
        transfromExit();
    }

    private boolean isMove = false;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Masking drops the pointer index bits, so a second finger going down or up is handled
        // like the first.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_1_DOWN:
                lastPoint[0] = x;
                lastPoint[1] = y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_1_UP:
                // A release counts as a tap only if no move passed the threshold since the press.
                if (!isMove) {
                    exit();
                }
                isMove = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only vertical motion is used, and lastPoint advances only after a step of more
                // than 2 px, so slow small moves add up until they cross it.
                float moveY = y - lastPoint[1];
                if (Math.abs(moveY) > 2) {
                    move(moveY);
                    lastPoint[0] = x;
                    lastPoint[1] = y;
                    isMove = true;
                }
                break;
        }
        return true;
    }

    private void move(float y) {
        // An upward drag stops once the bottom edge is inside the view. For example, with bottom
        // 2000, viewHeight 1920 and y = -100, y is clamped to -80 so the bottom lands on 1920.
        if (y < 0) {//上滑
            if (mContextRectF.bottom < viewHeight) {
                return;
            } else if ((mContextRectF.bottom + y) < viewHeight) {
                y = viewHeight - mContextRectF.bottom;
            }
        } else {
            // A downward drag stops once the top edge reaches 0 and is clamped so the top never
            // goes below the view's top.
            if (mContextRectF.top >= 0) {
                return;
            } else if ((mContextRectF.top + y) > 0) {
                y = -mContextRectF.top;
            }
        }
        mContextRectF.offset(0, y);
        postInvalidate();
    }
}
