/*
 * Renders a text sticker into one bitmap: a TextResource supplies an optional background image or
 * color, a border and a list of text elements, each wrapped as a TextChild. Construction or
 * setTextResource loads the background from the local image cache or asynchronously over the
 * network, then rebuilds the children and redraws. Redrawing sizes the bitmap from the children
 * plus the content inset, paints a stretched background and border, lays the children out stacked
 * (row layout) or side by side (column layout), and hands the bitmap to the Sticker base. setText
 * redraws only when a child reports a change. backgroundImage must be reset to
 * originalBackgroundImage before every redraw, because drawing may recycle a stretched copy.
 */
package com.evrinia.daydaytobusiness.parts;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.evrinia.daydaytobusiness.DBHelp;
import com.evrinia.daydaytobusiness.modle.TextResource;
import com.evrinia.daydaytobusiness.modle.datamodle.DataImageResource;
import com.evrinia.daydaytobusiness.util.StringUtil;
import com.evrinia.daydaytobusiness.util.ToastUtils;
import com.evrinia.daydaytobusiness.util.Util;
import com.evrinia.daydaytobusiness.view.ImageProceView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class Text extends Sticker {

    /**
     * Layout description that drives everything here; while null, no background or children are
     * built.
     */
    public TextResource mTextResource;

    /**
     * One TextChild per text element, flattened across all rows or columns in resource order; null
     * before the first background load and after clear, and rebuilt whole by iniChild.
     */
    public List<TextChild> textChilds;
    /**
     * Background used by the current redraw; it may be a stretched temporary copy that
     * drawBackground recycles, leaving this null until it is reset to the original.
     */
    private Bitmap backgroundImage;
    /**
     * Background as loaded from the cache or network, or null when only a color is used; every
     * stretch starts from this bitmap.
     */
    private Bitmap originalBackgroundImage;
    /**
     * Composed sticker bitmap; the previous one is recycled on each redraw.
     */
    private Bitmap textImage;

    /**
     * Shared by background and border drawing, so color, alpha and stroke width carry over from
     * one to the other.
     */
    private Paint backgroundPaint;

    public Text(ImageProceView parent, TextResource textResource) {
        super(parent, 4);
        // loadBackground and its loader callbacks reach the view through parentView.
        parentView = parent;
        mTextResource = textResource;
        // With no resource nothing is built; setTextResource must come before setText or any
        // redraw.
        if (mTextResource != null) {
            loadBackground();
        }
    }

    public void setTextResource(TextResource textResource) {
        // Reloading the background rebuilds all children, so any earlier text is discarded.
        mTextResource = textResource;
        loadBackground();
    }

    private void loadBackground() {
        // The dialog stays open until refreshTextImage finishes or the network load fails; on the
        // network path this method returns before any children exist.
        parentView.openLoadingDialog();
        backgroundPaint = new Paint();
        backgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        if (!StringUtil.isEmpty(mTextResource.content.global.backgroundImage)) {
            // Looking the URL up in the database first avoids a network load for images already
            // saved.
            DataImageResource dataImage = DBHelp.findImageResource(parentView.getContext(), mTextResource.content.global.backgroundImage);
            if (dataImage != null) {
                setBackground(dataImage.getImage());
            } else {
                // The listener runs later, so textChilds stays null until onLoadingComplete.
                ImageLoader.getInstance().loadImage(mTextResource.content.global.backgroundImage, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                        // On failure the sticker closes the dialog, removes itself from the
                        // parent, frees its bitmaps and then shows a toast.
                        parentView.openCloseDailogDialog();
                        parentView.delectObjet(Text.this);
                        clear();
                        ToastUtils.showLongToast("网络异常,请求失败");
                    }

                    @Override
                    public void onLoadingComplete(String uri, View view, Bitmap bitmap) {
                        // Saves the downloaded bitmap under its URI so the next load of the same
                        // resource takes the database path.
                        DataImageResource.getInstance(uri, bitmap).save(parentView.getContext());
                        setBackground(bitmap);
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {
                    }
                });
            }
        } else {
            // Without an image, drawBackground fills with backgroundColor or leaves the bitmap
            // transparent.
            setBackground(null);
        }
    }

    private void setBackground(Bitmap bitmap) {
        // Both fields point at the same bitmap; only createBackground makes a separate copy.
        originalBackgroundImage = bitmap;
        backgroundImage = originalBackgroundImage;
        // Children must exist before refreshTextImage, which measures them.
        iniChild();
        refreshTextImage();
    }

    /**
     * contents are matched to textChilds by index, so there must be at least as many entries as
     * children; extra entries are ignored. Call only after the background has loaded, when
     * textChilds is not null.
     */
    public void setText(String... contents) {
        boolean isRefresh = false;
        for (int i = 0; i < textChilds.size(); i++) {
            TextChild child = textChilds.get(i);
            if (child.setText(contents[i])) {
                isRefresh = true;
            }
        }
        if (isRefresh) {
            // The last redraw may have recycled a stretched copy and left backgroundImage null, so
            // the unstretched original is restored first.
            backgroundImage = originalBackgroundImage;
            refreshTextImage();
        }
    }

    private void iniChild() {
        if (textChilds != null) {
            // Old children are cleared first to release their resources.
            clearChilds();
        }
        textChilds = new ArrayList<TextChild>();
        // All elements of all rows, or of all columns, go into one flat list in order, so the
        // boundaries between rows or columns are not kept.
        if (isHorizontalLayout()) {
            for (int i = 0; i < mTextResource.content.horizontal.row.size(); i++) {
                TextResource.Textelement item = mTextResource.content.horizontal.row.get(i);
                initAddChild(item.textelement);
            }
        } else {
            for (int i = 0; i < mTextResource.content.vertical.column.size(); i++) {
                TextResource.Textelement item = mTextResource.content.vertical.column.get(i);
                initAddChild(item.textelement);
            }
        }
    }


    private boolean isHorizontalLayout() {
        // Row layout is chosen whenever the vertical part or its column list is missing, so a
        // resource with both uses columns.
        return mTextResource.content.vertical == null || mTextResource.content.vertical.column == null;
    }

    private void initAddChild(List<TextResource.TextelementResource> textelementList) {
        for (int i = 0; i < textelementList.size(); i++) {
            TextResource.TextelementResource textItem = textelementList.get(i);
            TextChild child = new TextChild(this, textItem);
            addChild(child);
        }
    }

    private void addChild(TextChild child) {
        textChilds.add(child);
    }


    /**
     * 重新生成图像
     */
    @SuppressLint("WrongCall")
    private void refreshTextImage() {
        if (textImage != null) {
            textImage.recycle();
            textImage = null;
        }
        float imageW = 0, imageH = 0;
        boolean isHorizontal = isHorizontalLayout();
        // Row layout stacks children: width is the widest child, height the sum. Column layout
        // sets them side by side: width is the sum, height the tallest. Children of 100x20 and
        // 80x30 in rows give 100x50.
        if (isHorizontal) {
            for (TextChild child : textChilds) {
                if (child.getWidth() > imageW) {
                    imageW = child.getWidth();
                }
                imageH += child.getHeight();
            }
        } else {
            for (TextChild child : textChilds) {
                if (child.getHeight() > imageH) {
                    imageH = child.getHeight();
                }
                imageW += child.getWidth();
            }
        }
        // Insets are read as top, left, bottom, right: left and right widen the image, top and
        // bottom heighten it. With insets 10,5,10,5 the 100x50 example becomes 110x70.
        float[] aroundSpace = Util.parseValuesPX(mTextResource.content.global.contentInset);
        imageW = imageW + aroundSpace[1] + aroundSpace[3];
        imageH = imageH + aroundSpace[0] + aroundSpace[2];

        // createBitmap rejects a zero dimension, so each rounded size needs a child with extent or
        // a non-zero inset.
        textImage = Bitmap.createBitmap(Math.round(imageW), Math.round(imageH), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(textImage);

        // Background goes first so the children draw over it.
        drawBackground(canvas);

        float spaceLeft = aroundSpace[1], spaceTop = aroundSpace[0];
        for (int i = 0; i < textChilds.size(); i++) {
            TextChild child = textChilds.get(i);
            if (isHorizontal) {
                // Default x is the left inset; center uses the full bitmap width, so a 110-wide
                // bitmap and an 80-wide child give x 15; right places the child flush with the
                // bitmap's right edge. textAlign must not be null.
                float baseX = spaceLeft, baseY = spaceTop;
                if (child.mTextelementResource.textAlign.equals("center")) {
                    baseX = (textImage.getWidth() - child.getWidth()) / 2.0F;
                } else if (child.mTextelementResource.textAlign.equals("right")) {
                    baseX = textImage.getWidth() - child.getWidth();
                }
                // Each later child starts at the previous child's bottom, so list order is top to
                // bottom.
                if (i == 0) {
                    child.setBaseXY(baseX, baseY);
                } else {
                    TextChild beforeChild = textChilds.get(i - 1);
                    child.setBaseXY(baseX, beforeChild.baseY + beforeChild.getHeight());
                }
            } else {
                // Column layout: x runs on from the previous child's right edge and every top sits
                // at the top inset; textAlign is not read.
                if (i == 0) {
                    child.setBaseXY(spaceLeft, spaceTop);
                } else {
                    TextChild beforeChild = textChilds.get(i - 1);
                    child.setBaseXY(beforeChild.baseX + beforeChild.getWidth(), spaceTop);
                }
            }
            // onDraw is called directly on the offscreen canvas, hence the WrongCall suppression.
            child.onDraw(canvas);
        }
        // Hands the bitmap to Sticker, refreshes its state and the view, then closes the dialog
        // opened in loadBackground.
        setStickerRes(textImage);
        upDate();
        postInvalidate();
        parentView.openCloseDailogDialog();
    }

    /**
     * 绘制背景
     */
    private void drawBackground(Canvas canvas) {
        if (backgroundImage != null) {
            // drawBorderLine leaves the paint on the border color, whose alpha would fade the image.
            backgroundPaint.setAlpha(255);
            // Grows backgroundImage, if smaller, to the bitmap's size before it is scaled onto the
            // whole canvas.
            createBackground();
            Rect src = new Rect(0, 0, backgroundImage.getWidth(), backgroundImage.getHeight());
            RectF dst = new RectF(0, 0, textImage.getWidth(), textImage.getHeight());
            canvas.drawBitmap(backgroundImage, src, dst, backgroundPaint);
            // A stretched copy is drawn once and recycled, leaving backgroundImage null; the
            // original is kept for the next redraw.
            if (backgroundImage != originalBackgroundImage) {
                backgroundImage.recycle();
                backgroundImage = null;
            }
        } else {
            if (!StringUtil.isEmpty(mTextResource.content.global.backgroundColor)) {
                // The stored color goes through Util.AlphaTohead before Color.parseColor.
                backgroundPaint.setColor(Color.parseColor(Util.AlphaTohead(mTextResource.content.global.backgroundColor)));
            } else {
                backgroundPaint.setColor(Color.TRANSPARENT);
            }
            // drawPaint fills the whole bitmap, including the inset area.
            canvas.drawPaint(backgroundPaint);
        }
        // Borders are drawn after the fill but before the children, so text can overlap them.
        drawBorderLine(canvas);
    }

    /**
     * 画背景边框线
     */
    private void drawBorderLine(Canvas canvas) {
        // Four entries in the same top, left, bottom, right order as contentInset; a zero entry
        // skips that side and any other value draws it.
        float[] paddingBorder = Util.parseValuesPX(mTextResource.content.global.paddingBorder);
        backgroundPaint.setColor(Color.parseColor(Util.AlphaTohead(mTextResource.content.global.paddingColor)));
        float paddingWidth = Util.parseValuePX(mTextResource.content.global.paddingWidth);
        backgroundPaint.setStrokeWidth(paddingWidth);
        // Each line sits half a stroke in from its edge so the whole stroke stays inside the
        // bitmap: width 4 gives a top line at y 2 covering 0 to 4.
        paddingWidth = paddingWidth / 2;
        for (int i = 0; i < paddingBorder.length; i++) {
            if (paddingBorder[i] == 0) {
                continue;
            }
            if (i == 0) {
                canvas.drawLine(0, paddingWidth, textImage.getWidth(), paddingWidth, backgroundPaint);
            } else if (i == 1) {
                canvas.drawLine(paddingWidth, 0, paddingWidth, textImage.getHeight(), backgroundPaint);
            } else if (i == 2) {
                canvas.drawLine(0, textImage.getHeight() - paddingWidth, textImage.getWidth(), textImage.getHeight() - paddingWidth, backgroundPaint);
            } else if (i == 3) {
                canvas.drawLine(textImage.getWidth() - paddingWidth, 0, textImage.getWidth() - paddingWidth, textImage.getHeight(), backgroundPaint);
            }
        }
    }

    /**
     * 扩展背景
     */
    private void createBackground() {
        // Stretches like a nine-patch: the image is split at its middle, each half is copied
        // unscaled to its own edge, and a two-pixel strip around the middle fills the gap. Width
        // is handled first, then height on the result.
        Rect backgroundBeforeSrcRect = new Rect();
        Rect backgroundLaterSrcRect = new Rect();
        Rect backgroundCenterSrcRect = new Rect();

        Rect backgroundBeforeDstRect = new Rect();
        Rect backgroundLaterDstRect = new Rect();
        Rect backgroundCenterDstRect = new Rect();

        float backgroundImageCenterW = 0, backgroundImageCenterH = 0;
        float backgroundImageWidth = 0, backgroundImageHeight = 0;
        Bitmap tempBackgroundImage;
        Canvas canvas;
        //宽扩充
        if (backgroundImage.getWidth() < textImage.getWidth()) {
            // A 60-wide image and a 200-wide bitmap copy 0-30 to 0-30 and 30-60 to 170-200, and
            // stretch 29-31 across 30-170. With an odd width the right half gets the extra pixel.
            backgroundImageCenterW = (float) backgroundImage.getWidth() / 2;
            backgroundImageWidth = backgroundImage.getWidth();
            backgroundImageHeight = backgroundImage.getHeight();
            backgroundBeforeSrcRect.set(0, 0, (int) (backgroundImageCenterW), (int) backgroundImageHeight);
            backgroundLaterSrcRect.set((int) backgroundImageCenterW, 0, (int) (backgroundImageWidth), (int) backgroundImageHeight);
            backgroundCenterSrcRect.set((int) (backgroundImageCenterW) - 1, 0, (int) (backgroundImageCenterW) + 1, (int) backgroundImageHeight);
            // Only the width grows here; the height stays the source height for the height step.
            tempBackgroundImage = Bitmap.createBitmap((int) textImage.getWidth(), backgroundImage.getHeight(), Bitmap.Config.ARGB_8888);

            backgroundBeforeDstRect.set(0, 0, (int) (backgroundImageCenterW), tempBackgroundImage.getHeight());
            backgroundLaterDstRect.set(tempBackgroundImage.getWidth() - backgroundLaterSrcRect.width(), 0, tempBackgroundImage.getWidth(), tempBackgroundImage.getHeight());
            backgroundCenterDstRect.set(backgroundBeforeDstRect.right, 0, backgroundLaterDstRect.left, tempBackgroundImage.getHeight());
            canvas = new Canvas(tempBackgroundImage);
            canvas.drawBitmap(backgroundImage, backgroundBeforeSrcRect, backgroundBeforeDstRect, backgroundPaint);
            canvas.drawBitmap(backgroundImage, backgroundLaterSrcRect, backgroundLaterDstRect, backgroundPaint);
            canvas.drawBitmap(backgroundImage, backgroundCenterSrcRect, backgroundCenterDstRect, backgroundPaint);
            // The replaced bitmap is not recycled: on entry backgroundImage is always the
            // original, which later redraws reuse.
            backgroundImage = tempBackgroundImage;
        }
        //高扩充
        if (backgroundImage.getHeight() < textImage.getHeight()) {
            backgroundImageCenterH = (float) backgroundImage.getHeight() / 2;
            backgroundImageWidth = backgroundImage.getWidth();
            backgroundImageHeight = backgroundImage.getHeight();
            backgroundBeforeSrcRect.set(0, 0, (int) backgroundImageWidth, (int) (backgroundImageCenterH));
            backgroundLaterSrcRect.set(0, (int) (backgroundImageCenterH), (int) backgroundImageWidth, (int) backgroundImageHeight);
            backgroundCenterSrcRect.set(0, (int) (backgroundImageCenterH) - 1, (int) backgroundImageWidth, (int) (backgroundImageCenterH) + 1);

            tempBackgroundImage = Bitmap.createBitmap(backgroundImage.getWidth(), (int) textImage.getHeight(), Bitmap.Config.ARGB_8888);

            backgroundBeforeDstRect.set(0, 0, tempBackgroundImage.getWidth(), (int) (backgroundImageCenterH));
            backgroundLaterDstRect.set(0, tempBackgroundImage.getHeight() - backgroundLaterSrcRect.height(), tempBackgroundImage.getWidth(), tempBackgroundImage.getHeight());
            backgroundCenterDstRect.set(0, backgroundBeforeDstRect.bottom, backgroundBeforeDstRect.width(), backgroundLaterDstRect.top);
            canvas = new Canvas(tempBackgroundImage);
            canvas.drawBitmap(backgroundImage, backgroundBeforeSrcRect, backgroundBeforeDstRect, backgroundPaint);
            canvas.drawBitmap(backgroundImage, backgroundLaterSrcRect, backgroundLaterDstRect, backgroundPaint);
            canvas.drawBitmap(backgroundImage, backgroundCenterSrcRect, backgroundCenterDstRect, backgroundPaint);
            // Recycles only the intermediate width-stretched copy, not the original.
            if (backgroundImage != originalBackgroundImage) {
                backgroundImage.recycle();
                backgroundImage = null;
            }
            backgroundImage = tempBackgroundImage;
        }
    }

    /**
     * 触发点击的方法
     */
    @Override
    protected void onClick() {
        // A tap opens the parent's text edit dialog for this sticker.
        openTextEditDialog();
    }

    private void openTextEditDialog() {
        parentView.openTextEditDialog(this);
    }

    @Override
    public void clear() {
        // Base state is cleared first, then child resources, then each bitmap.
        super.clear();
        clearChilds();
        if (originalBackgroundImage != null) {
            originalBackgroundImage.recycle();
            originalBackgroundImage = null;
        }
        if (textImage != null) {
            textImage.recycle();
            textImage = null;
        }
        if (backgroundImage != null) {
            backgroundImage.recycle();
            backgroundImage = null;
        }
    }

    private void clearChilds() {
        if (textChilds != null) {
            // Each child is cleared before the list is dropped; textChilds ends up null.
            for (TextChild child : textChilds) {
                child.clear();
            }
            textChilds.clear();
            textChilds = null;
        }
    }
}
