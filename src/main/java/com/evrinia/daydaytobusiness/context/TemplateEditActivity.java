/*
 * Hosts the template editor: it picks one of two editing views for a template taken from
 * CacheData.TemplateDetailsData and feeds it the photos the user chose. onCreate reads material_id
 * and the "select_phoneItems" list from the launching intent, and finishes if the id, the cached
 * template or the list is missing. currentTemplateView tracks the visible view, and background
 * touches, save, picked photos and template switches are all routed to it. The views call back
 * into the public methods here to show the loading dialog, pick a picture, add photos or report
 * the exported image. Results arrive on request codes 9000 (album), 9162 (single picture) and 9164
 * (template market), and the static image caches in TemImageManager are recycled and emptied on
 * destroy.
 */
package com.evrinia.daydaytobusiness.context;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.evrinia.daydaytobusiness.CacheData;
import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.context.base.BaseActivity;
import com.evrinia.daydaytobusiness.modle.PhotoItem;
import com.evrinia.daydaytobusiness.modle.TemplateDetailsResource;
import com.evrinia.daydaytobusiness.templateedit.TemImageManager;
import com.evrinia.daydaytobusiness.util.Util;
import com.evrinia.daydaytobusiness.view.LoadingDialog;
import com.evrinia.daydaytobusiness.view.LongTemplateEditView;
import com.evrinia.daydaytobusiness.view.TemplateEditView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * 功能模版编辑界面。用于各种模版的编辑
 */
@ContentView(R.layout.activity_template_edit_)
public class TemplateEditActivity extends BaseActivity {

    /**
     * Id of the template being edited; 0 makes onCreate finish. It is replaced when another
     * template is picked from the market, and it is sent back to the album screen on leaving.
     */
    private int material_id;
    private TemplateDetailsResource templateDetailsResource;
    /**
     * Photos chosen in the album. The list is kept across template switches, grown through
     * addImagePath, and handed back to the album screen on back.
     */
    private ArrayList<PhotoItem> selectPhoneList;
    private LoadingDialog loadingDialog;

    @ViewInject(R.id.back)
    private ImageView back;

    @ViewInject(R.id.market_more_tem)
    private ImageView temMarket;

    @ViewInject(R.id.save)
    private ImageView save;

    @ViewInject(R.id.background)
    View background;

    /**
     * Whichever of the two views below is visible; it is set by templateOrLongTemplate and
     * changeTemplateDetailsRes.
     */
    private TemplateEditView currentTemplateView;
    // 正常模板编辑容器
    @ViewInject(R.id.template_edit_view)
    private TemplateEditView templateEditView;

    // 长模板编辑容器
    @ViewInject(R.id.long_template_edit_view)
    private LongTemplateEditView longTemplateEditView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        material_id = getIntent().getIntExtra("material_id", 0);

        if (material_id == 0) {
            finish();
        } else {
            templateDetailsResource = CacheData.TemplateDetailsData.get(material_id);
        }

        if (templateDetailsResource == null) {
            finish();
        } else {
            templateOrLongTemplate(templateDetailsResource);
            // The launching intent carries the photo list, so it goes through the same method as
            // the album result.
            choiceMorePictureReturn(getIntent());

            ImageLoader.getInstance().clearMemoryCache();

            // 背景的触摸事件交给当前模板编辑视图处理
            background.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Gestures that start on the background reach the editing view; the view's
                    // return value decides whether this touch stream is consumed here.
                    return currentTemplateView.onTouchEvent(event);
                }
            });
        }
    }

    /**
     * 正常模板和长模板
     */
    private void templateOrLongTemplate(TemplateDetailsResource res) {
        // Type 0 is the long template and type 1 the normal one. For any other type neither branch
        // runs and currentTemplateView keeps its previous value.
        if (res.data.type == 0) {
            // 长模版
            templateEditView.setVisibility(View.GONE);
            longTemplateEditView.setVisibility(View.VISIBLE);

            longTemplateEditView.setTemplateDetailsRes(res);
            currentTemplateView = longTemplateEditView;
        } else if (res.data.type == 1) {
            // 非长模板
            templateEditView.setVisibility(View.VISIBLE);
            templateEditView.setTemplateDetailsRes(res);
            longTemplateEditView.setVisibility(View.GONE);
            currentTemplateView = templateEditView;
        }
    }

    /**
     * 打开相册选取图片
     */
    private void openAlbumPicture() {
        // Builds the photo count limits for the album. For a long template, min is the sum of num
        // over every layout except the first and max is -1, so nums [1, 2, 3] give min 5. For a
        // normal template, min is the first layout's num and max the last layout's, so [1, 4, 9]
        // gives 1 to 9.
        int minCount = 0;
        int maxCount = 0;
        // 长模版
        if (templateDetailsResource.data.type == 0) {
            for (int i = 1; i < templateDetailsResource.data.content.layout.size(); i++) {
                TemplateDetailsResource.Layout item = templateDetailsResource.data.content.layout.get(i);
                minCount += item.num;
            }
            maxCount = -1;
        } else if (templateDetailsResource.data.type == 1) {
            // 正常模版
            minCount = templateDetailsResource.data.content.layout.get(0).num;
            int length = templateDetailsResource.data.content.layout.size();
            maxCount = templateDetailsResource.data.content.layout.get(length - 1).num;
        }

        Intent i = new Intent(this, AlbumActivity.class);
        i.putExtra("min_count", minCount);
        i.putExtra("max_count", maxCount);

        // The album answers on request code 9000, which is handled by choiceMorePictureReturn.
        startActivityForResult(i, 9000);
    }

    /**
     * 选择单张图片
     */
    public void choicePicture() {
        // The chosen picture comes back on request code 9162 and is passed to the current view.
        Util.pickImageIntent(this, 9162);
    }

    /**
     * 选择图片返回
     */
    private void choicePictureReturn(Uri uri) {
        currentTemplateView.choicePictureReturn(uri);
    }

    private void choiceMorePictureReturn(Intent result) {
        // A null intent, or a missing or empty list, finishes the activity.
        if (result == null) {
            finish();
        } else {
            selectPhoneList = result.getParcelableArrayListExtra("select_phoneItems");
            if (selectPhoneList == null || selectPhoneList.size() == 0) {
                finish();
            }

            currentTemplateView.setMorePicture(selectPhoneList);
        }
    }

    /**
     * Lets the editing views add a photo to the shared list, which is then passed on template
     * switch and back navigation.
     */
    public void addImagePath(PhotoItem imagePath) {
        selectPhoneList.add(imagePath);
    }

    /**
     * 返回处理
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        // For a single picture, only a successful result is passed on, as the picked image's Uri.
        // The album result (9000) is passed on even when cancelled, and a null intent then makes
        // choiceMorePictureReturn finish.
        if (requestCode == 9162) {
            if (resultCode == RESULT_OK) {
                choicePictureReturn(result.getData());
            }
        } else if (requestCode == 9000) {
            // 返回的图片list和选择的模版
            choiceMorePictureReturn(result);
        } else if (requestCode == 9164) {
            if (resultCode == RESULT_OK) {
                // 列表点击选择的模板
                material_id = result.getIntExtra("material_id", 0);
                templateDetailsResource = CacheData.TemplateDetailsData.get(material_id);
                changeTemplateDetailsRes(templateDetailsResource);
            }
        }
    }

    /**
     * 切换更多模板
     */
    private void changeTemplateDetailsRes(TemplateDetailsResource res) {
        // Switches visibility like templateOrLongTemplate but does not call setTemplateDetailsRes.
        // Instead, the view receives the new template and the current photo list through its own
        // changeTemplateDetailsRes at the end.
        if (res.data.type == 0) {
            // 长模版
            templateEditView.setVisibility(View.GONE);
            longTemplateEditView.setVisibility(View.VISIBLE);
            currentTemplateView = longTemplateEditView;
        } else if (res.data.type == 1) {
            // 非长模板
            templateEditView.setVisibility(View.VISIBLE);
            longTemplateEditView.setVisibility(View.GONE);
            currentTemplateView = templateEditView;
        }

        // 清除原先的缓存图片
        Iterator<Map.Entry<String, Bitmap>> iter = TemImageManager.otherImageCache.entrySet().iterator();
        // Each bitmap is recycled before the map is cleared, so the previous template's images
        // release their pixel memory rather than only losing their references.
        while (iter.hasNext()) {
            Map.Entry<String, Bitmap> entry = iter.next();
            entry.getKey();
            Bitmap val = entry.getValue();
            val.recycle();
        }
        TemImageManager.otherImageCache.clear();

        currentTemplateView.changeTemplateDetailsRes(res, selectPhoneList);
    }

    @OnClick({R.id.back, R.id.save, R.id.market_more_tem})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:// 返回
                // Back opens the album with the current template and photos, then finishes this
                // screen; onBackPressed does the same.
                backAlbumActivity();
                finish();
                break;
            case R.id.save:// 保存图像
                // The view renders the image and reports back through exportImageComplete.
                currentTemplateView.exportImage();
                break;
            case R.id.market_more_tem:// 模板商城
                MobclickAgent.onEvent(this, "Library_Open", "Library_Open_By_Switch");
                Intent intent = new Intent(this, MoreMarketActivity.class);
                // The market gets the photo count and a request type asking it to return the
                // chosen id, which arrives on 9164.
                intent.putExtra(MoreMarketActivity.IMAGE_COUNT, selectPhoneList.size());
                intent.putExtra(MoreMarketActivity.REQUEST_TYPE, MoreMarketActivity.REQUEST_BACK_RESULT);
                startActivityForResult(intent, 9164);
                break;
        }
    }

    /**
     * 图像渲染完成
     *
     * @param imagePath
     * @param materialId 模版市场ID
     */
    public void exportImageComplete(int work_id, String imagePath, String pictureUri, int materialId) {
        // curTempId is counted once and then reset to 0, so a second save without a new id logs
        // nothing.
        if (CacheData.curTempId != 0) {
            // 作品编辑页面，多种模板编辑后保存次数统计
            MobclickAgent.onEvent(this, "Category_Template_Use_Count", "funcId_" + CacheData.curTempId);
        }
        CacheData.curTempId = 0;
        openImageShare(work_id, imagePath, pictureUri, materialId);

    }

    /**
     * 图像渲染完成
     *
     * @param imagePath
     * @param materialId 模版市场ID
     */
    public void exportImageComplete(String imagePath, int materialId) {
        // Same as the four-argument form, but the share screen is opened without a work id or
        // picture uri.
        if (CacheData.curTempId != 0) {
            // 作品编辑页面，多种模板编辑后保存次数统计
            MobclickAgent.onEvent(this, "Category_Template_Use_Count", "funcId_" + CacheData.curTempId);
        }
        CacheData.curTempId = 0;
        openImageShare(imagePath, materialId);

    }

    /**
     * 打开图片保存分享界面
     *
     * @param imagePath
     * @param materialId 模版市场ID
     */
    private void openImageShare(int work_id, String imagePath, String pictureUri, int materialId) {
        // Dismisses the loading dialog before the share screen starts.
        closeLoadingDialog();
        Intent i = new Intent(this, ImageSaveShareActivity.class);
        i.putExtra("work_id", work_id);
        i.putExtra("image_path", imagePath);
        i.putExtra("picture_uri", pictureUri);
        i.putExtra("material_id", materialId);
        startActivity(i);
    }

    private void openImageShare(String imagePath, int materialId) {
        closeLoadingDialog();
        Intent i = new Intent(this, ImageSaveShareActivity.class);
        i.putExtra("image_path", imagePath);
        i.putExtra("material_id", materialId);
        startActivity(i);
    }

    public void openLoadingDialog(String text) {
        // The dialog is built once with the first text. Later calls reuse it and only show it, so
        // a different text is not applied.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this, text);
        }
        loadingDialog.show();
    }

    public void closeLoadingDialog() {
        loadingDialog.dismiss();
    }

    /**
     * 返回后一个Activity处理
     */
    @Override
    public void onBackPressed() {
        backAlbumActivity();
        super.onBackPressed();
    }

    /**
     * 返回后一个Activity处理
     */
    private void backAlbumActivity() {
        // Starts a new AlbumActivity carrying the template id and the photo list, so the album can
        // show the current selection.
        Intent i = new Intent(this, AlbumActivity.class);
        i.putExtra("material_id", material_id);
        i.putParcelableArrayListExtra("select_phoneItems", selectPhoneList);
        startActivity(i);
    }

    @Override
    protected void onDestroy() {
        
        currentTemplateView = null;
        
        // Both views are cleared whichever one was in use.
        templateEditView.clear();
        longTemplateEditView.clear();
        
        // 清理缓存图片
        Iterator<Map.Entry<String, TemImageManager.ImageCache>> iter = TemImageManager.pictureCache.entrySet().iterator();
        // The picture cache holds ImageCache wrappers, and each is recycled through its own
        // recycle before the map is emptied.
        while (iter.hasNext()) {
            Map.Entry<String, TemImageManager.ImageCache> entry = iter.next();
            entry.getKey();
            TemImageManager.ImageCache val = entry.getValue();
            val.recycle();
        }
        TemImageManager.pictureCache.clear();

        //清除其余缓存图片
        Iterator<Map.Entry<String, Bitmap>> otherImageIter = TemImageManager.otherImageCache.entrySet().iterator();
        while (otherImageIter.hasNext()) {
            Map.Entry<String, Bitmap> entry = otherImageIter.next();
            entry.getKey();
            Bitmap val = entry.getValue();
            val.recycle();
        }
        TemImageManager.otherImageCache.clear();
        
        // The base cleanup runs last, after all caches are released.
        super.onDestroy();
    }

}
