/*
 * A custom view that edits one template: it loads the background, builds the scene nodes from the
 * selected photos, draws them, routes touches to them, and exports the result to a file. The
 * background is taken from the local DB cache if present; otherwise it is loaded by ImageLoader at
 * screen width and saved to the cache only when the load completes. listObj is ordered: index 0 is
 * the background, then the layer element, then the focus overlay while it is open. init runs after
 * the first layout (onLayout posts it 200 ms later), or at once from changeTemplateDetailsRes once
 * the view is measured. exportImageThread stays non-null while an export or upload is in progress
 * and blocks a second export until a completion path resets it.
 */
package com.evrinia.daydaytobusiness.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.evrinia.daydaytobusiness.DBHelp;
import com.evrinia.daydaytobusiness.HlgApplication;
import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.context.TemplateEditActivity;
import com.evrinia.daydaytobusiness.http.PhoneClient;
import com.evrinia.daydaytobusiness.modle.PhotoItem;
import com.evrinia.daydaytobusiness.modle.TemplateDetailsResource;
import com.evrinia.daydaytobusiness.modle.datamodle.DataImageResource;
import com.evrinia.daydaytobusiness.templateedit.TemBackground;
import com.evrinia.daydaytobusiness.templateedit.TemFocusElement;
import com.evrinia.daydaytobusiness.templateedit.TemImageElement;
import com.evrinia.daydaytobusiness.templateedit.TemLayerElement;
import com.evrinia.daydaytobusiness.templateedit.TemTextElement;
import com.evrinia.daydaytobusiness.templateedit.base.TemElement;
import com.evrinia.daydaytobusiness.templateedit.base.TemNode;
import com.evrinia.daydaytobusiness.util.ImageUtils;
import com.evrinia.daydaytobusiness.util.QNImageUtil;
import com.evrinia.daydaytobusiness.util.StringUtil;
import com.lidroid.xutils.exception.HttpException;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suppresses the lint check on direct onDraw calls, which onDraw makes on each node.
 */
@SuppressLint("WrongCall")
public class TemplateEditView extends View {

	// 已选中图片信息
	protected List<PhotoItem> selectPhoneList;
	protected TemplateEditActivity context;
	protected TemplateDetailsResource templateDetailsResource;
	/**
	 * Zero means the view has not been laid out yet; onLayout and changeTemplateDetailsRes both
	 * test it.
	 */
	public int mWidth;
	public int mHeight;
	// 当前触摸选中的对象
	private TemNode focusNode;
	/**
	 * Created lazily in openFocus and reused; it is in listObj only while the overlay is open.
	 */
	protected TemFocusElement temFocusElement;

	/**
	 * Order matters: index 0 is the background, which getTemBackground and notifyElement rely on,
	 * and later entries draw over earlier ones and win hit tests.
	 */
	protected List<TemNode> listObj = new ArrayList<TemNode>();
	/**
	 * Image element that opened the picker; choicePictureReturn gives it the picked image when the
	 * focus overlay is not shown.
	 */
	private TemImageElement temImageElement;
	/**
	 * Non-null from init until initElement finishes; onDraw draws nothing meanwhile, including
	 * while an asynchronous ImageLoader request is still pending.
	 */
	Thread loadingThread;
	protected EditTextDialog editTextDialog;

	/**
	 * Non-null while an export or its upload is in progress; every completion path sets it back to
	 * null.
	 */
	protected Thread exportImageThread;

	public TemplateEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The view must be inflated inside a TemplateEditActivity, or this cast throws.
		this.context = (TemplateEditActivity) context;
	}

	public void setTemplateDetailsRes(TemplateDetailsResource res) {
		this.templateDetailsResource = res;
	}

	/**
	 * If the view is not measured yet, nothing is built here; the init posted by onLayout builds
	 * from the new resource and photos.
	 */
	public void changeTemplateDetailsRes(TemplateDetailsResource res,
			ArrayList<PhotoItem> selectPhoneList) {
		clearListObj();
		setTemplateDetailsRes(res);
		setMorePicture(selectPhoneList);
		if (mWidth != 0) {
			init();
		}
	}

	public void init() {
		if (templateDetailsResource != null) {

			context.openLoadingDialog("");

			// Background work runs off the UI thread; elements are built by initElement on
			// whichever thread finishes the load.
			loadingThread = new Thread(new Runnable() {

				@Override
				public void run() {
					// With no background image, only the background colour is used.
					if (StringUtil
							.isEmpty(templateDetailsResource.data.content.global.background_image)) {
						initElement(
								null,
								templateDetailsResource.data.content.global.background_color);
					} else {
						DataImageResource oldImage = DBHelp.findImageResource(
								getContext(),
								templateDetailsResource.data.content.global.background_image);

						// A cache hit returns early, so the network load is skipped; the cached
						// record is cleared whether or not it held a bitmap.
						if (oldImage != null) {
							Bitmap bit = oldImage.getImage();

							if (bit != null) {
								initElement(
										bit,
										templateDetailsResource.data.content.global.background_color);
								oldImage.clear();
								return;
							} else {
								oldImage.clear();
							}
						}

						final String imageUri = templateDetailsResource.data.content.global.background_image;

						// The request asks for a copy scaled to the screen width, but the cache
						// entry is saved under the unscaled imageUri, so the next
						// findImageResource lookup by background_image finds it.
						String uriByQINIU = QNImageUtil.getImageByWidth(
								imageUri, HlgApplication.getApp()
										.getScreenWidth());
						ImageLoader.getInstance().loadImage(uriByQINIU,
								new ImageLoadingListener() {

									@Override
									public void onLoadingStarted(String arg0,
											View arg1) {

									}

									@Override
									public void onLoadingFailed(String arg0,
											View arg1, FailReason arg2) {
										initElement(
												null,
												templateDetailsResource.data.content.global.background_color);
									}

									// Failure and cancel build the elements on the background colour
									// only; only a completed load is cached.
									@Override
									public void onLoadingComplete(String arg0,
											View arg1, Bitmap bitmap) {
										initElement(
												bitmap,
												templateDetailsResource.data.content.global.background_color);
										DataImageResource dataImage = DataImageResource
												.getInstance(imageUri, bitmap);
										dataImage.save(getContext());

									}

									@Override
									public void onLoadingCancelled(
											String arg0, View arg1) {
										initElement(
												null,
												templateDetailsResource.data.content.global.background_color);
									}
								});

					}

				}

			});

			loadingThread.start();
		}
	}

	/**
	 * Builds the background before the layer so the background is at index 0. Clearing
	 * loadingThread lets onDraw draw again. The text hints are posted to the view's handler
	 * because this may run on a worker thread; postInvalidate works from any thread.
	 */
	private void initElement(Bitmap image, String color) {
		initBackground(image, color);
		initLayerElements();
		loadingThread = null;
		context.closeLoadingDialog();
		getHandler().post(new Runnable() {

			@Override
			public void run() {
				openTemNodeHint();
			}
		});

		postInvalidate();
	}

	private void openTemNodeHint() {
		for (TemNode item : listObj) {
			if (item instanceof TemLayerElement) {
				((TemLayerElement) item).openTemTextElementHint();
			}
		}
	}

	protected void initBackground(Bitmap image, String color) {
		addElement(new TemBackground(this, 1242, 2208, image, color));
	}

	/**
	 * Picks a layout for the photo count. With layouts num 1, 3, 6 in that order: 3 photos match 3
	 * exactly; 4 photos take the first in list order with num ≥ 4, which is 6; 8 photos match
	 * none, so the largest, 6, is used and only the first 6 photos are kept. The layout list must
	 * be non-empty when nothing matches, since get(0) is used.
	 */
	protected void initLayerElements() {

		List<PhotoItem> selectPhoneChilds = new ArrayList<PhotoItem>();
		selectPhoneChilds.addAll(selectPhoneList);

		int selectNum = selectPhoneList.size();

		TemplateDetailsResource.Layout layout;
		layout = null;
		for (TemplateDetailsResource.Layout item : templateDetailsResource.data.content.layout) {
			if (item.num == selectNum) {
				layout = item;
				break;
			}
		}

		if (layout == null) {
			for (TemplateDetailsResource.Layout item : templateDetailsResource.data.content.layout) {
				if (item.num >= selectNum) {
					layout = item;
					break;
				}
			}
		}

		if (layout == null) {
			layout = templateDetailsResource.data.content.layout.get(0);
			for (TemplateDetailsResource.Layout item : templateDetailsResource.data.content.layout) {
				if (layout.num < item.num) {
					layout = item;
				}
			}
			selectPhoneChilds.clear();
			selectPhoneChilds.addAll(selectPhoneList.subList(0, layout.num));
		}

		TemLayerElement layerE = new TemLayerElement(this, 0, 0,
				selectPhoneChilds, layout);
		addElement(layerE);

	}

	protected void addElement(TemNode e) {
		listObj.add(e);
	}

	protected void removeElement(TemElement e) {
		listObj.remove(e);
	}

	public boolean isVisiable(TemElement e) {
		return listObj.contains(e);
	}

	/**
	 * Valid only after initElement has run, because it casts whatever is at index 0.
	 */
	public TemBackground getTemBackground() {
		return (TemBackground) listObj.get(0);
	}

	/**
	 * Only the first layout with a non-zero size is recorded; later size changes do not rebuild
	 * the scene.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mWidth == 0) {
			mWidth = getMeasuredWidth();
			mHeight = getMeasuredHeight();
			getHandler().postDelayed(new Runnable() {

				@Override
				public void run() {
					init();
				}
			}, 200);
		}

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (loadingThread == null) {
			for (int i = 0; i < listObj.size(); i++) {
				TemNode obj = listObj.get(i);
				obj.onDraw(canvas);
			}
		}

	}

	public void changeFocusForBackground() {
		this.focusNode = getTemBackground();
	}

	public void addImagePath(String imagePath) {
		PhotoItem photoItem = new PhotoItem(imagePath, 0L);
		context.addImagePath(photoItem);
	}

	/**
	 * A first or extra finger picks the focus by hit test. Every event, including moves, then goes
	 * to the focused node, and returning true keeps the gesture coming here.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 手指的x坐标
		float x = event.getX();
		// 手指的y坐标
		float y = event.getY();
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			if (focusNode != null) {
				focusNode.setFocus(false);
			}
			focusNode = selectNode(x, y);
			if (focusNode != null) {
				focusNode.setFocus(true);
			}
			postInvalidate();
			break;
		default:
			break;
		}

		if (focusNode != null) {
			focusNode.onTouchEvent(event);
		}

		return true;
	}

	/**
	 * Walks from the top of the list down so the topmost hit wins. With no hit it falls back to
	 * the background, so null is returned only for an empty list.
	 */
	public TemNode selectNode(float x, float y) {
		TemNode node;
		int size = listObj.size();
		for (int i = size - 1; i >= 0; i--) {
			node = listObj.get(i);
			if (node.isTouch(x, y)) {
				return node;
			}
		}

		if (size > 0) {
			node = listObj.get(0);
		} else {
			node = null;
		}

		return node;
	}

	/**
	 * Starts at 1 so the matrix is applied to every node except the background.
	 */
	public void notifyElement(Matrix matrix) {
		TemNode obj;
		for (int i = 1; i < listObj.size(); i++) {
			obj = listObj.get(i);
			obj.onNotify(matrix);
		}

		postInvalidate();
	}

	public void openEditTextDialog(TemTextElement element) {
		if (editTextDialog == null) {
			editTextDialog = new EditTextDialog(context,
					R.style.Translucent_NoTitle);
		}
		editTextDialog.setInputListen(element);
		editTextDialog.setInitContent(element.getContent());
		editTextDialog.show();
	}

	/**
	 * A call while the overlay is already shown changes nothing, including its target element.
	 */
	public void openFocus(TemElement element) {
		if (temFocusElement == null) {
			temFocusElement = new TemFocusElement(this, null);
		}
		if (!isVisiable(temFocusElement)) {
			temFocusElement.setFocusElement(element);
			addElement(temFocusElement);
			postInvalidate();
		}
	}

	/**
	 * The overlay is removed but kept, so openFocus can reuse it.
	 */
	public void closeFocus() {
		if (temFocusElement != null) {
			removeElement(temFocusElement);
			temFocusElement.close();
			postInvalidate();
		}
	}

	public void openChoicePicture(TemImageElement element) {
		this.temImageElement = element;
		choicePicture();
	}

	public void choicePicture() {
		context.choicePicture();
	}

	/**
	 * When the overlay was never created, isVisiable(null) is false and the picked image goes to
	 * the last element from openChoicePicture.
	 */
	public void choicePictureReturn(Uri uri) {
		if (isVisiable(temFocusElement)) {
			temFocusElement.choicePictureReturn(uri);
		} else {
			if (temImageElement != null) {
				temImageElement.setImage(uri, true);
			}
		}
	}

	/**
	 * Keeps its own copy, so clearListObj empties that copy and not the caller's list.
	 */
	public void setMorePicture(ArrayList<PhotoItem> selectPhoneList) {
		this.selectPhoneList = new ArrayList<PhotoItem>();
		this.selectPhoneList.addAll(selectPhoneList);
	}

	public int getSelectImageCount() {
		return selectPhoneList.size();
	}

	/**
	 * The loading dialog is opened on every call, but a new thread starts only when no export is
	 * running.
	 */
	public void exportImage() {

		context.openLoadingDialog("生成中...");

		if (exportImageThread == null) {

			exportImageThread = new Thread(new Runnable() {

				@Override
				public void run() {

					Bitmap exportImage = null;
					try {

						// Caches are dropped before the full-size ARGB_8888 allocation (4 bytes
						// per pixel, so a 1242 by 2208 canvas needs about 11 MB); an
						// OutOfMemoryError leaves exportImage null and takes the failure branch.
						System.gc();
						TemBackground background = getTemBackground();

						ImageLoader.getInstance().clearMemoryCache();
						try {
							exportImage = Bitmap.createBitmap(background.mWidth,
									background.mHeight, Bitmap.Config.ARGB_8888);
						} catch (OutOfMemoryError e) {
							System.gc();
						}

						if (exportImage != null) {
							Canvas canvas = new Canvas(exportImage);

							background.exportImage(canvas);

							for (TemNode node : listObj) {
								node.exportImage(canvas);
							}

							File file = ImageUtils.saveToFile(HlgApplication
									.getApp().appConfig.PATH_IMAGE_MAKE, true,
									exportImage);

							// The saved file is registered in the system picture database before
							// the activity gets the path and material id.
							ImageUtils.insertSysPictureDatabase(context,
									file.getAbsolutePath());

							context.exportImageComplete(file.getAbsolutePath(),
									templateDetailsResource.data.material_id);
							exportImageThread = null;
							exportImage.recycle();
						} else {
							context.closeLoadingDialog();
							context.toast("保存失败", Toast.LENGTH_SHORT);
							exportImageThread = null;
						}
					} catch (IOException e) {
						e.printStackTrace();
						if (exportImage != null) {
							exportImage.recycle();
						}
						context.closeLoadingDialog();
						context.toast("保存失败", Toast.LENGTH_SHORT);
						exportImageThread = null;
					}

				}
			});

			exportImageThread.start();
		}
	}

	/**
	 * Gets an upload token, uploads the file under a key generated from the size, then posts the
	 * returned key with postImageUri. Each failure path reports work id 0 and resets
	 * exportImageThread. If the view was cleared before the upload finishes, nothing is reported.
	 */
	protected void uploadImage(final String imagePath, final int width,
			final int height) {
		PhoneClient.getQNToken(new PhoneClient.DataCallBack() {

			@Override
			public void onSuccess(String responseResult) {
				try {
					final JSONObject jsonObject = new JSONObject(
							responseResult);
					String token = jsonObject.getString("token");
					UploadManager upManage = new UploadManager();
					String key = PhoneClient.getAvatarName(width, height);
					upManage.put(imagePath, key, token,
							new UpCompletionHandler() {
								@Override
								public void complete(String key,
										ResponseInfo info, JSONObject response) {
									if (templateDetailsResource != null) {
										if (info != null && info.isOK()) {
											postImageUri(
													imagePath,
													templateDetailsResource.data.material_id,
													key);
										} else {
											context.exportImageComplete(0, imagePath, null,
													templateDetailsResource.data.material_id);
											exportImageThread = null;
										}
									}
								}
							}, null);

				} catch (JSONException e) {
					e.printStackTrace();
					context.exportImageComplete(0, imagePath, null,
							templateDetailsResource.data.material_id);
					exportImageThread = null;
				}

			}

			@Override
			public void onFailure(HttpException error, String msg) {
				context.exportImageComplete(0, imagePath, null,
						templateDetailsResource.data.material_id);
				exportImageThread = null;
			}
		});
	}

	/**
	 * The server's work id is read from "result"; if parsing fails, the id stays 0 but the picture
	 * URI is still reported.
	 */
	private void postImageUri(final String imagePath,
			final int materialId, final String pictureUri) {
		PhoneClient.PostImageUri(materialId, pictureUri, new PhoneClient.DataCallBack() {

			@Override
			public void onSuccess(String responseResult) {
				int work_id = 0;
				try {
					JSONObject json = new JSONObject(responseResult);
					work_id = json.getInt("result");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				context.exportImageComplete(work_id, imagePath,
						pictureUri, materialId);
				exportImageThread = null;
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				context.exportImageComplete(0, imagePath, pictureUri,
						materialId);
				exportImageThread = null;
			}
		});
	}

	/**
	 * Each node is cleared before the list is emptied. The photo list becomes null, so
	 * setMorePicture must run before the next init, as changeTemplateDetailsRes does.
	 */
	protected void clearListObj() {
		for (TemNode node : listObj) {
			node.clear();
		}
		listObj.clear();

		if (selectPhoneList != null) {
			selectPhoneList.clear();
			selectPhoneList = null;
		}
	}

	/**
	 * Afterwards listObj is null, so no other method that touches the node list may be called.
	 */
	public void clear() {
		editTextDialog = null;
		templateDetailsResource = null;
		clearListObj();
		listObj = null;
	}
}
