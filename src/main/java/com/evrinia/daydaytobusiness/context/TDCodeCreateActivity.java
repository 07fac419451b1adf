/*
 * Lets the user type text over a cached image and saves the combined view as a picture file. The
 * image comes from the shared CacheData.imageCache, which must be set before this screen starts;
 * without it the activity finishes at once. While the user types, a watcher rescales the text so
 * it fits the width of the edit box. Pressing complete snapshots the image layout through its
 * drawing cache and writes it to the two-dimension-code image folder. It then returns the file
 * path as the result under "file_path". The shared bitmap is recycled and cleared when the
 * activity is destroyed.
 */
package com.evrinia.daydaytobusiness.context;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrinia.daydaytobusiness.CacheData;
import com.evrinia.daydaytobusiness.HlgApplication;
import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.context.base.BaseActivity;
import com.evrinia.daydaytobusiness.util.DisplayUtil;
import com.evrinia.daydaytobusiness.util.ImageUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.File;
import java.io.IOException;

/**
 * 二维码文字编辑页面
 */
@ContentView(R.layout.activity_tdcode_create)
public class TDCodeCreateActivity extends BaseActivity {

    @ViewInject(R.id.image_layout)
    View imageLayout;
    @ViewInject(R.id.icon)
    ImageView icon;
    @ViewInject(R.id.edit_text)
    EditText editView;
    @ViewInject(R.id.back)
    ImageView back;
    @ViewInject(R.id.complete)
    TextView complete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        if (CacheData.imageCache == null) {
            finish();
        } else {
            icon.setImageBitmap(CacheData.imageCache);
            // Puts the cursor after any preset text, so typing appends to it.
            editView.setSelection(editView.length());
            // 监听文字宽度，当长度超过文本框宽，则平均分配文字尺寸
            editView.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Each character is taken to need about one text size of width, so 10
                    // characters at 20px need 200px. If that overflows the box, the size becomes
                    // the width split across the characters: 300px / 20 chars = 15px. Otherwise it
                    // grows to width/count but is capped at the x18 dimension. Both divisions are
                    // int by int and truncate.
                    int textCount = s.length();
                    float textSize = editView.getTextSize();
                    float lengthText = textSize * textCount;
                    if (lengthText > editView.getWidth()) {
                        textSize = editView.getWidth() / textCount;
                    } else {
                        float maxTextSize = getResources().getDimension(R.dimen.x18);
                        float tempTextSize = 0;
                        // Guards the division when the text is empty.
                        if (textCount != 0)
                            tempTextSize = editView.getWidth() / textCount;
                        textSize = Math.min(tempTextSize, maxTextSize);
                    }

                    // setTextSize with one argument takes sp, so the pixel value is converted
                    // first.
                    editView.setTextSize(DisplayUtil.px2sp(TDCodeCreateActivity.this, textSize));
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    System.out.println();
                }

                @Override
                public void afterTextChanged(Editable s) {
                    System.out.println();
                }
            });
        }
    }

    @OnClick({2131099736, 2131099854, 2131099979})
    public void onClick(View v) {

        // The switch acts only on back and complete; any other bound id does nothing.
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.complete:
                completeProcess();
                break;
        }

    }

    /**
     * 完成按键的处理过程
     */
    private void completeProcess() {
        // Focus is taken off the edit box before the snapshot and is given back only if saving
        // fails.
        editView.setFocusable(false);
        // 设置背景为白色
        imageLayout.setBackgroundResource(R.color.white);
        // 开启DrawingCache
        imageLayout.setDrawingCacheEnabled(true);
        // 获取
        Bitmap bit = imageLayout.getDrawingCache();

        // getDrawingCache may return null; then the user only sees a message and the edit box
        // stays unfocusable.
        if (bit == null) {
            toast("获取失败", Toast.LENGTH_SHORT);
        } else {
            try {

                // The snapshot is written while the drawing cache is still enabled; disabling it
                // afterwards releases the cached bitmap, so this order matters.
                File file = ImageUtils.saveToFile(HlgApplication.getApp().appConfig.PATH_IMAGE_TWO_DIEMNSION_CODE, true, bit);

                backResult(file.getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
                toast("保存失败", Toast.LENGTH_SHORT);
                editView.setFocusableInTouchMode(true);
                editView.setFocusable(true);
            }

            imageLayout.setDrawingCacheEnabled(false);
        }
    }

    /**
     * 返回带参数的结果，并且销毁页面
     *
     * @param filepath
     */
    private void backResult(String filepath) {
        Intent data = new Intent();
        data.putExtra("file_path", filepath);
        // The caller reads the saved picture's path from the "file_path" extra.
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The shared bitmap is recycled and the field is nulled, so a later launch without a fresh
        // image finishes in onCreate instead of drawing a recycled bitmap.
        if (CacheData.imageCache != null) {
            CacheData.imageCache.recycle();
            CacheData.imageCache = null;
        }
    }
}
