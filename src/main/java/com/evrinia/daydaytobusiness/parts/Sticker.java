/*
 * A movable image overlay on the editor view. upDate maps the bitmap's four corners and centre
 * through mMatrix into mPoints and places the buttons on those corners: controller at the
 * bottom-right, delete at the top-left, and a paint button at the bottom-left for Text subclasses
 * only. The bitmap comes from a static cache, a DBHelp lookup, an async ImageLoader callback or a
 * drawable resource. onTouchEvent drives a state machine: 1 drags, 2 rotates and scales about the
 * centre from the controller, and 3 does the same with two fingers. Releasing undoes a small
 * accumulated rotation. notifyUpdate follows the background's vertical shift, and exportImage
 * removes that shift and applies the background scale.
 */
package com.evrinia.daydaytobusiness.parts;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.evrinia.daydaytobusiness.DBHelp;
import com.evrinia.daydaytobusiness.HlgApplication;
import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.event.ImageProceViewEvent;
import com.evrinia.daydaytobusiness.modle.LocalMarkResource;
import com.evrinia.daydaytobusiness.modle.PasterResource;
import com.evrinia.daydaytobusiness.parts.base.BaseObj;
import com.evrinia.daydaytobusiness.util.DisplayUtil;
import com.evrinia.daydaytobusiness.util.MathUtil;
import com.evrinia.daydaytobusiness.view.ImageProceView;
import com.lidroid.xutils.util.LogUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

public class Sticker extends BaseObj {

	/** 是否绘制辅助边框 */
	private boolean Debug = false;
	/** 操作点坐标 */
	private float[] point1 = new float[2];
	/**
	 * Second finger's last position, used only in two-finger state 3. point1 holds the last single
	 * touch, or the first finger.
	 */
	private float[] point2 = new float[2];

	private boolean mDrawController = true;
	/** 贴纸当前缩放比例 */
	private float mStickerScaleSize = 1;

	/**
	 * When false, rotation deltas neither turn the matrix nor accumulate into degree, so only
	 * dragging and scaling take effect.
	 */
	private boolean openRotation = true;

	/**
	 * Chooses the controller icon in initButtton: 4 gives rotation, 11 gives stretch, and any
	 * other value leaves resource id 0.
	 */
	private int type = 4;

	/**
	 * Set once a move actually drags, rotates or scales. ACTION_UP treats the gesture as a tap
	 * only while it is still false.
	 */
	private boolean isOperation = false;
	/**
	 * Focus the sticker had just before the latest setFocus call. A tap reaches onClick only when
	 * this is true.
	 */
	private boolean isStartHasFocus = false;

	public Sticker(ImageProceView parent, int type) {
		this.type = type;
		parentView = parent;
		// butsize must be read before init, because initButtton sizes every button from it.
		this.butsize = parent.getContext().getResources().getDimension(R.dimen.sticker_but);
		init();
	}

	private void init() {
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(4);
		mPaint.setColor(Color.WHITE);

		mBorderPaint = new Paint(mPaint);
		mBorderPaint.setColor(Color.parseColor("#B2ffffff"));
		mBorderPaint.setShadowLayer(DisplayUtil.dip2px(parentView.getContext(), 2), 0, 0, Color.parseColor("#33000000"));

	}

	/**
	 * 打开／关闭旋转,默认开启
	 * 
	 * @param open
	 */
	public void openRotation(boolean open) {
		this.openRotation = open;
	}

	private LocalMarkResource localStickerResource;

	/**
	 * 显示贴纸图片
	 */
	public void setStickerRes(final LocalMarkResource res) {
		LogUtils.e("setStickerRes");
		this.localStickerResource = res;
		String path = res.path;
		// The lookup uses res.path, but entries stored below are keyed by the path actually
		// loaded: the detail path for a PasterResource that has one, or the loader's imageUri.
		if (stickerCache.containsKey(path)) {
			setWaterMark(stickerCache.get(path));
		} else {
			if (!TextUtils.isEmpty(path)) {
				if (res instanceof PasterResource) {
					if (((PasterResource) res).getDetail() != null) {
						path = ((PasterResource) res).getDetail();
					}
				}
				LogUtils.e(path);
				Bitmap bit = DBHelp.findBitmapByUri(path);
				if (bit != null) {
					stickerCache.put(path, bit);
					setWaterMark(bit);
				} else {
					// The callback runs later, so this call sets no bitmap until loading
					// completes. The loaded bitmap is then cached, applied and saved through
					// DBHelp.
					ImageLoader.getInstance().loadImage(path, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							stickerCache.put(imageUri, loadedImage);
							setWaterMark(loadedImage);
							DBHelp.saveBitmap(parentView.getContext(), imageUri, loadedImage);

						}
					});
				}
			}
			// This runs only on a cache miss and after the path handling, so a drawable id other
			// than -1 replaces any bitmap found synchronously just above.
			if (res.drawableId != -1) {
				if (parentView != null) {
					Drawable drawable = parentView.getResources().getDrawable(res.drawableId);
					BitmapDrawable bd = (BitmapDrawable) drawable;
					setWaterMark(bd.getBitmap());
				}
			}
		}
	}

	public void setStickerRes(final Bitmap res) {
		setWaterMark(res);
	}

	/**
	 * 显示水印图片
	 */
	private void setWaterMark(final Bitmap bitmap) {
		if (bitmap != null) {
			if (mBitmap != null) {
				mBitmap = null;
			}
			mBitmap = bitmap;
			mStickerScaleSize = 1;
			// 计算缩放值
			try {
				int width = mBitmap.getWidth();
				int height = mBitmap.getHeight();
				float scale;
				// The longer side is fitted to DisplayUtil's 200dp times 0.8. If
				// DisplayUtil.dip2px returns 400, the target is 320, so a 400x200 bitmap gets
				// scale 0.8.
				if (width >= height) {
					scale = dip2px(200) / width;
				} else {
					scale = dip2px(200) / height;
				}
				float px = width;
				float py = height;
				// Order is top-left, top-right, bottom-right, bottom-left, then centre, so after
				// mapping mPoints[8..9] is the pivot for rotation and scaling.
				mOriginPoints = new float[] { 0, 0, px, 0, px, py, 0, py, px / 2, py / 2 };
				mOriginContentRect = new RectF(0, 0, px, py);
				mPoints = new float[10];
				mContentRect = new RectF();
				// Placement and buttons are set up only for the first bitmap. A later bitmap
				// reuses the existing matrix and position.
				if (mMatrix == null) {
					mMatrix = new Matrix();
					// The bitmap is first centred on the display, then scaled about the display
					// centre, so it stays centred while shrinking to the fitted size.
					float transtLeft = ((float) DisplayUtil.getDisplayWidthPixels(parentView.getContext()) - width) / 2;
					float transtTop = ((float) DisplayUtil.getDisplayheightPixels(parentView.getContext()) - height) / 2;

					mMatrix.postTranslate(transtLeft, transtTop);
					mMatrix.postScale(scale, scale, DisplayUtil.getDisplayWidthPixels(parentView.getContext()) / 2, DisplayUtil.getDisplayheightPixels(parentView.getContext()) / 2);
					initButtton();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private float dip2px(float i) {
		return DisplayUtil.dip2px(HlgApplication.getApp(), i) * 0.8f;
	}

	private Button mControllerBut;
	private Button mDeleteBut;
	private Button mPaintBtn;
	private float degree;
	private float butsize;

	/**
	 * Must run before upDate, draw, isInRect or onTouchEvent, since those use mControllerBut and
	 * mDeleteBut without null checks.
	 */
	protected void initButtton() {

		int mControllerButResId = 0;
		if (type == 4) {
			mControllerButResId = R.drawable.ic_rotation;
		} else if (type == 11) {
			mControllerButResId = R.drawable.ic_stretch;
		}

		mControllerBut = new Button.Build().setImage(parentView, mControllerButResId).setSize(butsize, butsize)
				.creat();
		mDeleteBut = new Button.Build().setImage(parentView, R.drawable.ic_delete).setSize(butsize, butsize)
				.setListen(new Button.OnClickListen() {

					@Override
					public boolean onClick(Button but, float x, float y) {
						doDeleteSticker();
						ImageProceViewEvent event = new ImageProceViewEvent("doDelete");
						event.setObj(Sticker.this);
						EventBus.getDefault().post(event);
						return true;
					}
				}).creat();
		if (this instanceof Text) {
			mPaintBtn = new Button.Build().setImage(parentView, R.drawable.ic_text_paint).setSize(butsize, butsize)
					.setListen(new Button.OnClickListen() {

						@Override
						public boolean onClick(Button but, float x, float y) {
							onClickPaint();
							return true;
						}
					}).creat();
		}
	}

	private void onClickPaint() {
		onClick();
	}

	public Matrix getMarkMatrix() {
		return mMatrix;
	}

	@Override
	public boolean hasFocus() {
		return isFocus;
	}

	@Override
	public void upDate() {
		if (mMatrix != null) {
			mMatrix.mapPoints(mPoints, mOriginPoints);
			mMatrix.mapRect(mContentRect, mOriginContentRect);
			mControllerBut.update(mPoints[4], mPoints[5]);
			mDeleteBut.update(mPoints[0], mPoints[1]);
			if (mPaintBtn != null) {
				mPaintBtn.update(mPoints[6], mPoints[7]);
			}
		}
	}

	@Override
	public void draw(Canvas canvas) {
		if (mBitmap != null && mMatrix != null) {
			canvas.drawBitmap(mBitmap, mMatrix, mPaint);
			if (mDrawController && hasFocus()) {
				// The border colour is forced to black on every frame, overriding the translucent
				// white set in init. The debug rectangle then switches it to blue.
				mBorderPaint.setColor(Color.BLACK);
				canvas.drawLine(mPoints[0], mPoints[1], mPoints[2], mPoints[3], mBorderPaint);
				canvas.drawLine(mPoints[2], mPoints[3], mPoints[4], mPoints[5], mBorderPaint);
				canvas.drawLine(mPoints[4], mPoints[5], mPoints[6], mPoints[7], mBorderPaint);
				canvas.drawLine(mPoints[6], mPoints[7], mPoints[0], mPoints[1], mBorderPaint);

				if (Debug) {
					mBorderPaint.setColor(Color.BLUE);
					canvas.drawRect(mContentRect, mBorderPaint);
				}
				mControllerBut.draw(canvas);
				mDeleteBut.draw(canvas);
				if (mPaintBtn != null) {
					mPaintBtn.draw(canvas);
				}
			}

		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		float x = event.getX();
		float y = event.getY();
		// Masking strips the pointer index bits, so second-finger down and up events match
		// ACTION_POINTER_DOWN and ACTION_POINTER_UP.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {// 多点触摸
		case MotionEvent.ACTION_DOWN:
			isOperation = false;
			point1[0] = x;
			point1[1] = y;
			// A press on the delete button leaves state unchanged, so no drag starts, and the
			// button acts on release.
			if (mControllerBut.isInRect(x, y)) {
				state = 2;
			} else if (mDeleteBut.isInRect(x, y)) {
				// 按下删除按钮时保持当前状态
			} else {
				state = 1;
			}
			recordOperation(2);
			break;

		case MotionEvent.ACTION_UP:
			state = 0;
			float[] values = new float[10];
			mMatrix.getValues(values);
			Log.e("", "degree: " + Math.asin(values[3]) + "MSKEW_Y: " + values[3]);
			float t = (float) Math.asin(values[3]);
			// Snap-back: an accumulated rotation within ±10° is undone about the centre, so a 7°
			// drift returns to the original angle while 15° stays. degree is reset only here, so
			// larger rotations keep adding up, and isInRect relies on that total.
			if (Math.abs(degree) <= 10 && openRotation) {
				mMatrix.postRotate(-degree, mPoints[8], mPoints[9]);
				parentView.invalidate();
				degree = 0;
			}
			postImageProceViewEvent();

			// Buttons are tried in order, and the first that handles the release ends the chain.
			// The sticker's own onClick needs no movement, a point inside, and prior focus.
			if (mControllerBut.onClick(x, y)) {
				// 由按钮自身处理
			} else if (mDeleteBut.onClick(x, y)) {
				// 由按钮自身处理
			} else if (mPaintBtn != null && mPaintBtn.onClick(x, y)) {
				// 由按钮自身处理
			} else if (!isOperation && isInRect(x, y) && isStartHasFocus) {
				onClick();
			}

			break;
		case MotionEvent.ACTION_POINTER_UP:
			state = 0;
			if (Math.abs(degree) <= 10 && openRotation) {
				mMatrix.postRotate(-degree, mPoints[8], mPoints[9]);
				parentView.invalidate();
				degree = 0;
			}
			postImageProceViewEvent();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			state = 3;
			point1[0] = event.getX(0);
			point1[1] = event.getY(0);
			point2[0] = event.getX(1);
			point2[1] = event.getY(1);
			break;
		case MotionEvent.ACTION_MOVE: {
			switch (state) {

			case 1: {
				float cX = x - point1[0];
				float cY = y - point1[1];
				// Moves of 2 px or less are ignored without updating point1, so small jitter
				// builds up until it exceeds the threshold and then moves the sticker all at once.
				if (FloatMath.sqrt((cX * cX + cY * cY)) > 2) {
					isOperation = true;
					mMatrix.postTranslate(cX, cY);
					parentView.invalidate();
					point1[0] = x;
					point1[1] = y;
				}
				break;
			}

			case 2: {
				isOperation = true;
				doRotation(rotation(event.getX(), event.getY()));
				// Scale is the finger's distance from the centre over the corner's. With the
				// corner 100 px from the centre and the finger at 150 px, the ratio is 1.5,
				// subject to the limits in doScale.
				doScale(caculateLength(mPoints[0], mPoints[1]), caculateLength(event.getX(), event.getY()));
				point1[0] = x;
				point1[1] = y;
				parentView.invalidate();
				break;
			}

			case 3:
				try {
					isOperation = true;
					doRotation(rotation(event.getX(0), event.getY(0), event.getX(1), event.getY(1)));
					// The ratio of the current finger spacing to the previous spacing scales the
					// sticker step by step, and point1 and point2 then move to the new positions.
					doScale(MathUtil.distancePoints(point1, point2), MathUtil.distancePoints(event.getX(0), event.getY(0), event.getX(1), event.getY(1)));
					point1[0] = event.getX(0);
					point1[1] = event.getY(0);
					point2[0] = event.getX(1);
					point2[1] = event.getY(1);
					parentView.invalidate();
				} catch (IllegalArgumentException e) {
					// 触点索引失效时忽略本次移动
				}
				break;

			default:
				break;
			}
		}
			break;
		case MotionEvent.ACTION_CANCEL:
			state = 0;
			break;

		default:
			break;
		}
		return true;
	}

	private void doDeleteSticker() {
		parentView.delectObjet(this);
		recordOperation(3);
		setFocus(false);
	}

	private void doReversalHorizontal() {
		Matrix tmpMatrix = new Matrix();
		tmpMatrix.setValues(new float[] { -1, 0, 0, 0, 1, 0, 0, 0, 1, });
		mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), tmpMatrix, true);
	}

	private void doReversalVertical() {
		Matrix tmpMatrix = new Matrix();
		tmpMatrix.setValues(new float[] { 1, 0, 0, 0, -1, 0, 0, 0, 1, });
		mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), tmpMatrix, true);
	}

	private void doRotation(float degree) {
		if (openRotation) {
			mMatrix.postRotate(degree, mPoints[8], mPoints[9]);
		}

	}

	private void doScale(float nowDist, float touchDist) {
		// A step is applied only if the running size stays within MIN_SCALE_SIZE and
		// MAX_SCALE_SIZE. Otherwise the whole step is dropped, for example size 1.2 times step 1.1
		// gives 1.32 only if that lies within the bounds.
		if (Math.abs(nowDist - touchDist) > 0) {
			float scale = touchDist / nowDist;
			float nowsc = mStickerScaleSize * scale;
			if (nowsc >= MIN_SCALE_SIZE && nowsc <= MAX_SCALE_SIZE) {
				mMatrix.postScale(scale, scale, mPoints[8], mPoints[9]);
				mStickerScaleSize = nowsc;
			}
		}
	}

	private float caculateLength(float x, float y) {
		float ex = x - mPoints[8];
		float ey = y - mPoints[9];
		return FloatMath.sqrt(ex * ex + ey * ey);
	}

	private float rotation(float x1, float y1) {
		// The delta is the change in angle of the line from the centre to the finger. Moving from
		// 0° to 30° rotates by 30° and adds 30 to degree.
		float originDegree = calculateDegree(point1[0], point1[1], mPoints[8], mPoints[9]);
		float nowDegree = calculateDegree(x1, y1, mPoints[8], mPoints[9]);
		float dDegree = nowDegree - originDegree;
		if (openRotation) {
			degree += dDegree;
		}
		return dDegree;
	}

	private float rotation(float x1, float y1, float x2, float y2) {
		// In two-finger mode the angle is that of the line joining both fingers, compared with the
		// previous pair.
		float originDegree = calculateDegree(point1[0], point1[1], point2[0], point2[1]);
		float nowDegree = calculateDegree(x1, y1, x2, y2);
		float dDegree = nowDegree - originDegree;
		if (openRotation) {
			degree += dDegree;
		}
		return dDegree;
	}

	private float calculateDegree(float x1, float y1, float x2, float y2) {
		double delta_x = (x1 - x2);
		double delta_y = (y1 - y2);
		double radians = Math.atan2(delta_y, delta_x);
		return (float) Math.toDegrees(radians);
	}

	@Override
	public boolean isInRect(float x, float y) {
		boolean isIn = false;
		if (mPoints != null) {

			Matrix rotateMatrix = new Matrix();
			// Rotating the corners and the touch point back by degree about the centre makes the
			// box axis-aligned, so a plain RectF test between corners 0 and 2 works.
			rotateMatrix.postRotate(-degree, mPoints[8], mPoints[9]);
			float[] tempPoint = new float[10];
			rotateMatrix.mapPoints(tempPoint, mPoints);
			RectF tempRectF = new RectF(tempPoint[0], tempPoint[1], tempPoint[4], tempPoint[5]);
			float points[] = { x, y };
			rotateMatrix.mapPoints(points);
			if (tempRectF.contains(points[0], points[1])) {
				isIn = true;
			} else if (mControllerBut.isInRect(x, y)) {
				isIn = true;
			} else if (mDeleteBut.isInRect(x, y)) {
				isIn = true;
			} else {
				if (mPaintBtn != null && mPaintBtn.isInRect(x, y)) {
					isIn = true;
				}
			}
		}
		return isIn;
	}

	@Override
	public void clear() {
		parentView.delectObjet(this);
	}

	protected void onClick() {

	}

	/** 垂直偏移变化时平移贴纸 */
	@Override
	public void notifyUpdate(float dy) {
		// Only the matrix moves here. mPoints and the buttons follow on the next upDate.
		mMatrix.postTranslate(0, dy);
	}

	/**
	 * Shared by every Sticker instance and keyed by path or URI. Nothing in this class removes
	 * entries.
	 */
	public static HashMap<String, Bitmap> stickerCache = new HashMap<String, Bitmap>();

	@Override
	public void exportImage(Canvas canvas) {
		Matrix temPMatrix = new Matrix(mMatrix);
		// The on-screen matrix includes the background's vertical offset. Removing it and then
		// scaling from the origin maps the sticker onto the full-size output canvas.
		temPMatrix.postTranslate(0, -parentView.background.moveDitheight);
		// 预览层矩阵和实际矩阵差异
		float scale = parentView.background.getScale();
		temPMatrix.postScale(scale, scale, 0, 0);
		canvas.drawBitmap(mBitmap, temPMatrix, mPaint);
	}

	@Override
	public void setFocus(boolean isFocus) {
		// The current focus is recorded before the change, so a tap calls onClick only on a
		// sticker that was already focused.
		if (hasFocus()) {
			isStartHasFocus = true;
		} else {
			isStartHasFocus = false;
		}
		super.setFocus(isFocus);
		postInvalidate();
		if (mControllerBut != null) {
			mControllerBut.postInvalidate();
		}
		if (mDeleteBut != null) {
			mDeleteBut.postInvalidate();
		}
		if (mPaintBtn != null) {
			mPaintBtn.postInvalidate();
		}
	}

}
