/*
 * Hosts a photo-annotation screen: it asks the user to pick an image, shows it in an
 * ImageProceView, and offers tool tabs (tag, watermark, QR code, paster, text, scrawl, arrow)
 * whose items are added onto that image. A tab click swaps the adapter on one shared DragHListView
 * and sets the view's add state. An item click either starts a store or creator activity, whose
 * result returns through onActivityResult, or passes through MarkBuyRecord.markBuy before the view
 * adds it. The per-tool lists are seeded from CacheData in onCreate, changed by the add methods,
 * and written back to CacheData and the database by the save methods, on adapter changes and again
 * in onDestroy. An inline editor for tag text, opened from the view's listener or an EventBus
 * event, keeps a capped list of recent words.
 */
package com.evrinia.daydaytobusiness.context;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.evrinia.daydaytobusiness.CacheData;
import com.evrinia.daydaytobusiness.DBHelp;
import com.evrinia.daydaytobusiness.HlgApplication;
import com.evrinia.daydaytobusiness.MarkBuyRecord;
import com.evrinia.daydaytobusiness.MarkHistoryRecord;
import com.evrinia.daydaytobusiness.PreferencesHelp;
import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.UmengRecordEventHelp;
import com.evrinia.daydaytobusiness.adapter.ArrowsToolAdapter;
import com.evrinia.daydaytobusiness.adapter.BaseAdapter;
import com.evrinia.daydaytobusiness.adapter.CommonExpressionsAdapter;
import com.evrinia.daydaytobusiness.adapter.MarkToolAdapter;
import com.evrinia.daydaytobusiness.adapter.ScrawlToolAdapter;
import com.evrinia.daydaytobusiness.adapter.StickerToolAdapter;
import com.evrinia.daydaytobusiness.adapter.TextToolAdapter;
import com.evrinia.daydaytobusiness.adapter.TitleAdapter;
import com.evrinia.daydaytobusiness.context.base.BaseActivity;
import com.evrinia.daydaytobusiness.event.BaseEvent;
import com.evrinia.daydaytobusiness.event.ImageProceViewEvent;
import com.evrinia.daydaytobusiness.event.LoginEvent;
import com.evrinia.daydaytobusiness.event.PopWindowEvent;
import com.evrinia.daydaytobusiness.http.NetWorkBroadcast;
import com.evrinia.daydaytobusiness.http.PhoneClient;
import com.evrinia.daydaytobusiness.login.activity.LoginService;
import com.evrinia.daydaytobusiness.modle.ArrowsResource;
import com.evrinia.daydaytobusiness.modle.ArrowsResourceList;
import com.evrinia.daydaytobusiness.modle.CloundPasterResource;
import com.evrinia.daydaytobusiness.modle.CloundTagResource;
import com.evrinia.daydaytobusiness.modle.LocalMarkResource;
import com.evrinia.daydaytobusiness.modle.LoginInfo;
import com.evrinia.daydaytobusiness.modle.PasterResource;
import com.evrinia.daydaytobusiness.modle.Resource;
import com.evrinia.daydaytobusiness.modle.ScrawlResource;
import com.evrinia.daydaytobusiness.modle.StickerResource;
import com.evrinia.daydaytobusiness.modle.TagResource;
import com.evrinia.daydaytobusiness.modle.TextResource;
import com.evrinia.daydaytobusiness.modle.TitleResource;
import com.evrinia.daydaytobusiness.modle.datamodle.DataArrowResource;
import com.evrinia.daydaytobusiness.modle.datamodle.UserStickerResource;
import com.evrinia.daydaytobusiness.modle.datamodle.UserTextResource;
import com.evrinia.daydaytobusiness.parts.Tag;
import com.evrinia.daydaytobusiness.parts.Text;
import com.evrinia.daydaytobusiness.util.BottomInDialog;
import com.evrinia.daydaytobusiness.util.ImageUtils;
import com.evrinia.daydaytobusiness.util.NetWorkUtils;
import com.evrinia.daydaytobusiness.util.StickerSyncUtil;
import com.evrinia.daydaytobusiness.util.Util;
import com.evrinia.daydaytobusiness.view.DragHListView;
import com.evrinia.daydaytobusiness.view.HListView;
import com.evrinia.daydaytobusiness.view.ImageProceView;
import com.evrinia.daydaytobusiness.view.ImageProcessExitDialog;
import com.evrinia.daydaytobusiness.view.LoadingDialog;
import com.evrinia.daydaytobusiness.view.TextEditDialog;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import de.greenrobot.event.EventBus;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 图片处理界面
 * 
 */
@ContentView(R.layout.activity_image_proce)
@SuppressLint("NewApi")
public class ImageProceActivity extends BaseActivity {

	/**
	 * Editing surface holding the picked image and every added object; the activity hands it
	 * resources through addBaseObject and reads its add state and object list.
	 */
	@ViewInject(R.id.image_proce_view)
	private ImageProceView imageProceview;

	/**
	 * Strip of recent words shown under the inline tag editor; its adapter is built lazily in
	 * initcommonExpressions.
	 */
	@ViewInject(R.id.common_expressions)
	private HListView commonExpressions;

	/**
	 * Rebuilt only when initcommonExpressions loads a word list for the first time, so it always
	 * wraps whichever of the two word lists was loaded last.
	 */
	CommonExpressionsAdapter commonExpressionsAdapter;
	@ViewInject(R.id.text_edit_layout)
	private View textEditLayout;
	@ViewInject(R.id.text_edit)
	private EditText textEdit;
	/**
	 * One strip serves every tool tab; titleOnClick swaps in the chosen adapter, so the single
	 * item-click listener set in onCreate must handle every resource type.
	 */
	@ViewInject(R.id.tool_list_view)
	private DragHListView hListView;
	/**
	 * Container of the tool strip; starts hidden and is slid in and out by openTool and closeTool.
	 */
	@ViewInject(R.id.hlist_layout)
	private View hListViewLayout;
	/*
	 * 标题栏适配器
	 */
	private TitleAdapter titleAdapter;

	/*
	 * 表情适配器
	 */
	private StickerToolAdapter stickerAdapter;
	/*
	 * 二维码适配器
	 */
	private MarkToolAdapter twoDimensionCodeAdapter;
	/*
	 * 贴图适配器
	 */
	private MarkToolAdapter pasterAdapter;
	/*
	 * 涂鸦适配器
	 */
	private ScrawlToolAdapter scrawlAdapter;
	/*
	 * 箭头适配器
	 */
	private ArrowsToolAdapter arrowsAdapter;
	/*
	 * 标签适配器
	 */
	private MarkToolAdapter tagAdapter;
	/*
	 * 文字适配器
	 */
	private TextToolAdapter textAdapter;

	/**
	 * Caps on recent items per strip. Index 0 of each strip is a store or create entry, so the add
	 * methods trim to cap + 1 entries; TEXT_MAX_COUNT also caps the recent-words lists in
	 * closeTextEdit.
	 */
	private final int TDC_MAX_COUNT = 8;// 二维码最大数量
	private final int PASTER_MAX_COUNT = 8;// 贴图最大数量
	private final int TAG_MAX_COUNT = 8;// 标签最大数量
	private final int TEXT_MAX_COUNT = 8;// 文字最大数量
	@ViewInject(R.id.back)
	private ImageView back;

	@ViewInject(R.id.exit)
	private ImageView exit;
	@ViewInject(R.id.title_listview)
	private HListView titleListView;
	@ViewInject(R.id.repeal)
	private ImageView repeal;
	@ViewInject(R.id.share)
	private ImageView share;

	/**
	 * Recent words, newest first: cloundWords is used while a user is logged in and commonmWords
	 * otherwise; each stays null until initcommonExpressions loads it from preferences.
	 */
	private List<String> cloundWords;
	private List<String> commonmWords;

	/**
	 * Tab entries in display order; each entry's drawable id is the key titleOnClick switches on.
	 */
	private List<TitleResource> mTitleData = new ArrayList<TitleResource>();
	/**
	 * Data lists handed to the adapters in initAdapter; the code edits these lists directly and
	 * then notifies the matching adapter.
	 */
	private List<LocalMarkResource> mTagData = new ArrayList<LocalMarkResource>();
	private List<UserStickerResource> mStickerData = new ArrayList<UserStickerResource>();
	private List<LocalMarkResource> mTwoDimensionCodeData = new ArrayList<LocalMarkResource>();
	private List<LocalMarkResource> mPasterData = new ArrayList<LocalMarkResource>();
	private List<ScrawlResource> mScrawlData = new ArrayList<ScrawlResource>();
	private List<ArrowsResource> mArrowsData = new ArrayList<ArrowsResource>();
	private List<TextResource> mTextData = new ArrayList<TextResource>();
	/**
	 * Created on first use in openloadingDialog and reused afterwards.
	 */
	private LoadingDialog loadingDialog;
	private Uri sourceUri;
	/**
	 * The watcher currently attached to textEdit; it is removed before a new one is added and on
	 * close, so at most one watcher writes into a tag.
	 */
	private TextWatcher textEditTextWatcher;
	@ViewInject(R.id.cancle)
	private ImageView cancelTextEdit;
	/**
	 * Holds the single position 0; it is passed to the strip for the watermark, paster, QR and
	 * text tabs, and cleared and nulled in onDestroy.
	 */
	private List<Integer> stickerTerceptPosition; // 表情截取的位置
	/**
	 * Main-thread handler used only for the delayed default selection in initAdapterSelect.
	 */
	private Handler mHandler = new Handler();
	private StickerCommonUtil mStickerUtil; // 表情工具类
	/**
	 * Incremented each time onRepeal returns false; reported as an analytics parameter in
	 * onDestroy.
	 */
	private int repealTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fills the @ViewInject fields and binds the @OnClick handler; every view access below
		// depends on this running first.
		ViewUtils.inject(this);
		// Subscribes onEventMainThread; paired with the unregister at the end of onDestroy.
		EventBus.getDefault().register(this);
		mTitleData.add(new TitleResource("标签", R.drawable.ic_tag));
		mTitleData.add(new TitleResource("水印", R.drawable.ic_sticker));
		mTitleData.add(new TitleResource("二维码", R.drawable.two_dimensional_code));
		mTitleData.add(new TitleResource("贴图", R.drawable.ic_paster));
		mTitleData.add(new TitleResource("文字", R.drawable.ic_text));
		mTitleData.add(new TitleResource("涂鸦", R.drawable.ic_scrawl));
		mTitleData.add(new TitleResource("箭头", R.drawable.ic_arrow));

		// Seeds the per-tool lists before initAdapter builds adapters over them.
		initResourceData();
		initAdapter();
		titleListView.setAdapter(titleAdapter);
		titleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Routes by the tab's drawable id rather than its position, so reordering
				// mTitleData does not change what each tab does.
				titleOnClick(mTitleData.get(position).drawable_id);
			}
		});
		// Entries whose type marks a store or creator start another activity with a request code
		// that onActivityResult handles; everything else goes to processSelect. For example,
		// tapping the tag strip's first entry (type 7) starts TagStoreActivity with code 9168, and
		// the chosen tag comes back through addTag.
		hListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (parent.getAdapter().getItem(position) instanceof LocalMarkResource || parent.getAdapter().getItem(position) instanceof TextResource) {
					LocalMarkResource res = (LocalMarkResource) parent.getAdapter().getItem(position);
					if (res.type == 7) {
						Intent intent = new Intent(ImageProceActivity.this, TagStoreActivity.class);
						Util.skipIntentForResult(ImageProceActivity.this, intent, 9168);
					}
					else if (res.type == 1) // 制作表情
					{
						// The sticker creator needs the current background uri; if no image is
						// loaded yet the tap does nothing.
						Uri uri = imageProceview.background.getUri();
						if (uri != null)
						{
							Intent intent = new Intent(ImageProceActivity.this, StickerChooseStyleActivity.class);
							intent.putExtra("bgUri", uri.toString());
							ImageProceActivity.this.startActivityForResult(intent, 9163);

						}
					}
					else if (res.type == 3) {
						Intent intent = new Intent(ImageProceActivity.this, CropImageActivity.class);
						Util.skipIntentForResult(ImageProceActivity.this, intent, 9165);
					}
					else if (res.type == 5) {
						Intent intent = new Intent(ImageProceActivity.this, PasterStoreActivity.class);
						Util.skipIntentForResult(ImageProceActivity.this, intent, 9167);
					}
					else if (res.type == 9) {
						Intent intent = new Intent(ImageProceActivity.this, TextStoreActivity.class);
						Util.skipIntentForResult(ImageProceActivity.this, intent, 9169);
					}
					else {
						processSelect((BaseAdapter) parent.getAdapter(), position);
					}
				}
				else {
					processSelect((BaseAdapter) parent.getAdapter(), position);
				}
			}
		});
		// The tool strip stays hidden until a tab is opened through openTool.
		hListViewLayout.setVisibility(View.GONE);
		// Opens the picker at once; cancelling it finishes this screen in onActivityResult.
		pickImage();
		requestData();

		// Bridges ImageProceView callbacks to this activity: tag text editing, the text dialog,
		// the loading dialog, and the export result, which closes the dialog and opens the share
		// screen with the saved path.
		imageProceview.setOnEventListner(new ImageProceView.EventListner() {

			@Override
			public void opentTextEdit(Tag tag) {
				ImageProceActivity.this.opentTextEdit(tag);
			}

			@Override
			public void exportImageComplete(String path, int materialId) {
				ImageProceActivity.this.closeLoadingDialog();
				ImageProceActivity.this.openImageShare(path);
			}

			@Override
			public void closeTextEdit() {
				ImageProceActivity.this.closeTextEdit();

			}

			@Override
			public void closeLoadingDialog() {
				ImageProceActivity.this.closeLoadingDialog();
			}

			@Override
			public void openloadingDialog() {
				ImageProceActivity.this.openloadingDialog();
			}

			@Override
			public void openTextEdit(Text text) {
				openTextEditDialog(text);
			}
		});
		// Runs last so the default scrawl and arrow picks are made after the adapters and view
		// listener are set.
		initAdapterSelect();
	}

	/**
	 * Builds one adapter per tool over its list. The tag and paster adapters get observers, so
	 * every notifyDataSetChanged on them rewrites CacheData and the database through saveTagRecord
	 * or savePasterRecord without posting to the server; posting happens only from onDestroy.
	 */
	private void initAdapter() {

		titleAdapter = new TitleAdapter(this, mTitleData);
		stickerAdapter = new StickerToolAdapter(this, mStickerData);
		tagAdapter = new MarkToolAdapter(this, mTagData);
		twoDimensionCodeAdapter = new MarkToolAdapter(this, mTwoDimensionCodeData);
		pasterAdapter = new MarkToolAdapter(this, mPasterData);
		arrowsAdapter = new ArrowsToolAdapter(this, mArrowsData);
		scrawlAdapter = new ScrawlToolAdapter(this, mScrawlData);
		textAdapter = new TextToolAdapter(this, mTextData);
		tagAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
				saveTagRecord(false);
			}
		});
		pasterAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
				savePasterRecord(false);
			}
		});

	}

	/**
	 * Fills each tool list: index 0 is a fixed action entry (tag store type 7, paster store type
	 * 5, QR creator type 3, text library type 9), followed by recent items from CacheData.
	 * Stickers come from StickerCommonUtil, scrawl entries are copied as-is, and arrows start as
	 * placeholders.
	 */
	private void initResourceData() {
		mStickerUtil = new StickerCommonUtil(this);

		stickerTerceptPosition = new ArrayList<Integer>();
		stickerTerceptPosition.add(0);
		mStickerData.clear();
		mStickerData.addAll(mStickerUtil.getStickerData());
		// 检查用户是否登录，同步用户模板信息
		LoginInfo mLoginInfo = HlgApplication.mLoginInfo;
		// isMarkSync 0 with a login means the sync question is still open; the dialog sets it to 1
		// or 2, and onRestart sets -1 before asking again.
		if (CacheData.isMarkSync == 0 && mLoginInfo != null) {
			List<UserStickerResource> listUserMark = mStickerUtil.findStickerByUserId(0);
			if (listUserMark.size() > 0) {
				initSyncDialog(listUserMark);
			}
		}
		mTwoDimensionCodeData.clear();
		mTwoDimensionCodeData.add(new LocalMarkResource(R.drawable.ic_create_tdc, 3));
		mTwoDimensionCodeData.addAll(CacheData.localTDCResource);

		mTagData.clear();
		mTagData.add(new LocalMarkResource(R.drawable.ic_tag_store, 7));
		// subList(0, min(8, size)) adds at most the first eight cached tags; with an empty cache
		// only the store entry remains.
		mTagData.addAll(CacheData.localTagResource.subList(0, Math.min(TAG_MAX_COUNT, CacheData.localTagResource.size())));
		mPasterData.clear();

		mPasterData.add(new LocalMarkResource(R.drawable.ic_paster_store, 5));
		mPasterData.addAll(CacheData.localPasterResource.subList(0, Math.min(PASTER_MAX_COUNT, CacheData.localPasterResource.size())));

		mScrawlData.clear();
		mScrawlData.addAll(CacheData.scrawlData);

		mArrowsData.clear();
		// Five default arrow entries fill the strip until requestData replaces the list from the
		// network or the database.
		mArrowsData.add(new ArrowsResource());
		mArrowsData.add(new ArrowsResource());
		mArrowsData.add(new ArrowsResource());
		mArrowsData.add(new ArrowsResource());
		mArrowsData.add(new ArrowsResource());

		mTextData.clear();
		mTextData.add(new TextResource(R.drawable.ic_text_library, 9));
		mTextData.addAll(CacheData.localTextResource);

	}

	/**
	 * After 200 ms, selects the first scrawl and the first arrow item so the view starts with
	 * defaults. The add state is set to 7 and then 5 around each call, states in which
	 * exchangePosition skips reordering, and is reset to 0 at the end.
	 */
	private void initAdapterSelect() {
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {

				imageProceview.setAddState(7);
				// 默认涂鸦中选择第一项
				processSelect(scrawlAdapter, 0);
				imageProceview.setAddState(5);
				// 默认箭头中选择第一项
				processSelect(arrowsAdapter, 0);
				imageProceview.setAddState(0);
			}
		}, 200);
	}

	/**
	 * Ignores positions past the end. Otherwise marks the item selected and asks
	 * MarkBuyRecord.markBuy for it; only on success is the pick recorded for analytics, added to
	 * the view, the undo button enabled, and the item moved to index 1, right after the action
	 * entry. Failure leaves only the selection changed.
	 */
	private void processSelect(BaseAdapter adapter, int position) {
		if (position < adapter.getCount()) {
			final Resource res = (Resource) adapter.getItem(position);
			adapter.setCurrentSelect(position);
			MarkBuyRecord.markBuy(this, res, new MarkBuyRecord.MarkBuyListen() {

				@Override
				public void requestSuccess(Resource res) {
					uMengBugSuccess(res);
					imageProceview.addBaseObject(res);
					// The repeal button's view tag serves as a flag: null means it shows the empty
					// icon; the repeal click clears it again when onRepeal returns false.
					if (repeal.getTag() == null) {
						repeal.setImageResource(R.drawable.ic_repeal_has);
						repeal.setTag(true);
					}
					// 将选中项移到列表第二位
					exchangePosition((BaseAdapter) adapter, position, 1);
				}

				@Override
				public void requestFailure() {
				}
			});
		}
	}

	/**
	 * Skips reordering in add states 7 and 5, which titleOnClick sets for the scrawl and arrow
	 * tabs, so those strips keep a fixed order.
	 */
	private void exchangePosition(BaseAdapter adapter, int from, int to) {
		int addState = imageProceview.getAddState();
		if (addState != 7 && addState != 5) {
			adapter.exchangePosition(from, to);
		}
	}

	/**
	 * Records an analytics event only for tag and sticker resources, keyed by mark id; other types
	 * record nothing.
	 */
	private void uMengBugSuccess(Resource res) {
		if (res instanceof TagResource) {
			UmengRecordEventHelp.recordEvent(this, "Buy_Label_Success", "tag_" + res.mark_id);
		}
		else if (res instanceof StickerResource) {
			UmengRecordEventHelp.recordEvent(this, "Buy_Watermark_Pop_Count", "sticker_" + res.mark_id);
		}

	}

	/**
	 * Loads the arrow list. With network type -1 it uses the cached JSON row from the database, if
	 * any, and returns. Online it requests the list: success replaces the strip data and stores
	 * the JSON, while failure falls back to the cached row.
	 */
	private void requestData() {
		final DataArrowResource oldDataArrow = DBHelp.findFirst(this, DataArrowResource.class);
		if (NetWorkBroadcast.CURRENT_NETWORK_TYPE == -1) {
			if (oldDataArrow != null) {
				Gson gson = new Gson();
				ArrowsResourceList list = gson.fromJson(oldDataArrow.data_gson, ArrowsResourceList.class);
				mArrowsData.clear();
				mArrowsData.addAll(list.data);
			}
			return;
		}
		// 下载箭头资源
		PhoneClient.GetRequestTools("arrow", 0, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Gson gson = new Gson();
				ArrowsResourceList list = gson.fromJson(responseInfo.result, ArrowsResourceList.class);
				mArrowsData.clear();
				mArrowsData.addAll(list.data);
				arrowsAdapter.notifyDataSetChanged();
				DataArrowResource newDataArrow = new DataArrowResource();
				newDataArrow.timestamp = list.timestamp;
				newDataArrow.data_gson = responseInfo.result;
				// An existing row is overwritten only when the fetched timestamp is newer; with a
				// stored 100 and a fetched 120 it is updated, with a fetched 100 it stays. A
				// missing row is always saved fresh.
				if (oldDataArrow != null && oldDataArrow.timestamp < newDataArrow.timestamp) {
					oldDataArrow.timestamp = newDataArrow.timestamp;
					oldDataArrow.data_gson = newDataArrow.data_gson;
					DBHelp.saveOrUpdate(ImageProceActivity.this, oldDataArrow);
				}
				else if (oldDataArrow == null) {
					DBHelp.save(ImageProceActivity.this, newDataArrow);
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (oldDataArrow == null) {
					return;
				}
				Gson gson = new Gson();
				ArrowsResourceList list = gson.fromJson(oldDataArrow.data_gson, ArrowsResourceList.class);
				mArrowsData.clear();
				mArrowsData.addAll(list.data);
			}
		});
	}

	/**
	 * Picks the word list by login state and loads it from preferences only the first time that
	 * list is needed, so later calls reuse the in-memory list and its adapter.
	 */
	private void initcommonExpressions() {
		if (HlgApplication.mLoginInfo == null) {

			if (commonmWords == null) {
				commonmWords = PreferencesHelp.getCommonWords(this);
				commonExpressionsAdapter = new CommonExpressionsAdapter(this, commonmWords);
			}
		}
		else {
			if (cloundWords == null) {
				cloundWords = PreferencesHelp.getCloundWords(this);
				commonExpressionsAdapter = new CommonExpressionsAdapter(this, cloundWords);
			}
		}
		commonExpressions.setAdapter(commonExpressionsAdapter);
		commonExpressions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tag was stored on textEditLayout by opentTextEdit, which runs before any
				// word in this strip can be tapped; setting its text updates the tag directly.
				Tag tag = (Tag) (textEditLayout.getTag());
				tag.setText((String) parent.getAdapter().getItem(position));
			}
		});
	}

	private void loadMeditUri(Uri uri) {
		// Kept as the source image; the view receives the same uri as its background.
		sourceUri = uri;

		imageProceview.setBackgroundUri(sourceUri);

	}

	@SuppressLint("NewApi")
	private void pickImage() {
		// Result arrives in onActivityResult under request code 9162.
		Util.pickImageIntent(this, 9162);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {

		// Request code 4097 goes to the login dialog held by MarkBuyRecord only while that dialog
		// exists; otherwise it falls through the other codes unmatched.
		if (MarkBuyRecord.mNewLoginDialog != null && requestCode == 4097) {
			MarkBuyRecord.mNewLoginDialog.setActivityResult(requestCode, resultCode, result);
		}

		else if (requestCode == 9162) {
			// The picked image's uri becomes the background; a cancelled pick finishes the
			// activity, since the screen has nothing to edit.
			if (resultCode == RESULT_OK && result != null) {
				loadMeditUri(result.getData());
			}
			else if (resultCode == RESULT_CANCELED) {
				finish();
			}
		}
		else if (requestCode == 9163) {
			if (result != null) {
				// RESULT_OK brings a finished sticker path from the creator; result code 10 brings
				// a source uri, which createSticker turns into a sticker here.
				if (resultCode == RESULT_OK) {
					String imagePath = result.getStringExtra("imagePath");
					int mark_id = result.getIntExtra("mark_id", 0);
					addSticker(imagePath, mark_id);
				}
				else if (resultCode == 10) {
					createSticker(result.getData());
				}
			}
		}
		else if (requestCode == 9165) {
			if (resultCode == RESULT_OK && result != null) {
				String filePath = result.getStringExtra("file_path");
				addTDCode(filePath);
			}
		}
		else if (requestCode == 9168) {
			if (resultCode == RESULT_OK && result != null) {
				// Store results are retyped (8 for tags, 6 for pasters) and given their effect
				// image as path; contains uses the resource's equals, so one already in the strip
				// is not added again.
				TagResource tagRes = (TagResource) result.getSerializableExtra("tag_resource");
				tagRes.setType(8);
				tagRes.setPath(tagRes.effect);
				if (!mTagData.contains(tagRes)) {
					addTag(tagRes);
				}
			}
		}

		else if (requestCode == 9167) {
			if (resultCode == RESULT_OK && result != null) {
				PasterResource res = (PasterResource) result.getSerializableExtra("paster_resource");
				res.setPath(res.getEffect());
				res.setType(6);
				if (!mPasterData.contains(res))
				{
					addPaster(res);
				}
			}
		}
		else if (requestCode == 9169) {
			if (resultCode == RESULT_OK && result != null) {
				// -1 is the default when no index was returned; otherwise it indexes
				// CacheData.localTextResource.
				int position = result.getIntExtra("text_resource", -1);
				if (position != -1) {
					TextResource textRes = CacheData.localTextResource.get(position);
					addText(textRes);
				}
			}
		}

	}

	/**
	 * Draws the source image into a square bitmap whose side is R.dimen.x185, scaled so its longer
	 * side fits and centred along the shorter one, then saves it as PNG on a worker thread. For a
	 * 400x200 source and a side of 185, the shift of (0, 100) scaled by 0.4625 places a 185x92.5
	 * image at y 46.25, centred vertically.
	 */
	private void createSticker(final Uri uri) {

		Bitmap bitmap = ImageUtils.getBitmapFromUri(this, uri);
		float dimension = getResources().getDimension(R.dimen.x185);
		final Bitmap canvasBitmap = Bitmap.createBitmap((int) dimension, (int) dimension, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(canvasBitmap);
		RectF rect = new RectF(0, 0, dimension, dimension);
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setColor(Color.TRANSPARENT);
		canvas.drawRect(rect, paint);
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float radio;
		Matrix matrix = new Matrix();
		if (width > height) {
			matrix.postTranslate(0, (width - height) / 2);
			radio = dimension / width;
		}
		else {
			int x = (height - width) / 2;
			matrix.postTranslate(x, 0);
			radio = dimension / height;
		}
		// Applied after the translate, so the centring offset is scaled too and ends in canvas
		// pixels.
		matrix.postScale(radio, radio);
		canvas.drawBitmap(bitmap, matrix, null);
		// Encoding and writing the file happen off the UI thread; completeStickerMake posts the
		// result back.
		new Thread(new Runnable() {

			@Override
			public void run() {
				final String imagePath = saveStickerImage(canvasBitmap);
				completeStickerMake(imagePath);
			}
		}).start();
	}

	/**
	 * Returns to the UI thread to close the loading dialog and add the sticker; when saving failed
	 * (null path) it only closes the dialog.
	 */
	private void completeStickerMake(final String imagePath) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				closeLoadingDialog();
				if (imagePath != null) {
					addSticker(imagePath, 0);
				}
			}
		});
	}

	/**
	 * Saves a mutable ARGB copy as PNG in the sticker folder and returns its path, or null if
	 * writing throws.
	 */
	private String saveStickerImage(Bitmap drawingCache) {
		Bitmap tempSource = drawingCache.copy(Bitmap.Config.ARGB_8888, true);
		try {
			final String imagePath = ImageUtils.saveToFile(HlgApplication.getApp().appConfig.PATH_IMAGE_STICKER, true, tempSource, Bitmap.CompressFormat.PNG);
			tempSource.recycle();
			System.gc();
			return imagePath;
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Each new sticker is stored with type 2 and inserted at index 1, behind the action entry.
	 * With more than 9 entries the last is pushed out through outUp, else the adapter is
	 * refreshed. It is then placed on the image; a logged-in user's sticker gets the user id and,
	 * when online, is uploaded through StickerSyncUtil, and it is saved to the database either
	 * way.
	 */
	private void addSticker(String path, int mark_id) {
		UserStickerResource res;
		// 所有添加的都按模板处理
		res = new UserStickerResource(path, 2);

		mStickerData.add(1, res);

		int size = mStickerData.size();

		if (size > 9)
		{
			stickerAdapter.outUp(size - 1);
		}
		else {
			stickerAdapter.notifyDataSetChanged();
		}
		imageProceview.addBaseObject(res);
		if (HlgApplication.mLoginInfo != null) {
			res.setUser_id(Integer.valueOf(HlgApplication.mLoginInfo.getUser_id()));
			if (NetWorkUtils.isNetworkAvailable(this)) {
				StickerSyncUtil sync = new StickerSyncUtil(this);
				sync.addStickerMark(res);
			}
		}
		DBHelp.save(this, res);
	}

	/**
	 * Inserts the new QR image at index 1 and trims from the end while the strip holds more than 9
	 * entries (cap 8 plus the creator entry); it also goes to the front of
	 * CacheData.localTDCResource, which is not trimmed.
	 */
	private void addTDCode(String path) {
		LocalMarkResource res = new LocalMarkResource(path, 4);
		mTwoDimensionCodeData.add(1, res);
		while (twoDimensionCodeAdapter.getDataList().size() > TDC_MAX_COUNT + 1) {
			twoDimensionCodeAdapter.outUp(mTwoDimensionCodeData.size() - 1);
		}
		twoDimensionCodeAdapter.notifyDataSetChanged();
		imageProceview.addBaseObject(res);
		CacheData.localTDCResource.add(0, res);
	}

	/**
	 * Same index-1 insert and trim as addTDCode; the notifyDataSetChanged here also runs
	 * saveTagRecord(false) through the observer from initAdapter.
	 */
	private void addTag(TagResource res) {
		mTagData.add(1, res);
		while (mTagData.size() > TAG_MAX_COUNT + 1) {
			tagAdapter.outUp(mTagData.size() - 1);
		}
		tagAdapter.notifyDataSetChanged();
		imageProceview.addBaseObject(res);

		CacheData.localTagResource.add(0, res);
	}

	/**
	 * Paster counterpart of addTag; its notifyDataSetChanged runs savePasterRecord(false) through
	 * the observer.
	 */
	private void addPaster(PasterResource res) {
		mPasterData.add(1, res);
		while (mPasterData.size() > PASTER_MAX_COUNT + 1) {
			pasterAdapter.outUp(mPasterData.size() - 1);
		}
		pasterAdapter.notifyDataSetChanged();
		imageProceview.addBaseObject(res);
		CacheData.localPasterResource.add(0, res);

	}

	/**
	 * A text already in the strip (by equals) is only placed on the image. A new one first trims
	 * the strip to 8 entries so that, after the insert at index 1, it holds at most 9; with 9
	 * entries, one is removed, then the insert brings it back to 9.
	 */
	private void addText(TextResource textRes) {

		if (!mTextData.contains(textRes)) {
			while (mTextData.size() >= TEXT_MAX_COUNT + 1) {
				textAdapter.outUp(mTextData.size() - 1);
			}
			mTextData.add(1, textRes);
			textAdapter.notifyDataSetChanged();

		}
		imageProceview.addBaseObject(textRes);
	}

	/**
	 * Opens the inline editor over a tag: drops any previous watcher, loads the recent-words
	 * strip, fills the field with the tag's text with the cursor at the end, shows the keyboard,
	 * and installs a watcher plus Done and Back handlers that close the editor. The layout is then
	 * placed at the tag's bottom edge or at half the screen height, whichever is lower.
	 */
	public void opentTextEdit(final Tag tag) {
		if (textEditTextWatcher != null) {
			textEdit.removeTextChangedListener(textEditTextWatcher);
			textEditTextWatcher = null;
		}
		initcommonExpressions();
		textEditLayout.setVisibility(View.VISIBLE);
		textEditLayout.setTag(tag);
		textEdit.setText(tag.getText());
		textEdit.setSelection(tag.getText().length());
		textEdit.requestFocus();
		textEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(textEdit, InputMethodManager.SHOW_FORCED);
		// The watcher strips the tag's placeholder on the first edit. beforeTextChanged sets
		// isdefault when the text still equals the placeholder, and onTextChanged then keeps only
		// the typed text. For example, placeholder "P" plus a typed "a" gives "Pa",
		// which becomes "a". The inner setText fires the watcher again with isdefault false, and
		// that second pass is what writes the text into the tag.
		textEditTextWatcher = new TextWatcher() {
			boolean isdefault = false;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (isdefault) {
					isdefault = false;
					String input = s.toString();
					// before == 0 means a pure insertion, so only the inserted span is kept; when
					// placeholder characters were deleted or replaced, the whole new text is kept
					// instead.
					input = before == 0 ? input.substring(start, start + count) : input;
					textEdit.setText(input);
					textEdit.setSelection(input.length());
				}
				else {
					tag.setText(String.valueOf(s));
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				System.out.println();
				if (String.valueOf(s).equals(tag.tagConfig.tagResource.placeholder)) {
					isdefault = true;
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};
		textEdit.addTextChangedListener(textEditTextWatcher);
		textEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					closeTextEdit();
					handled = true;
				}
				return handled;
			}

		});

		textEdit.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					closeTextEdit();
					handled = true;
				}
				return handled;
			}
		});
		// Half the screen height is the smallest top margin the editor gets: on a 1920-pixel
		// screen, a tag ending at 1200 puts the editor at 1200, one ending at 700 puts it at 960.
		int maxHeight = HlgApplication.getApp().getScreenHeight() / 2;
		ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(textEditLayout.getLayoutParams());
		if ((int) tag.mContentRect.bottom > maxHeight) {
			mlp.setMargins(0, (int) tag.mContentRect.bottom, mlp.width, (int) tag.mContentRect.bottom + mlp.height);
		}
		else {
			mlp.setMargins(0, maxHeight, mlp.width, mlp.height + maxHeight);
		}
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(mlp);
		textEditLayout.setLayoutParams(layoutParams);

	}

	/**
	 * Does nothing while the editor is hidden. Otherwise ends editing and deletes the tag from its
	 * parent if its text is empty, or records the text at the front of the recent-words list for
	 * the current login state, dropping the oldest when 8 are held; with 8 words, a new one
	 * removes the last and keeps the count at 8.
	 */
	public void closeTextEdit() {
		if (textEditLayout.getVisibility() != View.GONE) {
			Tag tag = (Tag) textEditLayout.getTag();
			tag.endEdit();
			if (tag.getText().length() == 0) {
				tag.getParenView().delectObjet(tag);

			}
			else {
				// Logged out, the word list is written to preferences on every close, even when
				// the word was already present.
				if (HlgApplication.mLoginInfo == null) {
					if (!commonmWords.contains(tag.getText())) {
						if (commonmWords.size() >= TEXT_MAX_COUNT) {
							commonmWords.remove(commonmWords.size() - 1);
						}
						commonmWords.add(0, tag.getText());
						commonExpressionsAdapter.notifyDataSetChanged();
					}

					PreferencesHelp.setCommonWords(this, commonmWords.subList(0, Math.min(commonmWords.size(), TEXT_MAX_COUNT)));
				}
				else {
					// Logged in, only a new word changes anything: the dropped word is deleted on
					// the server, the new one posted, and the list saved.
					if (!cloundWords.contains(tag.getText())) {
						if (cloundWords.size() >= TEXT_MAX_COUNT) {
							String removedWord = cloundWords.remove(cloundWords.size() - 1);
							MarkHistoryRecord.delCustomTagWord(this, removedWord);
						}
						cloundWords.add(0, tag.getText());
						MarkHistoryRecord.postCustomTagWord(this, cloundWords.get(0));
						commonExpressionsAdapter.notifyDataSetChanged();
						PreferencesHelp.setCloundWords(this, cloundWords.subList(0, Math.min(cloundWords.size(), TEXT_MAX_COUNT)));

					}

				}
			}
			// Hides the editor and detaches its watcher so later text changes no longer reach the
			// tag, then hides the keyboard.
			textEditLayout.setVisibility(View.GONE);
			textEdit.removeTextChangedListener(textEditTextWatcher);
			textEditTextWatcher = null;
			final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(textEdit.getWindowToken(), 0);
		}
	}

	/**
	 * Hands the Text to the dialog screen through a static field, then starts that screen.
	 */
	public void openTextEditDialog(Text text) {
		TextEditDialog.textResource = text;
		Util.skipIntent(this, TextEditDialog.class);
	}

	/**
	 * Persists before clearing, since the save methods read the adapters and lists: tag and paster
	 * records are posted to the server, the text list and sticker list are stored, and only then
	 * are the view, adapters and lists cleared, the undo count reported, and EventBus
	 * unregistered.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		saveTagRecord(true);
		savePasterRecord(true);
		saveTextData();
		mStickerUtil.saveStickerRecord(mStickerData);
		imageProceview.clear();
		tagAdapter.clear();
		stickerAdapter.clear();
		twoDimensionCodeAdapter.clear();
		pasterAdapter.clear();
		scrawlAdapter.clear();
		arrowsAdapter.onClear();

		mTagData.clear();
		mStickerData.clear();
		mTwoDimensionCodeData.clear();
		mPasterData.clear();
		mScrawlData.clear();
		mArrowsData.clear();
		stickerTerceptPosition.clear();
		stickerTerceptPosition = null;

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("repealTime", "" + repealTime);
		UmengRecordEventHelp.recordEventWithParameter(this, "Tool_Ctrl_Z_Use_Number", map);
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Rebuilds CacheData.localTagResource from strip entries 1 onward, skipping the store entry,
	 * and joins their mark ids with commas, e.g. ids 12, 7 and 30 give "12,7,30". Logged in with a
	 * successful history sync, it clears the CloundTagResource table and saves the list, posting
	 * the ids only when isPostServer; otherwise it clears the TagResource table and saves there.
	 */
	private void saveTagRecord(boolean isPostServer) {
		StringBuffer sbf2 = new StringBuffer();
		CacheData.localTagResource.clear();
		for (int i = 1; i < tagAdapter.getCount(); i++) {
			TagResource item = (TagResource) tagAdapter.getItem(i);
			LogUtils.e(item + "");
			sbf2.append(item.mark_id);
			if (i < tagAdapter.getCount() - 1) {
				sbf2.append(",");
			}
			CacheData.localTagResource.add(item);
		}
		if (HlgApplication.mLoginInfo != null && LoginService.isSyncMarkHisSuccess()) {
			DBHelp.deleteAll(this, CloundTagResource.class);
			DBHelp.saveAll(this, CacheData.localTagResource);

			if (isPostServer) {
				LogUtils.e(sbf2 + "");
				MarkHistoryRecord.postMarkHistory("tag", sbf2.toString());
			}
		}
		else {
			DBHelp.deleteAll(this, TagResource.class);
			DBHelp.saveAll(this, CacheData.localTagResource);
		}

	}

	/**
	 * Paster counterpart of saveTagRecord, posting under the "sticker" key and switching between
	 * the CloundPasterResource and PasterResource tables.
	 */
	private void savePasterRecord(boolean isPostServer) {
		StringBuffer sbf = new StringBuffer();
		CacheData.localPasterResource.clear();
		for (int i = 1; i < pasterAdapter.getCount(); i++) {
			PasterResource item = (PasterResource) pasterAdapter.getItem(i);
			LogUtils.e(item + "");
			sbf.append(item.mark_id);
			if (i < pasterAdapter.getCount() - 1) {
				sbf.append(",");
			}
			CacheData.localPasterResource.add(item);

		}
		if (HlgApplication.mLoginInfo != null && LoginService.isSyncMarkHisSuccess()) {
			DBHelp.deleteAll(this, CloundPasterResource.class);
			DBHelp.saveAll(this, CacheData.localPasterResource);
			if (isPostServer) {
				LogUtils.e(sbf + "");
				MarkHistoryRecord.postMarkHistory("sticker", sbf.toString());
			}
		}
		else {
			DBHelp.deleteAll(this, PasterResource.class);
			DBHelp.saveAll(this, CacheData.localPasterResource);
		}
	}

	/**
	 * Removes the library entry at index 0 from the live list, mirrors the rest into
	 * CacheData.localTextResource, and stores each as a JSON row stamped with the current time
	 * and, when logged in, the user id, after clearing the UserTextResource table; calling it
	 * before teardown would drop the library entry from the strip.
	 */
	private void saveTextData() {
		DBHelp.deleteAll(this, UserTextResource.class);
		Gson gson = new Gson();
		List<UserTextResource> UserTextResourceList = new ArrayList<UserTextResource>();
		mTextData.remove(0);
		CacheData.localTextResource.clear();
		CacheData.localTextResource.addAll(mTextData);

		for (int i = 0; i < CacheData.localTextResource.size(); i++) {
			TextResource textRes = CacheData.localTextResource.get(i);
			String textResJson = gson.toJson(textRes);
			UserTextResource userTextRespurce = new UserTextResource();
			userTextRespurce.data_gson = textResJson;
			userTextRespurce.mark_id = textRes.mark_id;
			userTextRespurce.timestamp = System.currentTimeMillis();
			if (HlgApplication.mLoginInfo != null) {
				userTextRespurce.user_id = Integer.valueOf(HlgApplication.mLoginInfo.getUser_id());
			}
			UserTextResourceList.add(userTextRespurce);
		}

		DBHelp.saveAll(this, UserTextResourceList);
	}

	@Override
	public void onBackPressed() {
		prcocessExit();
	}

	@OnClick({ R.id.exit, R.id.cancle, R.id.back, R.id.share, R.id.repeal })
	public void onClick(View view) {
		// exit closes the tool strip and resets the add state to 0; cancle closes the editor;
		// share shows the loading dialog and starts the export, which ends in exportImageComplete;
		// repeal undoes and, when onRepeal returns false, counts the use and resets the button to
		// its empty icon.
		switch (view.getId())
		{
			case R.id.exit:

				closeTool();
				imageProceview.setAddState(0);
				break;

			case R.id.cancle:

				closeTextEdit();
				break;

			case R.id.back:
				prcocessExit();
				break;

			case R.id.share:
				openloadingDialog();
				imageProceview.exportImage();
				break;

			case R.id.repeal:
				boolean result = imageProceview.onRepeal();
				if (!result) {
					repealTime++;
					repeal.setImageResource(R.drawable.ic_repeal_nohas);
					repeal.setTag(null);
				}
				break;
		}
	}

	/**
	 * Switches the shared strip to the chosen tool's adapter. Drag-to-delete with hint texts is
	 * enabled for watermark, paster, QR and text, enabled without hints for tags, and disabled for
	 * arrow and scrawl; each tab sets its own add state, except that the ic_paster1 case shares
	 * the QR setup without changing the state.
	 */
	private void titleOnClick(int drawableId) {
		switch (drawableId)
		{
			case R.drawable.ic_sticker:
				hListView.setAdapter(stickerAdapter);
				hListView.openDrag();
				hListView.setTerceptPosition(stickerTerceptPosition);
				hListView.setMsg("上滑删除水印", "松开删除水印");
				openTool();
				imageProceview.setAddState(4);
				UmengRecordEventHelp.recordEvent(this, "Click_Watermark");
				break;
			case R.drawable.ic_paster:
				hListView.setAdapter(pasterAdapter);
				hListView.openDrag();
				hListView.setTerceptPosition(stickerTerceptPosition);
				hListView.setMsg("上滑删除贴图", "松开删除贴图");
				openTool();
				imageProceview.setAddState(4);
				UmengRecordEventHelp.recordEvent(this, "Click_Sticker");
				break;
			case R.drawable.two_dimensional_code:
			case R.drawable.ic_paster1:
				hListView.setAdapter(twoDimensionCodeAdapter);
				hListView.openDrag();
				hListView.setTerceptPosition(stickerTerceptPosition);
				hListView.setMsg("上滑删除二维码", "松开删除二维码");
				openTool();
				if (drawableId == R.drawable.two_dimensional_code) {
					imageProceview.setAddState(11);
				}
				UmengRecordEventHelp.recordEvent(this, "Click_QRCode");
				break;
			case R.drawable.ic_tag:
				hListView.setAdapter(tagAdapter);
				hListView.openDrag();
				hListView.setTerceptPosition(null);
				hListView.setMsg(null, null);
				openTool();
				imageProceview.setAddState(6);
				UmengRecordEventHelp.recordEvent(this, "Click_Label");
				break;
			case R.drawable.ic_arrow:
				hListView.setAdapter(arrowsAdapter);
				hListView.setTerceptPosition(null);
				hListView.closeDrag();
				openTool();
				imageProceview.setAddState(5);
				UmengRecordEventHelp.recordEvent(this, "Click_Arrow");
				break;
			case R.drawable.ic_scrawl:
				hListView.setAdapter(scrawlAdapter);
				hListView.setTerceptPosition(null);
				hListView.closeDrag();
				openTool();
				imageProceview.setAddState(7);
				UmengRecordEventHelp.recordEvent(this, "Click_Graffiti");
				break;

			case R.drawable.ic_text:

				hListView.setAdapter(textAdapter);
				hListView.openDrag();
				hListView.setTerceptPosition(stickerTerceptPosition);
				hListView.setMsg("上滑删除文字", "松开删除文字");
				openTool();
				imageProceview.setAddState(13);
				UmengRecordEventHelp.recordEvent(this, "Click_Text");
				break;

			default:
				break;
		}
	}

	private void openImageShare(String imagePath) {
		Intent i = new Intent(this, ImageSaveShareActivity.class);
		i.putExtra("image_path", imagePath);
		startActivity(i);
	}

	/**
	 * Measures the strip with unspecified specs to learn its height before layout, then slides it
	 * up from that offset while fading it in; at the same time the title row slides down and
	 * fades, and is hidden when its animation ends. Both run for 300 ms.
	 */
	private void openTool() {
		UmengRecordEventHelp.recordEvent(this, "Mark_Tabs_Click");
		int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		hListViewLayout.measure(w, h);
		int height = hListViewLayout.getMeasuredHeight();
		@SuppressWarnings("unused")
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
		AnimationSet set2 = new AnimationSet(true);
		set2.setDuration(300);

		TranslateAnimation translate2 = new TranslateAnimation(0, 0, 0, titleListView.getHeight());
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
	 * Reverse of openTool: the strip slides down by its own height and fades, and is hidden at the
	 * end, while the title row slides back up, fades in and is shown again.
	 */
	private void closeTool() {
		AnimationSet set = new AnimationSet(true);
		set.setDuration(300);
		TranslateAnimation translate = new TranslateAnimation(0, 0, 0, hListViewLayout.getHeight());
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
		AnimationSet set2 = new AnimationSet(true);
		set2.setDuration(300);

		TranslateAnimation translate2 = new TranslateAnimation(0, 0, titleListView.getHeight(), 0);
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

	public void openloadingDialog() {
		// Lazily created once and reused for every export and sticker save.
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(this, "生成中...");
		}
		loadingDialog.show();
	}

	/**
	 * Safe to call when no dialog was ever shown, as completeStickerMake does.
	 */
	public void closeLoadingDialog() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	/**
	 * Asks before leaving when the view holds more than one object; with one or none it finishes
	 * at once.
	 */
	private void prcocessExit() {
		if (imageProceview.getObjList().size() > 1) {
			showExit();
		}
		else {
			finish();
		}
	}

	private void showExit() {
		// Only the confirm button gets a listener, which finishes the activity; the second
		// listener is null.
		ImageProcessExitDialog mImageProcessExitDialog = new ImageProcessExitDialog(ImageProceActivity.this, R.style.Translucent_NoTitle);
		mImageProcessExitDialog.setListen(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		}, null);
		mImageProcessExitDialog.show();
	}

	// 用户登录成功后当前刷新通用排版，标签数据
	public void onEventMainThread(BaseEvent event) {
		// Delivered on the main thread. A PopWindowEvent "opentTextEdit" with a tag opens the
		// editor; a LoginEvent "syncSuccess", once logged in and synced, reloads the word strip
		// and the tag and paster strips; an ImageProceViewEvent "touchdown_tag" closes the editor.
		if (event instanceof PopWindowEvent) {
			PopWindowEvent popWinEvent = (PopWindowEvent) event;
			if (event.getMsg().equals("opentTextEdit") && popWinEvent.getTag() != null) {
				opentTextEdit(popWinEvent.getTag());
			}
		}
		else if (event instanceof LoginEvent) {
			if (event.getMsg().equals("syncSuccess")) {
				if (HlgApplication.mLoginInfo != null && LoginService.isSyncMarkHisSuccess()) {
					LogUtils.e("刷新云同步数据");
					initcommonExpressions();
					resetAdapterData();
				}
			}
		}
		else if (event instanceof ImageProceViewEvent) {
			if (event.getMsg().equals("touchdown_tag")) {
				LogUtils.e("触摸标签");
				closeTextEdit();
			}

		}

	}

	/**
	 * Same seeding as initResourceData for tags and pasters, applied after a login sync; each
	 * notifyDataSetChanged also runs the save observer for that strip.
	 */
	private void resetAdapterData() {
		mTagData.clear();
		mTagData.add(new LocalMarkResource(R.drawable.ic_tag_store, 7));
		mTagData.addAll(CacheData.localTagResource.subList(0, Math.min(TAG_MAX_COUNT, CacheData.localTagResource.size())));
		tagAdapter.notifyDataSetChanged();
		mPasterData.clear();
		mPasterData.add(new LocalMarkResource(R.drawable.ic_paster_store, 5));
		mPasterData.addAll(CacheData.localPasterResource.subList(0, Math.min(PASTER_MAX_COUNT, CacheData.localPasterResource.size())));
		pasterAdapter.notifyDataSetChanged();

	}

	/**
	 * 表情同步弹出对话框
	 */
	private BottomInDialog syncDialog;

	/**
	 * Built on the first call and reused, so its buttons keep the bakData passed that first time.
	 * Cancel, or dismissing the dialog, sets isMarkSync to 2 and rewrites stored stickers with
	 * user id 0 and type 2 from bakData; Yes sets it to 1, inserts bakData after the action entry,
	 * updates ownership through StickerSyncUtil, and trims the strip.
	 */
	private void initSyncDialog(final List<UserStickerResource> bakData) {
		if (syncDialog == null) {
			View view = getLayoutInflater().inflate(R.layout.dialog_exit, null);
			view.findViewById(R.id.btn_cancle).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CacheData.isMarkSync = 2;
					syncDialog.dismiss();
					if (bakData.size() > 0) {
						DBHelp.delete(ImageProceActivity.this, UserStickerResource.class, WhereBuilder.b("user_id", "=", 0).and("type", "=", 2));
						DBHelp.saveAll(ImageProceActivity.this, bakData);
					}
				}
			});
			view.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CacheData.isMarkSync = 1;
					mStickerData.addAll(1, bakData);
					StickerSyncUtil sync = new StickerSyncUtil(ImageProceActivity.this);

					sync.updateStickerOwner(mStickerData);

					int total = mStickerData.size();
					if (total > 9) {
						// Pushes out entries from the end down to index 9, leaving 9; with 12
						// entries it calls outUp for 11, 10 and 9.
						for (int i = total - 1; i > 8; i--) {
							stickerAdapter.outUp(i);
						}
					}
					else {
						if (stickerAdapter != null) {
							stickerAdapter.notifyDataSetChanged();
						}
					}
					syncDialog.dismiss();
				}
			});
			((TextView) view.findViewById(R.id.textView1)).setText("发现有制作过的素材,是否同步?");
			syncDialog = new BottomInDialog(this, view);
			syncDialog.setOnDialogCancelListener(new BottomInDialog.OnDialogCancelListener() {

				@Override
				public void onCancel() {
					CacheData.isMarkSync = 2;
					if (bakData.size() > 0) {
						DBHelp.delete(ImageProceActivity.this, UserStickerResource.class, WhereBuilder.b("user_id", "=", 0).and("type", "=", 2));
						DBHelp.saveAll(ImageProceActivity.this, bakData);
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
		if (CacheData.isMarkSync == 0 && mLoginInfo != null) {
			CacheData.isMarkSync = -1;
			List<UserStickerResource> bakData = new ArrayList<UserStickerResource>();
			if (mStickerData.size() > 0) {
				bakData.addAll(mStickerData);
				bakData.remove(0);
			}
			mStickerData.clear();
			mStickerData.addAll(mStickerUtil.getStickerData());
			List<UserStickerResource> listUserMark = mStickerUtil.findStickerByUserId(0);
			if (listUserMark.size() > 0) {
				initSyncDialog(bakData);
			}
			if (stickerAdapter != null) {
				stickerAdapter.notifyDataSetChanged();
			}
		}
	}
}
