/*
 * Paints a mosaic brush stroke. A full-image bitmap is built from solid squares, each filled with
 * the source pixel at its top-left corner, and it is masked by the stroked path so the squares
 * show only where the user painted. The square bitmap is kept on the parent view and reused while
 * that field is set, while each instance rebuilds its own masked layer from scratch whenever a
 * point is added or the path is moved by a matrix. On screen the layer is drawn shifted by the
 * background's vertical offset, which notifyUpdate keeps in step, and on export it is drawn scaled
 * by the background scale.
 */
package com.evrinia.daydaytobusiness.parts;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.evrinia.daydaytobusiness.modle.ScrawlResource;
import com.evrinia.daydaytobusiness.util.DisplayUtil;
import com.evrinia.daydaytobusiness.view.ImageProceView;

public class ScrawlMosaic extends ScrawlColor {

	/** 马赛克宽度 */
	private int mosaicWidth;
	/**
	 * Screen placement of bmMosaicLayer. It starts as a translation by the background's
	 * moveDitheight and adds each dy passed to notifyUpdate.
	 */
	private Matrix mosaicLayerMatrix;
	/** 色块层 */
	private Bitmap bmMosaicLayer;

	public ScrawlMosaic(ImageProceView parentView, ScrawlResource res) {
		super(parentView, res);
		LINE_WIDTH = 15;
		mosaicWidth = DisplayUtil.dip2px(parentView.getContext(), 9);
		lineWidth = DisplayUtil.dip2px(parentView.getContext(), LINE_WIDTH);
		// The squares are sampled only when the parent has no mosaic yet, so they reflect the
		// background as it was at that moment.
		if (parentView.mosaicBimap == null) {
			parentView.mosaicBimap = getMosaicBitmap();
		}
		mPaint = new Paint();
		mPaint.setStyle(Style.STROKE);
		mPaint.setAntiAlias(true);
		mPaint.setStrokeJoin(Join.ROUND);
		mPaint.setStrokeCap(Cap.ROUND);
		mPaint.setPathEffect(new CornerPathEffect(40));
		mPaint.setStrokeWidth(lineWidth);
		mPaint.setColor(Color.RED);
		mosaicLayerMatrix = new Matrix();
		// The layer is built in unshifted image coordinates (updatePathMosaic subtracts the same
		// offset from the path), so on-screen drawing must add the offset back.
		mosaicLayerMatrix.postTranslate(0, parentView.background.moveDitheight);
	}

	@Override
	public void upDate() {
		super.upDate();
	}

	@Override
	public void draw(Canvas canvas) {
		// The layer stays null until the first point is added, so nothing is drawn before then.
		if (bmMosaicLayer != null) {
			canvas.drawBitmap(bmMosaicLayer, mosaicLayerMatrix, mPaint);
		}
		if (!addPoint && hasFocus()) {
			canvas.drawPath(pointsPath, mBorderPaint);
			delete.draw(canvas);
		}
	}

	@Override
	public void clear() {
		if (bmMosaicLayer != null) {
			bmMosaicLayer.recycle();
			bmMosaicLayer = null;
		}
		parentView.delectObjet(this);
	}

	@Override
	public void exportImage(Canvas canvas) {
		Matrix matrix = new Matrix();
		matrix.postScale(parentView.background.getScale(), parentView.background.getScale(), 0, 0);
		// No vertical offset is applied here, unlike in draw, because the layer is already in
		// unshifted coordinates. It is only scaled from the origin by the background scale.
		canvas.drawBitmap(bmMosaicLayer, matrix, mPaint);
	}

	@Override
	protected void addPoint(float x, float y) {
		super.addPoint(x, y);
		// Each point rebuilds the whole layer with two full-image bitmaps, so the cost per point
		// depends on image size, not on path length.
		updatePathMosaic();
	}

	@Override
	public void updataByMatrix(Matrix matrix) {
		super.updataByMatrix(matrix);
		updatePathMosaic();
	}

	@Override
	public void notifyUpdate(float dy) {
		super.notifyUpdate(dy);
		mosaicLayerMatrix.postTranslate(0, dy);
	}

	/**
	 * 更新路径
	 */
	private void updatePathMosaic() {
		// Both layers use the same rotation-scaled size as the mosaic bitmap, so the three line up
		// pixel for pixel when drawn at 0,0.
		int mSourceImageWidth = (int) parentView.background.rotateBitmap.getRotationScaleWidth();
		int mSourceImageHeight = (int) parentView.background.rotateBitmap.getRotationScaleHeight();
		if (bmMosaicLayer != null) {
			bmMosaicLayer.recycle();
		}
		bmMosaicLayer = Bitmap.createBitmap(mSourceImageWidth, mSourceImageHeight, Bitmap.Config.ARGB_8888);
		// 触摸层
		Bitmap bmTouchLayer = Bitmap.createBitmap(mSourceImageWidth, mSourceImageHeight, Bitmap.Config.ARGB_8888);
		// Path
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Style.STROKE);
		paint.setAntiAlias(true);
		paint.setStrokeJoin(Join.ROUND);
		paint.setStrokeCap(Cap.ROUND);
		paint.setPathEffect(new CornerPathEffect(10));
		paint.setStrokeWidth(lineWidth);
		paint.setColor(Color.BLUE);
		// 在触摸层中绘制触摸点并填充画笔
		Canvas canvas = new Canvas(bmTouchLayer);
		Matrix baseMatrix = new Matrix();
		// pointsPath is in view coordinates. Shifting it up by moveDitheight undoes
		// mosaicLayerMatrix's initial translation and puts the stroke into layer coordinates.
		baseMatrix.postTranslate(0, -parentView.background.moveDitheight);
		Path tempPath = new Path(pointsPath);
		tempPath.transform(baseMatrix);
		canvas.drawPath(tempPath, paint);
		// 目标层，并在目标层中绘制马赛克图
		canvas.setBitmap(bmMosaicLayer);
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawBitmap(parentView.mosaicBimap, 0, 0, null);// 填充马赛克
		paint.reset();
		paint.setAntiAlias(true);
		// DST_IN keeps the mosaic pixels only where the touch layer has alpha, scaled by that
		// alpha, so the anti-aliased stroke edges fade the squares out.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		// 填充local层
		canvas.drawBitmap(bmTouchLayer, 0, 0, paint);
		paint.setXfermode(null);
		canvas.save();
		bmTouchLayer.recycle();
	}

	/**
	 * 创建一个马赛克的Bitmap，以不同的颜色填充宽高为mosaicWidth的小正方形拼成
	 * 
	 * @return
	 */
	private Bitmap getMosaicBitmap() {
		int mSourceImageWidth = (int) parentView.background.rotateBitmap.getRotationScaleWidth();
		int mSourceImageHeight = (int) parentView.background.rotateBitmap.getRotationScaleHeight();
		Bitmap bitmap = Bitmap.createBitmap(mSourceImageWidth, mSourceImageHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Counts round up so that a partial last column or row is still covered. For example,
		// width 100 with mosaicWidth 9 gives ceil(11.1) = 12 columns, and the last one spans 99 to
		// 100 after clipping.
		int horCount = (int) Math.ceil((float) mSourceImageWidth / mosaicWidth);
		int verCount = (int) Math.ceil((float) mSourceImageHeight / mosaicWidth);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Matrix tempMatrix = new Matrix();
		// Square corners are in rotation-scaled coordinates, so they are mapped by the inverse
		// scale before sampling the unscaled bitmap. With scale 0.5, corner (18, 9) samples pixel
		// (36, 18).
		float scale = 1 / parentView.background.rotateBitmap.getScale();
		tempMatrix.postScale(scale, scale);
		for (int horIndex = 0; horIndex < horCount; horIndex++) {
			for (int verIndex = 0; verIndex < verCount; verIndex++) {
				int l = mosaicWidth * horIndex;
				int t = mosaicWidth * verIndex;

				int r = l + mosaicWidth;
				if (r > mSourceImageWidth) {
					r = mSourceImageWidth;
				}
				int b = t + mosaicWidth;
				if (b > mSourceImageHeight) {
					b = mSourceImageHeight;
				}
				float[] src = new float[] { l, t };
				float[] dst = new float[2];
				tempMatrix.mapPoints(dst, src);
				int color = 0;
				// When the mapped point falls outside the bitmap, getPixel throws, and the square
				// keeps color 0, which is fully transparent.
				try {
					color = parentView.background.rotateBitmap.getBitmap().getPixel((int) dst[0], (int) dst[1]);
				} catch (Exception e) {
					System.out.println();
				}
				Rect rect = new Rect(l, t, r, b);
				paint.setColor(color);
				canvas.drawRect(rect, paint);
			}
		}
		canvas.save();
		return bitmap;
	}

}
