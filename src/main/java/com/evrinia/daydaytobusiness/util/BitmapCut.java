package com.evrinia.daydaytobusiness.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

/**
 * Cuts bitmaps into shapes.
 */
public class BitmapCut {

	/**
	 * Returns a new bitmap of the same size with rounded corners and a border along the edge. A
	 * radius beyond half a side is cut to half of it, so that it gives a circle or an ellipse. The
	 * source is not recycled.
	 *
	 * @param cornerRadius radius in pixels
	 * @param borderWidth  stroke width in pixels; 0 draws no border
	 * @param borderColor  ARGB colour of the border
	 */
	public static Bitmap toRoundCornerWithBorder(Bitmap bitmap, float cornerRadius, float borderWidth, int borderColor) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		float rx = Math.min(cornerRadius, width / 2f);
		float ry = Math.min(cornerRadius, height / 2f);
		RectF rect = new RectF(0, 0, width, height);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0xff000000);
		canvas.drawRoundRect(rect, rx, ry, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);

		if (borderWidth > 0) {
			Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			borderPaint.setStyle(Paint.Style.STROKE);
			borderPaint.setStrokeWidth(borderWidth);
			borderPaint.setColor(borderColor);
			float half = borderWidth / 2f;
			RectF borderRect = new RectF(half, half, width - half, height - half);
			canvas.drawRoundRect(borderRect, Math.max(rx - half, 0), Math.max(ry - half, 0), borderPaint);
		}
		return output;
	}
}
