/*
 * Builds the sticker (watermark) editing screen: it shows a cropped background photo and a live
 * sticker preview, and it lets the user edit the title, tick and reorder contact entries and pick
 * a logo, then renders the preview to a PNG. The sticker model comes from
 * StickerChooseStyleActivity's static mStickerResourceV2, and every edit changes that shared
 * object in place. The preview is then redrawn or reconfigured. Images are looked up first through
 * DBHelp and otherwise fetched through the image loader, then saved back. Rendering and saving run
 * on worker threads, and the results return to the UI thread through a Handler or runOnUiThread.
 */
package com.evrinia.daydaytobusiness.context;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrinia.daydaytobusiness.CacheData;
import com.evrinia.daydaytobusiness.DBHelp;
import com.evrinia.daydaytobusiness.HlgApplication;
import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.adapter.NewStickerDragAdapter;
import com.evrinia.daydaytobusiness.adapter.NewStickerDragAdapter.OnItemChooseListener;
import com.evrinia.daydaytobusiness.adapter.NewStickerDragAdapter.OnTextChangeListener;
import com.evrinia.daydaytobusiness.context.base.BaseActivity;
import com.evrinia.daydaytobusiness.modle.StickerContent;
import com.evrinia.daydaytobusiness.modle.StickerContent.Contacts;
import com.evrinia.daydaytobusiness.modle.StickerContent.Layout;
import com.evrinia.daydaytobusiness.modle.StickerContent.Logo;
import com.evrinia.daydaytobusiness.modle.StickerContent.Texts;
import com.evrinia.daydaytobusiness.modle.StickerResourceV2;
import com.evrinia.daydaytobusiness.modle.datamodle.DataImageResource;
import com.evrinia.daydaytobusiness.util.ImageUtils;
import com.evrinia.daydaytobusiness.util.StringUtil;
import com.evrinia.daydaytobusiness.util.ToastUtils;
import com.evrinia.daydaytobusiness.util.UILRequestManager;
import com.evrinia.daydaytobusiness.util.Util;
import com.evrinia.daydaytobusiness.view.CreateNewStickerView;
import com.evrinia.daydaytobusiness.view.LoadingDialog;
import com.evrinia.daydaytobusiness.view.dslv.DragSortListView;
import com.evrinia.daydaytobusiness.view.dslv.DragSortListView.DragSortListener;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("NewApi")
public class StickerEditActivity extends BaseActivity implements OnClickListener{
	/**
	 * List whose header holds the title, logo and limit controls; its rows are the contact
	 * entries, bound through mDragAdapter.
	 */
	@ViewInject(R.id.mDragSortListView)
	DragSortListView mDragSortListView;
	/**
	 * Live preview of the sticker; the same view is captured as a bitmap when the sticker is
	 * generated.
	 */
	@ViewInject(R.id.mNewStickerView)
	CreateNewStickerView mNewStickerView;
	@ViewInject(R.id.ll_container)
	LinearLayout ll_container;//作为隐藏输入键盘一个绑定点
	@ViewInject(R.id.img_bg)
	ImageView img_bg;
	private NewStickerDragAdapter mDragAdapter;
	private Button btn_choose_logo;
	private StickerResourceV2 mStickerResourceV2;
	private LoadingDialog makeLoadingDialog;
	/**
	 * Contact icons keyed by their URI; filled asynchronously by loadIcon and passed to the
	 * preview whenever the selection changes.
	 */
	private HashMap<String , Bitmap> iconMap = new HashMap<String, Bitmap>();
	/**
	 * The num of the last layout entry; the user may tick at most maxNum-1 contacts, because one
	 * text slot is the title.
	 */
	private int maxNum;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sticker_edit);
		ViewUtils.inject(this);
		initTitle();
		// The background crop runs only when the caller supplied a non-empty URI; otherwise img_bg
		// keeps its layout default.
		String uriStr = getIntent().getStringExtra("bgUri");
		if(StringUtil.isNotEmpty(uriStr)){
			setBgImage(uriStr);
		}
		ll_container.setOnClickListener(this);
		// This is a shared reference, not a copy, so every edit below also changes the object held
		// by StickerChooseStyleActivity.
		mStickerResourceV2 = StickerChooseStyleActivity.mStickerResourceV2;
		StickerContent stickerContent = mStickerResourceV2.content;
		ArrayList<StickerContent.Contacts> contacts = stickerContent.contacts;
		loadIcon(contacts);
		// Logo handling is turned on only when the template defines a default logo;
		// initDragListView applies the same test to show the logo row.
		if(stickerContent.logo!=null&&stickerContent.logo.logoDefault!=null){
			mNewStickerView.setLogoChoose(true);
			loadStickerLogo();
		}
		ArrayList<StickerContent.Contacts> chooseList = new ArrayList<StickerContent.Contacts>();
		int size = contacts.size();
		for(int i=0;i<size;i++){
			StickerContent.Contacts mContacts = contacts.get(i);
			if(mContacts.isCheck){
				mNewStickerView.setContactChoose(true);
				chooseList.add(mContacts);
			}
		}
		// With n contacts ticked, the preview gets n+1 text slots (title plus contacts), and
		// layout index n-1 supplies the background, e.g. 2 ticked gives 3 slots and layout 1. With
		// none ticked, layout 0 is used.
		int size2 = chooseList.size();
		if(size2>0){
			mNewStickerView.setTextNums(size2+1);
			mNewStickerView.setContactsList(chooseList);
		}
		loadStickerBackground(size2>0?size2-1:0);
		mNewStickerView.setStickerContent(stickerContent);
		initDragListView();
	}
	
	/**
	 * Prefetches icons for non-"word" contacts, each URI once: the database copy is used if
	 * present, otherwise the image is downloaded, saved to the database and cached in iconMap when
	 * it arrives.
	 */
	private void loadIcon(ArrayList<Contacts> contacts) {
		for(int i=0;i<contacts.size();i++){
			StickerContent.Contacts mContacts = contacts.get(i);
			final String uri = mContacts.icon;
			if(mContacts.type.contains("word"))continue;
			if(StringUtil.isNotEmpty(uri)){
				if(!iconMap.containsKey(uri)){
					DataImageResource mDataImageResource = DBHelp.findImageResource(this, uri);
					if(mDataImageResource!=null){
						iconMap.put(uri, mDataImageResource.image);
					}else{
						// The download is asynchronous, so an icon may still be missing from
						// iconMap when the first selection change passes the map to the preview.
						ImageLoader.getInstance().loadImage(uri, new ImageLoadingListener() {
							
							@Override
							public void onLoadingStarted(String imageUri, View view) {
							}
							
							@Override
							public void onLoadingFailed(String imageUri, View view,
									FailReason failReason) {
							}
							
							@Override
							public void onLoadingComplete(String imageUri, View view,
									Bitmap loadedImage) {
								DataImageResource res = DataImageResource.getInstance(uri, loadedImage);
								res.save(StickerEditActivity.this);
								iconMap.put(uri, res.image);
							}
							
							@Override
							public void onLoadingCancelled(String imageUri, View view) {
							}
						});
					}
				}
			}
		}
	}

	private void setBgImage(final String uriStr) {
		// Decoding and cropping a full photo is too slow for the UI thread; the bitmap is handed
		// back through handler because img_bg may only be touched on the main thread.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Bitmap bimap = cropImage(Uri.parse(uriStr));
				Message message = new Message();
				message.what = 0;
				message.obj = bimap;
				handler.sendMessage(message);
			}
		}).start();
	}
	/**
	 * Created on the main thread, so handleMessage runs there; what 0 carries the cropped
	 * background bitmap.
	 */
	Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				Bitmap bimap = (Bitmap) msg.obj;
				img_bg.setImageBitmap(bimap);
				break;
			}
		};
	};
	/**
	 * Center-crops the photo to a width:height ratio of 1.725 and scales it to screen width. With
	 * a 1080-pixel screen, the target height is (int)(1080/1.725) = 626.
	 */
	private Bitmap cropImage(Uri bgUri) {
		Bitmap bitmap = ImageUtils.getBitmapFromUri(this,bgUri);
		float rotateWidth = bitmap.getWidth();
		float rotateHeight = bitmap.getHeight();
		int screenWidth = HlgApplication.getApp().getScreenWidth();
		int mHeight = (int) (screenWidth * 1.0f / 1.725);
		Bitmap createBitmap = null;
		// Wider than the target: scale to fit the height and trim the sides. For a 2000x1000
		// photo, scale is 0.626, source width 1080/0.626 ≈ 1725, and x = rint(275/2) = 137, giving
		// about 1080x626.
		if(rotateWidth/rotateHeight>1.725){
			float scale = mHeight / rotateHeight;
			float scaleWidth = screenWidth / scale;
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			int x = (int) Math.rint((rotateWidth - scaleWidth) / 2);
			createBitmap = Bitmap.createBitmap(bitmap, x, 0, (int) scaleWidth, bitmap.getHeight(), matrix, true);
		}else{
			// Narrower or equal: scale to fit the width and trim top and bottom. For 1000x1000,
			// scale is 1.08, needHeight = (int)(626/1.08) = 579, and y = (1000-579)/2 = 210.
			float scale = screenWidth / rotateWidth;
			int needHeight = (int) (mHeight / scale);
			int y = (int) ((rotateHeight - needHeight) / 2);
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			createBitmap = Bitmap.createBitmap(bitmap, 0, y, bitmap.getWidth(), needHeight, matrix, true);
		}
		return createBitmap;
	}
	
	/**初始化滑动列表*/
	private void initDragListView() {
		// Builds the list header, sets the title field from the first text of layout 0, wires the
		// drag and drop and the checkbox callbacks, then attaches the adapter over the shared
		// contacts list.
		View headView = getLayoutInflater().inflate(R.layout.header_list_newsticker_edit, null);
		StickerContent stickerContent = mStickerResourceV2.content;
		if(stickerContent.logo!=null&&stickerContent.logo.logoDefault!=null){
			RelativeLayout rl_logo = (RelativeLayout) headView.findViewById(R.id.rl_logo);
			rl_logo.setVisibility(View.VISIBLE);
			CheckBox cb_logo = (CheckBox) headView.findViewById(R.id.cb_logo);
			btn_choose_logo = (Button) headView.findViewById(R.id.btn_choose_logo);
			btn_choose_logo.setAlpha(20.0f);
			// The button label changes only when the preview already holds a logo that is not the
			// template default.
			if(!mNewStickerView.isLogoDefault()){
				btn_choose_logo.setText("\u66f4\u6539logo\u6216\u5934\u50cf\u56fe\u7247");
			}
			cb_logo.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						btn_choose_logo.setEnabled(true);
						mNewStickerView.setLogoChoose(true);
					}else{
						btn_choose_logo.setEnabled(false);
						mNewStickerView.setLogoChoose(false);
					}
				}
			});
			btn_choose_logo.setOnClickListener(this);
		}
		TextView tv_max_texts = (TextView) headView.findViewById(R.id.tv_max_texts);
		ArrayList<Layout> layout = stickerContent.layout;
		// Reads the last layout entry, so the layout list must not be empty. The shown limit is
		// maxNum-1, matching the check in DragChoose.
		maxNum = layout.get(layout.size()-1).num;
		String maxStr = "\u8be5\u6c34\u5370\u6700\u591a\u53ef\u52fe\u9009" + (maxNum-1)
				+ "\u4e2a\u8054\u7cfb\u65b9\u5f0f";
		tv_max_texts.setAlpha(0.7f);
		tv_max_texts.setText(maxStr);
		EditText ed_title = (EditText) headView.findViewById(R.id.ed_title);
		Texts titleText = stickerContent.layout.get(0).texts.get(0);//取标题
		ed_title.setHint(titleText.placeholder);
		if(StringUtil.isNotEmpty(titleText.placeholdertext)){
			ed_title.setText(titleText.placeholdertext);
		}
		ed_title.setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Consumes Enter on both key-down and key-up, so the title stays a single line and
				// Enter only hides the keyboard.
				if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER){
					InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
					if(inputMethodManager.isActive()){  
					    hideInputMode();
					} 
					return true;
				}
				return false;
			}
		});
		ed_title.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Copies the title into text 0 of every layout, so switching layouts when the
				// contact count changes keeps the same title.
				ArrayList<Layout> layout = mStickerResourceV2.content.layout;
				for(int i=0;i<layout.size();i++){
					layout.get(i).texts.get(0).placeholdertext = s.toString();
				}
				mNewStickerView.invalidate();
			}
		});
		mDragSortListView.addHeaderView(headView);
		mDragAdapter = new NewStickerDragAdapter(this, stickerContent.contacts);
		mDragSortListView.setAdapter(mDragAdapter);
		mDragSortListView.setDragSortListener(new DragSortListener() {
			
			@Override
			public void remove(int which) {
			}
			
			@Override
			public void drag(int from, int to) {
			}
			
			@Override
			public void drop(int from, int to) {
				// Moves the item in the shared contacts list, then rebuilds the ticked list in its
				// new order, so the preview shows contacts in list order.
				if(from==to){
					return;
				}
				ArrayList<Contacts> contacts = mStickerResourceV2.content.contacts;
				Contacts item = (Contacts) mDragAdapter.getItem(from);
				contacts.remove(item);
				contacts.add(to, item);
				mDragAdapter.setStatus(false);
				mDragAdapter.setData(contacts);
				mDragAdapter.notifyDataSetChanged();
				// Keeps the list view's check states aligned with the moved row.
				mDragSortListView.moveCheckState(from, to);
				ArrayList<Contacts> chooseList = new ArrayList<StickerContent.Contacts>();
				int size = contacts.size();
				for(int i=0;i<size;i++){
					Contacts mContacts = contacts.get(i);
					if(mContacts.isCheck){
						chooseList.add(mContacts);
					}
				}
				mNewStickerView.setContactsList(chooseList);
			}
		});
		// A second watcher that writes only layout 0's title; it runs after the one above and also
		// handles a null Editable.
		ed_title.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(s==null){
					mStickerResourceV2.content.layout.get(0).texts.get(0).placeholdertext = "";
				}else{
					mStickerResourceV2.content.layout.get(0).texts.get(0).placeholdertext = s.toString();
				}
				mNewStickerView.invalidate();
			}
		});
		mDragAdapter.setOnItemChooseListener(new DragChoose());
		mDragAdapter.setOnOnTextChangeListener(new DragTextChange());
	}
	
	/**
	 * Toggles a contact's tick. Unticking is always allowed; ticking is refused when maxNum-1 are
	 * already ticked, e.g. with maxNum 4 and 3 ticked, a fourth is rejected with a toast.
	 */
	class DragChoose implements OnItemChooseListener{
		@Override
		public void onClick(int position, View v) {
			ArrayList<Contacts> contacts = mStickerResourceV2.content.contacts;
			int selectNum = 0;
			ArrayList<Contacts> chooseList = new ArrayList<StickerContent.Contacts>();
			int size = contacts.size();
			for(int i=0;i<size;i++){
				if(contacts.get(i).isCheck){
					selectNum++;
				}
			}
			Contacts item = contacts.get(position);
			// The count is taken before the toggle, so it reflects the selection the user is
			// changing.
			if(selectNum<maxNum-1||item.isCheck == true){
				item.isCheck = !item.isCheck;
				mDragAdapter.notifyDataSetChanged();
				selectNum = 0;
				for(int i=0;i<size;i++){
					Contacts mContacts = contacts.get(i);
					if(mContacts.isCheck){
						selectNum++;
						chooseList.add(mContacts);
					}
				}
				// With no contacts ticked, the preview falls back to two text slots without
				// contacts and the first layout's background.
				if(selectNum==0){
					mNewStickerView.setData(false,2, mStickerResourceV2.content, chooseList, iconMap);
					loadStickerBackground(0);
				}else{
					// Otherwise the slot count is ticked+1 and the background comes from layout
					// ticked-1, the same mapping as in onCreate.
					mNewStickerView.setData(true,selectNum+1,mStickerResourceV2.content,chooseList,iconMap);
					loadStickerBackground(selectNum-1);
				}
			}else{
				ToastUtils.showToast("\u8d85\u8fc7\u52fe\u9009\u6570\u91cf");
			}
		}
		
	}
	/**
	 * The adapter is expected to have already written the edited text into the model, so only a
	 * redraw is needed here.
	 */
	class DragTextChange implements OnTextChangeListener{
		@Override
		public void textChange(int position, String text) {
			mNewStickerView.invalidate();
		}
	}
	
	/**
	 * Sets up the action bar. The right-hand action checks logo, title and contacts in that order
	 * and shows the first failure; only when all pass does it capture the preview and save it.
	 */
	private void initTitle() {
		View rl_actionbar = findViewById(R.id.rl_actionbar);
		rl_actionbar.setBackgroundColor(getResources().getColor(R.color.black));
		ImageView img_title_left = (ImageView) findViewById(R.id.img_title_left);
		img_title_left.setImageResource(R.drawable.ic_back);
		img_title_left.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.actionbar_divideline).setVisibility(View.GONE);
		TextView tv_title_name = (TextView) findViewById(R.id.tv_title_name);
		tv_title_name.setText("\u5185\u5bb9\u7f16\u8f91");
		tv_title_name.setTextColor(Color.WHITE);
		TextView tv_rightTitle_txt = (TextView) findViewById(R.id.tv_rightTitle_txt);
		tv_rightTitle_txt.setText("\u751f\u6210\u6c34\u5370");
		tv_rightTitle_txt.setTextColor(Color.WHITE);
		tv_rightTitle_txt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!mNewStickerView.isLogoComplete()){
					ToastUtils.showToast("\u8bf7\u9009\u62e9\u4e0a\u4f20Logo\u6216\u8005\u56fe\u7247");
				}else if(!mNewStickerView.isTitleComplete()){
					ToastUtils.showToast("\u8bf7\u8f93\u5165\u5e97\u94fa\u540d\u79f0");
				}else if(!mNewStickerView.isContactComplete()){
					ToastUtils.showToast("\u8bf7\u586b\u5199\u8054\u7cfb\u4eba\u4fe1\u606f");
				}else{
					// The drawing cache must be enabled before getDrawingCache returns a bitmap of
					// the preview; null means no capture was produced.
					mNewStickerView.setDrawingCacheEnabled(true);
					final Bitmap drawingCache = mNewStickerView.getDrawingCache();
					if(drawingCache==null){
						ToastUtils.showToast("\u6c34\u5370\u521b\u5efa\u5931\u8d25");
					}else{
						openLoadingDialog();
						// File writing is kept off the UI thread; both outcomes return to it to
						// close the dialog before a toast or finish.
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								final String imagePath = saveImage(drawingCache);
								if(StringUtil.isNotEmpty(imagePath)){
									completeMake(imagePath);
								}else{
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											closeLoadingDialog();
											ToastUtils.showToast("\u6c34\u5370\u4fdd\u5b58\u5931\u8d25");
										}
									});
								}
							}
						}).start();
					}
				}
			}

		});
	}
	
	private String saveImage(Bitmap drawingCache) {
		// Writes a mutable ARGB_8888 copy as PNG; the copy is recycled only after a successful
		// save. On an I/O error, null is returned and the caller shows the failure toast.
		Bitmap tempSource = drawingCache.copy(Config.ARGB_8888, true);
		String imagePath = null;
		try {
			imagePath = ImageUtils.saveToFile(HlgApplication.getApp().appConfig.PATH_IMAGE_STICKER, true, tempSource, CompressFormat.PNG);
			tempSource.recycle();
			System.gc();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return imagePath;
	}

	/**完成制作*/
	private void completeMake(final String imagePath){
		// Returns the saved file path and the template's mark_id to the caller with RESULT_OK,
		// then closes the screen.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				closeLoadingDialog();
				Intent data = new Intent();
				data.putExtra("imagePath",imagePath);
				data.putExtra("mark_id",mStickerResourceV2.mark_id);
				setResult(RESULT_OK,data);
				finish();
			}
		});
	}
	
	private void openLoadingDialog(){
		// The dialog is created lazily on the first generate and reused after that.
		if(makeLoadingDialog==null){
			makeLoadingDialog = new LoadingDialog(this, "生成中...");
		}
		makeLoadingDialog.show();
	}
	
	private void closeLoadingDialog(){
		// Only called after openLoadingDialog has run, so the dialog exists here.
		makeLoadingDialog.dismiss();
	}
	
	/**加载水印背景*/
	private void loadStickerBackground(int pos){
		// pos indexes the layout list chosen by contact count. A cached database image is shown at
		// once; otherwise the download sets the preview background when it finishes and stores the
		// image.
		final String bgUri = mStickerResourceV2.content.layout.get(pos).bgImage;
		DataImageResource dataImage = DBHelp.findImageResource(StickerEditActivity.this, bgUri);
		if(dataImage!=null&&dataImage.image!=null){
			mNewStickerView.setStickerBackground(dataImage.image);
		}else{
			UILRequestManager.loadImage(bgUri, new ImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					mNewStickerView.setStickerBackground(loadedImage);
					DataImageResource res = DataImageResource.getInstance(bgUri, loadedImage);
					res.save(StickerEditActivity.this);
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// CacheData.imageCache holds the logo bitmap returned by LogoCropActivity. It is recycled
		// and cleared here so that it does not outlive this screen.
		if(CacheData.imageCache!=null){
			CacheData.imageCache.recycle();
			CacheData.imageCache = null;
		}
	}
	
	/**加载Logo*/
	private void loadStickerLogo(){
		// Same lookup order as the background: database first, else download and save. The true
		// flag marks the bitmap as the template's default logo.
		Logo logo = mStickerResourceV2.content.logo;
		final String logoDefault = logo.logoDefault;
		DataImageResource dataImage = DBHelp.findImageResource(StickerEditActivity.this, logoDefault);
		if(dataImage!=null&&dataImage.image!=null){
			mNewStickerView.setLogoBitmap(dataImage.image,true);
		}else{
			UILRequestManager.loadImage(logoDefault, new ImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					mNewStickerView.setLogoBitmap(loadedImage,true);
					DataImageResource res = DataImageResource.getInstance(logoDefault, loadedImage);
					res.save(StickerEditActivity.this);
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		// A tap on the container hides the keyboard. The logo button opens LogoCropActivity with
		// request code 9162, the code onActivityResult checks.
		switch (v.getId()) {
		case R.id.ll_container:
			hideInputMode();
			break;
		case R.id.btn_choose_logo:
			Intent intent = new Intent(this,LogoCropActivity.class);
			Util.skipIntentForResult(this, intent, 9162);
			break;
		}
	}
	
	/**
	 * Hides the keyboard using the container's window token, which works no matter which field
	 * currently has focus.
	 */
	private void hideInputMode(){
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);  
		if(inputManager.isActive()){
			inputManager.hideSoftInputFromWindow(ll_container.getWindowToken(),0);  
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		super.onActivityResult(requestCode, resultCode, result);
		// The cropped logo does not come in the Intent; it is read from CacheData.imageCache. The
		// result Intent must still be non-null. The false flag marks the bitmap as user-chosen,
		// not the default logo.
		if(result!=null){
			if(CacheData.imageCache!=null){
				if(requestCode==9162&&resultCode==RESULT_OK){
					mNewStickerView.setLogoBitmap(CacheData.imageCache,false);
					btn_choose_logo.setText("\u66f4\u6539logo\u6216\u5934\u50cf\u56fe\u7247");
				}
			}
		}
	}
	
}
