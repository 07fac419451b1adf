/*
 * Draws a fixed-aspect crop rectangle over a CropImageView and lets the user resize it by dragging
 * a corner. isTouch must run first: it stores the corner opposite the touched one as the anchor in
 * basePoint. onTouchEvent then scales mCropRectF about that anchor by the ratio of successive
 * finger distances from it. zoom only accepts a scaled rectangle that stays inside the parent's
 * background rectangle. On release an animator scales the box back to its initial width, reporting
 * each applied step to a ScaleListen, and no corner can be grabbed until it ends.
 */
package com.evrinia.daydaytobusiness.view.crop;

import android.animation.Animator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.util.MathUtil;

public class HightLightView implements Base {

    /**
     * Finger position from the previous event; its distance to the anchor is the denominator of
     * the next zoom ratio.
     */
    float[] lastPoint = new float[2];
    private CropImageView parentView;
    private Paint mCropPaint; //交叉画笔
    public RectF mCropRectF; // 剪切区域;
    private Matrix mCropMatrix; // 剪切区域缩放Matrix
    private Paint mLinePaint; // 网格画笔
    private Paint mShadePaint; // 遮罩画笔
    private float StandardWidth; // 默认裁剪区域
    private float StandardHeight;// 默认裁剪区域高
    /**
     * One of the BASE_ constants, set only by isTouch; it names the fixed corner, the one opposite
     * the grabbed corner, and stays 0 until isTouch first matches.
     */
    private int basePoint; //按住的点
    private Bitmap frameBitmap;
    private ScaleListen mScaleListen;

    ValueAnimator valueAnimator;
    NinePatch patch;
    /**
     * Width divided by height; every zoom scales both axes equally, so the rectangle keeps this
     * ratio.
     */
    private float rate; //输出宽高比

    private final int BASE_LEFT_TOP = 1;
    private final int BASE_RIGHT_TOP = 2;
    private final int BASE_LEFT_BOTTOM = 3;
    private final int BASE_RIGHT_BOTTOM = 4;

    public HightLightView(CropImageView parentView, float rate) {
        this.parentView = parentView;
        this.rate = rate;
        mCropMatrix = new Matrix();

        mCropPaint = new Paint();
        mCropPaint.setAntiAlias(true);
        mCropPaint.setColor(Color.RED);
        mCropPaint.setStyle(Paint.Style.STROKE);
        mCropPaint.setStrokeWidth((float) 6.0);
        mCropPaint.setAlpha(200);

        mLinePaint = new Paint();
        mLinePaint.setAntiAlias(true);
        mLinePaint.setColor(Color.parseColor("#90ffffff"));
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth((float) 3);

        mShadePaint = new Paint();
        mShadePaint.setColor(Color.parseColor("#80000000"));
        mShadePaint.setStyle(Paint.Style.FILL_AND_STROKE);

        // The initial box is 60% of the parent width and centred. Example: parent 1000x1600 with
        // rate 1.5 gives 600x400 at left 200, top 600.
        StandardWidth = parentView.mWidth * 0.6f;
        StandardHeight = StandardWidth / rate;
        float l = (parentView.mWidth - StandardWidth) / 2;
        float t = (parentView.mHeight - StandardHeight) / 2;
        mCropRectF = new RectF(l, t, StandardWidth + l, StandardHeight + t);
        frameBitmap = BitmapFactory.decodeResource(parentView.getResources(),
                R.drawable.ic_crop_frame);
        try {
            // The frame is drawn as a nine-patch so its border stretches to whatever size
            // mCropRectF has.
            patch = new NinePatch(frameBitmap, frameBitmap.getNinePatchChunk(), null);
        } catch (Exception e) {
            System.out.println();
        }

    }

    public float getWidth() {
        return StandardWidth;
    }

    public float getHeight() {
        return StandardHeight;
    }

    public void setScaleListen(ScaleListen mScaleListen) {
        this.mScaleListen = mScaleListen;
    }

    /**
     * Grid first, then the frame on top, then the shade; the shade covers only the area outside
     * mCropRectF, so it never dims the frame or grid.
     */
    @Override
    public void onDraw(Canvas canvas) {

        drawLine(canvas);
        patch.draw(canvas, mCropRectF);
        drawShadow(canvas);
    }

    /**
     * 画出线
     *
     * @param canvas
     */
    private void drawLine(Canvas canvas) {
        // Rule-of-thirds grid of two vertical and two horizontal lines. Example: a 600-wide box
        // gets verticals at left+200 and left+400.
        float w = mCropRectF.width() / 3;
        float h = mCropRectF.height() / 3;
        for (int i = 1; i < 3; i++) {
            float x = mCropRectF.left + i * w;
            canvas.drawLine(x, mCropRectF.top, x, mCropRectF.bottom, mLinePaint);
            float y = mCropRectF.top + i * h;
            canvas.drawLine(mCropRectF.left, y, mCropRectF.right, y, mLinePaint);
        }
    }

    /**
     * 画出阴影
     *
     * @param canvas
     */
    private void drawShadow(Canvas canvas) {
        // Four strips: full-height left and right, then top and bottom limited to the box's
        // columns, so no area is shaded twice and the corners are as dark as the sides.
        RectF rect = new RectF(0, 0, mCropRectF.left, parentView.mHeight);
        canvas.drawRect(rect, mShadePaint);
        rect.set(mCropRectF.right, 0, parentView.mWidth, parentView.mHeight);
        canvas.drawRect(rect, mShadePaint);
        rect.set(mCropRectF.left, 0, mCropRectF.right, mCropRectF.top);
        canvas.drawRect(rect, mShadePaint);
        rect.set(mCropRectF.left, mCropRectF.bottom, mCropRectF.right, parentView.mHeight);
        canvas.drawRect(rect, mShadePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                lastPoint[0] = x;
                lastPoint[1] = y;
                break;
            // Releasing always animates the box back toward the initial width.
            case MotionEvent.ACTION_UP:
                startAnimation();
                break;
            case MotionEvent.ACTION_MOVE:
                // Ratio of new to old distance from the anchor corner. Example: anchor (200,600),
                // finger moving from (800,1000), about 721 away, to (860,1040), about 793 away,
                // gives a zoom of about 1.1.
                float curInstance = getDistance(lastPoint[0], lastPoint[1]);
                float moveInstance = getDistance(x, y);
                zoom(moveInstance / curInstance);
                lastPoint[0] = x;
                lastPoint[1] = y;
                break;
        }
        // Always consumes the event so the later MOVE and UP events of the gesture keep arriving.
        return true;
    }

    /**
     * 手势缩放区域
     *
     * @param dx
     */
    private void zoom(float dx) {
        float[] point = getBasePoint();
        RectF rect = new RectF(mCropRectF);
        // Scaling about the anchor keeps that corner fixed while the opposite corner follows the
        // finger; a copy is scaled so it can be tested before committing.
        mCropMatrix.setScale(dx, dx, point[0], point[1]);
        mCropMatrix.mapRect(rect);
        // A step that would leave the background rectangle is dropped whole, not clamped.
        // mCropRectF then keeps its old reference, which startAnimation uses to tell whether a
        // step was applied.
        if (parentView.background.mMatrixRectF.contains(rect)) {
            mCropRectF = rect;
            postInvalidate();
        }
    }

    /**
     * 获取被按住裁剪区域的某一点
     */
    private float[] getBasePoint() {
        float[] point = new float[2];
        float px = 0;
        float py = 0;
        // basePoint 0 matches no case and yields (0,0).
        switch (basePoint) {
            case BASE_LEFT_TOP:
                px = mCropRectF.left;
                py = mCropRectF.top;
                break;
            case BASE_RIGHT_TOP:
                px = mCropRectF.right;
                py = mCropRectF.top;
                break;
            case BASE_LEFT_BOTTOM:
                px = mCropRectF.left;
                py = mCropRectF.bottom;
                break;
            case BASE_RIGHT_BOTTOM:
                px = mCropRectF.right;
                py = mCropRectF.bottom;
                break;
        }
        point[0] = px;
        point[1] = py;
        return point;
    }

    /**
     * 求出当前点和被按下的点的举例
     */
    private float getDistance(float x, float y) {
        float instance;
        float[] point = getBasePoint();
        instance = MathUtil.distancePoints(x, y, point[0], point[1]);
        return instance;
    }

    /**
     * 开始自动缩放动画
     */
    @SuppressLint("NewApi")
    private void startAnimation() {
        valueAnimator = new ValueAnimator();
        valueAnimator.setDuration(200);
        valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        // Animates the width from its current value to StandardWidth over 200 ms.
        PropertyValuesHolder velocityYHolder = PropertyValuesHolder.ofFloat("lenght",
                mCropRectF.width(), StandardWidth);
        valueAnimator.setValues(velocityYHolder);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float lenght = (Float) animation.getAnimatedValue("lenght");
                // Turns the absolute target width into a relative step for zoom. Example: width
                // 900 and animated value 850 give 0.944. If zoom rejects a step, the next ratio is
                // computed from the width actually reached.
                float rate = lenght / mCropRectF.width();
                RectF before = mCropRectF;
                zoom(rate);
                // The listener gets the step ratio only when zoom applied the step.
                if (mCropRectF != before) {
                    processScaleListen(rate);
                }
            }
        });
        valueAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Clearing the animator makes isTouch accept corners again.
                valueAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });
        valueAnimator.start();
    }

    private boolean isAnimationing() {
        return valueAnimator != null;
    }

    /**
     * 处理裁剪区域缩放监听
     *
     * @param rate
     */
    private void processScaleListen(float rate) {
        if (mScaleListen != null) {
            // The listener gets the step ratio and the anchor corner the box was scaled about.
            float[] point = getBasePoint();
            mScaleListen.onSacle(rate, point[0], point[1]);
        }
    }

    @Override
    public boolean isTouch(float x, float y) {
        boolean isTouch = false;
        // No corner can be grabbed while the release animation runs.
        if (!isAnimationing()) {
            // Hit zones are squares of half-side 17% of the box width, centred on each corner.
            // Example: width 600 gives 102, a 204x204 square. They are checked in this order, so
            // where zones of a small box overlap, the first match wins.
            float lenght = mCropRectF.width() * 0.17f;
            RectF LeftTop = createRectF(mCropRectF.left, mCropRectF.top, lenght);
            if (LeftTop.contains(x, y)) {
                // Grabbing the top-left corner anchors the bottom-right one; each branch below
                // pairs opposite corners the same way.
                basePoint = BASE_RIGHT_BOTTOM;
                isTouch = true;
            } else if (createRectF(mCropRectF.right, mCropRectF.top, lenght).contains(x, y)) {
                basePoint = BASE_LEFT_BOTTOM;
                isTouch = true;
            } else if (createRectF(mCropRectF.right, mCropRectF.bottom, lenght).contains(x, y)) {
                basePoint = BASE_LEFT_TOP;
                isTouch = true;
            } else if (createRectF(mCropRectF.left, mCropRectF.bottom, lenght).contains(x, y)) {
                basePoint = BASE_RIGHT_TOP;
                isTouch = true;
            }
        }
        return isTouch;
    }

    /**
     * Square centred on (x,y) with half-side instance.
     */
    private RectF createRectF(float x, float y, float instance) {
        RectF rect = new RectF();
        rect.set(x - instance, y - instance, x + instance, y + instance);
        return rect;
    }

    @Override
    public void postInvalidate() {
        // This object is not itself a View, so redraws go through the parent view.
        parentView.postInvalidate();
    }

    /**
     * 裁剪区域缩放监听
     */
    public interface ScaleListen {
        /**
         * rate is the scale ratio of one applied animation step; x and y are the fixed anchor
         * corner.
         */
        public void onSacle(float rate, float x, float y);
    }

}
