/*
 * Entry screen for signing in: it draws the background image, then routes each button to a
 * LoginService login (ll_weixin or ll_weibo), to the phone-login screen, or to registration. Every
 * way of closing goes through the overridden finish, which slides the screen out toward the
 * bottom.
 */
package com.evrinia.daydaytobusiness.login.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.context.base.BaseActivity;
import com.evrinia.daydaytobusiness.util.ImageReadUtils;
import com.evrinia.daydaytobusiness.util.ToastUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 登录界面
 */
public class LoginActivity extends BaseActivity {
    @ViewInject(R.id.rl_login_container)
    RelativeLayout rl_login_container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ViewUtils.inject(this);
        initBg();

    }

    /**
     * 设置背景
     */
    private void initBg() {
        // Sets bg_login on rl_login_container, which has already been injected in onCreate before
        // this runs.
        ImageReadUtils.setNativeImage(this, rl_login_container, R.drawable.bg_login);
    }

    /**
     * 三方登入、手机登录、注册和关闭
     */
    @OnClick({R.id.img_close, R.id.ll_weixin, R.id.ll_weibo, R.id.ll_phone, R.id.btn_regist})
    void onBtnClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.img_close:
                finish();
                break;
            case R.id.ll_weixin:
                // A new LoginService is made per click; the listener is attached after
                // startWxLogin returns, and on success the login screen closes.
                LoginService wxLogin = new LoginService(this);
                wxLogin.startWxLogin();
                wxLogin.setOnLoginListener(new LoginService.OnLoginListener() {
                    @Override
                    public void onSuccess() {
                        ToastUtils.showToast("登录成功");
                        LoginActivity.this.finish();
                    }

                    @Override
                    public void onFail() {
                        ToastUtils.showToast("登录失败");
                    }
                });
                break;
            case R.id.ll_weibo:
                // Same flow as ll_weixin, but through startWbLogin.
                LoginService wbLogin = new LoginService(this);
                wbLogin.startWbLogin();
                wbLogin.setOnLoginListener(new LoginService.OnLoginListener() {
                    @Override
                    public void onSuccess() {
                        ToastUtils.showToast("登录成功");
                        LoginActivity.this.finish();
                    }

                    @Override
                    public void onFail() {
                        ToastUtils.showToast("登录失败");
                    }
                });
                break;
            case R.id.ll_phone:
                intent = new Intent(this, PhoneLoginActivity.class);
                // Started for a result so onActivityResult can close this screen when phone login
                // reports result code 1; request code 0 is never checked.
                startActivityForResult(intent, 0);
                break;
            case R.id.btn_regist:
                // Registration is started without a result, so this screen stays open beneath it.
                startActivity(new Intent(this, RegistStepOneActivity.class));
                break;
            default:
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code is compared, so any child returning 1 closes this screen.
        if (resultCode == 1) {
            finish();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after every finish, including the close button and successful logins, replacing the
        // default exit animation with activity_out_bottom.
        overridePendingTransition(R.anim.activity_anim_null, R.anim.activity_out_bottom);
    }
}
