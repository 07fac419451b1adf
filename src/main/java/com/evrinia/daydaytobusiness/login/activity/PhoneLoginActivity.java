/*
 * Lets a user sign in with a mobile number and password. After ViewUtils injects the views and the
 * title string, the login button checks the input on the device and only then posts it to the
 * login endpoint. On success the response is handed to LoginService for storage, result code 1 is
 * set for the caller, and the screen closes. The back icon and the forgot-password link leave or
 * branch off this flow.
 */
package com.evrinia.daydaytobusiness.login.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.context.base.BaseActivity;
import com.evrinia.daydaytobusiness.http.PhoneClient;
import com.evrinia.daydaytobusiness.util.StringUtil;
import com.evrinia.daydaytobusiness.util.ToastUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.ResType;
import com.lidroid.xutils.view.annotation.ResInject;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机登陆
 */
public class PhoneLoginActivity extends BaseActivity{
    @ViewInject(R.id.et_login_phone)
    EditText et_login_phone;
    @ViewInject(R.id.et_login_password)
    EditText et_login_password;
    @ResInject(id = R.string.login, type = ResType.String)
    String login;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_login);
        // Fills the annotated fields, so it must run after setContentView for the view ids to
        // resolve, and before initTitle, which reads the injected login string.
        ViewUtils.inject(this);
        initTitle();
    }
    private void initTitle(){
        final TextView tv_title_name = ((TextView)findViewById(R.id.tv_title_name));
        findViewById(R.id.img_title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_title_name.setText(login);
    }
    
    /**
     * 忘记密码
     * @param v 
     */
    @OnClick({R.id.tv_forget_password})
    void onBtnClick(View v){
        startActivity(new Intent(this,ForgetPasswordActivity.class));
    }
    /**
     * Checks run in order and stop at the first failure: both fields filled, then the phone
     * exactly 11 characters, then the password 6 to 30 characters. For example, a 10-digit number
     * shows the phone error even when the password is also too short.
     */
    @OnClick(R.id.btn_login_phone)
    void onLoginClick(View v){
        String login_phone = et_login_phone.getText().toString();
        String login_password = et_login_password.getText().toString();
        if (StringUtil.isEmpty(login_phone) || StringUtil.isEmpty(login_password)) {
            ToastUtils.showToast("手机号码或密码不能为空!");
        } else {
            if (login_phone.length() != 11) {
                toast("手机号码不正确!", Toast.LENGTH_SHORT);
            } else {
                if (login_password != null && (login_password.length() < 6 || login_password.length() > 30)) {
                    toast("密码不正确!", Toast.LENGTH_SHORT);
                } else {
                    update(login_phone, login_password);
                }
            }
        }
    }
    
    /**
     * 登录
     * @param login_phone
     * @param login_password
     *
     */
    private void update(String login_phone, String login_password) {
        // The body carries type 0 plus the mobile and password; put with these plain keys and
        // values does not normally throw, so the catch only logs.
        JSONObject json = new JSONObject();
        try {
            json.put("type", 0);
            json.put("mobile", login_phone);
            json.put("password", login_password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PhoneClient.postRequest("/user/login", json, new PhoneClient.DataCallBack() {
            @Override
            public void onSuccess(String responseResult) {
                toast("登录成功", Toast.LENGTH_SHORT);
                // The response is stored through LoginService before result code 1 is set, so a
                // caller reacting to that code finds the login already saved.
                LoginService mLoginService = new LoginService(PhoneLoginActivity.this);
                mLoginService.saveLoc(responseResult);
                setResult(1);
                finish();
            }
            @Override
            public void onFailure(HttpException error,
                    String msg) {
                
            }
        });
    }
}
