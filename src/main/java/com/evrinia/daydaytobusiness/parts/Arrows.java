/*
 * Draws a recolored arrow between two draggable dots over the edited image, with a trash button
 * that shows while the arrow has focus. init turns the resource sizes and the sample bitmap into a
 * Config, then builds the dots and the delete button. upDateByMatrix rebuilds the bitmap matrix
 * and the tail triangle from the dot positions. Drags and background scrolls only add translations
 * to mMatrix; the next upDate or setPoints maps both dots through it and resets it, so each offset
 * is applied once. exportImage runs the same path with a copied matrix scaled to the full-size
 * background and leaves the dots where they are.
 */
package com.evrinia.daydaytobusiness.parts;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.FloatMath;
import android.view.MotionEvent;

import com.evrinia.daydaytobusiness.HlgApplication;
import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.modle.ArrowsResource;
import com.evrinia.daydaytobusiness.parts.base.BaseObj;
import com.evrinia.daydaytobusiness.util.DisplayUtil;
import com.evrinia.daydaytobusiness.util.MathUtil;
import com.evrinia.daydaytobusiness.view.ImageProceView;

/**
 * @ClassName: Arrows
 * @Description: 箭头
 */
public class Arrows extends BaseObj {

    //配置数据
    private Config arrowConfig;
    //叠加点
    public Button point1;
    /**
     * point2 is the head end: the bitmap's right-middle is pinned here and turned toward point1,
     * which is the tail tip.
     */
    public Button point2;
    //删除
    private Button delete;
    //焦点
    private Button focusPoint;
    /**
     * Carries the config color and is used for both the bitmap and the tail triangle.
     */
    private Paint arrowsPaint;
    /**
     * Rebuilt from scratch by each upDateByMatrix call; it maps the orgWidth by orgHeight arrow
     * bitmap onto the screen.
     */
    private Matrix arrowsDrawMatrix = new Matrix();
    //尾部区域
    Path arrowTailPath = new Path();

    /**
     * Last touch position at which a frame drag was applied. It only moves on once a drag passes
     * the 2-pixel threshold, so smaller moves add up.
     */
    float lastX;
    float lastY;

    /**
     * 构造函数初始化 删除按钮 和叠加位置
     * @param parent 父类
     * @param arrowsRes 箭头原始数据
     * @param x       叠加x位置
     * @param y       叠加y位置
     * @param arrowsModleImage 传递过来用于生成的的图片样本(点击箭头得到的箭头)
     */
    public Arrows(ImageProceView parent, ArrowsResource arrowsRes, float x, float y,Bitmap arrowsModleImage) {
        parentView = parent;
        init(x, y, arrowsRes,arrowsModleImage);
    }

    /**
     * 初始化箭头数据，Paint位置
     *
     * @param x            叠加x位置
     * @param y            叠加y位置
     * @param arrowsRes    原始箭头数据
     * @param arrowsModleImage bitmap样本
     */
    private void init(float x, float y, ArrowsResource arrowsRes,Bitmap arrowsModleImage) {
        //初始化配置文件
        arrowConfig = new Config(arrowsRes,arrowsModleImage);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        //预览Pain
        arrowsPaint = new Paint();
        arrowsPaint.setAntiAlias(true);
        arrowsPaint.setFilterBitmap(true);
        arrowsPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Config.color has already been reordered to #AARRGGBB, which is the form Color.parseColor
        // reads.
        arrowsPaint.setColor(Color.parseColor(arrowConfig.color));

        mMatrix = new Matrix();
        //点的尺寸
        float dotSize = parentView.getResources().getDimension(R.dimen.dot_size);
        //删除按钮的尺寸
        float deleteSizeW = parentView.getResources().getDimension(R.dimen.arrows_delete_size_width);
        float deleteSizeH = parentView.getResources().getDimension(R.dimen.arrows_delete_size_height);

        // The trash button sits near the right screen edge at three quarters of the screen height,
        // whatever the arrow's position; its listener removes the arrow.
        delete = new Button.Build()
                .setImage(parentView, R.drawable.trash)
                .setSize(deleteSizeW,deleteSizeH)
                .setPosition(HlgApplication.getApp().getScreenWidth() - deleteSizeW * 0.8f, HlgApplication.getApp().getScreenHeight() * 0.75f)
                .setListen(new Button.OnClickListen() {
                    @Override
                    public boolean onClick(Button but, float x, float y) {
                        delete();
                        return true;
                    }
                }).creat();
        // Both dots start at the same drop point, so the arrow has zero length until one of them
        // is dragged.
        point1 = new Button.Build()
                .setImage(parentView, R.drawable.dot)
                .setPosition(x, y)
                .setSize(dotSize, dotSize)
                .creat();
        point2 = new Button.Build()
                .setImage(parentView, R.drawable.dot)
                .setPosition(x, y)
                .setSize(dotSize, dotSize)
                .creat();
        // Starting with point2 focused means the first ACTION_DOWN skips hit testing, and the
        // first drag pulls the head out from the drop point.
        focusPoint = point2;
        // The bottom of this rect is later overwritten with the arrow length in upDateByMatrix.
        mOriginContentRect = new RectF(0, 0, arrowConfig.orgWidth, arrowConfig.orgHeight);
    }

    /**
     * 根据特定的matrix 更新图片显示区域
     *
     * @param m             映射两个点用的matrix，用完后被重置
     * @param bScale        背景缩放比例，0 表示不缩放
     * @param isChangePoint 是否把映射后的位置写回两个点
     */
    private void upDateByMatrix(Matrix m,float bScale,boolean isChangePoint) {
        //计算长度
        float length = MathUtil.distancePoints(point1.getX(), point1.getY(), point2.getX(), point2.getY());
        // The length is measured before the pending translation in m is applied; a pure
        // translation does not change it.
        mOriginContentRect.bottom = length;
        float[] a1 = {point1.getX(),point1.getY()};
        float[] a2 = {point2.getX(),point2.getY()};
        m.mapPoints(a1);
        m.mapPoints(a2);
        // Resetting m means accumulated drag and scroll offsets are consumed once. In export, m is
        // a copy, so the live matrix keeps its offsets.
        m.reset();
        if(isChangePoint) {
            point1.update(a1[0],a1[1]);
            point2.update(a2[0],a2[1]);
        }

        arrowsDrawMatrix.reset();
        // Short arrows shrink toward the head end. For example, with orgWidth 200 and dots 100
        // apart, the scale is 0.5 about (200, orgHeight/2). Longer arrows keep the full bitmap
        // size, and the tail triangle covers the remaining distance.
        if (length <= arrowConfig.orgWidth) {
            float scale = length / arrowConfig.orgWidth;
            arrowsDrawMatrix.postScale(scale, scale, arrowConfig.orgWidth, arrowConfig.orgHeight / 2);
            this.arrowConfig.scale = scale;
        } else {
            this.arrowConfig.scale = 1f;
        }

        // Zero means no extra scaling; exportImage passes the background's export scale here.
        if(bScale != 0){
            arrowsDrawMatrix.postScale(bScale, bScale, arrowConfig.orgWidth, arrowConfig.orgHeight / 2);
        }

        // Translates so the bitmap's right-middle lands on a2, then rotates about a2 by the angle
        // from a2 to a1 so the body points toward the tail.
        arrowsDrawMatrix.postTranslate(a2[0] - arrowConfig.orgWidth, a2[1] - arrowConfig.orgHeight / 2);
        arrowsDrawMatrix.postRotate(MathUtil.calculateDegree(a2[0], a2[1], a1[0], a1[1]), a2[0], a2[1]);

        //尾部区域
        float [] tail = {arrowConfig.tail.right,arrowConfig.tail.top,arrowConfig.tail.right,arrowConfig.tail.bottom};
        //右上点
        arrowsDrawMatrix.mapPoints(tail);
        arrowTailPath.reset();
        arrowTailPath.moveTo(a1[0], a1[1]);
        //上点
        arrowTailPath.lineTo(tail[0], tail[1]);
        arrowTailPath.lineTo(tail[2], tail[3]);
        arrowTailPath.close();
    }

    private void delete() {
        // Removes the arrow from the parent's object list, then requests a redraw.
        parentView.delectObjet(this);
        postInvalidate();
    }

    /**
     * 更新位置
     * @param a1
     * @param a2
     */
    public  void setPoints(float [] a1, float [] a2){
        // Positions are set first, so the following upDateByMatrix also maps them through any
        // offset still pending in mMatrix.
        point1.update(a1[0],a1[1]);
        point2.update(a2[0],a2[1]);
        upDateByMatrix(mMatrix, 0f,true);
        parentView.postInvalidate();
    }

    @Override
    public void upDate() {
        upDateByMatrix(mMatrix, 0f,true);
    }

    @Override
    public void notifyUpdate(float dy) {
        // Called for background scrolls. It only accumulates the shift; the dots move at the next
        // upDate.
        mMatrix.postTranslate(0, dy);
    }

    @Override
    public void draw(Canvas canvas) {
        //箭头
        canvas.drawBitmap(arrowConfig.arrowsImage, arrowsDrawMatrix, arrowsPaint);
        //尾部区域
        canvas.drawPath(arrowTailPath,arrowsPaint);
        // Dots and the trash button are drawn only with focus; exportImage clears focus first so
        // they stay out of the exported image.
        if (hasFocus()) {
            point1.draw(canvas);
            point2.draw(canvas);
            delete.draw(canvas);
        }
    }

    //点是否在点的位置
    private void selectFocusPoint(float x, float y) {
        // point1 wins when both dots contain the touch, for example while the dots still coincide.
        if (point1.isInRect(x, y)) {
            focusPoint = point1;
        } else if (point2.isInRect(x, y)) {
            focusPoint = point2;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                //判断触摸点
                if (focusPoint == null) {
                    selectFocusPoint(event.getX(), event.getY());
                }
                if (focusPoint != null) {
                    //移动点
                    state = 2;
                } else {
                    //移动框体
                    state = 1;
                }

                lastX = event.getX();
                lastY = event.getY();
                break;

            case MotionEvent.ACTION_UP://结束
                isRecord = true;
                focusPoint = null;
                state = 0;
                // Hands the release position to the trash button, whose listener calls delete().
                delete.onClick(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE://移动
                //移动点
                if (state == 2 && focusPoint != null) {
                    // Only the dot moves here; the draw matrix and tail are rebuilt at the next
                    // upDate.
                    focusPoint.update(event.getX(), event.getY());
                    parentView.postInvalidate();
                    //移动框体
                } else if (state == 1) {
                    float cX = event.getX() - lastX;
                    float cY = event.getY() - lastY;

                    // For example, a move of (1,1) has length 1.41 and is ignored with lastX kept;
                    // a later (2,1) from the same base has length 2.24 and is applied.
                    if (FloatMath.sqrt(cX * cX + cY * cY) > 2) {
                        recordOperation(2);
                        isRecord = false;
                        // The frame drag goes into mMatrix and reaches the dots at the next
                        // upDate.
                        mMatrix.postTranslate(cX, cY);
                        parentView.postInvalidate();
                        lastX = event.getX();
                        lastY = event.getY();
                    }
                }
                break;
        }

        return true;
    }


    /**
     * 更具点的位置判定是否点击在框内
     */
    @Override
    public boolean isInRect(float x, float y) {
        // Rotates by -degree about point1 so the arrow lies along an axis, then tests the rotated
        // click against a box spanning both dots, padded by half of orgHeight. When focused, a hit
        // on the trash button counts too.
        float degree = MathUtil.calculateDegree(point2.getX(), point2.getY(), point1.getX(), point1.getY());
        Matrix mMatrix = new Matrix();
        mMatrix.postRotate(-degree, point1.getX(), point1.getY());
        float[] temPoint = {point1.getX(), point1.getY(), point2.getX(), point2.getY()};
        mMatrix.mapPoints(temPoint);
        float[] clickPoint = {x, y};
        mMatrix.mapPoints(clickPoint);
        RectF rectF = new RectF(temPoint[0], temPoint[1] - arrowConfig.orgHeight / 2, temPoint[2], temPoint[3] + arrowConfig.orgHeight / 2);
        if (rectF.contains(clickPoint[0], clickPoint[1]) || (hasFocus() && delete.isInRect(x, y))) {
            parentView.postInvalidate();
            return true;
        }

        parentView.postInvalidate();
        return false;
    }

    @Override
    public void clear() {
        parentView.delectObjet(this);
    }

    /**
     * 使用当前矩阵输出图形
     *
     * @param canvas
     */
    @Override
    public void exportImage(Canvas canvas) {
        //偏移背景
        Matrix bMatrix = new Matrix(mMatrix);
        // Copying keeps the pending offsets in the live mMatrix. The background's vertical offset
        // is removed first, then the result is scaled by getScale into export pixels.
        bMatrix.postTranslate(0, -parentView.background.moveDitheight);
        //位置缩放
        bMatrix.postScale(parentView.background.getScale(), parentView.background.getScale(), 0, 0);
        // With isChangePoint false the dots keep their screen positions, but the draw matrix and
        // tail stay in export coordinates until the next upDate rebuilds them.
        upDateByMatrix(bMatrix, parentView.background.getScale(),false);
        setFocus(false);
        draw(canvas);
    }

    @Override
    public void postInvalidate() {
        parentView.postInvalidate();
    }

    /**
     * Holds the resource sizes converted to pixels and the arrow bitmap recolored and laid out at
     * orgWidth by orgHeight.
     */
    public class Config {

        private ArrowsResource arrowsRes;
        //箭头颜色
        public String color;
        //最小宽高
        public float minWidth;
        public float minHeight;

        //原始宽高
        public float orgWidth;
        public float orgHeight;

        //头尾RECT
        public RectF head;
        public RectF tail;
        public Bitmap arrowsImage;

        //缩放比例尺
        public float scale = 1f;

        public Config(ArrowsResource arrowsRes, Bitmap arrowModle) {
            parse(arrowsRes, arrowModle);
        }

        private void parse(ArrowsResource arrowsRes, Bitmap arrowsModle) {
            // Each resource field is a comma-separated string: minSize and size have two values,
            // head and tail have four.
            String[] minSize = arrowsRes.content.minSize.split(",");
            minWidth = px2Dip(Float.parseFloat(minSize[0]));
            minHeight = px2Dip(Float.parseFloat(minSize[1]));
            String[] size = arrowsRes.content.size.split(",");
            // The size is truncated to whole units because createBitmap below needs ints.
            orgWidth = (int) px2Dip(Integer.parseInt(size[0]));
            orgHeight = (int) px2Dip(Integer.parseInt(size[1]));
            String[] head = arrowsRes.content.head.split(",");
            float headLeft = px2Dip(Float.parseFloat(head[0]));
            float headTop = px2Dip(Float.parseFloat(head[1]));
            float headRight = px2Dip(Float.parseFloat(head[2]));
            float headBottom = px2Dip(Float.parseFloat(head[3]));
            // The third and fourth values are a width and a height added to left and top; for
            // example 10,20,30,40 gives the rect (10,20,40,60) in converted units.
            this.head = new RectF(headLeft, headTop, headLeft + headRight, headTop + headBottom);
            String[] tail = arrowsRes.content.tail.split(",");
            float tailLeft = px2Dip(Float.parseFloat(tail[0]));
            float tailTop = px2Dip(Float.parseFloat(tail[1]));
            float tailRight = px2Dip(Float.parseFloat(tail[2]));
            float tailBottom   =  px2Dip(Float.parseFloat(tail[3]));
            this.tail = new RectF(tailLeft, tailTop, tailLeft + tailRight, tailTop + tailBottom);

            // Moves the trailing alpha pair to the front; for example #FF000080 becomes #80FF0000.
            String alpha = arrowsRes.content.color.substring(7);
            String color = arrowsRes.content.color.substring(1, 7);
            this.color = "#" + alpha + color;
            // A mutable copy allows setPixel and leaves the passed sample untouched.
            Bitmap tem = arrowsModle.copy(Bitmap.Config.ARGB_8888, true);
            for (int x = 0; x < tem.getWidth(); x++) {
                for (int y = 0; y < tem.getHeight(); y++) {
                    int pcolor = tem.getPixel(x, y);
                    // Only exact white or fully transparent pixels are cleared; every other pixel,
                    // including partly transparent edges, takes the config color.
                    if (pcolor == Color.WHITE || pcolor == Color.TRANSPARENT) {
                        tem.setPixel(x, y, Color.TRANSPARENT);
                    } else {
                        tem.setPixel(x, y, Color.parseColor(this.color));
                    }
                }
            }

            // The recolored sample is stretched into the head rect; the rest of the orgWidth by
            // orgHeight canvas stays transparent.
            Bitmap temB = Bitmap.createBitmap((int)orgWidth, (int)orgHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(temB);
            canvas.drawBitmap(tem, new Rect(0, 0, tem.getWidth(), tem.getHeight()), this.head, mPaint);

            // The recolored copy is recycled once drawn; only temB is kept.
            tem.recycle();
            arrowsImage = temB;
        }

        private float px2Dip(float px) {
            // Converts the value through DisplayUtil.dip2px with the application context.
            return DisplayUtil.dip2px(HlgApplication.getApp(),px);
        }
    }
}
