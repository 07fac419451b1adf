/*
 * First of two registration screens: it collects a nickname and an optional avatar, then passes
 * both to RegistStepTwoActivity. Tapping the avatar opens the gallery, and the picked image comes
 * back through onActivityResult, where the bitmap is shown and written to a temp file whose path
 * is kept in avatarPath. The next button checks the nickname and starts step two for request code
 * 10, forwarding the isNewLogin flag this screen received. If step two returns result code 1, this
 * screen closes too.
 */
package com.evrinia.daydaytobusiness.login.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.context.base.BaseActivity;
import com.evrinia.daydaytobusiness.util.PhotoUtils;
import com.evrinia.daydaytobusiness.util.StringUtil;
import com.evrinia.daydaytobusiness.view.CircleImageView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.ResType;
import com.lidroid.xutils.view.annotation.ResInject;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 注册第一步
 */
public class RegistStepOneActivity extends BaseActivity {
    @ViewInject(R.id.et_regist_nickname)
    EditText et_regist_nickname;
    @ViewInject(R.id.img_avatar)
    CircleImageView img_avatar;
    @ResInject(id = R.string.regist_one_step, type = ResType.String)
    String regist_one_step;
    /**
     * Stays empty until an image has been saved and is only forwarded when non-empty, so step two
     * sees no avatar extra at all.
     */
    private String avatarPath = "";
    private boolean isNewLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regist_step_one);
        ViewUtils.inject(this);
        isNewLogin = getIntent().getBooleanExtra("isNewLogin", false);
        initTitle();
    }

    private void initTitle() {
        final TextView tv_title_name = ((TextView) findViewById(R.id.tv_title_name));
        final TextView tv_subtitle_name = ((TextView) findViewById(R.id.tv_subtitle_name));
        findViewById(R.id.img_title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_title_name.setText(regist_one_step);
        tv_subtitle_name.setText("1/2");
    }

    /**
     * 图片选择 点击事件
     * @param v
     */
    @OnClick({ R.id.btn_next, R.id.img_avatar })
    void onBtnClick(View v) {
        switch (v.getId()) {
            case R.id.img_avatar:
                PhotoUtils.openGalleryStartActivityForResult(this);
                break;
            case R.id.btn_next:
                String nickname = et_regist_nickname.getText().toString().trim();
                // Length is measured after trimming, so "  abc  " counts as 3 and is rejected; 4
                // to 30 characters pass.
                if (nickname != null && (nickname.length() < 4 || nickname.length() > 30)) {
                    toast("输入昵称长度不正确!", Toast.LENGTH_SHORT);
                    break;
                }
                // The class matches any character other than ASCII letters, digits, underscore and
                // the CJK range 4E00 to 9FA5, so a single find() hit rejects the name; for
                // example, "ab c1" fails on its space.
                String regEx = "[^a-zA-Z0-9\u4E00-\u9FA5_]";
                Pattern p = Pattern.compile(regEx);
                Matcher m = p.matcher(nickname);
                if (m.find()) {
                    toast("昵称只支持中文,英文,数字和下划线!", Toast.LENGTH_SHORT);
                    break;
                }
                Intent intent = new Intent(this, RegistStepTwoActivity.class);
                intent.putExtra("nickname", nickname);
                intent.putExtra("isNewLogin", isNewLogin);
                if (StringUtil.isNotEmpty(avatarPath)) {
                    intent.putExtra("avatarPath", avatarPath);
                }
                startActivityForResult(intent, 10);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 1 from step two means registration finished; for any other outcome step two
        // sets no data, so the early return below ends handling.
        if (requestCode == 10 && resultCode == 1) {
            finish();
        } else {
            if (data == null) {
                return;
            }
            switch (requestCode) {
                // Request 2 is the gallery pick; PhotoUtils is given 3 as the request code for the
                // following step, whose result is handled by the next case.
                case 2:
                    // 从相册获取
                    PhotoUtils.onGalleryActivityForResult(data, this, 3);
                    break;
                case 3:
                    // The image arrives as a Bitmap in the "data" extra. It is shown at once and
                    // written to temp_photo.jpg, and that path replaces avatarPath, so picking
                    // again overwrites the same file.
                    if (data.hasExtra("data")) {
                        Bitmap bitmap = data.getParcelableExtra("data");
                        img_avatar.setImageBitmap(bitmap);
                        PhotoUtils.getImgTempFile(bitmap, "temp_photo.jpg");
                        avatarPath = PhotoUtils.getTempFilePath("temp_photo.jpg");
                    }
                    break;

                default:
                    break;
            }
        }
    }
}
