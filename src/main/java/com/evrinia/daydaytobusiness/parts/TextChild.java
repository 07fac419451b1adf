/*
 * Lays out one text element's string as a position for each character inside a frame read from its
 * resource, then draws the glyphs and any strikethrough or underline on a canvas shifted by a base
 * offset. The constructor builds the paints from the resource's color, size, font and shadow, then
 * calls setText, which runs the layout. Layout follows the writing mode, either rows or vertical
 * columns, and fills clipText and textPositions together, one character to one x,y pair. It also
 * sets mWidth and mHeight, which getWidth and getHeight report. clear nulls the resource and the
 * text paint that layout and drawing read, so it belongs at the end of use.
 */
package com.evrinia.daydaytobusiness.parts;

import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.MotionEvent;

import com.evrinia.daydaytobusiness.modle.TextResource;
import com.evrinia.daydaytobusiness.parts.base.BaseObj;
import com.evrinia.daydaytobusiness.util.Util;

import java.util.ArrayList;
import java.util.List;

public class TextChild extends BaseObj {

	public TextResource.TextelementResource mTextelementResource;
	public RectF frame;
	public RectF contentRect;
	private boolean isDebug = false;
	private String originalText = "";
	/**
	 * Only the characters actually placed: originalText without newlines and without anything cut
	 * off by the numberOfLines limit.
	 */
	private String clipText = "";
	private TextPaint textPaint;
	private Paint linePaint;
	private Text parenttext;
	/**
	 * Flat x,y pairs, one pair per clipText character, in the layout that drawPosText expects.
	 */
	private float[] textPositions;
	/**
	 * Offset applied by draw through canvas.translate; set by setBaseXY.
	 */
	float baseX, baseY;
	/**
	 * Both extents are measured from the origin and include frame.left and frame.top, not just the
	 * frame's size.
	 */
	private float mHeight;
	private float mWidth;

	public TextChild(Text parent, TextResource.TextelementResource res) {
		this.parenttext = parent;
		this.mTextelementResource = res;
		initPaint();
		this.setText(mTextelementResource.placeholder);
	}

	/**
	 * Returns false when the text is unchanged. The first call always lays out, an empty
	 * placeholder too, so frame, contentRect and textPositions are set before any draw.
	 */
	public boolean setText(String text) {
		if (textPositions != null && originalText.equals(text)) {
			return false;
		}
		this.originalText = text;
		this.clipText = "";
		initTextPos();
		return true;
	}

	private void initPaint() {
		mPaint = new Paint();
		mPaint.setColor(Color.RED);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(2);

		linePaint = new Paint();
		linePaint.setAntiAlias(true);

		textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		// A positive stroke width draws outlined glyphs only.
		if (mTextelementResource.strokeWidth <= 0) {
			textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		} else {
			textPaint.setStyle(Paint.Style.STROKE);
		}
		textPaint.setColor(Color.parseColor(Util
				.AlphaTohead(mTextelementResource.fontColor)));
		textPaint.setTextSize(dip2px(Util
				.parseValuePX(mTextelementResource.fontSize)));

		Typeface font = createFontType(mTextelementResource.fontName);

		textPaint.setTypeface(font);

		// The shadow needs both an x and a y offset; its blur radius is fixed at 1.
		float Shadows[] = Util.parseValuesPX(mTextelementResource.shadowOffset);
		if (Shadows.length >= 2) {
			textPaint.setShadowLayer(
					1,
					Shadows[0],
					Shadows[1],
					Color.parseColor(Util
							.AlphaTohead(mTextelementResource.shadowColor)));
		}
	}

	/**
	 * createFromAsset throws when fonts/<name>.ttf is absent, which sends the name on to the
	 * built-in fallback.
	 */
	private Typeface createFontType(String fontName) {
		AssetManager assets = parenttext.getParenView().getContext()
				.getAssets();

		Typeface font;
		try {
			font = Typeface.createFromAsset(assets, "fonts/" + fontName
					+ ".ttf");
		} catch (Exception e) {
			font = createSysFontType(fontName);
		}

		return font;
	}

	/**
	 * A null name gives the regular default face; each other name, listed or not, gets a face
	 * built from DEFAULT_BOLD.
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

	private void initTextPos() {
		textPositions = null;
		// dip2px returns its input, so the frame keeps the resource's own units.
		float[] tempRectF = Util.parseValuesPX(mTextelementResource.frame);
		for (int i = 0; i < tempRectF.length; i++) {
			tempRectF[i] = dip2px(tempRectF[i]);
		}
		frame = Util.parseRect(tempRectF);
		if (mTextelementResource.writingMode.equals("tb-lr")) {
			initTextPosVertical();
		} else {
			initTextPosHorizontal();
		}

		// The rect starts at 0,0, so it covers the frame offset as well as the text.
		contentRect = new RectF(0, 0, mWidth, mHeight);
	}

	private void initTextPosHorizontal() {
		List<float[]> clipTextPositions = new ArrayList<float[]>();

		float lineLength = frame.width();

		float textSize = textPaint.getTextSize();
		Paint.FontMetricsInt fmi = textPaint.getFontMetricsInt();
		// The pen x starts at frame.left, and the first baseline sits one text size below
		// frame.top.
		mWidth = frame.left;
		mHeight = frame.top + textSize;

		List<Float> lineLenghts = new ArrayList<Float>();
		for (int i = 0; i < originalText.length(); i++) {
			String strChar = String.valueOf(originalText.charAt(i));
			float charW = textPaint.measureText(strChar);
			// A width of zero or less turns off wrapping, so only a newline starts a new line. The
			// pen starts at frame.left, so the line length is measured from there.
			if ((lineLength > 0 && mWidth - frame.left + charW >= lineLength)
					|| strChar.equals("\n")) {
				// Records the right edge of the line just finished.
				lineLenghts.add(mWidth);
				if (mTextelementResource.numberOfLines > 0) {
					// Once the recorded lines reach the limit, the loop stops, and the character
					// that caused the wrap is dropped with the rest.
					if (lineLenghts.size() >= mTextelementResource.numberOfLines) {
						break;
					}
				}
				mWidth = frame.left;
				// The line step is the text size plus half of fmi.bottom, using integer division:
				// size 20 and bottom 5 give 22.
				mHeight += fmi.bottom / 2 + textSize;
			}
			if (!strChar.equals("\n")) {
				clipText += strChar;
				// A wrapping character, as opposed to a newline, becomes the first character of
				// the new line.
				float[] point = new float[] { mWidth, mHeight };
				clipTextPositions.add(point);
				mWidth += charW;
			}
		}
		textPositions = new float[clipTextPositions.size() * 2];

		for (int i = 0; i < clipTextPositions.size(); i++) {
			float[] point = clipTextPositions.get(i);
			textPositions[i * 2] = point[0];

			textPositions[i * 2 + 1] = point[1];
		}
		// The reported width becomes the right edge of the widest line.
		for (int i = 0; i < lineLenghts.size(); i++) {
			if (mWidth < lineLenghts.get(i))
				mWidth = lineLenghts.get(i);
		}
		// Adds the descent below the last baseline.
		mHeight += fmi.bottom;
		clipTextPositions.clear();
	}

	private void initTextPosVertical() {
		List<float[]> clipTextPositions = new ArrayList<float[]>();

		float lineLength = frame.height();
		Paint.FontMetricsInt fmi = textPaint.getFontMetricsInt();
		// In this mode the step is the glyph cell height, ceil(descent - ascent), not the paint's
		// text size.
		float textSize = (float) Math.ceil(fmi.descent - fmi.ascent);

		mWidth = frame.left;
		mHeight = frame.top;

		List<Float> lineLenghts = new ArrayList<Float>();
		// Starts one fmi.bottom above the frame, so the first baseline is frame.top - bottom +
		// cell height.
		mHeight -= fmi.bottom;
		for (int i = 0; i < originalText.length(); i++) {
			String charText = String.valueOf(originalText.charAt(i));
			float charH = textSize;
			if ((lineLength > 0 && mHeight - frame.top + charH >= lineLength)
					|| charText.equals("\n")) {
				lineLenghts.add(mHeight);
				if (mTextelementResource.numberOfLines > 0) {
					if (lineLenghts.size() >= mTextelementResource.numberOfLines) {
						break;
					}
				}
				mHeight = frame.top - fmi.bottom;
				mWidth += charH;
				// Shift the columns already laid out one column to the right
				for (int j = 0; j < clipTextPositions.size(); j++) {
					float[] point = clipTextPositions.get(j);
					point[0] += textSize;
				}
			}
			if (!charText.equals("\n")) {
				clipText += charText;
				mHeight += charH;
				// Each new character sits at frame.left, and earlier columns are pushed right, so
				// the first column ends up furthest right.
				float[] point = new float[] { frame.left, mHeight };
				clipTextPositions.add(point);
			}
		}
		textPositions = new float[clipTextPositions.size() * 2];
		for (int i = 0; i < clipTextPositions.size(); i++) {
			float[] point = clipTextPositions.get(i);
			textPositions[i * 2] = point[0];
			textPositions[i * 2 + 1] = point[1];
		}
		// The reported height becomes the bottom of the tallest column.
		for (int i = 0; i < lineLenghts.size(); i++) {
			if (mHeight < lineLenghts.get(i))
				mHeight = lineLenghts.get(i);
		}
		// Widens by one cell less half of fmi.bottom, and pads the height by half of fmi.bottom.
		mWidth += textSize - fmi.bottom / 2;
		mHeight += fmi.bottom / 2;
	}

	@Override
	public void upDate() {

	}

	@Override
	public void draw(Canvas canvas) {
		// save and restore keep the translation from leaking into later drawing on the same
		// canvas.
		canvas.save();
		canvas.translate(baseX, baseY);
		canvas.drawPosText(clipText, textPositions, textPaint);
		drawLine(canvas);
		if (isDebug) {
			canvas.drawPoints(textPositions, mPaint);
			canvas.drawRect(contentRect, mPaint);
		}
		canvas.restore();
	}

	private void drawLine(Canvas canvas) {

		// Any style other than NSUnderlineStyleNone draws the line; any pattern other than
		// NSUnderlinePatternNone makes it dashed, 8 on and 4 off, with phase 1.
		if (!mTextelementResource.strikethroughStyle
				.equals("NSUnderlineStyleNone")) {
			linePaint.setColor(Color.parseColor(Util
					.AlphaTohead(mTextelementResource.strikethroughColor)));
			linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
			if (!mTextelementResource.strikethroughPattern
					.equals("NSUnderlinePatternNone")) {
				DashPathEffect pathEffect = new DashPathEffect(new float[] {
						8.0f, 4.0f }, 1);
				linePaint.setPathEffect(pathEffect);

			}
			drawLine(canvas, "center");
		}
		if (!mTextelementResource.underlineStyle
				.equals("NSUnderlineStyleNone")) {
			// reset clears the strikethrough's color and dash effect before the underline's own
			// settings are applied.
			linePaint.reset();
			linePaint.setColor(Color.parseColor(Util
					.AlphaTohead(mTextelementResource.underlineColor)));
			linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
			if (!mTextelementResource.underlinePattern
					.equals("NSUnderlinePatternNone")) {
				DashPathEffect pathEffect = new DashPathEffect(new float[] {
						8.0f, 4.0f }, 1);
				linePaint.setPathEffect(pathEffect);

			}
			drawLine(canvas, "bottom");
		}

	}

	private void drawLine(Canvas canvas, String position) {
		linePaint.setStrokeWidth(5);
		// An empty layout has no segments to draw.
		if (textPositions.length == 0) {
			return;
		}
		Paint.FontMetricsInt fmi = textPaint.getFontMetricsInt();
		float textSize = textPaint.getTextSize();
		float offsetX = 0, offsetY = 0;
		if (mTextelementResource.writingMode.equals("tb-lr")) {
			if (position.equals("center")) {
				offsetX = textSize / 2;
				offsetY = textSize - fmi.bottom / 2;

			} else if (position.equals("bottom")) {
				offsetX = 0;
				offsetY = textSize - fmi.bottom / 2;
			} else if (position.equals("top")) {
				offsetX = textSize;
				offsetY = textSize - fmi.bottom / 2;
			}
			// A change in x marks a new column; each column gets one segment from its first to its
			// last character.
			float startX = textPositions[0], startY = textPositions[1];
			for (int i = 0; i < textPositions.length / 2; i++) {
				if (startX != textPositions[i * 2]) {
					// The index i-1 is never negative, because i=0 always matches the starting x.
					float stopX = textPositions[(i - 1) * 2], stopY = textPositions[(i - 1) * 2 + 1];
					canvas.drawLine(startX + offsetX, startY - offsetY, stopX
							+ offsetX, stopY, linePaint);
					startX = textPositions[i * 2];
					startY = textPositions[i * 2 + 1];
				}
			}
			float stopX = textPositions[textPositions.length - 2], stopY = textPositions[textPositions.length - 1];
			canvas.drawLine(startX + offsetX, startY - offsetY, stopX + offsetX,
					stopY, linePaint);
		} else {
			if (position.equals("center")) {
				offsetY = textSize / 2 - fmi.bottom / 2;
			} else if (position.equals("bottom")) {
				offsetY = 0 + fmi.bottom / 2;
			} else if (position.equals("top")) {
				offsetY = textSize - fmi.bottom / 2;
			}

			float startX = textPositions[0], startY = textPositions[1];
			for (int i = 0; i < textPositions.length / 2; i++) {
				// A change in y marks a new line; the segment runs from the line's first character
				// to past the width of its last character.
				if (startY != textPositions[i * 2 + 1]) {
					float stopX = textPositions[(i - 1) * 2], stopY = textPositions[(i - 1) * 2 + 1];
					String strChar = String
							.valueOf(clipText.charAt(i - 1));
					offsetX = textPaint.measureText(strChar);
					canvas.drawLine(startX, startY - offsetY, stopX + offsetX,
							stopY - offsetY, linePaint);
					startX = textPositions[i * 2];
					startY = textPositions[i * 2 + 1];
				}
			}
			// clipText is non-empty here, because textPositions has at least one pair.
			String strChar = String.valueOf(clipText
					.charAt(clipText.length() - 1));
			offsetX = textPaint.measureText(strChar);

			float stopX = textPositions[textPositions.length - 2], stopY = textPositions[textPositions.length - 1];
			canvas.drawLine(startX, startY - offsetY, stopX + offsetX, stopY
					- offsetY, linePaint);
		}
	}

	public void setBaseXY(float x, float y) {
		this.baseX = x;
		this.baseY = y;
	}

	@Override
	public float getWidth() {
		return mWidth;
	}

	@Override
	public float getHeight() {
		return mHeight;
	}

	public String getText() {
		return originalText;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	@Override
	public boolean isInRect(float x, float y) {
		return false;
	}

	@Override
	public void notifyUpdate(float dy) {

	}

	private float dip2px(float dpValue) {
		return dpValue;
	}

	@Override
	public void clear() {
		this.parenttext = null;
		this.mTextelementResource = null;
		this.textPaint = null;
		this.textPositions = null;

		this.frame = null;
		this.contentRect = null;
	}

	@Override
	public void exportImage(Canvas canvas) {

	}

}
