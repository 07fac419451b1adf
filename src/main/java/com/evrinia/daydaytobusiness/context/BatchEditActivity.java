/*
 * Hosts one pager page per photo chosen in the previous screen and lets the user drop tags,
 * watermarks, QR codes and pasted images onto either every page at once (batch mode, state 8) or
 * only the visible page (single mode, state 9). A tap in the title row picks a tool and loads its
 * adapter into the sliding drag list. A tap in that list either opens a store or creator screen,
 * whose result comes back through onActivityResult, or adds the item straight away through
 * processSelect and addObject. Each added object gets the shared add_id as its code, and EventBus
 * events from the pages use that code to copy moves, deletes and tag text to the matching objects
 * on the other pages. CacheData.batchMakeData holds the exported image paths; every edit clears it
 * so that the next save exports again, and onDestroy writes the recent-use lists back to the
 * database.
 */
package com.evrinia.daydaytobusiness.context;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrinia.daydaytobusiness.CacheData;
import com.evrinia.daydaytobusiness.DBHelp;
import com.evrinia.daydaytobusiness.HlgApplication;
import com.evrinia.daydaytobusiness.MainActivity;
import com.evrinia.daydaytobusiness.MarkHistoryRecord;
import com.evrinia.daydaytobusiness.PreferencesHelp;
import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.UmengRecordEventHelp;
import com.evrinia.daydaytobusiness.adapter.BaseAdapter;
import com.evrinia.daydaytobusiness.adapter.BatTitleAdapter;
import com.evrinia.daydaytobusiness.adapter.CommonExpressionsAdapter;
import com.evrinia.daydaytobusiness.adapter.MarkToolAdapter;
import com.evrinia.daydaytobusiness.adapter.StickerToolAdapter;
import com.evrinia.daydaytobusiness.context.base.BaseActivity;
import com.evrinia.daydaytobusiness.event.BaseEvent;
import com.evrinia.daydaytobusiness.event.ImageProceViewEvent;
import com.evrinia.daydaytobusiness.event.LoginEvent;
import com.evrinia.daydaytobusiness.event.PopWindowEvent;
import com.evrinia.daydaytobusiness.login.activity.LoginService;
import com.evrinia.daydaytobusiness.modle.CloundPasterResource;
import com.evrinia.daydaytobusiness.modle.CloundTagResource;
import com.evrinia.daydaytobusiness.modle.LocalMarkResource;
import com.evrinia.daydaytobusiness.modle.LoginInfo;
import com.evrinia.daydaytobusiness.modle.PasterResource;
import com.evrinia.daydaytobusiness.modle.PhotoItem;
import com.evrinia.daydaytobusiness.modle.Resource;
import com.evrinia.daydaytobusiness.modle.TagResource;
import com.evrinia.daydaytobusiness.modle.TitleResource;
import com.evrinia.daydaytobusiness.modle.datamodle.UserStickerResource;
import com.evrinia.daydaytobusiness.parts.Background;
import com.evrinia.daydaytobusiness.parts.Sticker;
import com.evrinia.daydaytobusiness.parts.Tag;
import com.evrinia.daydaytobusiness.parts.Text;
import com.evrinia.daydaytobusiness.parts.base.BaseObj;
import com.evrinia.daydaytobusiness.util.BottomInDialog;
import com.evrinia.daydaytobusiness.util.DisplayUtil;
import com.evrinia.daydaytobusiness.util.ImageUtils;
import com.evrinia.daydaytobusiness.util.NetWorkUtils;
import com.evrinia.daydaytobusiness.util.PreferencesUtil;
import com.evrinia.daydaytobusiness.util.StickerSyncUtil;
import com.evrinia.daydaytobusiness.util.Toastor;
import com.evrinia.daydaytobusiness.util.Util;
import com.evrinia.daydaytobusiness.view.DragHListView;
import com.evrinia.daydaytobusiness.view.HListView;
import com.evrinia.daydaytobusiness.view.ImageProceView;
import com.evrinia.daydaytobusiness.view.ImageProcessExitDialog;
import com.evrinia.daydaytobusiness.view.LoadingDialog;
import com.evrinia.daydaytobusiness.view.MyViewPager;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@ContentView(R.layout.activity_batch_edit)
public class BatchEditActivity extends BaseActivity {
	private static final String TAG = "BatchEditAct";

	/**
	 * Recent custom tag phrases for a logged-in user, loaded once from preferences and kept to at
	 * most eight, newest first.
	 */
	private List<String> cloundWords;
	/**
	 * Recent custom tag phrases for a logged-out user; same newest-first, eight-entry rule as
	 * cloundWords.
	 */
	private List<String> commonmWords;
	private CommonExpressionsAdapter commonExpressionsAdapter;
	// 批量、单图模式状态码
	private int proce_mode = 8;
	// 用于标识添加标签、贴纸的id
	private int add_id = 1;
	// 图像处理状态
	private int mImageProcessState;
	// 多功能区数据源
	private List<TitleResource> mTitleData = new ArrayList<TitleResource>();
	/**
	 * Tag tool list: index 0 is the fixed store entry of type 7, followed by up to eight recently
	 * used tags taken from CacheData.
	 */
	private List<LocalMarkResource> mTagData = new ArrayList<LocalMarkResource>();
	/**
	 * Watermark tool list; index 0 is skipped when backing it up in onRestart, and the list is
	 * trimmed back to nine entries whenever new items go in.
	 */
	private List<UserStickerResource> mStickerData = new ArrayList<UserStickerResource>();
	/**
	 * Paster tool list: index 0 is the fixed store entry of type 5, then up to eight recent
	 * pasters.
	 */
	private List<LocalMarkResource> mPasterData = new ArrayList<LocalMarkResource>();
	/**
	 * QR code tool list: index 0 is the create entry of type 3, then QR code images made earlier.
	 */
	private List<LocalMarkResource> mTwoDimensionCodeData = new ArrayList<LocalMarkResource>();
	private MarkToolAdapter tagAdapter;
	private MarkToolAdapter pasterAdapter;
	private StickerToolAdapter stickerAdapter;
	private MarkToolAdapter twoDimensionCodeAdapter;
	private BatTitleAdapter batTitleAdapter;
	/**
	 * Holds only position 0, the fixed head entry of each tool list, and is handed to the drag
	 * list for every tool; it is nulled in onDestroy.
	 */
	private List<Integer> stickerTerceptPosition;
	/**
	 * Photos passed in under "select_phoneItems"; their count is the page count and each item
	 * supplies one page background.
	 */
	private ArrayList<PhotoItem> selectPhoneList;
	
	/**
	 * Loads the watermark list and looks up watermarks by owner id; onDestroy also uses it to save
	 * the watermark history.
	 */
	private StickerCommonUtil mStickerUtil;

	@ViewInject(R.id.tool_list_view)
	private DragHListView hListView;
	@ViewInject(R.id.back)
	private ImageView back;
	@ViewInject(R.id.exit)
	private ImageView exit;
	@ViewInject(R.id.save)
	private ImageView save;
	@ViewInject(R.id.pager)
	private MyViewPager mPager;
	@ViewInject(R.id.hlist_layout)
	private View hListViewLayout;
	@ViewInject(R.id.title_listview)
	private HListView titleListView;
	@ViewInject(R.id.btn_single)
	private Button mBtnSingle;
	@ViewInject(R.id.btn_batch)
	private Button mBtnbatch;
	@ViewInject(R.id.text_edit)
	private EditText textEdit;
	@ViewInject(R.id.text_edit_layout)
	private View textEditLayout;
	@ViewInject(R.id.cancle)
	private ImageView cancelTextEdit;
	@ViewInject(R.id.common_expressions)
	private HListView commonExpressions;

	/**
	 * The watcher currently attached to textEdit; it is kept so it can be removed before a new one
	 * is added, otherwise edits would go to several tags.
	 */
	private TextWatcher textEditTextWatcher;
	private LoadingDialog loadingDialog;
	private BottomInDialog syncDialog;
	/**
	 * The page the pager last reported as primary; single-mode adds, exit checks and matrix
	 * copying all read objects from this page.
	 */
	public View mCurrentPageView;

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Injection has to run before any field marked with ViewInject is used, since all of them
		// stay null until then.
		super.onCreate(savedInstanceState);
		Toastor.dismissSingletonToast();
		ViewUtils.inject(this);
		// Registration makes onEventMainThread receive the page, login and popup events; onDestroy
		// unregisters.
		EventBus.getDefault().register(this);
		selectPhoneList = getIntent().getParcelableArrayListExtra("select_phoneItems");
		mBtnbatch.setBackgroundResource(R.drawable.btn_bat_pressed);
		// Keeps up to eight pages on each side of the current one alive, so getChildAt loops in
		// batch mode reach those pages rather than only the visible one.
		mPager.setOffscreenPageLimit(8);
		// On each page change a custom toast shows "position/total", for example "3/5" on the
		// third of five pages; the earlier toast is cancelled first so they never queue up.
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			private Toast toast;
			@Override
			public void onPageSelected(int position) {
				if(toast!=null){
					toast.cancel();
				}
				toast = new Toast(BatchEditActivity.this);
				View toastView = LayoutInflater.from(BatchEditActivity.this).inflate(R.layout.layout_toast, null);
				TextView tv = (TextView)toastView.findViewById(R.id.tv_text);
				tv.setText((position+1)+"/"+mPager.getChildCount());
				toast.setView(toastView);
				int dpsize; 
				// The toast sits 70dp above the bottom while the title row is showing and 105dp
				// while the taller tool list is open.
				if(titleListView.isShown()){
					dpsize = DisplayUtil.dip2px(getApplicationContext(), 70);
				}else{
					dpsize = DisplayUtil.dip2px(getApplicationContext(), 105);
				}
				toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0,dpsize);
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.show();
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		showLoading("加载中...");
		// The adapter is attached 500ms later under a loading dialog, so the page views, and the
		// ImageProceViews built from the photo files, are created after the first layout.
		mPager.postDelayed(new Runnable() {
			@Override
			public void run() {
				showLoadSuccess();
				mPager.setAdapter(new BatchPageAdapter());
			}
		}, 500);
		initResourceData();
		initAdapter();
		titleListView.setAdapter(batTitleAdapter);
		titleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Clicks are routed by the drawable id of the title entry, which titleOnClick maps
				// to a tool.
				titleOnClick(mTitleData.get(position).drawable_id);
			}
		});
		hListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Resources whose type is 7, 1, 3 or 5 are launcher entries that open another
				// screen with a request code; every other item is placed on the pages directly.
				if (((Adapter) parent.getAdapter()).getItem(position) instanceof LocalMarkResource) {
					LocalMarkResource res = (LocalMarkResource) ((Adapter) parent
							.getAdapter()).getItem(position);
					if (res.type == 7) {
						Intent intent = new Intent(BatchEditActivity.this,
								TagStoreActivity.class);
						Util.skipIntentForResult(BatchEditActivity.this,
								intent, 9168);
					} else if (res.type == 1) {
						// The watermark style screen is opened only when the current page has a
						// background with a URI, which is passed along as "bgUri".
						if (mCurrentPageView != null) {
							ImageProceView imageProceview = (ImageProceView) mCurrentPageView
									.findViewById(R.id.image_proce_view);
							if (imageProceview.background != null) {
								Uri uri = imageProceview.background.getUri();
								if (uri != null) {
									Intent intent = new Intent(
											BatchEditActivity.this,
											StickerChooseStyleActivity.class);
									if (uri != null) {
										intent.putExtra("bgUri",
												uri.toString());
									}
									startActivityForResult(intent,
											9163);
								}
							}
						}
					} else if (res.type == 3) {
						Intent intent = new Intent(BatchEditActivity.this,
								CropImageActivity.class);
						Util.skipIntentForResult(BatchEditActivity.this,
								intent, 9165);
					} else if (res.type == 5) {
						Intent intent = new Intent(BatchEditActivity.this,
								PasterStoreActivity.class);
						Util.skipIntentForResult(BatchEditActivity.this,
								intent, 9167);
					} else {
						processSelect(((BaseAdapter) parent.getAdapter()),
								position);
					}
				} else {
					processSelect(((BaseAdapter) parent.getAdapter()), position);
				}

			}
		});
		// The tool list starts hidden; openTool slides it in once a title is tapped.
		hListViewLayout.setVisibility(View.GONE);
		// The batch guide screen opens until the "hasBatchGuide" preference becomes true.
		if (!PreferencesUtil.getBoolean(getApplicationContext(),
				"hasBatchGuide")) {
			startActivity(new Intent(this, GuideActivity.class));
		}
	}

	/**
	 * Requires initResourceData to have filled the data lists first, because each adapter wraps
	 * the same list instance that is mutated later.
	 */
	private void initAdapter() {
		batTitleAdapter = new BatTitleAdapter(this, mTitleData);
		tagAdapter = new MarkToolAdapter(this, mTagData);
		stickerAdapter = new StickerToolAdapter(this, mStickerData);
		twoDimensionCodeAdapter = new MarkToolAdapter(this,
				mTwoDimensionCodeData);
		pasterAdapter = new MarkToolAdapter(this, mPasterData);
		// Every change in the tag or paster list rewrites the matching history in CacheData and
		// the database right away, without posting to the server; only onDestroy posts.
		tagAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
				LogUtils.e("标签数据变动");
				saveTagRecord(false);
			}
		});
		pasterAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
				LogUtils.e("贴纸数据变动");
				savePasterRecord(false);
			}
		});

	}

	/**
	 * Clearing batchMakeData marks any earlier export as stale for this session.
	 */
	private void initResourceData() {
		CacheData.batchMakeData.clear();
		// 标题栏数据
		mTitleData.add(new TitleResource("标签",
				R.drawable.ic_tag));
		mTitleData.add(new TitleResource("水印",
				R.drawable.ic_sticker));
		mTitleData.add(new TitleResource("二维码",
				R.drawable.two_dimensional_code));
		mTitleData.add(new TitleResource("贴图",
				R.drawable.ic_paster));
		// 拦截点击
		stickerTerceptPosition = new ArrayList<Integer>();
		stickerTerceptPosition.add(0);
		// 标签数据
		mTagData.clear();
		mTagData.add(new LocalMarkResource(R.drawable.ic_tag_store,
				7));
		// subList with Math.min caps the recent items at eight, so with 3 cached tags the list
		// holds 4 entries and with 20 it holds 9.
		mTagData.addAll(CacheData.localTagResource.subList(
				0,
				Math.min(8,
						CacheData.localTagResource.size())));
		
		// 水印
		mStickerUtil = new StickerCommonUtil(this);
		stickerTerceptPosition = new ArrayList<Integer>();
		stickerTerceptPosition.add(0);
		mStickerData.clear();
		mStickerData.addAll(mStickerUtil.getStickerData());
		// 已登录且尚未同步时，提示同步未登录时制作的水印
		LoginInfo mLoginInfo = HlgApplication.mLoginInfo;
		// A logged-in user who has not settled sync yet (isMarkSync 0) and owns watermarks stored
		// under user id 0, which were made while logged out, is offered the sync dialog.
		if (CacheData.isMarkSync == 0 && mLoginInfo != null) {
			List<UserStickerResource> listUserMark = mStickerUtil.findStickerByUserId(0);// 判断未登录状态是否制作过贴纸、水印
			if (listUserMark.size() > 0) {
				initSyncDialog(listUserMark);
			}
		}
		
		// 二维码
		mTwoDimensionCodeData.clear();
		mTwoDimensionCodeData.add(new LocalMarkResource(
				R.drawable.ic_create_tdc, 3));
		mTwoDimensionCodeData.addAll(CacheData.localTDCResource);
		// 贴图
		mPasterData.clear();
		mPasterData.add(new LocalMarkResource(R.drawable.ic_paster_store,
				5));
		mPasterData.addAll(CacheData.localPasterResource.subList(
				0,
				Math.min(8,
						CacheData.localPasterResource.size())));
	}

	/**
	 * Each phrase list is read from preferences only once; the adapter is rebuilt only on that
	 * first load, so switching login state later rebinds to whichever list was created first for
	 * that state.
	 */
	private void initcommonExpressions() {
		if (HlgApplication.mLoginInfo == null) {
			if (commonmWords == null) {
				commonmWords = PreferencesHelp.getCommonWords(this);
				commonExpressionsAdapter = new CommonExpressionsAdapter(this,
						commonmWords);
			}
		} else {
			if (cloundWords == null) {
				cloundWords = PreferencesHelp.getCloundWords(this);
				commonExpressionsAdapter = new CommonExpressionsAdapter(this,
						cloundWords);
			}
		}
		commonExpressions.setAdapter(commonExpressionsAdapter);
		// A tapped phrase is applied only while the text panel is visible, and goes to the tag
		// stored as that panel's view tag on every page.
		commonExpressions.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String text = (String) ((Adapter) parent.getAdapter())
						.getItem(position);
				if (textEditLayout != null
						&& textEditLayout.getVisibility() != View.GONE) {
					Tag tag = (Tag) textEditLayout.getTag();
					setBatchTagText(tag, text);
				}
			}

		});

	}

	/**
	 * Walks every pager child and copies text, highlight and direction from the given tag to each
	 * Tag with the same code, then redraws its highlighted background.
	 */
	private void setBatchTagText(Tag tag, String text) {
		if (tag != null || text != null) {
			for (int i = 0; i < mPager.getChildCount(); i++) {
				ImageProceView imageProceView = (ImageProceView) mPager
						.getChildAt(i).findViewById(R.id.image_proce_view);
				List<BaseObj> objList = imageProceView.getObjList();
				for (BaseObj baseObj : objList) {
					if (baseObj instanceof Tag) {
						if (tag.getCode() == baseObj.getCode()) {
							((Tag) baseObj).setText(text);
							((Tag) baseObj).tagConfig.tagResource.highlighted = tag.tagConfig.tagResource.highlighted;
							((Tag) baseObj).tagConfig.tagResource.direction = tag.tagConfig.tagResource.direction;
							((Tag) baseObj).highlightedBgTag();
						}
					}
				}
			}
		}
	}

	/**
	 * Starts or ends edit mode on every page's Tag whose code matches, so all copies of a batch
	 * tag show the same editing state.
	 */
	private void setBatchTagEditState(Tag tag, boolean editState) {
		for (int i = 0; i < mPager.getChildCount(); i++) {
			ImageProceView imageProceView = (ImageProceView) mPager
					.getChildAt(i).findViewById(R.id.image_proce_view);
			List<BaseObj> objList = imageProceView.getObjList();
			for (BaseObj baseObj : objList) {
				if (baseObj instanceof Tag) {
					if (baseObj.getCode() == tag.getCode()) {
						if (editState) {
							((Tag) baseObj).startEdit();
						} else {
							((Tag) baseObj).endEdit();
						}
					}
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	/**
	 * Order matters: the old watcher is removed first, the tag text is set and the new watcher is
	 * added only afterwards, so loading the starting text does not trigger a batch update.
	 */
	public void opentTextEdit(final Tag tag) {
		if (textEditTextWatcher != null) {
			textEdit.removeTextChangedListener(textEditTextWatcher);
			textEditTextWatcher = null;
		}
		initcommonExpressions();
		setBatchTagEditState(tag, true);
		textEditLayout.setVisibility(View.VISIBLE);
		textEditLayout.setTag(tag);
		textEdit.setText(tag.getText());
		textEdit.setSelection(tag.getText().length());
		textEdit.requestFocus();
		textEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(textEdit, InputMethodManager.SHOW_FORCED);
		// When the text equals the placeholder before a change, the placeholder is cut from the
		// new text and the result written back; that second setText runs with isdefault cleared
		// and spreads the text to every page. For example, placeholder P plus a typed x gives Px,
		// which becomes x.
		textEditTextWatcher = new TextWatcher() {
			boolean isdefault = false;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (isdefault) {
					isdefault = false;
					String input = s.toString();
					input = input
							.replace(tag.tagConfig.tagResource.placeholder, "");
					textEdit.setText(input);
					textEdit.setSelection(input.length());
				} else {
					setBatchTagText(tag, String.valueOf(s));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				System.out.println();
				if (String.valueOf(s).equals(
						tag.tagConfig.tagResource.placeholder)) {
					isdefault = true;
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		};
		textEdit.addTextChangedListener(textEditTextWatcher);
		// The Done key and the back key both go through closeTextEdit, so the phrase is recorded
		// and the keyboard hidden in either case.
		textEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean result = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					closeTextEdit();
					result = true;
				}
				return result;
			}
		});

		textEdit.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = false;
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					closeTextEdit();
					result = true;
				}
				return result;
			}
		});
		// The panel's top margin is the tag's bottom edge when that lies below half the screen,
		// otherwise half the screen. On a 1920px screen a tag ending at 1200 puts the panel at
		// 1200, and one ending at 500 puts it at 960.
		int maxHeight = HlgApplication.getApp().getScreenHeight() / 2;
		ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(
				textEditLayout.getLayoutParams());
		if ((int) tag.mContentRect.bottom > maxHeight) {
			margin.setMargins(0, (int) tag.mContentRect.bottom, margin.width,
					(int) tag.mContentRect.bottom + margin.height);
		} else {
			margin.setMargins(0, maxHeight, margin.width, margin.height
					+ maxHeight);
		}
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(margin);
		textEditLayout.setLayoutParams(layoutParams);
	}

	/**
	 * Does nothing unless the panel is visible, so it can be called freely, for example on save or
	 * when another tag is touched.
	 */
	public void closeTextEdit() {
		if (textEditLayout.getVisibility() != View.GONE) {
			Tag tag = (Tag) textEditLayout.getTag();
			if (tag != null) {
				setBatchTagEditState(tag, false);
				// A tag left empty is removed from its page instead of being kept as a blank
				// label.
				if (tag.getText().length() == 0) {
					tag.getParenView().delectObjet(tag);
				} else {
					// 未登陆
					if (HlgApplication.mLoginInfo == null) {
						// New phrases go to the front, and when eight are already stored the last
						// one is dropped first, so the list stays at eight. Adding "A" to eight
						// words removes the eighth and leaves "A" at index 0.
						if (!commonmWords.contains(tag.getText())) {
							if (commonmWords.size() >= 8) {
								commonmWords.remove(commonmWords.size() - 1);
							}
							commonmWords.add(0, tag.getText());
							commonExpressionsAdapter.notifyDataSetChanged();
						}
						if (commonmWords != null) {
							PreferencesHelp.setCommonWords(this,
									commonmWords.subList(0,
											Math.min(commonmWords.size(), 8)));
						}
					} else {
						// For a logged-in user the dropped oldest phrase is also deleted on the
						// server and the new one posted there, and preferences are written only
						// when the list changed.
						if (!cloundWords.contains(tag.getText())) {
							if (cloundWords.size() >= 8) {
								String oldestWord = cloundWords.remove(cloundWords.size() - 1);
								// 删除云端最久远的
								MarkHistoryRecord.delCustomTagWord(this,
										oldestWord);
							}
							cloundWords.add(0, tag.getText());
							// 保存到云端
							MarkHistoryRecord.postCustomTagWord(this,
									cloundWords.get(0));
							commonExpressionsAdapter.notifyDataSetChanged();
							if (cloundWords != null) {
								PreferencesHelp.setCloundWords(
										this,
										cloundWords.subList(
												0,
												Math.min(cloundWords.size(), 8)));
							}
						}
					}
				}
			}
			// The watcher is detached as the panel closes so later changes to textEdit do not
			// touch the tag.
			textEditLayout.setVisibility(View.GONE);
			textEdit.removeTextChangedListener(textEditTextWatcher);
			textEditTextWatcher = null;
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(
					textEdit.getWindowToken(), 0);
		}
	}

	/**
	 * 显示对话框
	 * 
	 * @param content
	 */
	public void showLoading(String content) {
		try {
			// A dialog is reused only when its text matches; a new text builds a new
			// non-cancelable dialog, which prcocessExit relies on when it checks for "合成中...".
			if (loadingDialog == null || !loadingDialog.getText().equals(content)) {
				loadingDialog = new LoadingDialog(this, content);
				loadingDialog.setCancelable(false);
			}
			loadingDialog.show();
		} catch (Exception e) {

		}

	}

	/**
	 * 关闭对话框
	 */
	public void showLoadSuccess() {
		try {
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Every tool loads its adapter, turns on dragging with position 0 held fixed and sets its own
	 * hint strings. The pager state set here decides what addBaseObjByType builds: 4 for paster
	 * and watermark, 6 for tag, 11 for QR code.
	 */
	private void titleOnClick(int drawableId) {
		switch (drawableId) {
		case R.drawable.ic_paster:
			hListView.setAdapter(pasterAdapter);
			hListView.openDrag();
			hListView.setTerceptPosition(stickerTerceptPosition);
			hListView.setMsg("上滑删除贴图", "松开删除贴图");
			openTool();
			mImageProcessState = 4;
			UmengRecordEventHelp.recordEvent(this, "Click_Sticker");
			break;
		case R.drawable.ic_sticker:
			hListView.setAdapter(stickerAdapter);
			hListView.openDrag();
			hListView.setTerceptPosition(stickerTerceptPosition);
			hListView.setMsg("上滑删除水印", "松开删除水印");
			openTool();
			mImageProcessState = 4;
			UmengRecordEventHelp.recordEvent(this, "Click_Watermark");
			break;
		case R.drawable.ic_tag:
			hListView.setAdapter(tagAdapter);
			hListView.openDrag();
			hListView.setTerceptPosition(stickerTerceptPosition);
			hListView.setMsg("上滑删除标签", "松开删除标签");
			openTool();
			mImageProcessState = 6;
			UmengRecordEventHelp.recordEvent(this, "Click_Label");
			break;
		case R.drawable.two_dimensional_code:
			hListView.setAdapter(twoDimensionCodeAdapter);
			hListView.openDrag();
			hListView.setTerceptPosition(stickerTerceptPosition);
			hListView.setMsg("上滑删除二维码", "松开删除二维码");
			openTool();
			mImageProcessState = 11;
			UmengRecordEventHelp.recordEvent(this, "Click_QRCode");
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent resultIntent) {
		super.onActivityResult(requestCode, resultCode, resultIntent);
		// 9163 is the watermark style screen: RESULT_OK returns a saved image path and mark id,
		// while result code 10 returns an image URI that is first scaled and saved by
		// createSticker.
		if (requestCode == 9163) {
			if (resultIntent != null) {
				if (resultCode == RESULT_OK) {
					String imagePath = resultIntent.getStringExtra("imagePath");
					int mark_id = resultIntent.getIntExtra("mark_id", 0);
					addSticker(imagePath, mark_id);
					add_id++;
				} else if (resultCode == 10) {
					Uri uri = resultIntent.getData();
					createSticker(uri);
				}
			}
		} else if (requestCode == 9165) {
			if (resultCode == RESULT_OK && resultIntent != null) {
				String filePath = resultIntent.getStringExtra("file_path");
				// A new QR code becomes type 4, goes onto the pages, and is inserted after the
				// create entry and at the front of the cache.
				LocalMarkResource res = new LocalMarkResource(filePath,
						4);
				addObject(res);
				mTwoDimensionCodeData.add(1, res);
				twoDimensionCodeAdapter.notifyDataSetChanged();
				add_id++;
				CacheData.localTDCResource.add(0, res);
			}
			// Trimming from the end keeps the QR code list at nine entries, the create entry plus
			// eight recent codes.
			while (mTwoDimensionCodeData.size() > 9) {
				twoDimensionCodeAdapter.outUp(mTwoDimensionCodeData.size() - 1);
			}
		} else if (requestCode == 9167) {
			if (resultCode == RESULT_OK && resultIntent != null) {
				PasterResource pasterRes = (PasterResource) resultIntent
						.getSerializableExtra("paster_resource");
				// A paster from the store is shown by its effect image and gets type 6; it is put
				// at the front of the list only if not already present, and the list is trimmed to
				// nine.
				pasterRes.setPath(pasterRes.getEffect());
				pasterRes.setType(6);
				addObject(pasterRes);
				add_id++;
				if (!mPasterData.contains(pasterRes)) {
					mPasterData.add(1, pasterRes);
					CacheData.localPasterResource.add(0, pasterRes);
					pasterAdapter.notifyDataSetChanged();
				}
				while (mPasterData.size() > 9) {
					pasterAdapter.outUp(mPasterData.size() - 1);
				}
			}
		} else if (requestCode == 9168) {
			if (resultCode == RESULT_OK && resultIntent != null) {
				TagResource tagRes = (TagResource) resultIntent
						.getSerializableExtra("tag_resource");
				// Store tags get type 8 and display their effect image; the add, dedupe and trim
				// steps are the same as for pasters.
				tagRes.setType(8);
				tagRes.setPath(tagRes.effect);
				addObject(tagRes);
				add_id++;
				if (!mTagData.contains(tagRes)) {
					mTagData.add(1, tagRes);
					CacheData.localTagResource.add(0, tagRes);
					tagAdapter.notifyDataSetChanged();
				}
				while (mTagData.size() > 9) {
					tagAdapter.outUp(mTagData.size() - 1);
				}
			}
		} else if (requestCode == 9166) {
			// 9166 is the preview screen; on RESULT_OK this screen opens MainActivity and finishes
			// after 400ms.
			if (resultCode == RESULT_OK) {
				mPager.postDelayed(new Runnable() {
					@Override
					public void run() {
						startActivity(new Intent(BatchEditActivity.this,
								MainActivity.class));
						finish();
					}
				}, 400);

			}
		}
	}

	/**
	 * Scales the chosen image so its longer side equals the x185 dimension, keeping its aspect
	 * ratio. If that dimension were 200px, a 1000×500 bitmap gets ratio 0.2 and becomes 200×100.
	 */
	private void createSticker(Uri uri) {
		final Bitmap src = ImageUtils.getBitmapFromUri(this, uri);
		int width = src.getWidth();
		int height = src.getHeight();
		float dimension = getResources().getDimension(R.dimen.x185);
		float radio;
		if (width > height) {
			radio = dimension / width;
		} else {
			radio = dimension / height;
		}
		Matrix matrix = new Matrix();
		matrix.postScale(radio, radio);
		final Bitmap createBitmap = Bitmap.createBitmap(src, 0, 0, width,
				height, matrix, true);
		// 开启线程保存图片
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String imagePath = saveStickerImage(createBitmap);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (imagePath != null) {
							addSticker(imagePath, 0);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Saves a mutable ARGB_8888 copy as a PNG under the sticker folder and recycles that copy; it
	 * returns null when writing fails.
	 */
	private String saveStickerImage(Bitmap drawingCache) {
		Bitmap tempSource = drawingCache.copy(Bitmap.Config.ARGB_8888, true);
		String imagePath;
		try {
			imagePath = ImageUtils.saveToFile(HlgApplication.getApp().appConfig.PATH_IMAGE_STICKER, true,
					tempSource, Bitmap.CompressFormat.PNG);
			tempSource.recycle();
			System.gc();
			return imagePath;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The page that raised the delete event is skipped; on every other page each non-background
	 * object with the same code is removed, unfocused and recorded with operation 3.
	 */
	private void delBatch(ImageProceViewEvent event) {
		if (mCurrentPageView != null) {
			ImageProceView view = (ImageProceView) mCurrentPageView
					.findViewById(R.id.image_proce_view);
			for (int i = 0; i < mPager.getChildCount(); i++) {
				View child = mPager.getChildAt(i);
				if (i == mPager.getCurrentItem()) {
				} else {
					ImageProceView imgProceView = (ImageProceView) child
							.findViewById(R.id.image_proce_view);
					List<BaseObj> objList = imgProceView.getObjList();
					for (int j = 0; j < objList.size(); j++) {
						BaseObj baseObj = objList.get(j);
						if (!(baseObj instanceof Background)) {
							if (event.getObj().getCode() == baseObj.getCode()) {
								imgProceView.delectObjet(baseObj);
								baseObj.setFocus(false);
								baseObj.recordOperation(3);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Copies the moved object's matrix to its matching objects on the other pages, replacing only
	 * the Y translation (values[5]), which is recomputed from the nearer background edge scaled by
	 * the ratio of background heights.
	 */
	private void setBatchMatrix(ImageProceViewEvent event) {
		float[] values = new float[10];
		if (event.getObj() != null && event.getMatrix() != null) {
			Matrix matrix = event.getMatrix();
			ImageProceView imgProceView = (ImageProceView) mCurrentPageView
					.findViewById(R.id.image_proce_view);
			BaseObj obj = event.getObj();
			Background background = imgProceView.getBackgroundObj();
			float curHeight = background.getHeight();
			float marginTop = obj.mContentRect.top
					- background.mContentRect.top;
			float marginBottom = background.mContentRect.bottom
					- obj.mContentRect.bottom;
			float objHeight = obj.getHeight();
			// 整体matrix的transY
			for (int i = 0; i < mPager.getChildCount(); i++) {
				View child = mPager.getChildAt(i);
				ImageProceView imageProceView = (ImageProceView) child
						.findViewById(R.id.image_proce_view);
				List<BaseObj> objList = imageProceView.getObjList();
				for (int j = 0; j < objList.size(); j++) {
					if (mPager.getCurrentItem() == i) {
					} else {
						BaseObj baseObj = objList.get(j);
						if (event.getObj().getCode() == baseObj.getCode()) {
							Background background2 = imageProceView
									.getBackgroundObj();
							background2.upDate();
							float factor = background2.getHeight() / curHeight;
							// If the object sticks out past either edge of its background the
							// margin is used unscaled, with factor 1.
							if (marginTop < 0 || marginBottom < 0) {
								factor = 1;
							}
							float transY;
							// Example: a background 1000 tall with marginTop 100 and marginBottom
							// 700 is anchored at the top; a page whose background is 500 tall with
							// top 50 gets factor 0.5 and transY 50 + 50 = 100.
							if (marginTop <= marginBottom) {
								float otherMarginTop = marginTop * factor;
								transY = otherMarginTop
										+ background2.mContentRect.top;
							} else {
								float otherMarginBottom = marginBottom * factor;
								transY = background2.mContentRect.bottom
										- otherMarginBottom - objHeight;
							}
							matrix.getValues(values);
							values[5] = transY;
							Matrix otherMatrix = new Matrix();
							otherMatrix.setValues(values);
							baseObj.setMatrix(otherMatrix);
							baseObj.setFocus(false);
						}
					}
				}
			}
		}
	}

	/**
	 * EventBus calls this on the main thread; each edit event clears batchMakeData so the next
	 * save exports again, and batch mode copies moves and deletes to the other pages.
	 */
	public void onEventMainThread(BaseEvent event) {
		if (event instanceof ImageProceViewEvent) {
			switch (event.getMsg()) {
			case "touch_up":
				CacheData.batchMakeData.clear();
				if (proce_mode == 8) {
				   setBatchMatrix(((ImageProceViewEvent) event));
				}
				break;
			case "noFocus":
				// A focused object locks paging; releasing focus unlocks it and passes the touch
				// to the pager so the swipe can continue.
				mPager.setCanScroll(true);
				if (((ImageProceViewEvent) event).getMotionEvent() != null) {
					mPager.onInterceptTouchEvent(((ImageProceViewEvent) event)
							.getMotionEvent());
				}
				break;
			case "hasFocus":
				mPager.setCanScroll(false);
				break;
			case "touchdown_tag":
				LogUtils.e("触摸标签");
				closeTextEdit();
				break;
			case "doDelete":
				CacheData.batchMakeData.clear();
				if (proce_mode == 8) {
					delBatch(((ImageProceViewEvent) event));
				}
				break;
			default:
				break;
			}
		} else if (event instanceof LoginEvent) {
			// After a login sync succeeds, the phrase list and the tag and paster lists are
			// rebuilt from the synced data.
			if (event.getMsg().equals("syncSuccess")) {
				if (HlgApplication.mLoginInfo != null
						&& LoginService.isSyncMarkHisSuccess()) {
					LogUtils.e("刷新云同步数据");
					initcommonExpressions();
					resetAdapterData();
				}
			}
		} else if (event instanceof PopWindowEvent) {
			if (event.getMsg().equals("opentTextEdit")) {
				if (((PopWindowEvent) event).getTag() != null) {
					opentTextEdit(((PopWindowEvent) event).getTag());
				}
			} else if (event.getMsg().equals("tag_high_normal")) {
				Tag tag = ((PopWindowEvent) event).getTag();
				setBatchTagText(tag, tag.getText());
			} else if (event.getMsg().equals("tag_sym")) {
				Tag tag = ((PopWindowEvent) event).getTag();
				setBatchTagText(tag, tag.getText());
			}
		}
	}

	/**
	 * Rebuilds the tag and paster lists the same way initResourceData does; notifying the adapters
	 * also fires their observers, which write the history back.
	 */
	private void resetAdapterData() {
		// 标签数据
		mTagData.clear();
		mTagData.add(new LocalMarkResource(R.drawable.ic_tag_store,
				7));
		mTagData.addAll(CacheData.localTagResource.subList(
				0,
				Math.min(8,
						CacheData.localTagResource.size())));

		tagAdapter.notifyDataSetChanged();
		// 贴图
		mPasterData.clear();
		mPasterData.add(new LocalMarkResource(R.drawable.ic_paster_store,
				5));
		mPasterData.addAll(CacheData.localPasterResource.subList(
				0,
				Math.min(8,
						CacheData.localPasterResource.size())));
		pasterAdapter.notifyDataSetChanged();
	}

	/**
	 * Marks the tapped item as selected in its adapter, then places it on the pages.
	 */
	private void processSelect(BaseAdapter adapter, int position) {
		LogUtils.e("processSelect" + position);
		Resource res = ((Resource) adapter.getItem(position));
		adapter.setCurrentSelect(position);
		addObject(res);

	}

	/**
	 * Batch mode adds to every page the pager currently holds, single mode only to the current
	 * page; add_id then moves on so the next object gets a new shared code.
	 */
	private void addObject(Resource res) {
		if (proce_mode == 8) {
			for (int i = 0; i < mPager.getChildCount(); i++) {
				View view = mPager.getChildAt(i);
				ImageProceView imageProceView = (ImageProceView) view
						.findViewById(R.id.image_proce_view);
				addBaseObjByType(res, imageProceView);
			}
		} else if (proce_mode == 9) {
			if (mCurrentPageView != null) {
				ImageProceView imageProceView = (ImageProceView) mCurrentPageView
						.findViewById(R.id.image_proce_view);
				addBaseObjByType(res, imageProceView);
			}
		}
		add_id++;
		CacheData.batchMakeData.clear();
	}

	/**
	 * The object type comes from the tool chosen in titleOnClick, not from the resource; QR codes
	 * are stickers with rotation turned off.
	 */
	private void addBaseObjByType(Resource res, ImageProceView imgProceView) {
		switch (mImageProcessState) {
		case 4:
			Sticker sticker = new Sticker(imgProceView,
					4);
			sticker.setStickerRes((LocalMarkResource) res);
			sticker.setCode(add_id);
			imgProceView.addObjet(-1, sticker);
			imgProceView.recordOperation(1, sticker);
			break;
		case 11:
			Sticker tdc = new Sticker(imgProceView,
					11);
			tdc.setStickerRes((LocalMarkResource) res);
			tdc.openRotation(false);
			tdc.setCode(add_id);
			imgProceView.addObjet(-1, tdc);
			imgProceView.recordOperation(1, tdc);
			break;
		case 6:
			imgProceView.addTag((TagResource) res, add_id);
			break;
		case 12:
			Sticker paster = new Sticker(imgProceView,
					4);
			paster.setStickerRes((LocalMarkResource) res);
			paster.setCode(add_id);
			imgProceView.addObjet(-1, paster);
			imgProceView.recordOperation(1, paster);
		default:
			break;
		}
	}

	/**
	 * 打开
	 */
	private void openTool() {
		UmengRecordEventHelp.recordEvent(this, "Mark_Tabs_Click");
		// Measuring with UNSPECIFIED gives the list height before it is shown, so the slide-in can
		// start that far below its final spot.
		int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		// measureWidth 和 measureHeight 就是我们想要的宽和高
		hListViewLayout.measure(w, h);
		int height = hListViewLayout.getMeasuredHeight();
		int width = hListViewLayout.getMeasuredWidth();

		hListViewLayout.setVisibility(View.VISIBLE);

		AnimationSet set = new AnimationSet(true);
		TranslateAnimation translate = new TranslateAnimation(0, 0, height, 0);
		translate.setDuration(300);

		AlphaAnimation alpha = new AlphaAnimation(0, 1);
		alpha.setDuration(300);
		set.addAnimation(translate);
		set.addAnimation(alpha);
		hListViewLayout.startAnimation(set);

		// The title row slides down and fades over 300ms, and is set GONE only when its animation
		// ends.
		AnimationSet set2 = new AnimationSet(true);
		set2.setDuration(300);
		TranslateAnimation translate2 = new TranslateAnimation(0, 0, 0,
				titleListView.getHeight());
		AlphaAnimation alpha2 = new AlphaAnimation(1, 0);
		set2.addAnimation(translate2);
		set2.addAnimation(alpha2);
		set2.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				titleListView.setVisibility(View.GONE);
			}
		});
		titleListView.startAnimation(set2);

	}

	/**
	 * 关闭
	 */
	private void closeTool() {
		// 工具栏
		AnimationSet set = new AnimationSet(true);
		set.setDuration(300);
		TranslateAnimation translate = new TranslateAnimation(0, 0, 0,
				hListViewLayout.getHeight());
		AlphaAnimation alpha = new AlphaAnimation(1, 0);
		set.addAnimation(translate);
		set.addAnimation(alpha);
		set.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				hListViewLayout.setVisibility(View.GONE);
			}
		});
		hListViewLayout.startAnimation(set);

		// 标题
		AnimationSet set2 = new AnimationSet(true);
		set2.setDuration(300);
		TranslateAnimation translate2 = new TranslateAnimation(0, 0,
				titleListView.getHeight(), 0);
		AlphaAnimation alpha2 = new AlphaAnimation(0, 1);
		set2.addAnimation(translate2);
		set2.addAnimation(alpha2);
		set2.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				titleListView.setVisibility(View.VISIBLE);
			}
		});
		titleListView.startAnimation(set2);
	}

	/**
	 * Rebuilds CacheData.localTagResource from adapter positions 1 onward, skipping the store
	 * entry, and builds a comma-separated id string such as "12,15,3". Logged-in and synced users
	 * write to the cloud tag table; everyone else writes to the local one.
	 */
	private void saveTagRecord(boolean isPostServer) {
		StringBuffer sbf2 = new StringBuffer();
		CacheData.localTagResource.clear();
		for (int i = 1; i < tagAdapter.getCount(); i++) {
			TagResource item = (TagResource) tagAdapter.getItem(i);
			LogUtils.e("" + String.valueOf(tagAdapter.getItem(i)));
			sbf2.append(item.mark_id);
			if (i < tagAdapter.getCount() - 1) {
				sbf2.append(",");
			}
			CacheData.localTagResource.add(item);
		}
		// 登陆
		if (HlgApplication.mLoginInfo != null
				&& LoginService.isSyncMarkHisSuccess()) {
			DBHelp.deleteAll(this, CloundTagResource.class);
			DBHelp.saveAll(this, CacheData.localTagResource);
			if (isPostServer) {
				LogUtils.e("" + sbf2);
				MarkHistoryRecord.postMarkHistory("tag", sbf2.toString());
			}
		} else {
			DBHelp.deleteAll(this, TagResource.class);
			DBHelp.saveAll(this, CacheData.localTagResource);
		}
	}

	/**
	 * Same pattern as saveTagRecord for pasters, posting the id list under "sticker" when asked.
	 */
	private void savePasterRecord(boolean isPostServer) {
		StringBuffer sbf = new StringBuffer();
		CacheData.localPasterResource.clear();
		for (int i = 1; i < pasterAdapter.getCount(); i++) {
			PasterResource item = (PasterResource) pasterAdapter.getItem(i);
			LogUtils.e("" + String.valueOf(pasterAdapter.getItem(i)));
			sbf.append(item.mark_id);
			if (i < pasterAdapter.getCount() - 1) {
				sbf.append(",");
			}
			CacheData.localPasterResource.add(item);
		}
		// 登陆
		if (HlgApplication.mLoginInfo != null
				&& LoginService.isSyncMarkHisSuccess()) {
			DBHelp.deleteAll(this, CloundPasterResource.class);
			DBHelp.saveAll(this, CacheData.localPasterResource);
			if (isPostServer) {
				LogUtils.e("" + sbf);
				MarkHistoryRecord.postMarkHistory("sticker", sbf.toString());
			}
		} else {
			DBHelp.deleteAll(this, PasterResource.class);
			DBHelp.saveAll(this, CacheData.localPasterResource);
		}
	}

	@Override
	protected void onDestroy() {
		// History is saved here with server posting on, before the adapters and lists are cleared.
		super.onDestroy();
		// 关闭时添加记录
		mStickerUtil.saveStickerRecord(mStickerData);
		saveTagRecord(true);
		savePasterRecord(true);
		tagAdapter.clear();
		stickerAdapter.clear();
		twoDimensionCodeAdapter.clear();
		pasterAdapter.clear();

		mTagData.clear();
		mStickerData.clear();
		mTwoDimensionCodeData.clear();
		stickerTerceptPosition.clear();
		stickerTerceptPosition = null;
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Ignores back while the composing dialog shows. Otherwise it asks before leaving when the
	 * current page holds more than one object, and finishes directly when it holds one or none.
	 */
	private void prcocessExit() {
		if (loadingDialog != null && loadingDialog.isShowing() && loadingDialog.getText().equals("合成中...")) {
		} else {
			CacheData.batchMakeData.clear();
			if (mCurrentPageView != null) {
				ImageProceView imageProceview = (ImageProceView) mCurrentPageView.findViewById(R.id.image_proce_view);
				if (imageProceview.getObjList().size() > 1) {
					showExit();
				} else {
					finish();
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		prcocessExit();
	}

	private void showExit() {
		final ImageProcessExitDialog exitDialog = new ImageProcessExitDialog(
				this, R.style.Translucent_NoTitle);
		exitDialog.setListen(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		}, null);
		exitDialog.show();
	}

	/**
	 * Branches on the clicked view's R.id; any other id does nothing.
	 */
	@OnClick({ 2131099745, 2131099746, 2131099750, 2131099753,
			2131099736, 2131099744 })
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_batch) {
			mBtnbatch.setBackgroundResource(R.drawable.btn_bat_pressed);
			mBtnSingle.setBackgroundResource(R.drawable.btn_single_normal);
			proce_mode = 8;
			Toastor.showSingletonToast(BatchEditActivity.this,
					"已切换到批量处理模式");
		} else if (id == R.id.btn_single) {
			mBtnbatch.setBackgroundResource(R.drawable.btn_bat_normal);
			mBtnSingle.setBackgroundResource(R.drawable.btn_single_pressed);
			// Switching to single mode shows the single guide once, until "hasSingleGuide" is set,
			// and otherwise a toast.
			proce_mode = 9;
			if (!PreferencesUtil.getBoolean(getApplicationContext(),
					"hasSingleGuide")) {
				startActivity(new Intent(this, GuideActivity.class).putExtra(
						"isShowSingleGuide", true));
			} else {
				Toastor.showSingletonToast(BatchEditActivity.this,
						"已切换到单图处理模式");
			}
		} else if (id == R.id.exit) {
			closeTool();
		} else if (id == R.id.back) {
			prcocessExit();
		} else if (id == R.id.save) {
			// add_id starts at 1 and each addObject raises it, so 1 means nothing has been added
			// yet.
			if (add_id == 1) {
				Toastor.showSingletonToast(BatchEditActivity.this,
						"至少添加一个素材");
			} else {
				closeTextEdit();
				// An empty batchMakeData means edits have happened since the last export, so
				// images are rebuilt on a background thread; otherwise the earlier export is
				// reused and the preview opens at once.
				if (CacheData.batchMakeData.size() == 0) {
					if (mCurrentPageView != null) {
						ImageProceView imageProceView = (ImageProceView) mCurrentPageView
								.findViewById(R.id.image_proce_view);
						imageProceView.selectFocus(-1, -1);
					}
					showLoading("合成中...");
					new Thread(new Runnable() {
						@Override
						public void run() {
							final boolean isSaveSuccess = batchMakeImage();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showLoadSuccess();
									startActivityForResult(
											new Intent(BatchEditActivity.this,
													BatchPreViewActivity.class)
													.putExtra(
															"isSaveSuccess",
															isSaveSuccess),
											9166);
									overridePendingTransition(
											R.anim.activity_in_bottom,
											R.anim.activity_anim_null);
								}
							});
						}
					}).start();
				} else {
					startActivityForResult(new Intent(BatchEditActivity.this,
							BatchPreViewActivity.class).putExtra(
							"isSaveSuccess", true),
							9166);
					overridePendingTransition(R.anim.activity_in_bottom,
							R.anim.activity_anim_null);
				}
			}

		}
	}

	/**
	 * Exports each page that has objects to a JPEG named "batch" plus a timestamp down to
	 * milliseconds. It stops and returns false at the first failed or throwing export, and already
	 * exported paths stay in batchMakeData.
	 */
	private boolean batchMakeImage() {
		boolean isSuccess = true;
		for (int i = 0; i < mPager.getChildCount(); i++) {
			ImageProceView imageProceView = (ImageProceView) mPager
					.getChildAt(i).findViewById(R.id.image_proce_view);
			if (imageProceView.getObjList().size() > 0) {// 只合成有作过改动的贴图
				try {
					Date date = new Date();
					SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");
					String imgPath = HlgApplication.getApp().appConfig.PATH_IMAGE_MAKE+"batch"+format.format(date)+".jpg";
					isSuccess = imageProceView.exportImage(imgPath);
					if (isSuccess) {
						scanPhoto(this, imgPath);
						CacheData.batchMakeData.add(imgPath);
					}else{
						return isSuccess;
					}
				} catch (Exception e) {
					return false;
				}
			}
		}
		return isSuccess;
	}

	/**
	 * Broadcasts a media scan for the new file so the image shows up in the device gallery.
	 */
	private static void scanPhoto(Context ctx, String imgFileName) {
		Intent mediaScanIntent = new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File file = new File(imgFileName);
		Uri contentUri = Uri.fromFile(file);
		mediaScanIntent.setData(contentUri);
		ctx.sendBroadcast(mediaScanIntent);
	}
	/**
	 * Pages are added to and removed from mPager directly, using the View-container overloads.
	 */
	class BatchPageAdapter extends PagerAdapter {

		@Override
		public void setPrimaryItem(ViewGroup container, int position,
				Object object) {
			// Runs whenever the primary page is set, updating mCurrentPageView and routing that
			// page's text edit callbacks back to this activity.
			mCurrentPageView = (View) object;
			ImageProceView imageProceView = (ImageProceView) mCurrentPageView.findViewById(R.id.image_proce_view);
			imageProceView.setOnEventListner(new ImageProceView.EventListner() {

				@Override
				public void opentTextEdit(Tag tag) {
					if (tag != null) {
						BatchEditActivity.this.opentTextEdit(tag);
					}
				}

				@Override
				public void exportImageComplete(String imagePath,
						int materialId) {
				}

				@Override
				public void closeLoadingDialog() {
				}

				@Override
				public void openloadingDialog() {
				}

				@Override
				public void closeTextEdit() {
					BatchEditActivity.this.closeTextEdit();
				}

				@Override
				public void openTextEdit(Text text) {

				}
			});
		}

		@Override
		public int getCount() {
			return selectPhoneList != null ? selectPhoneList.size() : 0;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			View pagerView = getLayoutInflater().inflate(
					R.layout.pager_item_batch, null);
			ImageProceView imageProceView = (ImageProceView) pagerView
					.findViewById(R.id.image_proce_view);
			pagerView.setTag(imageProceView);
			imageProceView.setTouchableInRect(true);
			File file = new File(selectPhoneList.get(position)
					.getImageUri());
			// A missing photo file leaves that page without a background.
			if (file.exists()) {
				imageProceView.setBackgroundUri(Uri.fromFile(file));
			}
			mPager.addView(pagerView);
			return pagerView;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			View view = (View) object;
			mPager.removeView(view);
		}

	}

	/**
	 * The dialog is built once per activity. "Yes" merges the offline watermarks after the head
	 * entry, moves them to the current user and trims the list to nine; "cancel" or dismissing
	 * marks sync as refused (2) and rewrites the offline rows with user_id 0 and type 2 from the
	 * backup.
	 */
	private void initSyncDialog(final List<UserStickerResource> bakData) {
		if (syncDialog == null) {
			View view = getLayoutInflater().inflate(R.layout.dialog_exit, null);
			view.findViewById(R.id.btn_cancle).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							CacheData.isMarkSync = 2;
							syncDialog.dismiss();
							if (bakData.size() > 0) {// 恢复离线数据
								DBHelp.delete(BatchEditActivity.this,
										UserStickerResource.class,
										WhereBuilder
												.b("user_id",
														"=", 0).and("type",
														"=", 2));
								DBHelp.saveAll(BatchEditActivity.this, bakData);
							}
						}
					});

			view.findViewById(R.id.btn_yes).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							CacheData.isMarkSync = 1;
							mStickerData.addAll(1, bakData);
							StickerSyncUtil sync = new StickerSyncUtil(
									BatchEditActivity.this);
							sync.updateStickerOwner(mStickerData);
							int total = mStickerData.size();
							if (total > 9) {
								// Removes from the end down to index 9, so for 12 entries indices
								// 11, 10 and 9 go and nine are left.
								for (int i = (total - 1); i > 8; i--) {
									stickerAdapter.outUp(i);
								}
							} else if (stickerAdapter != null) {
								stickerAdapter.notifyDataSetChanged();
							}
							syncDialog.dismiss();
						}
					});
			TextView textView = (TextView) view.findViewById(R.id.textView1);
			textView.setText("发现有制作过的素材,是否同步?");
			syncDialog = new BottomInDialog(BatchEditActivity.this, view);
			syncDialog
					.setOnDialogCancelListener(new BottomInDialog.OnDialogCancelListener() {
						@Override
						public void onCancel() {
							CacheData.isMarkSync = 2;
							if (bakData.size() > 0) {// 恢复离线数据
								DBHelp.delete(BatchEditActivity.this,
										UserStickerResource.class,
										WhereBuilder
												.b("user_id",
														"=", 0).and("type",
														"=", 2));
								DBHelp.saveAll(BatchEditActivity.this, bakData);
							}
						}
					});
		}

		syncDialog.show();
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		LoginInfo mLoginInfo = HlgApplication.mLoginInfo;
		// Runs only while sync is still undecided for a logged-in user; setting isMarkSync to -1
		// at once keeps it from running on later restarts.
		if(CacheData.isMarkSync == 0&& mLoginInfo != null){
			CacheData.isMarkSync = -1;
			List<UserStickerResource> bakData = new ArrayList<UserStickerResource>();
			// The backup leaves out index 0, the fixed head entry, so only user watermarks are
			// offered for sync.
			if (mStickerData.size() > 0) {// 备份
				bakData.addAll(mStickerData);
				bakData.remove(0);
			}
			mStickerData.clear();
			// 获取数据
			mStickerData.addAll(mStickerUtil.getStickerData());
			// 判断未登录状态是否制作过贴纸、水印
			List<UserStickerResource> listUserMark = mStickerUtil.findStickerByUserId(0);
			if (listUserMark.size() > 0) {
				initSyncDialog(bakData);
			}
			if (stickerAdapter != null) {
				stickerAdapter.notifyDataSetChanged();
			}
			
		}
	}
	
	/**
	 * A new watermark of type 2 is put after the head entry and on the pages, and the list is
	 * trimmed to nine. It is tagged with the user id and sent to the server only when logged in
	 * and online, and is always saved to the local database.
	 */
	private void addSticker(String path , int mark_id){
		UserStickerResource res = new UserStickerResource(path,
				2);
		res.setMark_id(mark_id);
		mStickerData.add(1, res);

		addObject(res);
		int size = mStickerData.size();
		if (size > 9) {
			stickerAdapter.outUp(size - 1);
		} else {
			stickerAdapter.notifyDataSetChanged();
		}
		// 发送到线上
		if (HlgApplication.mLoginInfo != null) {
			res.setUser_id(HlgApplication.mLoginInfo.getUser_id());
			if (NetWorkUtils.isNetworkAvailable(this)) {//同步
				StickerSyncUtil sync = new StickerSyncUtil(
					BatchEditActivity.this);
				sync.addStickerMark(res);
			}
		}

		// 保存到本地数据库
		DBHelp.save(this, res);
	}
}
