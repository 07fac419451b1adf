/*
 * Loads an image from a content Uri into a RotateBitmap, places it on screen with one matrix, and
 * lets touch drag, pinch-zoom and rotate it beneath a crop rectangle. All placement lives in
 * mMatrix; updata maps the bitmap bounds through it into mMatrixRectF, which translate, isTouch
 * and drawing read. The constructor loads the image and builds a first matrix, but setMinRectF
 * must run before translate, location or cropImage, because they read minRectF. location animates
 * a region into the crop rectangle, a scale animation first and then a translate animation, and
 * cropImage renders the placed bitmap at the crop rectangle's size.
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
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.evrinia.daydaytobusiness.parts.base.RotateBitmap;
import com.evrinia.daydaytobusiness.util.FileUtils;
import com.evrinia.daydaytobusiness.util.IOUtil;
import com.evrinia.daydaytobusiness.util.ImageUtils;
import com.evrinia.daydaytobusiness.util.MathUtil;

import java.io.IOException;
import java.io.InputStream;

public class Background implements Base {
	/**
	 * Supplies the Context for loading and receives every redraw request.
	 */
	private CropImageView parentView;

	/**
	 * Decoded image with its EXIF rotation and the scale set by setMinRectF; initMatrix reads its
	 * size, rotation and scale.
	 */
	public RotateBitmap rotateBitmap;
	private Paint paint;

	private RectF mSourceRectF;
	public RectF mMatrixRectF;
	private Matrix mMatrix;
	private Uri sourceUri;
	private int sampleSize;

	/**
	 * Crop rectangle: the bounds translate clamps against, the target of the location animations
	 * and the size of the cropped output.
	 */
	private RectF minRectF;

	private final int SINGLE_PERATION = 1;
	private final int TWO_PERATION = 2;
	/**
	 * Gesture mode: ACTION_DOWN sets single-finger drag and a second pointer sets two-finger
	 * pinch; nothing resets it when a finger lifts.
	 */
	private int state;

	/**
	 * Previous positions of pointer 0 and pointer 1, used for drag deltas and for the pinch
	 * distance and angle.
	 */
	float[] lastpoint1 = new float[2];
	float[] lastpoint2 = new float[2];

	public Background(CropImageView parentView, Uri sourceUri) {
		super();
		this.parentView = parentView;
		this.sourceUri = sourceUri;
		paint = new Paint();
		paint.setAntiAlias(true);
		// Filtering smooths the bitmap when the matrix scales or rotates it.
		paint.setFilterBitmap(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.BLUE);
		// loadUri must come before initMatrix, which reads rotateBitmap.
		loadUri();
		initMatrix();
	}

	/**
	 * Region passed to location, in the bitmap's own coordinates; locationRectF is that region
	 * mapped through the current matrix into view coordinates.
	 */
	RectF sourceLocationRectF;
	RectF locationRectF;

	public void location(float x, float y, float width, float height) {
		sourceLocationRectF = new RectF(x, y, x + width, y + height);
		locationRectF = new RectF();
		// Rebuilding the matrix drops any user drag, zoom or rotation, so the animation always
		// starts from the centered placement.
		initMatrix();
		locationMatrix();
		locationAnimationScale();
	}

	private void locationMatrix() {
		mMatrix.mapRect(locationRectF, sourceLocationRectF);
	}

	/**
	 * Animates a length from the region's on-screen width to the crop width over 400 ms, then
	 * hands off to the translate animation.
	 */
	@SuppressLint("NewApi")
	private void locationAnimationScale() {
		ValueAnimator valueAnimator = new ValueAnimator();
		valueAnimator.setDuration(400);
		valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
		PropertyValuesHolder velocityYHolder = PropertyValuesHolder.ofFloat(
				"lenght", locationRectF.width(), minRectF.width());
		valueAnimator.setValues(velocityYHolder);
		valueAnimator
				.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						float lenght = (Float) animation
								.getAnimatedValue("lenght");
						// Zooming by the animated length over the current width makes the region's
						// width follow the animated value: width 100, value 150 gives rate 1.5,
						// and the next value 200 gives 200/150.
						float rate = lenght / locationRectF.width();
						// Zooming about the crop center also shifts the region, which the later
						// translate stage corrects.
						zoom(rate, minRectF.centerX(), minRectF.centerY());
						locationMatrix();
						postInvalidate();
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
				locationAnimationTranslate();
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}
		});
		valueAnimator.start();
	}

	@SuppressLint("NewApi")
	private void locationAnimationTranslate() {
		ValueAnimator valueAnimator = new ValueAnimator();
		valueAnimator.setDuration(400);
		valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
		PropertyValuesHolder velocityXHolder = PropertyValuesHolder.ofFloat(
				"X", locationRectF.left, minRectF.left);
		PropertyValuesHolder velocityYHolder = PropertyValuesHolder.ofFloat(
				"Y", locationRectF.top, minRectF.top);
		valueAnimator.setValues(velocityXHolder, velocityYHolder);
		valueAnimator
				.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						float X = (Float) animation.getAnimatedValue("X");
						float Y = (Float) animation.getAnimatedValue("Y");
						// Each frame moves by the gap between the animated corner and the region's
						// current corner, so steps do not pile up; translate may clamp a step so
						// the image still covers the crop rectangle.
						float dx = X - locationRectF.left;
						float dy = Y - locationRectF.top;
						translate(dx, dy);
						locationMatrix();
					}
				});
		valueAnimator.start();
	}

	/**
	 * Picks a scale that makes the bitmap's shorter side match the crop rectangle: a 2000x1000
	 * bitmap and a 600x600 crop give 600/1000 = 0.6, which yields 1200x600.
	 */
	public void setMinRectF(RectF hightLightRectF) {
		this.minRectF = hightLightRectF;
		float scale;
		if (rotateBitmap.getWidth() > rotateBitmap.getHeight()) {
			scale = minRectF.height() / rotateBitmap.getHeight();
		} else {
			scale = minRectF.width() / rotateBitmap.getWidth();
		}
		rotateBitmap.setScale(scale);
		// Rebuilds the matrix so the new scale and the centering on the crop rectangle take
		// effect.
		initMatrix();
	}

	private void initMatrix() {
		if (mMatrix == null) {
			mMatrix = new Matrix();
		} else {
			mMatrix.reset();
		}

		if (rotateBitmap.isOrientationChanged()) {
			// For a quarter-turn, the image is moved so its center sits at the origin, rotated,
			// then shifted by (cy, cx) because width and height swap: a 400x200 image ends at
			// 0..200 by 0..400.
			float cx = rotateBitmap.getWidth() / 2f;
			float cy = rotateBitmap.getHeight() / 2f;
			mMatrix.preTranslate(-cx, -cy);
			mMatrix.postRotate(rotateBitmap.getRotation());
			mMatrix.postTranslate(cy, cx);
		}

		mMatrix.postScale(rotateBitmap.getScale(), rotateBitmap.getScale());

		// Centers the scaled image on the crop rectangle: with crop left 60, crop width 600 and a
		// scaled width of 1200, the x offset is 60 + (600 - 1200) / 2 = -240, so the image
		// overhangs equally on both sides.
		if (minRectF != null) {
			float moveDitheight = minRectF.top
					+ (minRectF.height() - rotateBitmap.getRotationScaleHeight())
					/ 2f;
			float moveDitwidth = minRectF.left
					+ (minRectF.width() - rotateBitmap.getRotationScaleWidth())
					/ 2f;
			mMatrix.postTranslate(moveDitwidth, moveDitheight);
		}
		mSourceRectF = new RectF(0, 0, rotateBitmap.getWidth(),
				rotateBitmap.getHeight());
		mMatrixRectF = new RectF();
	}

	private void loadUri() {
		String filePath = FileUtils.getFromMediaUri(parentView.getContext(),
				parentView.getContext().getContentResolver(), sourceUri);
		// The EXIF rotation is read from a file path resolved from the Uri, while the pixels are
		// decoded from a content-resolver stream.
		int exifRotation = FileUtils.getExifRotation(filePath);
		InputStream is = null;
		try {
			sampleSize = ImageUtils.calculateBitmapSampleSizeByPX(
					parentView.getContext(), sourceUri);
			is = parentView.getContext().getContentResolver()
					.openInputStream(sourceUri);
			BitmapFactory.Options option = new BitmapFactory.Options();
			option.inSampleSize = sampleSize;
			option.inPurgeable = true;
			Bitmap bit = BitmapFactory.decodeStream(is, null, option);
			rotateBitmap = new RotateBitmap(bit, exifRotation);
		} catch (IOException e) {
			// the image could not be opened; rotateBitmap stays unset
		} finally {
			IOUtil.closeStream(is);
		}
	}

	/**
	 * Maps the bitmap bounds through the current matrix into mMatrixRectF.
	 */
	private void updata() {
		mMatrixRectF.setEmpty();
		mMatrix.mapRect(mMatrixRectF, mSourceRectF);
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Refreshing the bounds on every draw keeps isTouch in step with the latest placement.
		updata();
		canvas.drawBitmap(rotateBitmap.getBitmap(), mMatrix, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			state = SINGLE_PERATION;
			lastpoint1[0] = x;
			lastpoint1[1] = y;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			state = TWO_PERATION;
			// lastpoint1 keeps the first finger's last position from ACTION_DOWN or an earlier
			// move.
			lastpoint2[0] = event.getX(1);
			lastpoint2[1] = event.getY(1);
			break;
		case MotionEvent.ACTION_MOVE:
			if (state == SINGLE_PERATION) {
				float instanceX = x - lastpoint1[0];
				float instanceY = y - lastpoint1[1];
				translate(instanceX, instanceY);
				lastpoint1[0] = x;
				lastpoint1[1] = y;
			} else if (state == TWO_PERATION) {
				// state stays two-finger after a finger lifts, so a move with one pointer left
				// does nothing.
				if (event.getPointerCount() > 1) {
					float r = rotation(x, y, event.getX(1), event.getY(1));
					float centerX = x + (event.getX(1) - x) / 2;
					float centerY = y + (event.getY(1) - y) / 2;

					float oldInstance = MathUtil.distancePoints(lastpoint1[0],
							lastpoint1[1], lastpoint2[0], lastpoint2[1]);
					float newInstance = MathUtil.distancePoints(x, y,
							event.getX(1), event.getY(1));
					// Ratio of the current finger distance to the previous one; it is capped to
					// [0.9, 1.1] per event, so 200 to 260 (1.3) becomes 1.1.
					float scaleRate = newInstance / oldInstance;
					if (scaleRate != 1F) {
						if (scaleRate > 1) {
							scaleRate = Math.min(scaleRate, 1.1f);
						} else {
							scaleRate = Math.max(scaleRate, 0.9f);
						}
						zoom(scaleRate, centerX, centerY);
					}
					// Rotation and zoom both pivot on the midpoint between the fingers.
					roate(r, centerX, centerY);
					lastpoint1[0] = x;
					lastpoint1[1] = y;
					lastpoint2[0] = event.getX(1);
					lastpoint2[1] = event.getY(1);
				}
			}
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Scales about the pivot with no bounds check; it is used by the scale animation, by pinch and
	 * by CropImageView.onSacle.
	 */
	public void zoom(float rate, float px, float py) {
		mMatrix.postScale(rate, rate, px, py);
	}

	/**
	 * Shortens a move so the image's mapped bounding box keeps covering the crop rectangle: with
	 * crop left 60, image left 40 and dx 50, 40 + 50 = 90 > 60, so dx becomes 20 and the left edge
	 * lands on 60.
	 */
	private void translate(float dx, float dy) {
		updata();
		if (dx > 0 && minRectF.left < (mMatrixRectF.left + dx)) {
			dx = minRectF.left - mMatrixRectF.left;
		} else if (dx < 0 && minRectF.right > (mMatrixRectF.right + dx)) {
			dx = minRectF.right - mMatrixRectF.right;
		}

		if (dy > 0 && minRectF.top < (mMatrixRectF.top + dy)) {
			dy = minRectF.top - mMatrixRectF.top;
		} else if (dy < 0 && minRectF.bottom > (mMatrixRectF.bottom + dy)) {
			dy = minRectF.bottom - mMatrixRectF.bottom;
		}
		if (dx != 0 || dy != 0) {
			mMatrix.postTranslate(dx, dy);
			postInvalidate();
		}
	}

	private void roate(float degrees, float px, float py) {
		mMatrix.postRotate(degrees, px, py);
		postInvalidate();
	}

	/**
	 * Returns the change in angle of the line between the two fingers since the last event, for
	 * example 10° to 25° gives 15°.
	 */
	private float rotation(float x1, float y1, float x2, float y2) {
		float originDegree = calculateDegree(lastpoint1[0], lastpoint1[1],
				lastpoint2[0], lastpoint2[1]);
		float nowDegree = calculateDegree(x1, y1, x2, y2);
		float dDegree = nowDegree - originDegree;
		return dDegree;
	}

	private float calculateDegree(float x1, float y1, float x2, float y2) {
		// atan2 of first point minus second gives the line's angle in degrees, in (-180, 180].
		double delta_x = x1 - x2;
		double delta_y = y1 - y2;
		double radians = Math.atan2(delta_y, delta_x);
		return (float) Math.toDegrees(radians);
	}

	@Override
	public boolean isTouch(float x, float y) {
		// Hit test uses the axis-aligned bounding box from the last updata, so with rotation it is
		// larger than the visible image.
		return mMatrixRectF.contains(x, y);
	}

	@Override
	public void postInvalidate() {
		parentView.postInvalidate();
	}

	public void clear() {
		rotateBitmap.recycle();
	}

	@SuppressLint("NewApi")
	public Bitmap cropImage() {
		// Copying the matrix leaves the on-screen placement untouched; shifting by the crop corner
		// puts the crop's top-left at the output origin, and anything outside the output is
		// clipped.
		Matrix matrix = new Matrix(mMatrix);
		matrix.postTranslate(-minRectF.left, -minRectF.top);
		Bitmap cropImage = Bitmap.createBitmap((int) minRectF.width(),
				(int) minRectF.height(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(cropImage);
		canvas.drawBitmap(rotateBitmap.getBitmap(), matrix, paint);
		return cropImage;
	}

}
