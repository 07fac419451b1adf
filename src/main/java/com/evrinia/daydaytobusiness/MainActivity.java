/*
 * Hosts three tab fragments under a RadioGroup, where the index in mFragments matches the index in
 * TAB_IDS. onChangeTab only checks a radio button. The group's listener maps the checked id back
 * to an index, and showTab swaps the fragments in one transaction. Because of this, checking a
 * button is the single path that switches tabs.
 */
package com.evrinia.daydaytobusiness;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioGroup;

import com.evrinia.daydaytobusiness.context.base.BaseActivity;
import com.evrinia.daydaytobusiness.fragment.ImageProceFragment;
import com.evrinia.daydaytobusiness.fragment.PGCFragment;
import com.evrinia.daydaytobusiness.fragment.UserFragment;

/**
 * 主页：0 工具，1 文章，2 我的
 */
public class MainActivity extends BaseActivity implements OnMainTabChangedListener,
		RadioGroup.OnCheckedChangeListener {

	private static final int[] TAB_IDS = { R.id.main_tab_0, R.id.main_tab_1, R.id.main_tab_2 };

	private Fragment[] mFragments;
	private RadioGroup mTabs;
	/**
	 * -1 means no tab is shown yet, so the first showTab has nothing to detach.
	 */
	private int mCurrent = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mFragments = new Fragment[] { new ImageProceFragment(), new PGCFragment(), new UserFragment() };
		mTabs = (RadioGroup) findViewById(R.id.main_tabs);
		// The listener must be set before onChangeTab(0) below, because only the checked-change
		// callback calls showTab.
		mTabs.setOnCheckedChangeListener(this);
		onChangeTab(0);
	}

	@Override
	public void onChangeTab(int position) {
		mTabs.check(TAB_IDS[position]);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		for (int i = 0; i < TAB_IDS.length; i++) {
			// Skipping the current index keeps a repeat check of the same tab from rebuilding its
			// fragment.
			if (TAB_IDS[i] == checkedId && i != mCurrent) {
				showTab(i);
			}
		}
	}

	private void showTab(int position) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (mCurrent >= 0) {
			ft.detach(mFragments[mCurrent]);
		}
		Fragment target = mFragments[position];
		// A fragment detached earlier keeps its instance and is attached again; one that was never
		// shown is added to the container.
		if (target.isDetached()) {
			ft.attach(target);
		} else {
			ft.add(R.id.main_container, target);
		}
		ft.commitAllowingStateLoss();
		mCurrent = position;
	}
}
