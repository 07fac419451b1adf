/*
 * Draws a sticker's text lines over the ImageView content, placing each by its frame from
 * StickerResource scaled from a 200-unit-wide layout to the view width. The first two lines show
 * the shop name and weixin passed to setText, falling back to the line's placeholder when empty;
 * later lines always show placeholders. setText and clearText post a redraw, while setStickerRes
 * does not, so the new resource shows on the next draw.
 */
package com.evrinia.daydaytobusiness.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.evrinia.daydaytobusiness.modle.StickerResource;
import com.evrinia.daydaytobusiness.util.StringUtil;
import com.evrinia.daydaytobusiness.util.Util;

public class CreateStickerView extends ImageView {
    private Matrix mMatrix = new Matrix();
    private StickerResource stickerResource;
    /**
     * Holds the entered shop name and weixin. Text lines past these two show their placeholder.
     */
    private String[] tempText = new String[2];
    private Paint paint;


    public CreateStickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
    }

    public void setStickerRes(StickerResource res) {
        this.stickerResource = res;
    }

    /**
     * A null argument keeps the previous value, so one field can be updated alone.
     */
    public void setText(String shopName, String weixin) {
        if (shopName != null) {
            tempText[0] = shopName;
        }
        if (weixin != null) {
            tempText[1] = weixin;
        }
        postInvalidate();
    }

    public void clearText() {
        // Empty strings make both lines fall back to their placeholders.
        tempText[0] = "";
        tempText[1] = "";
        postInvalidate();
    }

    /**
     * Parses "x,y,w,h" into a rect, e.g. "10,20,50,30" gives (10,20,60,50).
     */
    private RectF parseRect(String rect) {
        String[] rectStr = rect.split(",");
        float x = Float.parseFloat(rectStr[0]);
        float y = Float.parseFloat(rectStr[1]);
        RectF r = new RectF(x, y, Float.parseFloat(rectStr[2]) + x, Float.parseFloat(rectStr[3]) + y);
        return r;
    }

    private String parseColor(String color) {
        return Util.AlphaTohead(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Sticker frames are given on a 200-unit-wide canvas
        float scale = getWidth() / 200f;
        // Reset so scales from earlier draws don't multiply together; a 400 px view gives scale 2.
        mMatrix.reset();
        mMatrix.postScale(scale, scale);
        if (stickerResource != null) {
            for (int i = 0; i < stickerResource.content.texts.size(); i++) {
                StickerResource.Text text = stickerResource.content.texts.get(i);
                RectF r = parseRect(text.frame);
                float[] shadows = Util.parseValuesPX(text.shadowOffset);
                mMatrix.mapRect(r);
                // Only the first two lines have stored text.
                String content = i < tempText.length ? tempText[i] : null;
                if (StringUtil.isEmpty(content)) {
                    content = text.placeholder;
                }
                paint.setColor(Color.parseColor(parseColor(text.fontColor)));
                // A shadow is set for every line, even with a zero offset.
                paint.setShadowLayer(1, shadows[0], shadows[1], Color.parseColor(Util.AlphaTohead(text.shadowColor)));
                paint.setTextSize(text.fontSize * scale);

                float textLength = paint.measureText(content);
                if (textLength > r.width()) {
                    // Overflowing text gets width over character count, e.g. 90 px for 9
                    // characters gives size 10.
                    paint.setTextSize(r.width() / content.length());
                    textLength = paint.measureText(content);
                }
                Paint.FontMetricsInt fmi = paint.getFontMetricsInt();
                // Offset that centers text of this size in the frame, e.g. 30 px height and size
                // 10 gives 10.
                float centerOffset = (r.height() - paint.getTextSize()) / 2f;
                if (text.textAlign.equals("left")) {
                    canvas.drawText(content, r.left, r.bottom - fmi.bottom / 2 - centerOffset, paint);
                } else if (text.textAlign.equals("right")) {
                    canvas.drawText(content, r.left + r.width() - textLength, r.bottom - fmi.bottom / 2 - centerOffset, paint);
                } else {
                    canvas.drawText(content, r.left + r.width() / 2f - textLength / 2f, r.bottom - fmi.bottom / 2 - centerOffset, paint);
                }
            }
        }
    }
}
