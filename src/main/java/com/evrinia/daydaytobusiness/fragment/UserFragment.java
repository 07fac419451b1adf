package com.evrinia.daydaytobusiness.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.evrinia.daydaytobusiness.CacheData;
import com.evrinia.daydaytobusiness.HlgApplication;
import com.evrinia.daydaytobusiness.OnMainTabChangedListener;
import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.TemBuyRecord;
import com.evrinia.daydaytobusiness.context.AlbumActivity;
import com.evrinia.daydaytobusiness.http.PhoneClient;
import com.evrinia.daydaytobusiness.login.activity.LoginActivity;
import com.evrinia.daydaytobusiness.modle.LoginInfo;
import com.evrinia.daydaytobusiness.modle.PersionCenterInfo;
import com.evrinia.daydaytobusiness.modle.TemplateDetailsResource;
import com.evrinia.daydaytobusiness.modle.WorkList;
import com.evrinia.daydaytobusiness.pgc.activity.MessageListActivity;
import com.evrinia.daydaytobusiness.user.activity.UserGuideActivity;
import com.evrinia.daydaytobusiness.user.activity.UserSettingActivity;
import com.evrinia.daydaytobusiness.user.activity.UserZoomActivity;
import com.evrinia.daydaytobusiness.util.DisplayUtil;
import com.evrinia.daydaytobusiness.util.ImageReadUtils;
import com.evrinia.daydaytobusiness.util.QNImageUtil;
import com.evrinia.daydaytobusiness.util.ScreenUtil;
import com.evrinia.daydaytobusiness.util.ToastUtils;
import com.evrinia.daydaytobusiness.util.UILRequestManager;
import com.evrinia.daydaytobusiness.view.CircleImageView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserFragment extends Fragment implements PullToRefreshBase.OnRefreshListener2<ScrollView> {

	// 是否登录过
	private boolean isLogin = false;
	// 我的作品列表
	private LinkedList<WorkList> workList = new LinkedList<WorkList>();
	// 我的收藏列表
	private LinkedList<WorkList> favourList = new LinkedList<WorkList>();
	// 拍题
	ArrayList<ImageView> imgMakePhotoList = new ArrayList<ImageView>();
	// 收藏
	ArrayList<ImageView> imgFavourList = new ArrayList<ImageView>();
	// 瀑布流左侧高度和右侧高度
	private int tolalHeight1, tolalHeight2;
	private int tolalHeight3, tolalHeight4;

	private Activity mActivity;
	private OnMainTabChangedListener mTabChangedListener;

	private View view;
	private int imgWidth;
	private int imgSpace;
	private boolean isZoom = false;

	@ViewInject(R.id.pull_refresh_scrollview)
	private PullToRefreshScrollView pull_refresh_scrollview;
	@ViewInject(R.id.rl_unlogin)
	private LinearLayout rl_unlogin;
	@ViewInject(R.id.img_unlogin)
	private ImageView img_unlogin;
	@ViewInject(R.id.person_circleImageView)
	CircleImageView person_circleImageView;
	@ViewInject(R.id.rl_user_message)
	RelativeLayout rl_user_message;
	@ViewInject(R.id.tv_persion_name)
	private TextView tv_persion_name;
	@ViewInject(R.id.tv_persion_num)
	private TextView tv_persion_num;
	@ViewInject(R.id.tv_persion_credit)
	private TextView tv_persion_credit;
	@ViewInject(R.id.tv_unread)
	TextView tv_unread;

	@ViewInject(R.id.tv_makePhoto_num)
	TextView tv_makePhoto_num;
	@ViewInject(R.id.tv_makePhoto)
	TextView tv_makePhoto;
	@ViewInject(R.id.tv_collect_num)
	TextView tv_collect_num;
	@ViewInject(R.id.tv_collect)
	TextView tv_collect;
	@ViewInject(R.id.line_makePhoto)
	ImageView line_makePhoto;
	@ViewInject(R.id.line_collect)
	ImageView line_collect;

	@ViewInject(R.id.ll_makephoto_water)
	LinearLayout ll_makephoto_water;
	@ViewInject(R.id.ll_makephoto_water_left)
	LinearLayout ll_makephoto_water_left;
	@ViewInject(R.id.ll_makephoto_water_right)
	LinearLayout ll_makephoto_water_right;

	@ViewInject(R.id.ll_favour_water)
	LinearLayout ll_favour_water;
	@ViewInject(R.id.ll_favour_water_left)
	LinearLayout ll_favour_water_left;
	@ViewInject(R.id.ll_favour_water_right)
	LinearLayout ll_favour_water_right;

	@ViewInject(R.id.ll_persion_empty)
	LinearLayout ll_persion_empty;
	@ViewInject(R.id.btn_persion_empty)
	Button btn_persion_empty;
	@ViewInject(R.id.tv_persion_empty)
	TextView tv_persion_empty;

	int curTabIndex;
	private int curImageIndex;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (view == null) {
			view = inflater.inflate(R.layout.fragment_user, container, false);
			ViewUtils.inject(this, view);

			mActivity = getActivity();
			int screenWidth = ScreenUtil.getScreenWidth(mActivity);
			imgSpace = DisplayUtil.dip2px(mActivity, 10);
			imgWidth = (screenWidth - imgSpace * 3) / 2;

			initListener();

			getResBitmap();

			chgTabView(0);
		} else {
			container.removeView(view);
		}

		return view;
	}

	private void initListener() {
		pull_refresh_scrollview.setOnRefreshListener(this);
	}

	private void getResBitmap() {
		ImageReadUtils.setNativeImage(mActivity, img_unlogin, R.drawable.user_unlogin);
	}

	@OnClick({ R.id.rl_makePhoto, R.id.rl_collect, R.id.ll_credit,R.id.btn_persion_empty })
	public void onHeadClick(View v) {

		switch (v.getId()) {
		case R.id.rl_makePhoto:
			// 拍题
			chgTabView(0);
			makephoto_waterfall_show();
			break;
		case R.id.rl_collect:
			// 收藏
			chgTabView(1);
			favour_waterfall_show();
			break;
		case R.id.ll_credit:
			Intent intent = new Intent(mActivity, UserGuideActivity.class);
			intent.putExtra("credit", tv_persion_credit.getText());
			startActivity(intent);
			break;
		case R.id.btn_persion_empty:
			if (mTabChangedListener!=null) {
				if(curTabIndex==0){
					mTabChangedListener.onChangeTab(0);
				}else{
					mTabChangedListener.onChangeTab(1);
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		LoginInfo mLoginInfo = HlgApplication.mLoginInfo;
		isLogin = mLoginInfo != null;
		// 显示用户信息
		showUI();

		if (!isZoom) {
			if (isLogin) {
				rl_user_message.setVisibility(View.VISIBLE);
				tv_persion_name.setText(mLoginInfo.nick);
				tv_persion_num.setText("天商号:" + mLoginInfo.user_id);
				// 显示头像
				UILRequestManager.displayImage(mLoginInfo.avatar, person_circleImageView);
				tv_persion_credit.setText(mLoginInfo.getCredit() + "");
				getUnreadMessage();
				initHeaderData();
				switch (CacheData.isRefreshWall) {
				case 1:
					// 拍题
					CacheData.isRefreshWall = 0;
					getWorkPhotos(0);
					break;
				case 2:
					// 收藏
					CacheData.isRefreshWall = 0;
					getFavPhotos(0);
					break;
				case 3:
					// 拍题+收藏
					CacheData.isRefreshWall = 0;
					getWorkPhotos(0);
					getFavPhotos(0);
					break;
				default:
					break;
				}
			} else {
				tolalHeight1 = tolalHeight2 = tolalHeight3 = tolalHeight4 = 0;
				workList.clear();
				favourList.clear();
				rl_user_message.setVisibility(View.GONE);
			}
		}
		isZoom = false;
	}

	// 判断收藏
	private void favour_waterfall_show() {
		if (curTabIndex == 1) {
			if (favourList.size() == 0) {
				ll_favour_water.setVisibility(View.GONE);
				ll_persion_empty.setVisibility(View.VISIBLE);
				btn_persion_empty.setText("逛一逛");
				tv_persion_empty.setText("还没有收藏模板哦~");
			} else {
				ll_persion_empty.setVisibility(View.GONE);
				ll_favour_water.setVisibility(View.VISIBLE);
			}
			ll_makephoto_water.setVisibility(View.GONE);
		}

	}

	// 判断拍题
	private void makephoto_waterfall_show() {
		if (curTabIndex == 0) {
			if (workList.size() == 0) {
				ll_makephoto_water.setVisibility(View.GONE);
				ll_persion_empty.setVisibility(View.VISIBLE);
				btn_persion_empty.setText("露一手");
				tv_persion_empty.setText("好懒啊,还没有动手试过呢~");
			} else {
				ll_makephoto_water.setVisibility(View.VISIBLE);
				ll_persion_empty.setVisibility(View.GONE);
			}
			ll_favour_water.setVisibility(View.GONE);
		}
	}

	// 获取收藏照片列表
	private void getFavPhotos(final int last_id) {
		JSONObject json = new JSONObject();
		try {
			json.put("page_size", 10);
			json.put("last_id", last_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		PhoneClient.getRequest("/user/favorite/list", json, new PhoneClient.DataCallBack() {
			@SuppressWarnings("static-access")
			@Override
			public void onSuccess(String responseResult) {
				PullToRefreshBase.Mode currentMode = pull_refresh_scrollview.getCurrentMode();
				Gson gson = new Gson();
				try {
					JSONArray jsonArray = new JSONArray(responseResult);
					if (currentMode == currentMode.PULL_FROM_START || last_id == 0) {
						favourList.clear();
						clearFavourImage();
					}
					int length = jsonArray.length();
					for (int i = 0; i < length; i++) {
						WorkList listObj = gson.fromJson(jsonArray.getJSONObject(i).toString(), WorkList.class);
						favourList.add(listObj);

						String picture = listObj.content.getPicture();
						getImageHeight(picture, 1, favourList.size() - 1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				favour_waterfall_show();
				if (pull_refresh_scrollview.isRefreshing()) {
					pull_refresh_scrollview.onRefreshComplete();
				}

			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (pull_refresh_scrollview.isRefreshing()) {
					pull_refresh_scrollview.onRefreshComplete();
				}
				CacheData.isRefreshWall = 3;
			}
		});

	}

	// 获取个人相册内容
	@SuppressLint("NewApi")
	private void getWorkPhotos(final int last_id) {
		JSONObject json = new JSONObject();
		try {
			json.put("page_size", 10);
			json.put("last_id", last_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		PhoneClient.getRequest("/user/work/list", json, new PhoneClient.DataCallBack() {

			@SuppressWarnings("static-access")
			@Override
			public void onSuccess(String responseResult) {
				Gson gson = new Gson();
				try {
					JSONArray jsonArray = new JSONArray(responseResult);
					PullToRefreshBase.Mode currentMode = pull_refresh_scrollview.getCurrentMode();
					if (currentMode == currentMode.PULL_FROM_START || last_id == 0) {
						workList.clear();
						clearMakePhoto();
					}
					int length = jsonArray.length();
					for (int i = 0; i < length; i++) {
						WorkList listObj = gson.fromJson(jsonArray.getJSONObject(i).toString(), WorkList.class);
						workList.add(listObj);

						String picture = listObj.content.getPicture();
						getImageHeight(picture, 0, workList.size() - 1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				makephoto_waterfall_show();
				if (pull_refresh_scrollview.isRefreshing()) {
					pull_refresh_scrollview.onRefreshComplete();
				}

			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (pull_refresh_scrollview.isRefreshing()) {
					pull_refresh_scrollview.onRefreshComplete();
				}
			}
		});

	}

	// 判断是否登录 显示用户信息
	private void showUI() {
		if (isLogin) {
			rl_unlogin.setVisibility(View.GONE);
			pull_refresh_scrollview.setVisibility(View.VISIBLE);
		} else {
			rl_unlogin.setVisibility(View.VISIBLE);
			pull_refresh_scrollview.setVisibility(View.GONE);
		}
	}

	// 获取用户信息
	private void initHeaderData() {
		JSONObject json = new JSONObject();
		try {
			json.put("user_id", HlgApplication.mLoginInfo.user_id);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		PhoneClient.getRequest("/user/info", json, new PhoneClient.DataCallBack() {
			@Override
			public void onSuccess(String responseResult) {
				Gson gson = new Gson();
				PersionCenterInfo.PersionData persionData = gson.fromJson(responseResult,
						PersionCenterInfo.PersionData.class);

				// 显示头像
				UILRequestManager.displayImage(persionData.getAvatar(), person_circleImageView);
				tv_persion_name.setText(persionData.getNick());
				tv_persion_num.setText("天商号:" + persionData.getUser_id());

				tv_makePhoto_num.setText(persionData.getWork_count());
				tv_collect_num.setText(persionData.getFavorite_count());

				tv_persion_credit.setText(persionData.getCredit() + "");

				// 更新本地积分
				LoginInfo mLoginInfo = HlgApplication.mLoginInfo;
				if (persionData != null && mLoginInfo != null) {
					mLoginInfo.credit = persionData.getCredit();
				}
				// 显示用户信息
				showUI();

			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (pull_refresh_scrollview.isRefreshing()) {
					pull_refresh_scrollview.onRefreshComplete();
				}
			}
		});
	}

	@OnClick({ R.id.img_person_setting, R.id.img_persion_message, R.id.btn_persion_join })
	void onBtnClick(View v) {
		switch (v.getId()) {
		case R.id.img_person_setting:
			// 用户设置
			startActivity(new Intent(mActivity, UserSettingActivity.class));
			break;
		case R.id.img_persion_message:
			// 用户消息
			tv_unread.setVisibility(View.GONE);
			Intent intent = new Intent(mActivity, MessageListActivity.class);
			startActivity(intent);
			break;
		case R.id.btn_persion_join:
			startActivity(new Intent(mActivity, LoginActivity.class));
			break;
		default:
			break;
		}
	}

	// 获取指定宽度的图片按比例显示的高度
	synchronized void getImageHeight(String picture, int type, int position) {
		try {
			int orgWidth = Integer.valueOf(picture.substring(picture.lastIndexOf("_") + 1, picture.lastIndexOf("x")));
			int orgHeight = Integer
					.valueOf(picture.substring(picture.lastIndexOf("x") + 1, picture.lastIndexOf(".")));
			int imgHeight = (imgWidth * orgHeight) / orgWidth;
			calcViewLoc(imgHeight, picture, type, position);
		} catch (Exception e) {
			// 解析出错取默认值
			calcViewLoc(imgWidth * 16 / 9, picture, type, position);
		}
	}

	private void calcViewLoc(int imgHeight, String picture, int type, int position) {
		if (type == 0) {// 拍题
			if (tolalHeight1 <= tolalHeight2) {
				tolalHeight1 += imgHeight;// 左侧累加高度
				addImageView(1, imgHeight, picture, position, type);
			} else {
				tolalHeight2 += imgHeight;// 右侧累加高度
				addImageView(2, imgHeight, picture, position, type);
			}
		} else {// 收藏
			if (tolalHeight3 <= tolalHeight4) {
				tolalHeight3 += imgHeight;// 左侧累加高度
				addImageView(3, imgHeight, picture, position, type);
			} else {
				tolalHeight4 += imgHeight;// 右侧累加高度
				addImageView(4, imgHeight, picture, position, type);
			}
		}
	}

	private void addImageView(int column, int imgHeight, String picture, int position, int type) {
		String newPicture = QNImageUtil.getImageByWidth(picture, imgWidth);

		final ImageView imageView = new ImageView(mActivity);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imgWidth, imgHeight);
		params.width = imgWidth;
		params.height = imgHeight;
		params.setMargins(0, imgSpace, 0, 0);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setLayoutParams(params);
		imageView.setOnClickListener(new WaterFallClick(type, position, newPicture));

		switch (column) {
		case 1:
			ll_makephoto_water_left.addView(imageView);
			imgMakePhotoList.add(imageView);
			break;
		case 2:
			ll_makephoto_water_right.addView(imageView);
			imgMakePhotoList.add(imageView);
			break;
		case 3:
			ll_favour_water_left.addView(imageView);
			imgFavourList.add(imageView);
			break;
		case 4:
			ll_favour_water_right.addView(imageView);
			imgFavourList.add(imageView);
			break;
		}
		UILRequestManager.mImageLoader.displayImage(newPicture, imageView, UILRequestManager.getCornerOption(5),
				new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						int height = imgWidth * loadedImage.getHeight() / loadedImage.getWidth();
						ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
						layoutParams.width = imgWidth;
						layoutParams.height = height;
						imageView.setLayoutParams(layoutParams);
						imageView.setImageBitmap(loadedImage);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});
	}

	/** 清空收藏照片 */
	private void clearFavourImage() {
		tolalHeight3 = 0;
		tolalHeight4 = 0;
		if (ll_favour_water_left.getChildCount() > 0) {
			ll_favour_water_left.removeAllViews();
		}
		if (ll_favour_water_right.getChildCount() > 0) {
			ll_favour_water_right.removeAllViews();
		}
		int size = imgFavourList.size();
		for (int i = 0; i < size; i++) {
			imgFavourList.get(i).setImageDrawable(null);
		}
		imgFavourList.clear();
	}

	/** 清空拍题照片 */
	private void clearMakePhoto() {
		tolalHeight1 = 0;
		tolalHeight2 = 0;
		if (ll_makephoto_water_left.getChildCount() > 0) {
			ll_makephoto_water_left.removeAllViews();
		}
		if (ll_makephoto_water_right.getChildCount() > 0) {
			ll_makephoto_water_right.removeAllViews();
		}
		int size = imgMakePhotoList.size();
		for (int i = 0; i < size; i++) {
			imgMakePhotoList.get(i).setImageDrawable(null);
		}
		imgMakePhotoList.clear();

	}

	private void chgTabView(int tabIndex) {

		curTabIndex = tabIndex;
		int redColor = getResources().getColor(R.color.red);
		int blackColor = getResources().getColor(R.color.black);

		if (tabIndex == 0) {
			viewTabPhoto(redColor);
			viewTabCollect(blackColor);
			line_makePhoto.setVisibility(View.VISIBLE);
			line_collect.setVisibility(View.GONE);
		} else {
			viewTabPhoto(blackColor);
			viewTabCollect(redColor);
			line_makePhoto.setVisibility(View.GONE);
			line_collect.setVisibility(View.VISIBLE);
		}
	}

	private void viewTabPhoto(int color) {
		tv_makePhoto.setTextColor(color);
		tv_makePhoto_num.setTextColor(color);
	}

	private void viewTabCollect(int color) {
		tv_collect.setTextColor(color);
		tv_collect_num.setTextColor(color);
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
		initHeaderData();
		getWorkPhotos(0);
		getFavPhotos(0);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
		if (curTabIndex == 0) {
			if (workList.size() > 0) {
				WorkList last = workList.getLast();
				getWorkPhotos(last.work_id);
			} else {
				getWorkPhotos(0);
			}
		} else {
			if (favourList.size() > 0) {
				WorkList last = favourList.getLast();
				getFavPhotos(last.favorite_id);
			} else {
				getFavPhotos(0);
			}
		}
	}

	class WaterFallClick implements View.OnClickListener {

		private int type;
		private int position;
		private String imagePath;

		public WaterFallClick(int type, int position, String imagePath) {
			this.type = type;
			this.position = position;
			this.imagePath = imagePath;
		}

		@Override
		public void onClick(View v) {
			try {
				isZoom = true;
				curImageIndex = position;
				Intent _intent = new Intent(mActivity, UserZoomActivity.class);
				_intent.putExtra("width", v.getWidth());
				_intent.putExtra("height", v.getHeight());
				_intent.putExtra("imagePath", imagePath);

				int[] location = new int[2];
				if (type == 0) {
					// 拍题
					WorkList mWork = workList.get(curImageIndex);
					ImageView imageView = imgMakePhotoList.get(curImageIndex);
					imageView.getLocationOnScreen(location);
					_intent.putExtra("locationX", location[0]);
					_intent.putExtra("locationY", location[1]);
					_intent.putExtra("isWork", true);
					_intent.putExtra("mWork", mWork);
				} else {
					// 收藏
					WorkList mWork = favourList.get(curImageIndex);
					ImageView imageView = imgFavourList.get(curImageIndex);
					imageView.getLocationOnScreen(location);
					_intent.putExtra("locationX", location[0]);
					_intent.putExtra("locationY", location[1]);
					_intent.putExtra("isWork", false);
					_intent.putExtra("mWork", mWork);
				}
				startActivityForResult(_intent, 0);
			} catch (IndexOutOfBoundsException e) {

			}
		}

	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mTabChangedListener = (OnMainTabChangedListener) context;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null && requestCode == 0) {
			if (resultCode == 1) {
				if (curTabIndex == 0) {
					workList.remove(curImageIndex);
					clearMakePhoto();
					int size = workList.size();
					for (int i = 0; i < size; i++) {
						getImageHeight(workList.get(i).content.getPicture(), 0, i);
					}

					// 更新头部拍题数量
					int makePhoto_num = Integer.valueOf(tv_makePhoto_num.getText().toString());
					makePhoto_num--;
					tv_makePhoto_num.setText(makePhoto_num + "");

					makephoto_waterfall_show();
				} else {
					favourList.remove(curImageIndex);
					clearFavourImage();
					int size = favourList.size();
					for (int i = 0; i < size; i++) {
						getImageHeight(favourList.get(i).content.getPicture(), 1, i);
					}

					// 更新头部收藏数量
					int collect_num = Integer.valueOf(tv_collect_num.getText().toString());
					collect_num--;
					tv_collect_num.setText(collect_num + "");

					favour_waterfall_show();
				}
			} else if (resultCode == 2) {
				if (curTabIndex == 0) {
					WorkList workList2 = workList.get(curImageIndex);
					useTemplate(workList2.content.getMaterial_id());
				} else if (curTabIndex == 1) {
					WorkList workList2 = favourList.get(curImageIndex);
					useTemplate(workList2.content.getMaterial_id());
				}
			}

		}
	}

	private void useTemplate(int material_id) {
		JSONObject json = new JSONObject();
		try {
			json.put("type", "status");
			json.put("material_id", material_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		PhoneClient.getRequest("/material/buy", json, new PhoneClient.DataCallBack() {

			@Override
			public void onSuccess(String responseResult) {
				try {
					JSONObject obj = new JSONObject(responseResult);
					final int material_id = obj.getInt("material_id");
					boolean is_delete = obj.getBoolean("is_delete");
					final int credits = obj.getInt("credit");
					if (is_delete) {
						ToastUtils.showToast("模板材料已删除");
					} else {

						TemBuyRecord.requestTemDetailRes(mActivity, material_id, credits, new TemBuyRecord.requestListen() {
							@Override
							public void requestSuccess(TemplateDetailsResource res) {
								Intent i = new Intent(mActivity, AlbumActivity.class);
								// 进入相册
								i.putExtra("material_id", res.data.material_id);
								mActivity.startActivity(i);
							}

							@Override
							public void requestFailure() {

							}
						});

					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (pull_refresh_scrollview.isRefreshing()) {
					pull_refresh_scrollview.onRefreshComplete();
				}
			}
		});

	}

	private void getUnreadMessage() {
		JSONObject json = new JSONObject();
		PhoneClient.getRequest("/user/msg/count/unread", json, new PhoneClient.DataCallBack() {

			@Override
			public void onSuccess(String responseResult) {
				try {
					JSONArray array = new JSONArray(responseResult);
					if (array.length() == 0) {
						tv_unread.setVisibility(View.GONE);
					} else {
						int count = 0;

						for (int i = 0; i < array.length(); i++) {
							JSONObject jsonObject = new JSONObject(array.get(i).toString());

							int tempCount = jsonObject.getInt("count");
							count += tempCount;
						}
						if (count > 0) {
							tv_unread.setVisibility(View.VISIBLE);
							if (count > 99) {
								tv_unread.setText("···");
							} else {
								tv_unread.setText(count + "");
							}
						} else {
							tv_unread.setVisibility(View.GONE);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (pull_refresh_scrollview.isRefreshing()) {
					pull_refresh_scrollview.onRefreshComplete();
				}
			}

		});
	}

}
