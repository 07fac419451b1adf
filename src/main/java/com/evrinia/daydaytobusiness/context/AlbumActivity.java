/*
 * Lets the user pick photos from device albums shown as swipeable tabs, collects the picks in a
 * horizontal list, and hands them to an editing screen. Albums and their paths are loaded once in
 * onCreate, and the pager adapter reads both by position. Without a "make_type" extra, the
 * selection limits come from the cached template for the given material id, and the picks go to
 * TemplateEditActivity. With that extra, the limits are fixed at 1 to 9 and the picks go to
 * BatchEditActivity. After every change to the selection, the count text and the make button's
 * enabled state are recomputed.
 */
package com.evrinia.daydaytobusiness.context;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.evrinia.daydaytobusiness.CacheData;
import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.adapter.AlbumSelectAdapter;
import com.evrinia.daydaytobusiness.context.base.BaseActivity;
import com.evrinia.daydaytobusiness.fragment.AlbumFragment;
import com.evrinia.daydaytobusiness.modle.Album;
import com.evrinia.daydaytobusiness.modle.PhotoItem;
import com.evrinia.daydaytobusiness.modle.TemplateDetailsResource;
import com.evrinia.daydaytobusiness.util.FileUtils;
import com.evrinia.daydaytobusiness.util.StringUtil;
import com.evrinia.daydaytobusiness.util.Toastor;
import com.evrinia.daydaytobusiness.view.HListView;
import com.evrinia.daydaytobusiness.view.PagerSlidingTabStrip;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@ContentView(R.layout.activity_album)
@SuppressLint("NewApi")
public class AlbumActivity extends BaseActivity {
	
	/**
	 * Request code checked in onActivityResult; a matching RESULT_OK reloads the limits and
	 * earlier picks from the result intent.
	 */
	public static final int TEM_ID = 1111;
	
	@ViewInject(R.id.back)
	private View back;
	@ViewInject(R.id.indicator)
	private PagerSlidingTabStrip tab;
	@ViewInject(R.id.pager)
	private ViewPager pager;
	@ViewInject(R.id.select_list_view)
	private HListView selectList;
	@ViewInject(R.id.make)
	private Button makeBt;
	@ViewInject(R.id.count)
	private TextView countTv;
	
	
	private Map<String, Album> albums;
	/**
	 * Handed to findGalleries and then used as the tab order; each entry is a key into albums.
	 */
	private List<String> paths = new ArrayList<String>();
	
	private ArrayList<PhotoItem> selectPhoneList;
	private AlbumSelectAdapter albumSelectAdapter;
	/**
	 * Forwarded unchanged to TemplateEditActivity by make().
	 */
	private int materialId;

	private int minCount;
	/**
	 * A value of -1 means there is no upper limit; changeText and changeMakeBtState both test for
	 * it.
	 */
	private int maxCount;
	
	@Override
	protected void onCreate (Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        
		albums = StringUtil.findGalleries(AlbumActivity.this, paths, 0L);
		
		TabPageIndicatorAdapter adapter = new TabPageIndicatorAdapter(getSupportFragmentManager());
	    pager.setAdapter(adapter);
	    tab.setViewPager(pager);
	    selectPhoneList = new ArrayList<PhotoItem>();
	    albumSelectAdapter = new AlbumSelectAdapter(AlbumActivity.this, selectPhoneList);
	    selectList.setAdapter(albumSelectAdapter);
	    
	    // A missing make_type means template mode, so the limits come from the template; batch
	    // mode uses fixed limits.
	    if(getIntent().getStringExtra("make_type") == null) {
	    	 initData(getIntent());
	    }else {
	    	minCount = 1;
	    	maxCount = 9;
	    }
	    changeMakeBtState();
	    changeText();
	}
	
	/**
	 * Resets both limits before recomputing them. For type 0, min is the sum of every layout's
	 * num, and max is -1 if any layout repeats its background, otherwise it equals min. Example:
	 * nums 2 and 3 with no repeat give 5..5; if the second layout has background_repeat "1", the
	 * limits are 5 and unbounded. Other types leave both limits at 0.
	 */
	private void initData(Intent intent) {
		 minCount = 0;
		 maxCount = 0;
		 materialId = intent.getIntExtra("material_id", 0);
		 TemplateDetailsResource templateDetailsResource = CacheData.TemplateDetailsData.get(materialId);
		 ArrayList<PhotoItem> selectPhoneListTemp = intent.getParcelableArrayListExtra("select_phoneItems");
		 if(templateDetailsResource.data.type == 0) {
			 int repeatImageCouny = 0;
			 for(int i = 0; i < templateDetailsResource.data.content.layout.size(); i++) {
				TemplateDetailsResource.Layout item = templateDetailsResource.data.content.layout.get(i);
				// Only the value "1" adds to the repeat count; "0" and any other value do not.
				if(!item.background_repeat.equals("0")) {
					if(item.background_repeat.equals("1")) {
						repeatImageCouny+= item.num;
					}
				}
				minCount += item.num;
			 }
			 if(repeatImageCouny == 0) {
				 maxCount = minCount;
			 }else {
				 maxCount = -1;
			 }
		 }else if(templateDetailsResource.data.type == 1) {
			 // Type 1 reads layout 0 first, so the layout list must be non-empty. Example: nums 3,
			 // 1, 4 give min 1 and max 4.
			 minCount = templateDetailsResource.data.content.layout.get(0).num;
			 maxCount = templateDetailsResource.data.content.layout.get(0).num;
			 for(int i = 1; i < templateDetailsResource.data.content.layout.size(); i++) {
				 int temp = templateDetailsResource.data.content.layout.get(i).num;
				 if(temp < minCount) minCount = temp;
				 if(temp > maxCount) maxCount = temp;
			 }
		 }
		 
		 // Earlier picks carried in the intent are appended to the current list.
		 if(selectPhoneListTemp != null) {
			 selectPhoneList.addAll(selectPhoneListTemp);
		 }
	}
	
	
	
	
	/**
	 * In batch mode a tap toggles the item: a selected item is removed, otherwise it is added
	 * unless maxCount is reached. In template mode items are always appended, and duplicates are
	 * not checked. An add is refused only once size exceeds minCount + 10; with min 5, an add at
	 * size 15 still succeeds, so the list can reach 16. A refused add returns without refreshing
	 * the views.
	 */
	public void addSelectPhotoItem(PhotoItem item) {
		if(getIntent().getStringExtra("make_type") != null) {
			if(selectPhoneList.contains(item)) {
				selectPhoneList.remove(item);
			}else {
				// With maxCount fixed at 9 in batch mode, a tenth pick is refused with a toast.
				if(selectPhoneList.size() >= maxCount) {
					Toastor.showSingletonToast(AlbumActivity.this, "支持最多" + maxCount + "张图片");
				}else {
					selectPhoneList.add(item);
				}
			}
		}else {
			if (selectPhoneList.size() > minCount + 10) {
				toast("最多选择" + selectPhoneList.size() + "张图片", Toast.LENGTH_SHORT);
				return;
			} else {
				selectPhoneList.add(item);
			}
		}
		reflashSelectList();
	}
	
	public void removeSelectPhotoItem(PhotoItem item) {
		selectPhoneList.remove(item);
		reflashSelectList();
	}
	
	/**
	 * Every selection change funnels through here, so the label, the button state and the list
	 * stay in step.
	 */
	private void reflashSelectList () {
		changeText();
		changeMakeBtState();
		albumSelectAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Builds the limit label from three cases: unbounded, exact, or a range. Example: min 2, max 5
	 * and 3 selected give the range text followed by the selected count 3. The count suffix is
	 * omitted when nothing is selected.
	 */
	private void changeText() {
		String temp;
		if(maxCount == -1) {
			temp = "支持最少" + minCount +"张图片";
		}else{
			if(minCount == maxCount) {
				temp = "仅支持" + minCount +"张图片";
			}else {
				temp = "支持" + minCount +"~"+ maxCount +"张图片";
			}
		}
		int count = selectPhoneList.size();
		if(count > 0) {
			temp += " (已选择" + count + "张)";
		}
		countTv.setText(temp);
	}
	
	private void changeMakeBtState() {
		int size = selectPhoneList.size();
		// With maxCount -1, this test fails for every size, because any size is greater than -1.
		// The next branch then enables the button once size reaches min; for example, min 5 and
		// size 6 enable it.
		if (!(size < minCount || size > maxCount)) {
			makeBt.setEnabled(true);
		}else if(size >= minCount && maxCount == -1){
			makeBt.setEnabled(true);
		}else {
			makeBt.setEnabled(false);
		}
	}
	
	/**
	 * Template mode finishes this screen after launching the editor, while batch mode leaves it on
	 * the back stack to return to.
	 */
	private void make() {
		if(getIntent().getStringExtra("make_type") == null) {
			Intent i = new Intent(this, TemplateEditActivity.class);
			i.putExtra("material_id", materialId);
			i.putParcelableArrayListExtra("select_phoneItems", selectPhoneList);
			startActivity(i);
			finish();
		}else {
			Intent i = new Intent(this, BatchEditActivity.class);
			i.putParcelableArrayListExtra("select_phoneItems", selectPhoneList);
			startActivity(i);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		// Results other than TEM_ID with RESULT_OK are ignored.
		if(requestCode == AlbumActivity.TEM_ID && resultCode == RESULT_OK) {
			initData(result);
			changeMakeBtState();
			changeText();
		}
	}

	@OnClick ({
		R.id.back, R.id.make})
	public void onClick (View v ) {
		int id = v.getId();
		if(id == R.id.back) {
			finish();
		}else if(id == R.id.make) {
			make();
		}     
	}
	
	/**
	 * Caches each created fragment by position, so repeated getItem calls return the same
	 * AlbumFragment for the album at paths[position].
	 */
	class TabPageIndicatorAdapter extends FragmentPagerAdapter {

		public TabPageIndicatorAdapter(FragmentManager fm) {
			super(fm);
		}

		HashMap<Integer, Fragment> fragmentList = new HashMap<Integer, Fragment>();

		@Override
		public Fragment getItem(int position) {
			Fragment fragemnt;
			if (fragmentList.containsKey(position)) {
				fragemnt = fragmentList.get(position);
			} else {
				fragemnt = AlbumFragment.newInstance(AlbumActivity.this,albums.get(paths.get(position)).getPhotos());
				fragmentList.put(position, fragemnt);
			}
			return fragemnt;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles longer than 13 characters are cut to their first 11 plus "...". An album
			// whose URI matches the system photo path gets a fixed label instead.
			Album album = albums.get(paths.get(position % paths.size()));
			String title = StringUtil.equalsIgnoreCase(FileUtils.getInst().getSystemPhotoPath(), album.getAlbumUri())
					? "手机相册" : album.getTitle().length() > 13 ? (album.getTitle().substring(0, 11) + "...") : album.getTitle();
			return title;
		}

		@Override
		public int getCount() {
			return paths.size();
		}
		
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
}
