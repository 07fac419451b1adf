/*
 * Holds an ordered list of editable objects layered over a background image, draws them in list
 * order, sends touches to the focused object, and flattens everything into one image on export.
 * Objects enter through addObjet: the background is appended, mosaic scrawls go in at index 1, and
 * the rest are appended. The mode in addState decides whether a touch-down places an arrow or
 * scrawl or selects an existing object. Deleted objects move to deleteList so they can be
 * restored, and adds are recorded in RecordManager for onRepeal. Export and getBackgroundObj
 * assume the background sits at index 0, and exportImageThread stops a second background export
 * from starting while one runs.
 */
package com.evrinia.daydaytobusiness.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.evrinia.daydaytobusiness.BitmapHelp;
import com.evrinia.daydaytobusiness.DBHelp;
import com.evrinia.daydaytobusiness.HlgApplication;
import com.evrinia.daydaytobusiness.UmengRecordEventHelp;
import com.evrinia.daydaytobusiness.event.ImageProceViewEvent;
import com.evrinia.daydaytobusiness.http.PhoneClient;
import com.evrinia.daydaytobusiness.modle.ArrowsResource;
import com.evrinia.daydaytobusiness.modle.LocalMarkResource;
import com.evrinia.daydaytobusiness.modle.Resource;
import com.evrinia.daydaytobusiness.modle.ScrawlResource;
import com.evrinia.daydaytobusiness.modle.TagResource;
import com.evrinia.daydaytobusiness.modle.TextResource;
import com.evrinia.daydaytobusiness.modle.datamodle.DataImageResource;
import com.evrinia.daydaytobusiness.parts.Arrows;
import com.evrinia.daydaytobusiness.parts.Background;
import com.evrinia.daydaytobusiness.parts.Button;
import com.evrinia.daydaytobusiness.parts.PopuWindow;
import com.evrinia.daydaytobusiness.parts.ScrawlColor;
import com.evrinia.daydaytobusiness.parts.ScrawlHightColor;
import com.evrinia.daydaytobusiness.parts.ScrawlMosaic;
import com.evrinia.daydaytobusiness.parts.Sticker;
import com.evrinia.daydaytobusiness.parts.Tag;
import com.evrinia.daydaytobusiness.parts.Text;
import com.evrinia.daydaytobusiness.parts.base.BaseObj;
import com.evrinia.daydaytobusiness.parts.operation.RecordManager;
import com.evrinia.daydaytobusiness.util.ImageUtils;
import com.evrinia.daydaytobusiness.util.MathUtil;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.exception.HttpException;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("WrongCall")
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class ImageProceView extends View {

	/**
	 * Drawn front to back in list order, so later entries paint on top; hit testing walks it from
	 * the end so the topmost object wins.
	 */
	private List<BaseObj> objList = new ArrayList<BaseObj>();
	/**
	 * Removed non-Button objects wait here so recycleDelectObjet can put them back and clear() can
	 * release them.
	 */
	private List<BaseObj> deleteList = new ArrayList<BaseObj>();

	public Background background;
	/**
	 * Object that receives touch events; set by addObjet, selectFocus and the add helpers, and
	 * cleared by either delete overload.
	 */
	private BaseObj focusBase;
	// 触摸事件
	private float lastX = 0, lastY = 0;
	/**
	 * True when the last down landed inside focusBase; in touchable-in-rect mode, moves reach the
	 * object only if the gesture began on it.
	 */
	private boolean isTouchDownOnFocusBase;

	private EventListner mEventListner;
	/**
	 * Mode code as dispatched by addBaseObject: 5 arrows, 7 scrawl, 4 sticker, 11 TDC sticker, 6
	 * tag, 13 text.
	 */
	private int addState;
	private ArrowsResource arrowsRes;
	private ScrawlResource scrawlRes;

	/**
	 * Source bitmap for new arrows, loaded by setArrows; while it is null, a touch-down in arrow
	 * mode places nothing.
	 */
	private Bitmap arrowModleBitmap;

	private Paint paint = new Paint();
	private RecordManager recordManager;

	private PopuWindow mPopuWindow;
	public Bitmap mosaicBimap;

	public ImageProceView(Context context) {
		super(context);
		recordManager = new RecordManager();
	}

	public ImageProceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only this constructor sets anti-aliasing and text size on paint.
		paint.setAntiAlias(true);
		paint.setTextSize(30);

		recordManager = new RecordManager();

	}

	public ImageProceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		recordManager = new RecordManager();
	}

	public void setBackgroundUri(Uri uri) {
		background = new Background(ImageProceView.this, uri);
		// Appending puts the background at index 0 only when the list is empty; export and
		// getBackgroundObj rely on that position.
		addObjet(-1, background);
	}

	public void setBackgroundPath(String imagePath) {

		background = new Background(ImageProceView.this, imagePath);
		addObjet(-1, background);
	}

	public void addObjet(int position, BaseObj t) {

		// A null object only triggers a redraw. Buttons are added without taking focus; any other
		// object takes focus from the previous one. An object already in the list is not added
		// twice, but focus still moves to it. Position -1 appends, other values insert and shift
		// later entries, and an out-of-range index throws from List.add.
		if (t != null) {
			if (t instanceof Button) {
			} else {
				t.setFocus(true);
				if (focusBase != null) {
					focusBase.setFocus(false);
				}
				focusBase = t;
			}
			if (!objList.contains(t)) {
				if (position == -1) {
					objList.add(t);
				} else {
					objList.add(position, t);
				}
			}
		}

		postInvalidate();
	}

	/**
	 * When true, down, up and cancel events reach focusBase only if the point lies inside it, and
	 * moves only if the gesture started inside it.
	 */
	private boolean isTouchableInRect;

	public boolean isTouchableInRect() {
		return isTouchableInRect;
	}

	public void setTouchableInRect(boolean touchableInRect) {
		isTouchableInRect = touchableInRect;
	}

	public void delectObjet(BaseObj model) {
		// Focus is cleared even when the removed object was not the focused one; unlike the index
		// overload, this does not request a redraw.
		if (model != null) {
			if (objList.contains(model)) {
				objList.remove(model);
				if (!(model instanceof Button)) {
					deleteList.add(model);
					focusBase = null;
				}
			}
		}
	}

	public void delectObjet(int index) {
		// An index at or past the end is ignored but still redraws; a negative index throws.
		if (index < objList.size()) {
			BaseObj model = objList.get(index);
			objList.remove(index);
			if (!(model instanceof Button)) {
				deleteList.add(model);
				focusBase = null;
			}

		}

		postInvalidate();
	}

	public void recycleDelectObjet(BaseObj model) {

		// The restored object is appended, so it now draws on top rather than at its old depth.
		if (deleteList.contains(model)) {
			deleteList.remove(model);
			objList.add(model);

			postInvalidate();
		}

	}

	public List<BaseObj> getObjList() {
		return objList;
	}

	public Background getBackgroundObj() {
		Background back = null;
		// Returns null unless index 0 holds a Background, even if one sits elsewhere in the list.
		if (objList.size() > 0) {
			Object t = objList.get(0);
			if (t instanceof Background) {
				back = (Background) t;
			}

		}
		return back;
	}

	public List<BaseObj> getDeleteList() {
		return deleteList;
	}

	public void setAddState(int state) {
		addState = state;
	}

	public int getAddState() {
		return addState;
	}

	@Override
	public void setFocusable(boolean focusable) {
		super.setFocusable(focusable);
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The save/restore pair wraps the whole loop, so canvas state one object leaves behind
		// still applies to the objects drawn after it.
		canvas.save();
		for (BaseObj b : objList) {
			b.onDraw(canvas);
		}
		canvas.restore();
	}

	/**
	 * 选择编辑项
	 */
	public void selectFocus(float x, float y) {

		// With nothing focused, this takes the topmost object under the point. Otherwise, unless a
		// drag is in progress (touchState 1), it drops focus and retries when the point is outside
		// the focused object or a higher object is under it. Example: if index 2 is focused and
		// the tap hits index 4, then 4 > 2 and focus moves to index 4. A miss gives indexOf(null)
		// = -1, which never wins. The retry ends because focusBase is null on re-entry.
		if (focusBase == null) {
			focusBase = touchInBaseObj(x, y);
			if (focusBase != null) {
				focusBase.setFocus(true);
			}
		} else if (touchState != 1 && !focusBase.isInRect(x, y)) {
			focusBase.setFocus(false);
			focusBase = null;
			selectFocus(x, y);
		}
				
		else if (touchState != 1
				&& objList.indexOf(touchInBaseObj(x, y)) > objList
						.indexOf(focusBase)) {
			focusBase.setFocus(false);
			focusBase = null;
			selectFocus(x, y);
		}else if (touchState != 1 && (focusBase.isInRect(x, y)  ) ) {
			focusBase.setFocus(true);
		}

	}

	public void setOnEventListner(EventListner listner) {
		this.mEventListner = listner;
	}

	private BaseObj touchInBaseObj(float x, float y) {

		BaseObj rect = null;
		// Scans from the last entry down, so the topmost hit is returned; the background itself
		// can be returned, and null means nothing is under the point.
		for (int i = objList.size() - 1; i >= 0; i--) {
			BaseObj model = objList.get(i);

			if (model.isInRect(x, y)) {
				rect = model;
				break;
			}
		}
		return rect;
	}

	public void addSticker(LocalMarkResource res) {
		if (res != null) {
			// The 4 passed here matches addState 4; addTDC passes 11 and turns rotation off.
			Sticker sticker = new Sticker(ImageProceView.this, 4);
			sticker.setStickerRes(res);
			addObjet(-1, sticker);
			// Each add is recorded with RecordManager, whose backRecord onRepeal calls.
			recordOperation(1, sticker);

		}
	}

	public void addTDC(LocalMarkResource res) {
		if (res != null) {
			Sticker sticker = new Sticker(ImageProceView.this, 11);
			sticker.setStickerRes(res);
			sticker.openRotation(false);
			addObjet(-1, sticker);
			recordOperation(1, sticker);

		}
	}

	private void addText(Resource res) {
		if (res != null) {
			Text text2 = new Text(ImageProceView.this, (TextResource) res);
			addObjet(-1, text2);
			recordOperation(1, text2);
		}
	}

	private void addArrows(ArrowsResource arrowsRes, float x, float y,
			Bitmap bitmap) {

		{
			// The arrow is anchored at the touch point passed in from onTouchEvent.
			final Arrows arrows = new Arrows(ImageProceView.this, arrowsRes, x,
					y, bitmap);
			addObjet(-1, arrows);
			if (focusBase != null) {
				focusBase.setFocus(false);
				arrows.setFocus(true);
				focusBase = arrows;
			}

			recordOperation(1, arrows);

		}
	}

	private void addTag(TagResource res) {

		final Tag tag = new Tag(ImageProceView.this, res);
		addObjet(-1, tag);
		// Editing starts 100 ms later on the view's Handler; getHandler() is null for a view that
		// is not attached, so this needs an attached view.
		getHandler().postDelayed(new Runnable() {

			@Override
			public void run() {
				tag.startEdit();
				if (mEventListner != null) {
					mEventListner.opentTextEdit(tag);
				}

			}
		}, 100);

		recordOperation(1, tag);

	}

	public void addTag(TagResource res, int code) {

		final Tag tag = new Tag(ImageProceView.this, res);
		// Same as the private overload, except the tag is given a code before it is added.
		tag.setCode(code);
		addObjet(-1, tag);
		getHandler().postDelayed(new Runnable() {

			@Override
			public void run() {
				tag.startEdit();
				if (mEventListner != null) {
					mEventListner.opentTextEdit(tag);
				}

			}
		}, 100);

		recordOperation(1, tag);

	}

	public void setArrows(ArrowsResource arrowsRes) {
		this.arrowsRes = arrowsRes;

		// The previous model bitmap is recycled before any new one is loaded.
		if (arrowModleBitmap != null) {
			arrowModleBitmap.recycle();
			arrowModleBitmap = null;
		}

		// Only arrow mode loads a bitmap: first from the local image table, else by download, with
		// the result cached back to the table. Until the download finishes, arrowModleBitmap stays
		// null.
		if (addState == 5) {
			DataImageResource dataImageResource = DBHelp.findImageResource(
					getContext(), arrowsRes.content.overlap);
			if (dataImageResource != null) {
				arrowModleBitmap = dataImageResource.getImage();
			} else {
				BitmapUtils bitmapUtils = BitmapHelp.getBitmapUtils(getContext());
				// The detached View only serves as the display target BitmapUtils.display needs;
				// the callback keeps the bitmap instead of showing it.
				View view = new View(getContext());

				bitmapUtils.display(view, arrowsRes.content.overlap,
						new BitmapLoadCallBack<View>() {

							@Override
							public void onLoadCompleted(View container,
									String uri, Bitmap bitmap,
									BitmapDisplayConfig config, BitmapLoadFrom from) {
								arrowModleBitmap = bitmap;
								DataImageResource dataImageResource = DataImageResource
										.getInstance(uri, bitmap);
								dataImageResource.save(getContext());
							}

							@Override
							public void onLoadFailed(View container,
									String uri, Drawable drawable) {

							}
						});
			}

		}
	}

	public void setScrawl(ScrawlResource res) {
		this.scrawlRes = res;
	}

	private void addScrawl(ScrawlResource modle, float x, float y) {

		ScrawlColor scrawlColor = null;
		// Type 1 (mosaic) is inserted at index 1, directly above the background, so it alters the
		// image beneath every other object; type 3 is a highlight and any other type a plain
		// colour.
		if (modle.type == 1) {
			// 马赛克插在背景之上
			scrawlColor = new ScrawlMosaic(ImageProceView.this, modle);

			addObjet(1, scrawlColor);
		} else {
			if (modle.type == 3) {
				scrawlColor = new ScrawlHightColor(ImageProceView.this, modle);
			} else {
				scrawlColor = new ScrawlColor(ImageProceView.this, modle);
			}

			addObjet(-1, scrawlColor);
		}
		recordOperation(1, scrawlColor);

		if (focusBase != null) {
			focusBase.setFocus(false);
			scrawlColor.setFocus(true);
		}
		// Focus always ends on the new scrawl so the same gesture's moves draw into it.
		focusBase = scrawlColor;

	}

	public void addBaseObject(Resource baseObject) {

		// Analytics run for every mode. Modes 5 and 7 only store the resource, and the object is
		// created on a later touch-down. The resource must match the mode, or the cast throws
		// ClassCastException.
		uMengRecord(addState, baseObject);

		if (addState == 5) {
			setArrows((ArrowsResource) baseObject);

		} else if (addState == 7) {
			setScrawl((ScrawlResource) baseObject);

		} else if (addState == 4) {
			addSticker((LocalMarkResource) baseObject);

		} else if (addState == 11) {
			addTDC((LocalMarkResource) baseObject);

		} else if (addState == 6) {
			addTag((TagResource) baseObject);

		}
		if (addState == 13) {
			addText(baseObject);
		}
	}

	private void uMengRecord(int id, Resource res) {

		// Logs a style-use event for modes 4 to 7 only; modes 5 and 7 both prefix the id with
		// "scrawl_".
		switch (id) {
		case 5:
			UmengRecordEventHelp.recordEvent(getContext(),
					"Arrow_Style_Use_Count", "scrawl_"
							+ res.mark_id);

			break;
		case 7:
			UmengRecordEventHelp.recordEvent(getContext(),
					"Graffiti_Style_Use_Count", "scrawl_"
							+ res.mark_id);

			break;
		case 4:
			UmengRecordEventHelp.recordEvent(getContext(),
					"Watermark_Style_Use_Count", "sticker_"
							+ res.mark_id);

			break;
		case 6:
			UmengRecordEventHelp.recordEvent(getContext(),
					"Label_Style_Use_Count", "tag_"
							+ res.mark_id);

			break;
		default:
			break;
		}
	}

	/**
	 * 1 once a move strays more than 8 px from the down point, else 0; selectFocus ignores taps
	 * while it is 1.
	 */
	private int touchState;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Always returns true, so this view consumes every touch sequence.
		int action = event.getAction();

		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
			// The focused object sees the lift first, then focus is re-evaluated at the lift
			// point; touchState is reset only afterwards, so a finished drag keeps its focus.
			float x = event.getX();
			float y = event.getY();
			if (focusBase != null) {
				if (isTouchableInRect()) {
					if (focusBase.isInRect(event.getX(), event.getY())) {
						focusBase.onTouchEvent(event);
					}
				} else {
					focusBase.onTouchEvent(event);
				}
			}
			selectFocus(x, y);
			touchState = 0;
			break;
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:

			lastX = event.getX();
			lastY = event.getY();
			BaseObj touchInBaseObj;
			// In arrow mode, a tap on empty space or on the background adds an arrow once its
			// bitmap has loaded; a tap on another object adds nothing.
			if (addState == 5) {

				touchInBaseObj = touchInBaseObj(lastX, lastY);
				if (touchInBaseObj instanceof Background) {
					touchInBaseObj = null;
				}

				if (arrowModleBitmap == null) {

				} else {
					if (touchInBaseObj == null) {
						addArrows(arrowsRes, event.getX(), event.getY(),
								arrowModleBitmap);
					}
				}

			} else if (addState == 7) {

				touchInBaseObj = touchInBaseObj(lastX, lastY);
				if (touchInBaseObj instanceof Background) {
					touchInBaseObj = null;
				}

				// As in arrow mode, a new scrawl starts only on empty space or the background, and
				// only after setScrawl has supplied a resource.
				if (touchInBaseObj == null && scrawlRes != null) { // 空白 创建新点
					addScrawl(scrawlRes, event.getX(), event.getY());
				}

			} else {
				touchInBaseObj = touchInBaseObj(lastX, lastY);
				if (touchInBaseObj != null) {
					if (!(touchInBaseObj instanceof Background)) {
						selectFocus(lastX, lastY);
					}

				}
				// Any touch that is not on a Tag closes the tag popup and the text editor.
				if (touchInBaseObj instanceof Tag) {

				} else {
					hidePopuwindow();
					if (mEventListner != null) {
						mEventListner.closeTextEdit();
					}
				}

			}

			// The touched object was found before any add, so a new arrow or scrawl on empty space
			// still posts "noFocus".
			if (touchInBaseObj != null
					&& !(touchInBaseObj instanceof Background)) {
				EventBus.getDefault().post(new ImageProceViewEvent("hasFocus"));
			} else {
				ImageProceViewEvent msg = new ImageProceViewEvent("noFocus");
				msg.setMotionEvent(event);
				EventBus.getDefault().post(msg);
			}
			// The down is then passed to focusBase, which may be the object just created, so it
			// can begin its own drag.
			isTouchDownOnFocusBase = false;
			if (focusBase != null) {

				if (isTouchableInRect()) {
					if (focusBase.isInRect(event.getX(), event.getY())) {
						focusBase.onTouchEvent(event);
						isTouchDownOnFocusBase = true;
					}
				} else {
					focusBase.onTouchEvent(event);
				}
			}

			break;
		case MotionEvent.ACTION_MOVE:

			float distance = MathUtil.distancePoints(lastX, lastY,
					event.getX(), event.getY());
			// Example: a down at (0,0) and a move to (6,6) give about 8.49 > 8, so touchState
			// becomes 1.
			if (distance > 8) {
				touchState = 1;
			} else {
				touchState = 0;
			}
			if (focusBase != null) {

				if (isTouchableInRect()) {
					if (isTouchDownOnFocusBase) {
						focusBase.onTouchEvent(event);
					}
				} else {
					focusBase.onTouchEvent(event);
				}
			}

			break;
		case MotionEvent.ACTION_CANCEL:
			touchState = 0;
			if (focusBase != null) {

				if (isTouchableInRect()) {
					if (focusBase.isInRect(event.getX(), event.getY())) {
						focusBase.onTouchEvent(event);
					}
				} else {
					focusBase.onTouchEvent(event);
				}
			}

			break;
		default:
			break;

		}

		return true;

	}

	/**
	 * Non-null while a background export or upload is pending; it is reset by the export thread
	 * and by the upload callbacks.
	 */
	Thread exportImageThread;

	/**
	 * 输出图片
	 */
	public void exportImage() {

		// A second request only reopens the loading dialog instead of starting another export.
		if (exportImageThread != null) {
			if (mEventListner != null) {
				mEventListner.openloadingDialog();
			}
			return;
		}

		uMengRecord();

		exportImageThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Bitmap noRotateSourceImage = background.clone();
					// Canvas needs a mutable bitmap; if the clone is immutable, the constructor
					// throws and the catch path runs.
					Canvas canvas = new Canvas(noRotateSourceImage);

					// 跳过第一个背景图片
					for (int i = 1; i < objList.size(); i++) {
						BaseObj model = objList.get(i);
						model.exportImage(canvas);
					}

					File saveToFile = ImageUtils.saveToFile(
							HlgApplication.getApp().appConfig.PATH_IMAGE_MAKE,
							true, noRotateSourceImage);
					String savefilePath = saveToFile.getAbsolutePath();
					ImageUtils.insertSysPictureDatabase(getContext(),
							savefilePath);

					// The listener is called on this worker thread, not the UI thread.
					if (mEventListner != null) {
						mEventListner.exportImageComplete(savefilePath, 0);
					}

					noRotateSourceImage.recycle();
					exportImageThread = null;
				} catch (Exception e) {
					System.out.println();
					if (mEventListner != null) {
						mEventListner.closeLoadingDialog();
					}
					exportImageThread = null;
				}

			}
		});

		exportImageThread.start();

	}
	
	/**
	 * Runs on the caller's thread and neither checks nor sets exportImageThread.
	 */
	public boolean exportImage(String  path) {
		
		
		boolean success = false;
		
		// UmengRecord
		uMengRecord();
		// exportImage
		try {
			Bitmap noRotateSourceImage = background.clone();
			Canvas canvas = new Canvas(noRotateSourceImage);

			for (int i = 1; i < objList.size(); i++) {
				BaseObj model = objList.get(i);
				model.exportImage(canvas);
			}
			
			
			Matrix matrix = new Matrix();
			int bmpwidth = noRotateSourceImage.getWidth();
			int bmpheight = noRotateSourceImage.getHeight();
			// Images over 2.07E7 pixels are scaled down on each side. Example: 6000×4000 = 2.4E7
			// gives a scale of about 0.8625, so the output is about 5175×3450. Images at or under
			// that count keep their size.
			float scale = 2.07E7f / (bmpwidth * bmpheight);
			if (scale <= 1) {
				matrix.postScale(scale, scale);
			} else {
				matrix.postScale(1, 1);
			}
			
			Bitmap bm = Bitmap.createBitmap(noRotateSourceImage, 0, 0, bmpwidth,
					bmpheight, matrix, false);
			
			// Saved as JPEG at quality 85.
			ImageUtils.saveToFile(path, bm,
					Bitmap.CompressFormat.JPEG, 85);
			
			if (mEventListner != null) {
				mEventListner.exportImageComplete(path, 0);
			}

			noRotateSourceImage.recycle();
			
			// Success is reported only when every step completes; an exception returns false
			// without notifying the listener.
			success = true;
		} catch (Exception e) {
			
		}
		
		return success;
	}


	private void uMengRecord() {
		// Counts tags and stickers still in objList, so deleted ones are excluded, and logs the
		// two totals.
		int tagAmounts = 0;
		int stickerAmounts = 0;

		for (BaseObj model : objList) {
			if (model instanceof Tag) {
				tagAmounts++;
			} else if (model instanceof Sticker) {
				stickerAmounts++;
			}
		}
		HashMap<String, String> tagsMap = new HashMap<String, String>();
		tagsMap.put("tag_count", tagAmounts + "");
		UmengRecordEventHelp.recordEventWithParameter(getContext(),
				"Label_Use_Number", tagsMap);

		HashMap<String, String> stickerMap = new HashMap<String, String>();
		stickerMap.put("sticker_count", stickerAmounts + "");
		UmengRecordEventHelp.recordEventWithParameter(getContext(),
				"Watermark_Use_Number", stickerMap);
	}

	public void recordOperation(int code, BaseObj baseObj) {
		recordManager.recordOperation(code, baseObj);
	}

	public boolean onRepeal() {
		recordManager.backRecord();
		postInvalidate();
		// Returns false once no records remain, so callers can tell when there is nothing left to
		// undo.
		return !(recordManager.getCount() == 0);
	}

	/**
	 * Fetches an upload token, uploads the file under a key built from width and height, then
	 * posts the resulting key. If the token reply is not valid JSON, the listener receives an empty
	 * path and the export guard is reset.
	 */
	protected void uploadImage(final String imagePath, final int width,
			final int height) {

		PhoneClient.getQNToken(new PhoneClient.DataCallBack() {

			@Override
			public void onSuccess(String responseResult) {
				String token;
				try {
					JSONObject jSONObject = new JSONObject(responseResult);
					token = jSONObject.getString("token");

					UploadManager upManage = new UploadManager();
					String key = PhoneClient.getAvatarName(width, height);

					upManage.put(imagePath, key, token, new UpCompletionHandler() {

						@Override
						public void complete(String key, ResponseInfo info,
								JSONObject response) {

							// A successful upload registers its key through postImageUri with
							// material id 0; a failure reports an empty path and clears the export
							// guard.
							if (info.isOK()) {
								postImageUri(imagePath, 0, key);
							} else {
								if (mEventListner != null) {
									mEventListner.exportImageComplete("", 0);
								}
								exportImageThread = null;
							}

						}
					}, null);

				} catch (JSONException e) {
					e.printStackTrace();
					if (mEventListner != null) {
						mEventListner.exportImageComplete("", 0);
					}
					exportImageThread = null;
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (mEventListner != null) {
					mEventListner.exportImageComplete("", 0);
				}
				exportImageThread = null;
			}
		});

	}

	private void postImageUri(final String imagePath, int materialId,
			String pictureUri) {

		PhoneClient.PostImageUri(materialId, pictureUri,
				new PhoneClient.DataCallBack() {

					@Override
					public void onSuccess(String responseResult) {

						try {
							JSONObject jSONObject = new JSONObject(
									responseResult);
							// The result is read only to check the reply parses; on success or a
							// parse error alike, the listener gets an empty path and the guard is
							// cleared.
							jSONObject.getInt("result");

						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (mEventListner != null) {
							mEventListner.exportImageComplete("", 0);
						}
						exportImageThread = null;

					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (mEventListner != null) {
							mEventListner.exportImageComplete("", 0);
						}
						exportImageThread = null;

					}
				});

	}
	
	

	public void showPopuwindow(Tag tag) {
		// The popup is created once and reused; hidePopuwindow disposes it but keeps the instance.
		if (mPopuWindow == null) {
			mPopuWindow = new PopuWindow(ImageProceView.this);
		}
		mPopuWindow.setTag(tag);
		mPopuWindow.show();
	}

	public void hidePopuwindow() {
		if (mPopuWindow != null) {
			mPopuWindow.dispose();
		}
	}

	public void openTextEditDialog(Text tag) {
		if (mEventListner != null) {
			mEventListner.openTextEdit(tag);
		}
	}

	public void openLoadingDialog() {
		if (mEventListner != null) {
			mEventListner.openloadingDialog();
		}
	}

	public void openCloseDailogDialog() {
		if (mEventListner != null) {
			mEventListner.closeLoadingDialog();
		}
	}

	public void clear() {
		// Releases every object in both lists, then empties them; no redraw is requested.
		for (int i = 0; i < objList.size(); i++) {
			BaseObj model = objList.get(i);
			model.clear();
		}
		for (int i = 0; i < deleteList.size(); i++) {
			BaseObj model = deleteList.get(i);
			model.clear();
		}
		objList.clear();
		deleteList.clear();
	}

	/**
	 * Callbacks to the hosting screen: opentTextEdit is for tags and openTextEdit for Text
	 * objects; exportImageComplete receives the saved path, or "" from the upload paths, with code
	 * 0 in every call here.
	 */
	public interface EventListner {

		public void opentTextEdit(Tag tag);

		public void openTextEdit(Text tag);

		public void closeTextEdit();

		public void exportImageComplete(String uri, int code);

		public void openloadingDialog();

		public void closeLoadingDialog();
	}
}
