/*
 * Shows a swipeable gallery of local image files with a share panel that slides up from the
 * bottom. getInstance stores a Bundle, and onViewCreated reads its "imgs", "info", "infos" and
 * "position" entries to build the pager, so the arguments must be set before the view is created.
 * Each page decodes a bitmap from its file path, and a tap or a back key on the image pops this
 * fragment off the back stack. Page changes are mirrored to a pager with id R.id.pager in the host
 * activity. The share targets take their image from CacheData.batchMakeData at the current page
 * index.
 */
package com.evrinia.daydaytobusiness.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.brucetoo.activityanimation.widget.ImageInfo;
import com.brucetoo.activityanimation.widget.PhotoView;
import com.evrinia.daydaytobusiness.CacheData;
import com.evrinia.daydaytobusiness.HlgApplication;
import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.util.ImageUtils;
import com.evrinia.daydaytobusiness.util.Toastor;
import com.evrinia.daydaytobusiness.util.sharesdk.ShareUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ViewPagerFragment extends Fragment {

    /**
     * Factory that attaches the argument Bundle; "imgs" must be present, since the pager's page
     * count is read from it.
     */
    public static ViewPagerFragment getInstance(Bundle b) {
        ViewPagerFragment f = new ViewPagerFragment();
        f.setArguments(b);
        return f;
    }

    private ViewPager viewPager;
    private ImageInfo imageInfo;
    private ArrayList<ImageInfo> imageInfos;
    private int position;
    private ArrayList<String> imgs;
    /**
     * Overlay view that the enter and exit animations fade.
     */
    private View mask;
    private LinearLayout mLlShare;
    private Button mBtnShare;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.fragment_viewpager, null);
        mBtnShare = (Button) inflate.findViewById(R.id.btn_share);
        mBtnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button toggles the panel: when it is hidden, it is made visible and slides
                // in; when it is shown, it slides out.
                if(!mLlShare.isShown()){
                    mLlShare.setVisibility(View.VISIBLE);
                    Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.activity_in_bottom);
                    mLlShare.startAnimation(animation);

                }else{
                    Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.activity_out_bottom);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The panel is hidden only when the exit animation ends, so it stays
                            // visible while it slides out; INVISIBLE keeps its space in the
                            // layout.
                            mLlShare.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    mLlShare.startAnimation(animation);

                }

            }
        });
        // mLlShare is assigned after the listeners above are created; they read it only when
        // clicked, and by then this line has run.
        mLlShare = (LinearLayout) inflate.findViewById(R.id.ll_share);
        inflate.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel animates only while the panel is showing, so a tap while it is hidden
                // does nothing.
                if(mLlShare.isShown()){
                    Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.activity_out_bottom);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mLlShare.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    mLlShare.startAnimation(animation);
                }

            }
        });

        inflate.findViewById(R.id.ll_share_moments).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "Share_Work_Edited", "Share_Type_WeChat_Timeline");
                // Each share target logs an analytics event and then shares the batchMakeData
                // entry at the page now on screen; the "" + concatenation turns that entry into a
                // String, giving "null" for a null entry.
                share("" + CacheData.batchMakeData.get(viewPager.getCurrentItem()), WechatMoments.NAME);
            }
        });
        inflate.findViewById(R.id.ll_share_wechat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "Share_Work_Edited", "Share_Type_WeChat_Session");
                share("" + CacheData.batchMakeData.get(viewPager.getCurrentItem()), Wechat.NAME);
            }
        });
        inflate.findViewById(R.id.ll_share_sina).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "Share_Work_Edited", "Share_Type_Weibo");

                share("" + CacheData.batchMakeData.get(viewPager.getCurrentItem()), SinaWeibo.NAME);
            }
        });
        inflate.findViewById(R.id.ll_share_qq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "Share_Work_Edited", "Share_Type_QQ");

                share("" + CacheData.batchMakeData.get(viewPager.getCurrentItem()), QQ.NAME);
            }
        });
        return inflate;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        mask = view.findViewById(R.id.mask);
        Bundle b = getArguments();
        imgs = b.getStringArrayList("imgs");
        imageInfo = b.getParcelable("info");
        imageInfos = b.getParcelableArrayList("infos");
        position = b.getInt("position", 0);

        // Only one page on each side of the current one is kept alive, which limits how many page
        // views and their decoded bitmaps exist at once.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(new PagerAdapter() {

            @Override
            public int getCount() {
                return imgs.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, final int pos) {
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_view_detail, null);
                PhotoView photoView = (PhotoView) view.findViewById(R.id.image_detail);
                photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // A missing file or a null bitmap leaves the page with an empty PhotoView, and an
                // IOException from decoding is only printed.
                File fileR = new File(imgs.get(pos));
                try {
                    if (fileR.exists()) {
                        Bitmap bm = ImageUtils.revitionImageSize(imgs.get(pos));
                        if (bm != null) {
                            BitmapDrawable drawable = new BitmapDrawable(bm);
                            photoView.setImageDrawable(drawable);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Each page takes focus so its key listener receives the back key; the click and
                // key listeners both close the fragment.
                photoView.setFocusableInTouchMode(true);
                photoView.requestFocus();
                photoView.setOnKeyListener(pressKeyListener);
                photoView.setOnClickListener(onClickListener);
                // The tag holds the page index, which exitFragment reads back.
                photoView.setTag(pos);
                photoView.touchEnable(true);
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position,
                                    Object object) {
                container.removeView((View) object);
            }
        });

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int index, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Moves the activity's own pager, found by R.id.pager, to the same index as this
                // one.
                ViewPager vp = (ViewPager) getActivity().findViewById(R.id.pager);
                vp.setCurrentItem(position);
            }
        });

        // The starting page is set after the adapter, because ViewPager ignores setCurrentItem
        // while it has no adapter.
        viewPager.setCurrentItem(position);
        viewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.x20));
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            exitFragment(v);
        }
    };
    private View.OnKeyListener pressKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Both the down and up events of the back key are consumed, so the key is not passed
            // on; the fragment is popped only on ACTION_UP, so one press closes it once.
            boolean flag = false;
            // 按返回键时关闭当前页面
            if (keyCode == KeyEvent.KEYCODE_BACK) {

                if (event.getAction() == KeyEvent.ACTION_UP) {
                    exitFragment(v);
                }
                flag = true;
            }

            return flag;
        }
    };

    private void exitFragment(View v) {
        // Dismisses the shared toast before leaving, so it does not stay over the screen
        // underneath.
        Toastor.dismissSingletonToast();
        int position = (int) v.getTag();
        popFragment();
    }


    private void popFragment() {
        // The pop runs only while the fragment is resumed; a click or key event that arrives in
        // any other state does nothing.
        if (isResumed()) {
            FragmentManager fm = getFragmentManager();
            if (fm != null) {
                fm.popBackStack();
            }
        }
    }

    private void runEnterAnimation() {
        // Fades the mask in from fully transparent to opaque over 300 ms.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1f);
        alphaAnimation.setDuration(300);
        alphaAnimation.setInterpolator(new AccelerateInterpolator());
        mask.startAnimation(alphaAnimation);
    }

    public void runExitAnimation(final View view) {
        // Fades the mask out over 300 ms; the mask and the given view are set to GONE only when
        // the animation ends, so they stay on screen for the whole fade.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0.0f);
        alphaAnimation.setDuration(300);
        alphaAnimation.setInterpolator(new AccelerateInterpolator());
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mask.setVisibility(View.GONE);
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mask.startAnimation(alphaAnimation);
    }

    //加载分享
    private void share(String path, String plateform) {
        // Shares the image file at path to the ShareSDK platform named by plateform, for example
        // Wechat.NAME, using ShareUtils.shareSDImg as the image type.
        ShareUtils mShareUtils = new ShareUtils(getActivity());
        mShareUtils.setShareImageParams(path, ShareUtils.shareSDImg);
        mShareUtils.shareImage(plateform);
        mShareUtils.setOnShareListener(new ShareUtils.OnShareSuccessListener() {
            @Override
            public void onSucces(String shareName) {
                // The success callback does nothing more when no login info is held in
                // HlgApplication.
                if(null == HlgApplication.mLoginInfo){
                    return;
                }
                if(shareName.equals(WechatMoments.NAME)){
                }else if(shareName.equals(Wechat.NAME)){
                }else if(shareName.equals(SinaWeibo.NAME)){
                }else if(shareName.equals(QQ.NAME)){
                }

            }

        });
    }
}
