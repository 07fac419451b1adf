/*
 * Shows one photo slot of a template, cropping the chosen photo into a plain, oval or rounded
 * frame and letting the user pan, pinch, rotate or swap it by touch. The constructor stores the
 * optional PhotoItem, and updata starts a one-time background load once the element's top-left
 * corner lies inside the parent view. Loading builds clipImage, the border paints, then either the
 * placeholder or the photo with a fitted matrix, then the overlap mask. Every change goes through
 * refreshClipImage, which redraws clipImage from the photo and mask. draw and exportImage only
 * copy clipImage into the element's rectangle.
 */
package com.evrinia.daydaytobusiness.templateedit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import com.evrinia.daydaytobusiness.DBHelp;
import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.modle.PhotoItem;
import com.evrinia.daydaytobusiness.modle.TemplateDetailsResource;
import com.evrinia.daydaytobusiness.modle.datamodle.DataImageResource;
import com.evrinia.daydaytobusiness.templateedit.base.TemElement;
import com.evrinia.daydaytobusiness.templateedit.base.TemNode;
import com.evrinia.daydaytobusiness.util.ImageUtils;
import com.evrinia.daydaytobusiness.util.MathUtil;
import com.evrinia.daydaytobusiness.util.StringUtil;
import com.evrinia.daydaytobusiness.util.Util;
import com.evrinia.daydaytobusiness.view.TemplateEditView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.IOException;
import java.io.InputStream;

public class TemImageElement extends TemElement {

	/**
	 * 操作模式
	 */
	private int operationMode = 0;

	/**
	 * 准备打开 焦点框
	 */
	private boolean isOpenFocus = false;

	/**
	 * 矩阵是否被处理
	 */
	private boolean isMatrixProcess = false;

	/**
	 * 默认图片
	 */
	private Bitmap defalutImage;

	private Rect defalutImageRect;

	private RectF defalutImageDstRect;

	private Paint defalutImagePaint;

	/**
	 * 本地缓存的图片
	 */
	private TemImageManager.ImageCache originalImage;

	/**
	 * Full bounds of clipImage; its size is the target for fitting the photo and scaling the mask,
	 * and its center is the pivot for zoom and rotate.
	 */
	private Rect clipImageRect;

	/**
	 * 裁剪处理后的图片
	 */
	private Bitmap clipImage;

	/**
	 * Mask whose alpha decides which pixels of the photo survive; the same bitmap may be shared
	 * with other elements through otherImageCache.
	 */
	private Bitmap overlapImage;
	private Matrix overlapImageMatrix;
	/**
	 * Ensures loading happens at most once, whether it is started by the background thread or by
	 * exportImage.
	 */
	private boolean isInitLocalImage = false;

	/**
	 * Position of the second finger during two-finger gestures, while the inherited lastPoints
	 * holds the first finger.
	 */
	protected float[] currentPoints = new float[2];

	/**
	 * 两指间上次的距离
	 */
	private float lastLength;

	/**
	 * 图片资源对象
	 */
	private TemplateDetailsResource.Imageelement imageElementRes;

	private Paint clipPaint;

	private Paint borderPaint;

	private Paint borderPointPaint;

	RectF parentViewRect;

	/**
	 * 图片对象
	 */
	private PhotoItem photoItem;

	public TemImageElement(TemplateEditView parentView, float x, float y,
			PhotoItem imagePath, TemplateDetailsResource.Imageelement res) {
		super(parentView, x, y, res);

		mMatrix = new Matrix();
		overlapImageMatrix = new Matrix();

		imageElementRes = res;

		photoItem = imagePath;
		
		// Parent bounds in its own coordinates, so updata can wait to load until the element's
		// top-left corner is on screen.
		parentViewRect = new RectF(0, 0, parentView.mWidth, parentView.mHeight);
	}

	// ***************** Thread *****************

	public void loadThreadLocalImage() {
		// The flag is set before the thread starts, so repeated updata calls within one frame
		// sequence start only one loader.
		if (!isInitLocalImage) {
			isInitLocalImage = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					loadLocalImage();
				}
			}).start();
		}
	}

	/**
	 * Order matters: clipImage must exist before initMatrix and setOverlapImage read
	 * clipImageRect, and loadOverlapImage comes last because setting the mask calls
	 * refreshClipImage, which renders the finished clipImage.
	 */
	private void loadLocalImage() {

		// 裁剪图片
		clipImage = ImageUtils.createBitmap((int) mContentByMatrix.width(),
				(int) mContentByMatrix.height());
		// clipImage takes the element's on-screen size at load time; later draws stretch this
		// bitmap into mContentByMatrix rather than rebuilding it.
		clipImageRect = new Rect(0, 0, clipImage.getWidth(),
				clipImage.getHeight());
		
		// borderPaint stays null when no border color is given, which drawBorder treats as drawing
		// no border.
		initBorderPaint();

		// 获取默认图片
		if (photoItem == null) {
			initDefaultImage();
		} else {
			originalImage = readUriImage(photoItem.getImageUri());
			initMatrix();
		}

		// 读取有重叠的图片
		loadOverlapImage();

	}

	// ********************* init ********************

	private TemImageManager.ImageCache readUriImage(String imageUri) {

		// A hit adds one to the shared reference count and a miss decodes a new entry with count
		// 1; a null uri returns null.
		TemImageManager.ImageCache image = TemImageManager.getImageCacheByUri(imageUri);

		return image;
	}

	/***
	 * 初始化默认的图片
	 */
	private void initDefaultImage() {

		// Decoded only once per element; defalutImagePaint doubles as the fill for the empty frame
		// shape.
		if (defalutImage == null) {
			// 初始化本地
			InputStream in = parentView.getResources()
					.openRawResource(R.drawable.ic_add_picture);
			try {
				defalutImage = BitmapFactory.decodeStream(in);
			} finally {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			defalutImageRect = new Rect(0, 0, defalutImage.getWidth(),
					defalutImage.getHeight());

			defalutImageDstRect = new RectF();

			defalutImagePaint = new Paint();
			defalutImagePaint.setAntiAlias(true);
			defalutImagePaint.setColor(Color.parseColor("#dddddd"));
		}
	}

	private void initBorderPaint() {
		if (!StringUtil.isEmpty(imageElementRes.border_color)) {
			borderPaint = new Paint();
			borderPaint.setAntiAlias(true);
			borderPaint.setStyle(Paint.Style.STROKE);
			borderPaint.setColor(Color.parseColor(Util
					.AlphaTohead(imageElementRes.border_color)));
			borderPaint.setStrokeWidth(Util
					.parseValuePX(imageElementRes.border_width));
		}

		borderPointPaint = new Paint();
		borderPointPaint.setAntiAlias(true);
		borderPointPaint.setStyle(Paint.Style.STROKE);
		borderPointPaint.setStrokeWidth(5);
		borderPointPaint.setColor(Color.parseColor("#e10d48"));
		// Dashed outline drawn by drawPointBorder around an empty frame to mark it as a place to
		// add a photo.
		PathEffect effects = new DashPathEffect(new float[] { 10f, 10f, 10f,
				10f }, 5);
		borderPointPaint.setPathEffect(effects);
	}

	/**
	 * 加载带半透明的图片
	 */
	private void loadOverlapImage() {

		if (StringUtil.isEmpty(imageElementRes.overlap_image)) {

			// Generated masks depend only on size and corner radius, e.g. a 200 by 100 slot with
			// radius "0px" uses the key "200_100_0px", so slots of the same size and shape reuse
			// one bitmap.
			String imageKey = new StringBuilder(String.valueOf((int) mContentByMatrix.width())).append("_").append((int) mContentByMatrix.height()).append("_").append(imageElementRes.border_radius).toString();

			if (TemImageManager.otherImageCache.containsKey(imageKey)) {
				setOverlapImage(TemImageManager.otherImageCache.get(imageKey));
			} else {
				Bitmap bit = createOverlapImage();
				TemImageManager.otherImageCache.put(imageKey, bit);
				setOverlapImage(bit);
			}

		} else {

			if (TemImageManager.otherImageCache
					.containsKey(imageElementRes.overlap_image)) {
				setOverlapImage(TemImageManager.otherImageCache
						.get(imageElementRes.overlap_image));
			} else {
				// A remote mask is looked up first in the local database and only downloaded when
				// the stored entry is missing or holds no bitmap.
				final DataImageResource data = DBHelp.findImageResource(
						parentView.getContext(), imageElementRes.overlap_image);

				if (data != null) {

					Bitmap bit = data.getImage();

					if (bit != null) {

						setOverlapImage(bit);

						TemImageManager.otherImageCache.put(
								imageElementRes.overlap_image, bit);

						// The bitmap is taken out and cached before data.clear is called on the
						// database record.
						data.clear();

						return;
					}

					data.clear();
				}

				// 初始化加载在线图片
				ImageLoader.getInstance().loadImage(imageElementRes.overlap_image, new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {

					}

					// On failure or cancel no mask is set, so clipImage keeps the unmasked
					// rectangular photo.
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {

					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {

						// The download is stored in the database so the next load takes the
						// database path, then applied and cached under its uri; this callback
						// arrives after loading returns, so the mask may appear only after the
						// first render.
						DataImageResource.getInstance(imageUri, loadedImage).save(parentView.getContext());

						setOverlapImage(loadedImage);

						TemImageManager.otherImageCache.put(imageUri, loadedImage);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {

					}
				});
			}

		}

	}

	/**
	 * Fills the frame shape opaquely; only its alpha matters, since imageClip applies it with
	 * DST_IN.
	 */
	private Bitmap createOverlapImage() {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(0xffff0000);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);

		Bitmap overlapImage = ImageUtils.createBitmap(
				(int) mContentByMatrix.width(),
				(int) mContentByMatrix.height());

		RectF overlapImageRectTemp = new RectF(0, 0,
				overlapImage.getWidth(), overlapImage.getHeight());
		Canvas canvas = new Canvas(overlapImage);

		// The radius string "0.5px" selects an oval and "0px" a sharp rectangle; any other value
		// is parsed as a corner radius. draw, drawBorder and drawPointBorder use the same rule.
		if (imageElementRes.border_radius.equals("0.5px")) {
			canvas.drawOval(overlapImageRectTemp, paint);
		} else if (imageElementRes.border_radius.equals("0px")) {
			canvas.drawRect(overlapImageRectTemp, paint);
		} else {
			float rx = Util.parseValuePX(imageElementRes.border_radius);
			canvas.drawRoundRect(new RectF(overlapImageRectTemp), rx, rx, paint);
		}

		return overlapImage;
	}

	private void setOverlapImage(Bitmap overlap) {
		overlapImage = overlap;
		overlapImageMatrix.reset();

		// Scales the mask to the clip size on each axis independently, e.g. a 400 by 200 mask on a
		// 200 by 100 clip gets 0.5 and 0.5.
		float scaleW = (float) clipImageRect.width() / overlapImage.getWidth();
		float scaleH = (float) clipImageRect.height() / overlapImage.getHeight();

		overlapImageMatrix.postScale(scaleW, scaleH);

		refreshClipImage();
	}

	/**
	 * Fits the photo so it covers the whole clip and centers the overflow. Example: clip 200 by
	 * 100 (ratio 2) and photo 400 by 400 (ratio 1) gives scale 200/400 = 0.5, a 200 by 200 result,
	 * and h = (100 - 200)/2 = -50, so 50 pixels are cut from top and bottom.
	 */
	private void initMatrix() {

		float scale, w = 0, h = 0;
		float clipImageWHR = (float) clipImageRect.width()
				/ clipImageRect.height();

		float originalImageWHR = (float) originalImage.getImage().getWidth()
				/ originalImage.getImage().getHeight();

		if (clipImageWHR > originalImageWHR) {
			scale = (float) clipImageRect.width()
					/ originalImage.getImage().getWidth();
			h = (clipImageRect.height() - originalImage.getImage().getHeight()
					* scale) / 2;
		} else {
			scale = (float) clipImageRect.height()
					/ originalImage.getImage().getHeight();
			w = (clipImageRect.width() - originalImage.getImage().getWidth()
					* scale) / 2;
		}
		mMatrix.reset();
		mMatrix.setScale(scale, scale);
		mMatrix.postTranslate(w, h);

	}

	// **************** operation ************

	private void recycleLocalImageCache() {
		TemImageManager.recycleImageCacheByUri(originalImage.imageUri);
	}

	/**
	 * 设置图片
	 * 
	 * @param image
	 * @param isRecycle
	 */
	private void setImage(TemImageManager.ImageCache image, boolean isRecycle) {

		// A null image falls back to the placeholder; otherwise the matrix is reset to the fitted
		// layout, discarding any earlier pan, zoom or rotation.
		originalImage = image;

		if (originalImage == null) {
			initDefaultImage();
		} else {
			initMatrix();
		}

		refreshClipImage();
	}

	/**
	 * 设置图片
	 * 
	 * @param uri
	 */
	public void setImage(Uri uri, boolean isRecycle) {

		// Releases this element's hold on the old shared entry before reading the new one, so its
		// count can reach zero and be freed.
		if (originalImage != null && isRecycle) {
			recycleLocalImageCache();
		}

		String imagePath = ImageUtils.getPath(parentView.getContext(), uri);
		TemImageManager.ImageCache image = readUriImage(imagePath);

		// Replacing an existing image only updates the current PhotoItem's path; otherwise the
		// path is registered with the parent view and a new PhotoItem is created.
		if (originalImage != null && isRecycle) {
			photoItem.setImageUri(imagePath);
		} else {
			// 添加到图片修改列表中
			parentView.addImagePath(imagePath);
			// 更新图片对象
			photoItem = new PhotoItem(imagePath, 0);
		}

		setImage(image, isRecycle);

	}

	/**
	 * 旋转90度
	 */
	public void angle90Rotate() {
		// A 90 degree turn starts from the fitted layout, so manual pans and zooms are dropped,
		// while repeated turns without gestures in between accumulate.
		if (isMatrixProcess) {
			isMatrixProcess = false;
			initMatrix();
		}
		rotate(90f);
		refreshClipImage();
	}

	public TemImageManager.ImageCache getImage() {
		return originalImage;
	}

	/**
	 * Only valid while an image is set; with originalImage null this raises a
	 * NullPointerException.
	 */
	public String getImagePath() {
		return originalImage.imageUri;
	}

	public boolean isHasPhoto() {
		return photoItem != null;
	}

	private void imageClip() {

		// The paint is rebuilt on every refresh and its transfer mode is reset after the mask
		// pass.
		clipPaint = new Paint();
		clipPaint.setStyle(Paint.Style.FILL);
		clipPaint.setAntiAlias(true);
		clipPaint.setStrokeJoin(Paint.Join.ROUND);
		clipPaint.setStrokeCap(Paint.Cap.ROUND);

		// Renders in three passes: a flat fill color, the photo through mMatrix, then the mask
		// with DST_IN, which keeps the existing pixels only where the mask is opaque, so the fill
		// color also takes the frame shape.
		Canvas canvas = new Canvas(clipImage);
		canvas.drawColor(Color.parseColor("#dddddd"));

		if (originalImage != null) {
			canvas.drawBitmap(originalImage.getImage(), mMatrix, clipPaint);
		}

		if (overlapImage != null) {
			clipPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			canvas.drawBitmap(overlapImage, overlapImageMatrix, clipPaint);
			clipPaint.setXfermode(null);
		}
	}

	@Override
	public void updata() {
		super.updata();

		// Loading waits until the top-left corner is visible, which keeps elements outside the
		// view from decoding photos.
		if (parentViewRect.contains(mContentByMatrix.left, mContentByMatrix.top)) {
			loadThreadLocalImage();
		}

	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		// With a photo, clipImage is stretched into the current content rect and the optional
		// border is drawn on top; with no photo, the placeholder is shown instead.
		if (originalImage != null) {
			canvas.drawBitmap(clipImage, clipImageRect, mContentByMatrix, paint);
			drawBorder(canvas, mContentByMatrix);
		} else if (defalutImage != null) {

			if (imageElementRes.border_radius.equals("0.5px")) {
				canvas.drawOval(mContentByMatrix, defalutImagePaint);
			} else if (imageElementRes.border_radius.equals("0px")) {
				canvas.drawRect(mContentByMatrix, defalutImagePaint);
			} else {
				float rx = Util.parseValuePX(imageElementRes.border_radius);
				canvas.drawRoundRect(mContentByMatrix, rx, rx, defalutImagePaint);
			}

			defalutImageDstRect.set(mContentByMatrix);

			// Shrinks to the middle 20 percent, then matches the icon's aspect ratio. Example:
			// content 100 by 100 becomes 20 by 20; a 64 by 32 icon gives scaleW = 3.2 and a height
			// of 10, so a further inset of 5 leaves a 20 by 10 box.
			defalutImageDstRect.inset(defalutImageDstRect.width() * 0.4f,
					defalutImageDstRect.height() * 0.4f);

			float scaleW = defalutImageRect.width()
					/ defalutImageDstRect.width();
			float tempH = defalutImageRect.height() / scaleW;

			tempH = defalutImageDstRect.height() - tempH;
			defalutImageDstRect.inset(0, tempH / 2);

			canvas.drawBitmap(defalutImage, defalutImageRect,
					defalutImageDstRect, defalutImagePaint);

			drawPointBorder(canvas, mContentByMatrix);
		}
	}

	private void drawBorder(Canvas canvas, RectF rect) {
		if (borderPaint != null) {
			if (imageElementRes.border_radius.equals("0.5px")) {
				canvas.drawOval(rect, borderPaint);
			} else if (imageElementRes.border_radius.equals("0px")) {
				canvas.drawRect(rect, borderPaint);
			} else {
				float rx = Util.parseValuePX(imageElementRes.border_radius);
				canvas.drawRoundRect(rect, rx, rx, borderPaint);
			}
		}
	}

	private void drawPointBorder(Canvas canvas, RectF rect) {
		if (imageElementRes.border_radius.equals("0.5px")) {
			canvas.drawOval(rect, borderPointPaint);
		} else if (imageElementRes.border_radius.equals("0px")) {
			canvas.drawRect(rect, borderPointPaint);
		} else {
			float rx = Util.parseValuePX(imageElementRes.border_radius);
			canvas.drawRoundRect(rect, rx, rx, borderPointPaint);
		}
	}

	@Override
	public void onTouchEvent(MotionEvent event) {

		float x = event.getX(0);
		float y = event.getY(0);

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			lastPoints[0] = x;
			lastPoints[1] = y;
			operationMode = 2;
			// 准备打开 焦点框 模式
			isOpenFocus = true;
			break;
		// This case has no break, so a final lift also runs the pointer-up code, which can swap
		// images when the finger is released outside this element.
		case MotionEvent.ACTION_UP:
			// 打开 焦点框 模式
			if (isOpenFocus && isTouch(x, y)) {
				openChoicePicture();
			}
		case MotionEvent.ACTION_POINTER_UP:
			// 图片交换
			if (operationMode == 2) {
				onExchangeImage(x, y);
			}
			operationMode = 0;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// The two-finger baseline is taken here so the first ACTION_MOVE measures rotation and
			// zoom relative to these positions.
			operationMode = 3;
			lastPoints[0] = event.getX(0);
			lastPoints[1] = event.getY(0);
			currentPoints[0] = event.getX(1);
			currentPoints[1] = event.getY(1);
			lastLength = MathUtil.distancePoints(currentPoints, lastPoints);
			break;
		case MotionEvent.ACTION_MOVE:

			if (originalImage == null) {
				break;
			}

			if (operationMode == 2) {
				// Moves of 2 pixels or less are ignored, which keeps a tap from being treated as a
				// pan and from cancelling the focus box.
				if (MathUtil.distancePoints(x, y, lastPoints[0], lastPoints[1]) > 2.0F) {
					float instanceX = x - lastPoints[0];
					float instanceY = y - lastPoints[1];

					move(instanceX, instanceY);

					// 关闭 焦点框 模式
					isOpenFocus = false;
					isMatrixProcess = true;

					lastPoints[0] = x;
					lastPoints[1] = y;
				}

			} else if (operationMode == 3) {

				boolean isRefresh = false;

				float degree = getRotation(event.getX(0), event.getY(0),
						event.getX(1), event.getY(1));

				// Points are updated after every two-finger move, so each step rotates only by the
				// angle change since the previous event.
				if (Math.abs(degree) > 0) {
					rotate(degree);

					// 关闭 焦点框 模式
					isOpenFocus = false;
					isMatrixProcess = true;
					isRefresh = true;
				}

				lastPoints[0] = event.getX(0);
				lastPoints[1] = event.getY(0);
				currentPoints[0] = event.getX(1);
				currentPoints[1] = event.getY(1);

				float currentlength = MathUtil.distancePoints(currentPoints,
						lastPoints);

				// Zoom uses the distance change since the last applied zoom, e.g. fingers moving
				// from 100 to 120 pixels apart give scale 1.2; changes of 2 pixels or less leave
				// lastLength unchanged, so they add up until the threshold is passed.
				if (Math.abs(currentlength - lastLength) > 2.0F) {
					float scale = currentlength / lastLength;
					zoom(scale, 0, 0);

					// 关闭 焦点框 模式
					isOpenFocus = false;
					isMatrixProcess = true;
					lastLength = currentlength;
					isRefresh = true;
				}

				if (isRefresh) {
					refreshClipImage();
				}

			}

			break;
		}

	}
	
	private void refreshClipImage(){
		imageClip();
		postInvalidate();
	}
	
	

	/**
	 * 移动
	 */
	private void move(float dx, float dy) {
		mMatrix.postTranslate(dx, dy);
		
		refreshClipImage();
	}

	/**
	 * 放大
	 */
	private void zoom(float scale, float axisX, float axisY) {
		mMatrix.postScale(scale, scale, clipImageRect.width() / 2,
				clipImageRect.height() / 2);
	}

	/**
	 * 旋转
	 */
	private void rotate(float degree) {
		// Rotation pivots on the clip center, so the photo turns around the middle of the frame.
		mMatrix.postRotate(degree, clipImageRect.width() / 2,
				clipImageRect.height() / 2);
	}

	/**
	 * ** 计算旋转的角度 ***
	 * 
	 * @return
	 */
	private float getRotation(float x1, float y1, float x2, float y2) {
		// Compares the angle of the line between the stored finger positions with the angle of the
		// new positions; the sign gives the direction.
		float originDegree = calculateDegree(lastPoints[0], lastPoints[1],
				currentPoints[0], currentPoints[1]);
		float nowDegree = calculateDegree(x1, y1, x2, y2);

		float dDegree = nowDegree - originDegree;

		return dDegree;
	}

	/**
	 * atan2 returns radians in -pi to pi, so the result lies between -180 and 180 degrees.
	 */
	private float calculateDegree(float x1, float y1, float x2, float y2) {
		double delta_x = (x1 - x2);
		double delta_y = (y1 - y2);
		double radians = Math.atan2(delta_y, delta_x);
		return (float) Math.toDegrees(radians);
	}

	@Override
	public boolean isTouch(float x, float y) {
		return mContentByMatrix.contains(x, y);
	}

	private void onExchangeImage(float x, float y) {

		// A swap only happens when the finger is released outside this element, over a layer whose
		// focused node is another image element.
		if (!isTouch(x, y)) {
			TemNode node = parentView.selectNode(x, y);

			if (node != null && node instanceof TemLayerElement) {

				TemNode focusNode = ((TemLayerElement) node).getFocus();

				if (focusNode != null && focusNode instanceof TemImageElement) {
					exchangeImage((TemImageElement) focusNode);
				}
			}
		}
	}

	/**
	 * A tap on a filled frame opens the focus box for editing; a tap on an empty frame opens the
	 * picture picker.
	 */
	private void openChoicePicture() {
		if (originalImage != null) {
			parentView.openFocus(this);
		} else {
			parentView.openChoicePicture(this);
		}
	}

	/**
	 * The shared cache entries are passed through with isRecycle false, so each entry changes
	 * owner without changing its reference count.
	 */
	private void exchangeImage(TemImageElement element) {

		TemImageManager.ImageCache temp = originalImage;
		PhotoItem tempItem = photoItem;

		setImage(element.getImage(), false);
		photoItem = element.photoItem;

		element.setImage(temp, false);
		element.photoItem = tempItem;
	}

	@Override
	public void exportImage(Canvas canvas) {
		super.exportImage(canvas);

		// Export can run before the element was ever visible; loading synchronously here and
		// setting the flag keeps the background thread from loading a second time.
		if (clipImage == null) {
			isInitLocalImage = true;
			loadLocalImage();
		}

		if (clipImage != null) {
			canvas.drawBitmap(clipImage, clipImageRect, mOriginalRect, paint);
		}

		drawBorder(canvas, mOriginalRect);
	}

	@Override
	public void clear() {
		// The shared photo entry is released through the manager's reference count, while bitmaps
		// owned by this element are recycled directly.
		super.clear();

		if (originalImage != null) {
			TemImageManager.recycleImageCacheByUri(originalImage.imageUri);
			originalImage = null;
		}

		if (defalutImage != null) {
			defalutImage.recycle();
			defalutImage = null;
		}
		if (clipImage != null) {
			clipImage.recycle();
			clipImage = null;
		}

		// The mask is only dropped, not recycled, because the same bitmap may still sit in
		// otherImageCache for other elements.
		if (overlapImage != null) {
			overlapImage = null;
		}

	}

}
