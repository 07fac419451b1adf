/*
 * Lets the user pick a sticker template from a horizontal list, type a shop name and a weixin
 * string, and draw both onto the template's background image, saved as a PNG. Templates come from
 * CacheData when present; otherwise a "watermark" request fills the list, with a JSON copy in the
 * database as the fallback. currentFoucePosition holds the chosen template, and "complete" checks
 * it before a worker thread renders the image and returns its path to the caller as the
 * "imagePath" extra. Typed text is pushed live to the adapter, saved to preferences in onDestroy
 * and restored shortly after startup.
 */
package com.evrinia.daydaytobusiness.context;

import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.evrinia.daydaytobusiness.CacheData;
import com.evrinia.daydaytobusiness.DBHelp;
import com.evrinia.daydaytobusiness.HlgApplication;
import com.evrinia.daydaytobusiness.MarkBuyRecord;
import com.evrinia.daydaytobusiness.PreferencesHelp;
import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.adapter.CreateStickerAdapter;
import com.evrinia.daydaytobusiness.context.base.BaseActivity;
import com.evrinia.daydaytobusiness.http.PhoneClient;
import com.evrinia.daydaytobusiness.modle.StickerResource;
import com.evrinia.daydaytobusiness.modle.StickerResourceList;
import com.evrinia.daydaytobusiness.modle.datamodle.DataImageResource;
import com.evrinia.daydaytobusiness.modle.datamodle.DataStickerCreateResource;
import com.evrinia.daydaytobusiness.util.ImageUtils;
import com.evrinia.daydaytobusiness.util.StringUtil;
import com.evrinia.daydaytobusiness.util.Util;
import com.evrinia.daydaytobusiness.view.HListView;
import com.evrinia.daydaytobusiness.view.LoadingDialog;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@ContentView(R.layout.activity_sticker_create)
public class StickerCreateActivity extends BaseActivity {

    @ViewInject(R.id.sticker_list_view)
    private HListView stickerList;
    /**
     * The adapter gets this same list object, so clearing and refilling mStickerData and then
     * calling notifyDataSetChanged is enough to refresh the view.
     */
    private CreateStickerAdapter stickerAdapter;
    private List<StickerResource> mStickerData = new ArrayList<StickerResource>();

    @ViewInject(R.id.edit_shopname)
    private EditText editShopName;

    @ViewInject(R.id.edit_weixin)
    private EditText editWeixin;

    @ViewInject(R.id.complete)
    private TextView complete;

    @ViewInject(R.id.back)
    private ImageView back;

    private LoadingDialog makeLoadingDialog;

    /**
     * Index into mStickerData of the chosen template; -1 means none is chosen yet, which the
     * complete button rejects, and saveImage reads it as a list index.
     */
    private int currentFoucePosition = -1;

    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before init, which posts the delayed first selection to it.
        handler = new Handler();
        // Injection must run before init, because init uses stickerList and the two edit fields.
        ViewUtils.inject(this);
        init();
    }

    private void init() {
        // placeholder entries shown until the sticker data is available
        mStickerData.add(new StickerResource());
        mStickerData.add(new StickerResource());
        mStickerData.add(new StickerResource());

        mStickerData.add(new StickerResource());
        mStickerData.add(new StickerResource());
        mStickerData.add(new StickerResource());

        mStickerData.add(new StickerResource());
        mStickerData.add(new StickerResource());
        mStickerData.add(new StickerResource());

        // With cached data the placeholders are replaced at once; otherwise they stay until one of
        // requestData's callbacks replaces them.
        if (CacheData.createStickerData == null) requestData();
        else {
            mStickerData.clear();
            mStickerData.addAll(CacheData.createStickerData);
        }

        stickerAdapter = new CreateStickerAdapter(StickerCreateActivity.this, mStickerData);
        stickerList.setAdapter(stickerAdapter);

        stickerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, final View view,
                                    final int position, final long l) {
                processSelectItem(position, view);
            }
        });

        initEdit();

        // Run 100 ms later, after the list has had time to lay out its children, because
        // getChildAt(0) returns null until then. Setting the restored text fires the text
        // watchers, so the adapter receives the saved words too.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                View v = stickerList.getChildAt(0);
                processSelectItem(0,v);

                String shopName = PreferencesHelp.getCreateStickerCacheWordsShopName(StickerCreateActivity.this);
                String weixin = PreferencesHelp.getCreateStickerCacheWordsWeixin(StickerCreateActivity.this);
                editShopName.setText(shopName);
                editWeixin.setText(weixin);
            }
        }, 100l);
    }

    /**
     * The stored index is what saveImage later reads; the adapter uses the clicked view to show
     * the selection.
     */
    private void processSelectItem(int position, View view) {
        currentFoucePosition = position;
        stickerAdapter.processSelectItem(position, view);
    }

    private void initEdit() {
        // Only onTextChanged does work: each edit sends the full current text to the adapter, so
        // the template previews follow the typing.
        TextWatcher textEditTextWatcher1 = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                stickerAdapter.setShop(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        };
        editShopName.addTextChangedListener(textEditTextWatcher1);

        TextWatcher textEditTextWatcher2 = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                stickerAdapter.setWeixin(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        };
        editWeixin.addTextChangedListener(textEditTextWatcher2);
    }

    private void requestData() {
        // The stored record is read before the request, so the success callback can compare
        // timestamps with it and the failure callback can fall back to it.
        final DataStickerCreateResource oldDataStickerCreateResource = DBHelp.findFirst(this, DataStickerCreateResource.class);
        PhoneClient.GetRequestTools("watermark", 0, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Gson gson = new Gson();
                StickerResourceList list =gson.fromJson(responseInfo.result, StickerResourceList.class);
                // mStickerData is null after onDestroy, so a late response leaves the list alone
                // but is still written to the database.
                if (mStickerData != null) {
                    mStickerData.clear();
                    mStickerData.addAll(list.data);
                    stickerAdapter.notifyDataSetChanged();
                }
                DataStickerCreateResource newDataStickerCreateResource = new DataStickerCreateResource();
                newDataStickerCreateResource.timestamp = list.timestamp;
                newDataStickerCreateResource.data_gson = responseInfo.result;
                // The stored record is overwritten only when the server timestamp is strictly
                // greater, e.g. stored 100 and received 120 updates it, while received 100 leaves
                // it. A new row is saved only when nothing was stored.
                if (oldDataStickerCreateResource != null && oldDataStickerCreateResource.timestamp < newDataStickerCreateResource.timestamp) {
                    oldDataStickerCreateResource.timestamp = newDataStickerCreateResource.timestamp;
                    oldDataStickerCreateResource.data_gson = newDataStickerCreateResource.data_gson;
                    DBHelp.saveOrUpdate(StickerCreateActivity.this, oldDataStickerCreateResource);
                } else if (oldDataStickerCreateResource == null) {
                    DBHelp.save(StickerCreateActivity.this, newDataStickerCreateResource);
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // With no stored copy the placeholder entries stay in the list.
                if (oldDataStickerCreateResource == null || mStickerData == null) return;
                Gson gson = new Gson();
                StickerResourceList list = gson.fromJson(oldDataStickerCreateResource.data_gson, StickerResourceList.class);
                mStickerData.clear();
                mStickerData.addAll(list.data);
                stickerAdapter.notifyDataSetChanged();
            }
        });
    }

    @OnClick({R.id.complete, R.id.back})
    public void onClick(View v){
        switch (v.getId()){
            case R.id.complete:
                // Both checks must pass: a template must be selected, and the input is rejected
                // only when both fields count as empty under StringUtil.isEmpty; one filled field
                // is enough.
                if(currentFoucePosition == -1){
                    toast("请选择模板", Toast.LENGTH_SHORT);
                }else if(StringUtil.isEmpty(editShopName.getText().toString()) && StringUtil.isEmpty(editWeixin.getText().toString())){
                    toast("输入不能为空，或全部为空格", Toast.LENGTH_SHORT);
                }else
                    startMakeSticker();
                break ;
            case R.id.back:
                setResult(RESULT_CANCELED);
                finish();
                break ;
        }
    }

    private void openLoadingDialog() {
        // The dialog is created on first use and reused on later attempts.
        if (makeLoadingDialog == null)
            makeLoadingDialog = new LoadingDialog(this, "生成中...");
        makeLoadingDialog.show();
    }

    private void closeLoadingDialog() {
        makeLoadingDialog.dismiss();
    }

    /**
     * Drawing and writing the file run on a new thread; completeMake moves the result back to the
     * UI thread.
     */
    private void startMakeSticker() {
        openLoadingDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String imagePath = saveImage();
                completeMake(imagePath);
            }
        }).start();
    }

    /**
     * The activity finishes in both cases: RESULT_OK with the "imagePath" extra when a path
     * exists, RESULT_CANCELED when it is null.
     */
    private void completeMake(final String imagePath){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                closeLoadingDialog();
                if(imagePath != null){
                    Intent data = new Intent();
                    data.putExtra("imagePath", imagePath);
                    setResult(RESULT_OK, data);
                }else{
                    setResult(RESULT_CANCELED);
                }
                finish();
            }
        });
    }

    private String saveImage() {
        String imagePath = null;
        StickerResource res = mStickerData.get(currentFoucePosition);

        // The background is looked up in the database by its URL first; only when that gives no
        // bitmap is it loaded synchronously through ImageLoader, which is fine here because this
        // method runs off the UI thread.
        DataImageResource dataRes = DBHelp.findImageResource(this, res.content.background);
        Bitmap source = dataRes.getImage();
        dataRes.clear();

        if (source == null) {
            source = ImageLoader.getInstance().loadImageSync(res.content.background);
        }

        // Without a background image, the method returns null and completeMake cancels.
        if (source == null) {
            toast(" 创建失败", Toast.LENGTH_SHORT);
            imagePath = null;
        } else {
            int width = source.getWidth();
            // A Canvas needs a mutable bitmap, so an ARGB_8888 mutable copy is drawn on and the
            // original is recycled to free its memory.
            Bitmap tempSource = source.copy(Config.ARGB_8888, true);
            source.recycle();
            Canvas canvas = new Canvas(tempSource);
            // Frames and font sizes are given for an image 200 pixels wide. For a 600-pixel
            // background the scale is 3, so a frame 100 wide maps to 300 and font size 12 becomes
            // 36.
            float scale = (float) width / 200f;

            Paint paint = new Paint();
            paint.setAntiAlias(true);// 设置画笔的锯齿效果
            paint.setStyle(Style.FILL_AND_STROKE);
            Matrix mMatrix = new Matrix();
            mMatrix.postScale(scale, scale);

            // The first text slot takes the shop name and the second takes the weixin text, so
            // each template needs at least two entries in texts.
            StickerResource.Text text1 = res.content.texts.get(0);
            RectF rect1 = Util.parseRect(text1.frame);
            // mapRect changes rect1 in place, turning template units into bitmap pixels.
            mMatrix.mapRect(rect1);
            paint.setTextSize(text1.fontSize * scale);
            drawText(canvas, text1, editShopName.getText().toString(), rect1, paint);

            StickerResource.Text text2 = res.content.texts.get(1);
            RectF rect2 = Util.parseRect(text2.frame);
            mMatrix.mapRect(rect2);
            paint.setTextSize(text2.fontSize * scale);
            drawText(canvas, text2, editWeixin.getText().toString(), rect2, paint);
            try {
                // The saved file's path becomes the result; if writing fails, null is returned and
                // the caller cancels.
                imagePath = ImageUtils.saveToFile(HlgApplication.getApp().appConfig.PATH_IMAGE_STICKER, true, tempSource, CompressFormat.PNG);
                tempSource.recycle();
                System.gc();
            } catch (IOException e) {
                e.printStackTrace();
                imagePath = null;
            }
        }
        return imagePath;
    }

    private void drawText(Canvas canvas, StickerResource.Text text, String content, RectF textRect, Paint paint) {
        // The paint is shared by both text slots, so each call resets colour, typeface and shadow
        // for its own slot.
        paint.setColor(Color.parseColor(Util.AlphaTohead(text.fontColor)));

        Typeface font = createFontType(text.fontName);
        paint.setTypeface(font);
        float[] Shadows = Util.parseValuesPX(text.shadowOffset);
        // The shadow is drawn only for a non-zero offset; otherwise it is cleared so the first
        // slot's shadow does not carry over to the second.
        if(Shadows[0] != 0 || Shadows[1] != 0) {
            paint.setShadowLayer(1, Shadows[0], Shadows[1], Color.parseColor(Util.AlphaTohead(text.shadowColor)));
        } else {
            paint.clearShadowLayer();
        }
        // Empty content measures 0, which never exceeds the rect width, so the shrink below never
        // divides by a zero length.
        if(StringUtil.isEmpty(content)) content = "";
        float textLength = paint.measureText(content);
        // Oversized text is shrunk to the rect width divided by the character count, e.g. a rect
        // 300 wide and 10 characters give size 30, then it is measured again for alignment.
        if(textLength > textRect.width()) {
            paint.setTextSize(textRect.width() / content.length());
            textLength = paint.measureText(content);
        }
        Paint.FontMetricsInt fmi = paint.getFontMetricsInt();
        // The baseline is the rect bottom raised by half the leftover height and by half of
        // fmi.bottom, e.g. height 60 and size 30 give an offset of 15. "left" starts at the left
        // edge, "right" ends at the right edge, and any other value is centred.
        float centerOffset = (textRect.height() - paint.getTextSize()) / 2;
        if(text.textAlign.equals("left"))
            canvas.drawText(content, textRect.left, textRect.bottom - fmi.bottom / 2 - centerOffset, paint);
        else if(text.textAlign.equals("right"))
            canvas.drawText(content, textRect.left + textRect.width() - textLength, textRect.bottom -fmi.bottom / 2 - centerOffset, paint);
        else
            canvas.drawText(content, textRect.left + textRect.width() / 2 - textLength / 2, textRect.bottom - fmi.bottom / 2 - centerOffset, paint);

    }

    /**
     * Loads fonts/<name>.ttf from the app assets; any exception, such as a missing file, falls
     * back to createSysFontType.
     */
    private Typeface createFontType(String fontName) {
        Typeface font = null;
        AssetManager asset = getAssets();
        try {
            font = Typeface.createFromAsset(asset, "fonts/" + fontName + ".ttf" );
        } catch (Exception e) {
            font = createSysFontType(fontName);
        }
        return font;
    }

    private Typeface createSysFontType(String fontName) {
        // Maps the name to a built-in typeface: null gives DEFAULT, the two named values get the
        // branches below, and any other name gets DEFAULT_BOLD.
        Typeface font = null;
        if(fontName == null)
            font = Typeface.DEFAULT;
        else if(fontName.equals("STHeitiSC-Medium"))
            font = Typeface.DEFAULT_BOLD;
        else if(fontName.equals("STHetiSC-Light"))
            font = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.NORMAL);
        else font = Typeface.DEFAULT_BOLD;
        return font;
    }

    @Override
    protected void onDestroy() {
        // The saved text is what init restores on the next visit. mStickerData is set to null
        // afterwards, so network callbacks that arrive late skip their list updates.
        PreferencesHelp.setCreateStickerCacheWordsShopName(this, editShopName.getText().toString());
        PreferencesHelp.setCreateStickerCacheWordsWeixin(this, editWeixin.getText().toString());
        mStickerData.clear();
        mStickerData = null;
        stickerAdapter.onClear();
        stickerAdapter = null;
        if (makeLoadingDialog != null) makeLoadingDialog = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for request code 4097 are passed to the shared login dialog whenever one exists.
        if (MarkBuyRecord.mNewLoginDialog != null
                && requestCode == 4097)
            MarkBuyRecord.mNewLoginDialog.setActivityResult(requestCode,
                    resultCode, data);
    }
}
