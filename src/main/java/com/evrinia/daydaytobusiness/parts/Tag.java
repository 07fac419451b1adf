/*
 * Draws a movable text label on an ImageProceView as a three-slice background bitmap (fixed head,
 * stretched middle, fixed tail) whose middle grows to fit the text. TagConfig turns the
 * TagResource strings into pixel geometry. The constructor picks the colour and the background,
 * which comes from the local image table or a network load before setTagBitmap places it at the
 * centre of the display. upDate() maps that geometry through mMatrix into the screen rectangles
 * that draw(), isInRect() and postInvalidate() read, so it has to run after a matrix or text
 * change and before drawing. Touch drags translate mMatrix, and exportImage() re-runs the same
 * layout with the background's scroll and scale.
 */
package com.evrinia.daydaytobusiness.parts;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

import com.evrinia.daydaytobusiness.BitmapHelp;
import com.evrinia.daydaytobusiness.DBHelp;
import com.evrinia.daydaytobusiness.HlgApplication;
import com.evrinia.daydaytobusiness.event.ImageProceViewEvent;
import com.evrinia.daydaytobusiness.modle.TagResource;
import com.evrinia.daydaytobusiness.modle.datamodle.DataImageResource;
import com.evrinia.daydaytobusiness.parts.base.BaseObj;
import com.evrinia.daydaytobusiness.util.DisplayUtil;
import com.evrinia.daydaytobusiness.util.Util;
import com.evrinia.daydaytobusiness.view.ImageProceView;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;

import de.greenrobot.event.EventBus;

/**
 * 具体作图步骤： 1:根据一个参考点以及画布决定该图片的绘制位置和矩阵 2：根据拉伸点和文本填充位置,参考点 确定 拉伸点 左右Bitmap矩阵
 * 中间Bitmap矩阵和文本矩阵
 */
public class Tag extends BaseObj {
    public TagConfig tagConfig;
    private String textContent;
    /**
     * Time of the last cursor toggle; draw() flips cursorShow only once more than 500 ms have
     * passed since this value.
     */
    private long lastCursorTime;// 最后的闪烁时间
    private boolean cursorShow;
    private RectF textRect;
    private RectF stretchInsetRect;
    private float textLength;
    private boolean editState;
    /**
     * Last touch position, updated on down and after each accepted move step, so each move
     * translates by the delta since the previous step.
     */
    float[] point1 = new float[2];
    /**
     * Anchor point from the config mapped to screen coordinates; direction 1 mirrors every slice
     * rectangle around its x value.
     */
    float[] playPoint = new float[2];
    /**
     * Screen rectangles of the fixed head, the stretched middle and the fixed tail, rebuilt by
     * upDatebyMatrix and read by draw().
     */
    RectF headRectf = new RectF();
    RectF centreStretchRetF = new RectF();
    RectF afterRectF = new RectF();

    public Tag(ImageProceView parent, TagResource res) {
        parentView = parent;
        tagConfig = new TagConfig(res);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setTextAlign(Paint.Align.LEFT);
        mPaint.setTypeface(Typeface.MONOSPACE);
        // Starting text size equals the unmapped text inset height; upDatebyMatrix replaces it
        // with the mapped height, so measured lengths change once a matrix is applied.
        mPaint.setTextSize(tagConfig.textInsetRect.height());
        mOriginContentRect = new RectF(0.0f, 0, tagConfig.width, tagConfig.height);
        mContentRect = new RectF();
        textRect = new RectF();
        stretchInsetRect = new RectF();
        // A new tag starts with the resource's placeholder as its text.
        textContent = tagConfig.tagResource.placeholder;
        updateTextLength();
        highlightedBgTag();
    }

    /**
     * 高亮和非高亮切换
     */
    public void highlightedBgTag() {
        // Direction 0 uses the left-facing images and direction 1 the right-facing ones; any other
        // direction leaves the colour and the bitmap unchanged. Color.parseColor throws
        // IllegalArgumentException if the configured colour string is not a recognised format.
        if (tagConfig.tagResource.direction == 0) {
            if (tagConfig.tagResource.highlighted == 0) {
                mPaint.setColor(Color.parseColor(tagConfig.color));
                loadBackground(tagConfig.tagResource.image_left);
            } else {
                mPaint.setColor(Color.parseColor(tagConfig.color_highlighted));
                loadBackground(tagConfig.tagResource.image_left_highlighted);
            }
        } else if (tagConfig.tagResource.direction == 1) {
            if (tagConfig.tagResource.highlighted == 0) {
                mPaint.setColor(Color.parseColor(tagConfig.color));
                loadBackground(tagConfig.tagResource.image_right);
            } else {
                mPaint.setColor(Color.parseColor(tagConfig.color_highlighted));
                loadBackground(tagConfig.tagResource.image_right_highlighted);
            }
        }
    }

    // 加载背景
    private void loadBackground(final String url) {
        // The local image table is checked first; only on a miss is the image fetched, and the
        // fetched bitmap is then saved under its URI so the next tag with the same URL skips the
        // network.
        DataImageResource dataImage = DBHelp.findImageResource(parentView.getContext(), url);
        if (dataImage != null) {
            setTagBitmap(dataImage.getImage());
        } else {
            // A throwaway View is passed only because the loader needs a container; the bitmap is
            // used solely through the callback.
            BitmapHelp.getBitmapUtils(parentView.getContext()).display(new View(parentView.getContext()), url, new BitmapLoadCallBack<View>() {
                @Override
				public void onLoadCompleted(View container, String uri, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
                    setTagBitmap(bitmap);
                    DataImageResource.getInstance(uri, bitmap).save(parentView.getContext());
                }

                @Override
				public void onLoadFailed(View container, String uri, Drawable drawable) {
                    System.out.println();
                }
            });
        }
    }

    /**
     * 开始编辑文本
     */
    public void startEdit() {
        editState = true;
    }

    /**
     * 结束编辑文本
     */
    public void endEdit() {
        editState = false;
    }

    /**
     * Removes this tag from the parent, records the removal as operation 3, then invalidates the
     * strip it covered.
     */
    public void delect() {
        parentView.delectObjet(this);
        recordOperation(3);
        postInvalidate();
    }

    private void showPopuwindow() {
        parentView.showPopuwindow(this);
    }

    private void hidePopuwindow() {
        parentView.hidePopuwindow();
    }

    // 设置标签背景图片
    private void setTagBitmap(Bitmap image) {
        // The previous background is recycled before being replaced, so nothing else may still
        // hold a reference to it.
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
        mBitmap = image;
        // The matrix is created only for the first bitmap, centring it on the display by its raw
        // pixel size; later swaps such as highlight changes keep the current position.
        if (mMatrix == null) {
            mMatrix = new Matrix();
            float transtLeft = ((float) DisplayUtil.getDisplayWidthPixels(parentView.getContext()) - mBitmap.getWidth()) / 2.0f;
            float transtTop = ((float) DisplayUtil.getDisplayheightPixels(parentView.getContext()) - mBitmap.getHeight()) / 2.0f;
            mMatrix.postTranslate(transtLeft, transtTop);
        }
        postInvalidate();
    }

    /**
     * 设置文本属性
     *
     * @param text
     */
    public void setText(String text) {
        // Only a changed string triggers measuring and a redraw; text.equals throws if text is
        // null. The slice rectangles are not rebuilt here, so the middle slice keeps its old width
        // until upDate() runs.
        if (!text.equals(textContent)) {
            textContent = text;
            updateTextLength();
            // The invalidated area is widened to the right by the new text length so longer text
            // is repainted beyond the current content bounds.
            parentView.postInvalidate((int) mContentRect.left, (int) mContentRect.top, (int) (mContentRect.right + textLength), (int) mContentRect.bottom);
        }
    }
    /**
     * 更新文本的长度
     */
    private void updateTextLength() {
        // Measured with the paint's current text size, which is the mapped text height once
        // upDatebyMatrix has run.
        if (textContent.length() > 0) {
            textLength = mPaint.measureText(textContent, 0, textContent.length());
        } else {
            textLength = 0;
        }
    }

    public String getText() {
        return textContent;
    }

    @Override
    public void setFocus(boolean isFocus) {
        super.setFocus(isFocus);
        // Losing focus always ends text editing, which also stops the cursor from blinking.
        if (!isFocus) {
            endEdit();
        }
    }

    /**
     * 按照矩阵 做转换
     *
     * @param mMatrix
     */
    private void upDatebyMatrix(Matrix mMatrix) {
        // Maps the config rectangles and anchor through the matrix into screen space, then lays
        // out three slices: head from the content left to the stretch inset left, middle from
        // there to the end of the text, and tail with the original tail width after it. Example:
        // content 0..100, stretch 30..70, text left 35, text length 60 gives head 0..30, middle
        // 30..95, tail 95..125.
        mMatrix.mapRect(mContentRect, mOriginContentRect);
        mMatrix.mapRect(textRect, tagConfig.textInsetRect);
        mMatrix.mapRect(stretchInsetRect, tagConfig.stretchInsetRect);
        mMatrix.mapPoints(playPoint, tagConfig.playPoint);
        float mirrorOffset;
        mPaint.setTextSize(textRect.height());
        updateTextLength();
        headRectf.set(mContentRect.left, mContentRect.top, stretchInsetRect.left, mContentRect.bottom);
        centreStretchRetF.set(headRectf.right,headRectf.top,textLength + textRect.left ,mContentRect.bottom);
        afterRectF.set(centreStretchRetF.right,mContentRect.top,centreStretchRetF.right + mContentRect.right - stretchInsetRect.right,mContentRect.bottom);

        /**
         * 这里扩大了
         */
        mContentRect.right += centreStretchRetF.width() - stretchInsetRect.width();
        // Mirrors each rectangle around the anchor x: left minus (left + right - 2·anchor) equals
        // 2·anchor - right, so [l, r] becomes [2·anchor - r, 2·anchor - l]. Example: anchor 10,
        // head 0..30 gives offset 10 and head -10..20. The text then starts at the mirrored
        // middle's left edge.
        if (tagConfig.tagResource.direction == 1) {// 翻转矩形
            mirrorOffset = headRectf.left - playPoint[0] + headRectf.right - playPoint[0];
            headRectf.offsetTo(headRectf.left - mirrorOffset, headRectf.top);
            mirrorOffset = afterRectF.left - playPoint[0] + afterRectF.right - playPoint[0];
            afterRectF.offsetTo(afterRectF.left - mirrorOffset, afterRectF.top);
            mirrorOffset = centreStretchRetF.left - playPoint[0] + centreStretchRetF.right - playPoint[0];
            centreStretchRetF.offsetTo(centreStretchRetF.left - mirrorOffset, centreStretchRetF.top);
            textRect.offsetTo(centreStretchRetF.left, textRect.top);
            mirrorOffset = mContentRect.left - playPoint[0] + mContentRect.right - playPoint[0];
            mContentRect.offsetTo(mContentRect.left - mirrorOffset, mContentRect.top);
        }
        // Truncates the slice edges to whole pixels; neighbouring slices share the same float
        // edge, so they still meet exactly after truncation.
        headRectf.set((int) headRectf.left, (int) headRectf.top, (int) headRectf.right, (int) headRectf.bottom);
        afterRectF.set((int) afterRectF.left, (int) afterRectF.top, (int) afterRectF.right, (int) afterRectF.bottom);
        centreStretchRetF.set((int) centreStretchRetF.left, (int) centreStretchRetF.top, (int) centreStretchRetF.right, (int) centreStretchRetF.bottom);
    }

    @Override
    public void upDate() {
        if (mMatrix != null) {
            upDatebyMatrix(mMatrix);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (mBitmap != null) {
            // Bitmap pixels per config unit. Example: a 200 px bitmap with config width 100 gives
            // scale 2, so a stretch inset from 30 to 70 selects source columns 60..140 for the
            // middle.
            float scale = mBitmap.getWidth() / (float) tagConfig.width; // 获取Bitmap的图片缩放比例
            if (tagConfig.tagResource.direction == 0) {
                canvas.drawBitmap(mBitmap, new Rect(0, 0, (int) (tagConfig.stretchInsetRect.left * scale), mBitmap.getHeight()), headRectf, mPaint);
                canvas.drawBitmap(mBitmap, new Rect((int) (tagConfig.stretchInsetRect.right * scale), 0, mBitmap.getWidth(), mBitmap.getHeight()), afterRectF, mPaint);
                canvas.drawBitmap(mBitmap, new Rect((int) (tagConfig.stretchInsetRect.left * scale), 0, (int) (tagConfig.stretchInsetRect.right * scale), mBitmap.getHeight()), centreStretchRetF, mPaint);
            } else {
                // For direction 1 the image is read as mirrored: the head comes from the rightmost
                // stretchInset.left·scale columns and the tail from the leftmost columns. With a
                // 200 px bitmap and scale 2, the head is 140..200, the tail 0..60 and the middle
                // 60..140.
                Rect headImageRect = new Rect(0, 0, (int) (tagConfig.stretchInsetRect.left * scale), mBitmap.getHeight());
                headImageRect.offset(mBitmap.getWidth() - headImageRect.width(), 0);
                canvas.drawBitmap(mBitmap, headImageRect, headRectf, mPaint);

                Rect endImageRect;
                endImageRect = new Rect((int) (tagConfig.stretchInsetRect.right * scale), 0, mBitmap.getWidth(), mBitmap.getHeight());
                endImageRect.offsetTo(0, 0);
                canvas.drawBitmap(mBitmap, endImageRect, afterRectF, mPaint);
                Rect centerImageRect = new Rect(endImageRect.right, 0, headImageRect.left, mBitmap.getHeight());
                canvas.drawBitmap(mBitmap, centerImageRect, centreStretchRetF, mPaint);
            }
            Paint.FontMetricsInt fmi = mPaint.getFontMetricsInt();

            // Baseline sits at the text box bottom raised by half the font's bottom extent
            // (integer division), keeping descenders inside the box.
            canvas.drawText(textContent, textRect.left, textRect.bottom - fmi.bottom / 2, mPaint);
            // 绘制游标
            if (editState) {
                // The cursor is only painted on a frame that falls after the 500 ms interval and
                // has cursorShow set, then a redraw of just the cursor line, padded by 2 px, is
                // scheduled 500 ms later to drive the blink.
                if (System.currentTimeMillis() - lastCursorTime > 500) {
                    lastCursorTime = System.currentTimeMillis();
                    int floatalue = 0;
                    float[] line;
                    if (tagConfig.tagResource.direction == 0) {
                        // Direction 0 places the cursor at the middle slice's right edge, where
                        // the text ends; direction 1 places it at the mirrored middle's left edge.
                        line = new float[]{centreStretchRetF.right + floatalue, textRect.top,
                                centreStretchRetF.right + floatalue, textRect.bottom};
                    } else {
                        line = new float[]{centreStretchRetF.left - floatalue, textRect.top,
                                centreStretchRetF.left - floatalue, textRect.bottom};
                    }
                    if (cursorShow) {
                        canvas.drawLines(line, mPaint);
                    }
                    cursorShow = !cursorShow;
                    parentView.postInvalidateDelayed(500, (int) line[0] - 2, (int) line[1] - 2, (int) line[2] + 2,
                            (int) line[3] + 2);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Pointer-index bits are masked off so only the action type is compared.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                point1[0] = x;
                point1[1] = y;
                EventBus.getDefault().post(new ImageProceViewEvent("touchdown_tag"));
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                float cX = x - point1[0];
                float cY = y - point1[1];
                float scalChilren = (float) FloatMath.sqrt(cX * cX + cY * cY);
                // Movement of 2 px or less is ignored, so a tap with small jitter is not treated
                // as a drag; state 1 marks that a drag happened during this gesture.
                if (scalChilren > 2) {
                    recordOperation(2);
                    isRecord = false;
                    state = 1;
                    hidePopuwindow();
                    if (mMatrix != null) {
                        mMatrix.postTranslate(cX, cY);
                    }
                    parentView.postInvalidate();
                    point1[0] = x;
                    point1[1] = y;
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                // A release counts as a tap only when no drag occurred, the point is inside the
                // tag and text is not being edited; that tap opens the popup, otherwise the popup
                // is hidden after a tap and an event is posted.
                if (state != 1 && isInRect(x, y) && !editState) {
                    showPopuwindow();
                } else {
                    if (state != 1) {
                        hidePopuwindow();
                    }
                    postImageProceViewEvent();
                }
                parentView.postInvalidate();
                isRecord = true;
                state = 0;
            }
            case MotionEvent.ACTION_CANCEL:
                state = 0;
                break;
        }
        return true;
    }

    @Override
    public boolean isInRect(float x, float y) {
        boolean result = false;
        // Hit testing uses the mapped content rectangle, which upDatebyMatrix has already widened
        // for long text and mirrored for direction 1.
        if (mContentRect.contains(x, y)) {
            result = true;
        }
        return result;
    }

    @Override
    public void notifyUpdate(float dy) {
        // Shifts the tag vertically by dy; this needs mMatrix to exist, which it does only after
        // the first background bitmap has loaded.
        mMatrix.postTranslate(0, dy);
    }

    @Override
    public void postInvalidate() {
        // Invalidates the full width of the parent between the content top and bottom, with 1 px
        // margin above and below.
        parentView.postInvalidate(0, (int) mContentRect.top - 1, parentView.getWidth(), (int) mContentRect.bottom + 1);
    }

    @Override
    public void exportImage(Canvas canvas) {
        // Works on a copy so the on-screen matrix stays as it is, but the shared slice rectangles
        // are left in export coordinates until the next upDate().
        Matrix baseMatrix = new Matrix(mMatrix);
        baseMatrix.postTranslate(0, -parentView.background.moveDitheight);
        // The background's scroll offset is removed first and its scale applied around the origin
        // second, so the tag lands where it sits on the background image.
        baseMatrix.postScale(parentView.background.getScale(), parentView.background.getScale(), 0, 0);
        upDatebyMatrix(baseMatrix);
        draw(canvas);
    }

    @Override
    public void clear() {
        parentView.delectObjet(this);
        hidePopuwindow();
    }

    public class TagConfig {
        public TagResource tagResource;
        public float width;
        public float height;
        public String color;
        public RectF textInsetRect;
        public RectF stretchInsetRect;
        public String color_highlighted;
        public float[] playPoint = new float[2];

        public TagConfig(TagResource res) {
            tagResource = res;
            parse();
        }

        private void parse() {
            // color
            color = Util.AlphaTohead(tagResource.color);
            // The normalised colour strings are written back into the resource, so later users of
            // the resource see the converted form.
            tagResource.color = color;
            color_highlighted = Util.AlphaTohead(tagResource.color_highlighted);
            tagResource.color_highlighted = color_highlighted;
            // width height
            String[] imageSize = tagResource.image_size.split(",");// "width,height"
            width = dip2px(Float.parseFloat(imageSize[0]));
            height = dip2px(Float.parseFloat(imageSize[1]));
            // playPoint
            String[] playPoint = tagResource.playPoint.split(",");
            this.playPoint[0] = dip2px(Float.parseFloat(playPoint[0]));
            this.playPoint[1] = dip2px(Float.parseFloat(playPoint[1]));
            // textInset
            String[] textInset = tagResource.textInset.split(",");// top,left,bottom,right
            float textInsetX = dip2px(Float.parseFloat(textInset[1]));
            float textInsetY = dip2px(Float.parseFloat(textInset[0]));
            textInsetRect = new RectF(textInsetX, textInsetY, width - dip2px(Float.parseFloat(textInset[3])), height
                    - dip2px(Float.parseFloat(textInset[2])));
            // Shrinks the text box by 1 px at top and bottom; its height becomes the text size.
            textInsetRect.inset(0f, 1f);
            // stretchInset
            String[] stretchInset = tagResource.stretchInset.split(",");// top,left,bottom,right
            float stretchInsetRectX = dip2px(Float.parseFloat(stretchInset[1]));
            float stretchInsetRectY = dip2px(Float.parseFloat(stretchInset[0]));
            stretchInsetRect = new RectF(stretchInsetRectX, stretchInsetRectY, width
                    - dip2px(Float.parseFloat(stretchInset[3])), height
                    - dip2px(Float.parseFloat(stretchInset[2])));
        }

        private float dip2px(float value) {
            // Every config value is converted from dip to pixels and then reduced to 80 %, so all
            // tag geometry is drawn at 0.8 of its dip size.
            return DisplayUtil.dip2px(HlgApplication.getApp(), value) *0.8f;
        }
    }
}
