/*
 * Renders a sticker preview over the ImageView's own content: frames given on a 200-unit-wide
 * layout are scaled to the view width, then the background, an optional logo and the text lines
 * are drawn in that order. Callers push state through setters (content, background, logo,
 * contacts, icon map, flags); most of them request a redraw, but setTextNums and setContactChoose
 * only take effect at the next draw. The layout drawn is chosen by textNums, so textNums - 2 must
 * be a valid index into mStickerContent.layout. Contact icons come from a map filled from the
 * local image store or from an asynchronous download that triggers another draw. The is...Complete
 * methods report whether the user has filled the required parts; isTitleComplete depends on a flag
 * set during the last draw.
 */
package com.evrinia.daydaytobusiness.view;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.evrinia.daydaytobusiness.DBHelp;
import com.evrinia.daydaytobusiness.modle.StickerContent;
import com.evrinia.daydaytobusiness.modle.datamodle.DataImageResource;
import com.evrinia.daydaytobusiness.util.BitmapCut;
import com.evrinia.daydaytobusiness.util.StringUtil;
import com.evrinia.daydaytobusiness.util.Util;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;

public class CreateNewStickerView extends ImageView {
    private Matrix mMatrix = new Matrix();
    private StickerContent mStickerContent;
    private Bitmap bgBitmap;
    private Bitmap logoBitmap;
    private Paint paint;
    private Context context;
    /**
     * Icon bitmaps keyed by icon URI; setData replaces this with the caller's map, so icons
     * fetched in loadIconBitmap land in that shared map.
     */
    private HashMap<String, Bitmap> iconMap = new HashMap<>();

    /**
     * When true, text lines after the first show entries from contactsList instead of the layout's
     * placeholders.
     */
    private boolean isChoose;
    private ArrayList<StickerContent.Contacts> contactsList;
    /**
     * Chooses layout entry textNums - 2, so the default of 2 picks the first layout.
     */
    private int textNums = 2;
    private boolean isLogoChoose;
    /**
     * Set by setLogoBitmap; while a default logo is in place, isLogoComplete reports false
     * whenever the logo is chosen.
     */
    private boolean isLogoDefault = true;

    /**
     * Updated inside drawText from whether the first line holds user text, so isTitleComplete is
     * only current after a draw.
     */
    private boolean isTitleInput = false;

    public CreateNewStickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mStickerContent != null) {

            // Sticker frames are given on a 200-unit-wide canvas
            float scale = getWidth() / 200f;
            // The matrix is a reused field; without the reset, scales from earlier draws would
            // multiply together.
            mMatrix.reset();
            mMatrix.postScale(scale, scale);
            StickerContent.Logo logo = mStickerContent.logo;
            // textNums 3 picks index 1; a textNums below 2 or past the list size throws.
            StickerContent.Layout layout = mStickerContent.layout.get(textNums - 2);
            if (bgBitmap != null) {
                drawBackground(canvas, layout);
            }
            if (logoBitmap != null && isLogoChoose) {
                drawLogo(canvas, layout, logo, scale);
            }
            // Text is drawn last so it sits above the background and the logo.
            drawText(canvas, layout, scale, logo);
        }
    }

    private void drawBackground(Canvas canvas, StickerContent.Layout layout) {
        RectF dst = parseRect(layout.bgFrame);
        // A null source rect stretches the whole bitmap into the mapped frame.
        mMatrix.mapRect(dst);
        canvas.drawBitmap(bgBitmap, null, dst, null);
    }

    /**
     * For each text entry of the layout, picks its frame, styles the shared paint, chooses the
     * string, shrinks it to fit, centers it vertically and aligns it horizontally, drawing an icon
     * first for non-word contacts.
     */
    private void drawText(Canvas canvas, StickerContent.Layout layout, float scale, StickerContent.Logo logo) {
        ArrayList<StickerContent.Texts> texts = layout.texts;
        int textSize = texts.size();
        for (int i = 0; i < textSize; i++) {
            StickerContent.Texts text = texts.get(i);
            RectF textRect;
            if (isLogoChoose) {
                // With a logo shown, text uses its alternative frame, which leaves room for the
                // logo.
                textRect = parseRect(text.logoTextFrame);
            } else {
                textRect = parseRect(text.frame);
            }
            mMatrix.mapRect(textRect);
            paint.setColor(Color.parseColor(Util.AlphaTohead(text.fontColor)));
            Typeface font = createFontType(text.fontName);
            paint.setTypeface(font);
            float[] shadows = Util.parseValuesPX(text.shadowOffset);

            // The paint is shared by all lines, so a zero offset must clear the shadow or the
            // previous line's shadow would carry over.
            if (shadows[0] != 0 || shadows[1] != 0) {
                paint.setShadowLayer(1, shadows[0], shadows[1], Color.parseColor(Util.AlphaTohead(text.shadowColor)));
            } else {
                paint.clearShadowLayer();
            }
            // Font sizes are in layout units, so they are scaled like the frames.
            paint.setTextSize(text.fontSize * scale);

            String content;
            // The first line is the title: user text if present, else the placeholder.
            if (i == 0) {
                if (StringUtil.isEmpty(text.placeholdertext)) {
                    isTitleInput = false;
                    content = text.placeholder;
                } else {
                    isTitleInput = true;
                    content = text.placeholdertext;
                }
            } else {
                if (isChoose) {
                    // An empty contact list ends drawing of all remaining lines; otherwise line i
                    // needs contactsList to hold at least i entries.
                    if (contactsList.size() == 0) {
                        return;
                    }
                    StickerContent.Contacts contacts = contactsList.get(i - 1);
                    if (StringUtil.isEmpty(contacts.placeholdertext)) {
                        content = contacts.placeholder;
                    } else {
                        content = contacts.placeholdertext;
                    }

                } else {
                    content = text.placeholder;
                }
            }
            float textLength = paint.measureText(content);
            // The icon is a square whose side is the frame's height.
            float bitLogoWidth = textRect.height();
            float space = 1 * scale;
            float testArea = textRect.width();

            // Contacts other than plain words get a square icon before the text
            if (isChoose && i > 0) {
                StickerContent.Contacts contacts = contactsList.get(i - 1);
                if (!contacts.type.contains("word")) {
                    // Space for the text shrinks by the icon width plus the gap.
                    testArea = testArea - bitLogoWidth - space;
                }
            }


            if (textLength > testArea) {
                // Overflowing text gets a size of available width over character count, e.g. 120
                // px for 10 characters gives size 12.
                paint.setTextSize(testArea / content.length());
                textLength = paint.measureText(content);
            }


            Paint.FontMetricsInt fmi = paint.getFontMetricsInt();
            // Example: a 30 px frame with size 12 gives offset 9, so the baseline sits 9 px plus
            // half of fmi.bottom above the frame's bottom.
            float centerOffset = (textRect.height() - paint.getTextSize()) / 2f;
            if (isChoose && i > 0 && !contactsList.get(i - 1).type.contains("word")) {
                StickerContent.Contacts contacts = contactsList.get(i - 1);
                Bitmap iconBitmap = iconMap.get(contacts.icon);
                if (iconBitmap == null) {
                    // loadIconBitmap may return null while a download runs; the text is then drawn
                    // without an icon until the download's redraw.
                    iconBitmap = loadIconBitmap(contacts.icon);
                }
                RectF iconDst;
                // Left: icon at the frame's left edge, text after the icon and the gap.
                if (text.textAlign.equals("left")) {
                    canvas.drawText(content, textRect.left + bitLogoWidth + space, textRect.bottom - fmi.bottom / 2 - centerOffset, paint);
                    iconDst = new RectF(textRect.left, textRect.top, textRect.left + textRect.height(), textRect.top + textRect.height());
                } else if (text.textAlign.equals("right")) {
                    // Right: text flush with the right edge, icon just before it.
                    float textX = textRect.left + textRect.width() - textLength;
                    canvas.drawText(content, textX, textRect.bottom - fmi.bottom / 2 - centerOffset, paint);
                    iconDst = new RectF(textX - bitLogoWidth - space, textRect.top, textX - bitLogoWidth - space + textRect.height(), textRect.top + textRect.height());
                } else {
                    // Center example: center 100, text 40, icon 20, gap 2 gives icon start 68 and
                    // text start 90.
                    float beginTextX = textRect.left + textRect.width() / 2f - textLength / 2f - bitLogoWidth / 2f - space;
                    canvas.drawText(content, beginTextX + space + bitLogoWidth, textRect.bottom - fmi.bottom / 2 - centerOffset, paint);
                    iconDst = new RectF(beginTextX, textRect.top, textRect.height() + beginTextX, textRect.top + textRect.height());
                }
                if (iconBitmap != null) {
                    canvas.drawBitmap(iconBitmap, null, iconDst, null);

                }
            } else {
                if (text.textAlign.equals("left")) {
                    // Without an icon the text alone is aligned within the frame.
                    canvas.drawText(content, textRect.left, textRect.bottom - fmi.bottom / 2 - centerOffset, paint);
                } else if (text.textAlign.equals("right")) {
                    canvas.drawText(content, textRect.left + textRect.width() - textLength, textRect.bottom - fmi.bottom / 2 - centerOffset, paint);
                } else {
                    canvas.drawText(content, textRect.left + textRect.width() / 2f - textLength / 2f, textRect.bottom - fmi.bottom / 2 - centerOffset, paint);
                }
            }
        }

    }

    /**
     * Looks in the local image store first and caches a hit. Otherwise starts an ImageLoader
     * download and returns whatever the map holds, usually null; on completion the bitmap is saved
     * to the store, cached and a redraw is posted. A failed download leaves the map unchanged, so
     * the next draw tries again.
     */
    private Bitmap loadIconBitmap(String uri) {
        DataImageResource mDataImageResource = DBHelp.findImageResource(context,uri);
        if (mDataImageResource != null){
            iconMap.put(uri,mDataImageResource.image);
        }else {
            ImageLoader.getInstance().loadImage(uri, new IconLoad() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    DataImageResource mDataImageResource = DataImageResource.getInstance(uri,loadedImage);
                    mDataImageResource.save(context);
                    iconMap.put(uri,mDataImageResource.image);
                    postInvalidate();
                }
            });
        }
        return iconMap.get(uri);
    }

    /**
     * Loads "fonts/<name>.ttf" from the app assets; if creation throws, the name is mapped to a
     * built-in face instead.
     */
    private Typeface createFontType(String fontName) {
        AssetManager asset = context.getAssets();
        Typeface font;
        try {
            font = Typeface.createFromAsset(asset, "fonts/" + fontName + ".ttf");
        } catch (Exception e) {
            font = createSysFontType(fontName);
        }

        return font;
    }

    /**
     * A null name gives DEFAULT; "STHeitiSC-Medium" and any unmatched name give DEFAULT_BOLD.
     */
    private Typeface createSysFontType(String fontName) {
        Typeface font;
        if (fontName == null) {
            font = Typeface.DEFAULT;
        } else if (fontName.equals("STHeitiSC-Medium")) {
            font = Typeface.DEFAULT_BOLD;
        } else if (fontName.equals("STHetiSC-Light")) {
            font = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.NORMAL);
        } else {
            font = Typeface.DEFAULT_BOLD;
        }
        return font;
    }

    private void drawLogo(Canvas canvas, StickerContent.Layout layout, StickerContent.Logo logo, float scale) {
        RectF dst = parseRect(layout.logoFrame);
        // Stays transparent if the border color cannot be parsed.
        int borderColor = 0x00000000;
        try {
            borderColor = Color.parseColor(Util.AlphaTohead(logo.borderColor));
        } catch (Exception e) {

        }
        Bitmap roundBitmap = logoBitmap;
        // Rounding and border apply only for a positive corner radius; otherwise the bitmap is
        // drawn as is.
        if (logo.cornerRadius > 0 && logo.cornerRadius > 0) {
            float cornerRadius = logo.cornerRadius;
            // A radius of 0.5 means a fully round logo
            if (logo.cornerRadius == 0.5) {
                // Half the shorter bitmap side, e.g. 120x80 gives 40, which is then multiplied by
                // scale like any other radius.
                cornerRadius = (Math.min(logoBitmap.getWidth(), logoBitmap.getHeight())) / 2;
            }
            roundBitmap = BitmapCut.toRoundCornerWithBorder(roundBitmap, cornerRadius * scale, logo.borderWidth * scale, borderColor);
        }

        // The frame is mapped to view pixels only after the bitmap is prepared, and the bitmap is
        // stretched into it.
        mMatrix.mapRect(dst);
        canvas.drawBitmap(roundBitmap, null, dst, null);
    }

    /**
     * Parses "x,y,w,h" into left, top, right, bottom, e.g. "10,20,50,30" gives (10,20,60,50);
     * fewer than four numbers throws.
     */
    private RectF parseRect(String rect) {
        String[] rectStr = rect.split(",");
        float x = Float.parseFloat(rectStr[0]);
        float y = Float.parseFloat(rectStr[1]);
        RectF r = new RectF(x, y, Float.parseFloat(rectStr[2]) + x, Float.parseFloat(rectStr[3]) + y);
        return r;
    }

    public void setStickerBackground(Bitmap bgBitmap) {
        this.bgBitmap = bgBitmap;
        postInvalidate();
    }

    public void setLogoBitmap(Bitmap logoBitmap, boolean isLogoDefault) {
        this.logoBitmap = logoBitmap;
        this.isLogoDefault = isLogoDefault;
        // Redraws only while the logo is shown, since otherwise it is not drawn.
        if (isLogoChoose) {
            postInvalidate();
        }
    }

    public void setStickerContent(StickerContent mStickerContent) {
        this.mStickerContent = mStickerContent;
        postInvalidate();
    }

    public void setTextNums(int textNums) {
        // No redraw here; the new layout shows on the next draw.
        this.textNums = textNums;
    }

    /**
     * Sets all contact-related state at once and posts one redraw.
     */
    public void setData(boolean isChoose, int textNums, StickerContent mStickerContent, ArrayList<StickerContent.Contacts> contacts, HashMap<String, Bitmap> iconMap) {
        this.isChoose = isChoose;
        this.textNums = textNums;
        this.contactsList = contacts;
        this.mStickerContent = mStickerContent;
        this.iconMap = iconMap;
        postInvalidate();
    }


    public void setLogoChoose(boolean isLogoChoose) {
        this.isLogoChoose = isLogoChoose;
        // invalidate, unlike postInvalidate, must be called on the UI thread.
        invalidate();
    }

    public void setContactsList(ArrayList<StickerContent.Contacts> mContactsList) {
        this.contactsList = mContactsList;
        invalidate();
    }

    public boolean isLogoComplete() {
        // True when no logo is chosen, or when a non-default logo bitmap is set.
        return !isLogoChoose || !(isLogoDefault || logoBitmap == null);
    }

    public boolean isContactComplete() {
        // With contacts, every checked contact needs user text and unchecked ones are ignored;
        // without them, complete only when textNums is 1 or less.
        if (isChoose) {
            for (int i = 0; i < contactsList.size(); i++) {
                StickerContent.Contacts contacts = contactsList.get(i);
                if (contacts.isCheck && StringUtil.isEmpty(contacts.placeholdertext)) {
                    return false;
                }
            }
            return true;
        } else {
            return textNums <= 1;
        }
    }

    public boolean isTitleComplete() {
        return isTitleInput;
    }

    public boolean isLogoDefault() {
        return isLogoDefault;
    }

    public void setContactChoose(boolean isChoose) {
        // No redraw; the change shows on the next draw.
        this.isChoose = isChoose;
    }

    /**
     * Empty listener so the anonymous subclass in loadIconBitmap only overrides completion.
     */
    class IconLoad implements ImageLoadingListener {
        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }
    }
}
