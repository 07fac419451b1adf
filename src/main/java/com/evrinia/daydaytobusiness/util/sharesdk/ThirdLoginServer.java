/*
 * Runs a third-party login through ShareSDK. authorize looks up the platform by name, sets SSO off
 * for SinaWeibo and on for the rest, and requests the user's info with itself as listener. SDK
 * callbacks are turned into Handler messages, so handleMessage runs on the thread that built this
 * object. There it shows a toast and tells the registered OnLoginLister of success or failure.
 * Only user-info actions are forwarded, except a missing WeChat client, which is reported whatever
 * the action.
 */
package com.evrinia.daydaytobusiness.util.sharesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.evrinia.daydaytobusiness.util.ToastUtils;

import java.util.HashMap;

public class ThirdLoginServer implements PlatformActionListener, Handler.Callback {

	private static final int CLIENT_ERROR = 1;
	
	private static final int MSG_AUTH_CANCEL = 2;
	private static final int MSG_AUTH_ERROR = 3;
	private static final int MSG_AUTH_COMPLETE = 4;


	private Context context;

	private Handler handler;
	private OnLoginLister mOnLoginLister;

	public ThirdLoginServer(Context context) {
		this.context = context;
		// The Handler binds to the constructing thread's Looper, so that thread must have one.
		this.handler = new Handler(this);
	}

	public void authorize(String platName) {
        Platform plat = ShareSDK.getPlatform(platName);
        if (plat == null) {
            return;
        }
        
        if(platName.equals(SinaWeibo.NAME)) {
        	plat.SSOSetting(false);
        }else {
        	plat.SSOSetting(true);
        }

        plat.showUser(null);

        plat.setPlatformActionListener(this);
    }


	// 授权回调
	public void onCancel(Platform platform, int action) {
		if (action == Platform.ACTION_USER_INFOR) {
			handler.sendEmptyMessage(MSG_AUTH_CANCEL);
		}
	}

	public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
		if (action == Platform.ACTION_USER_INFOR) {
			Message msg = new Message();
			msg.what = MSG_AUTH_COMPLETE;
			// handleMessage unpacks this array by position, platform at index 0 and the result map
			// at index 1, so the order must stay the same.
			msg.obj = new Object[] { platform, res };
			handler.sendMessage(msg);
		}
	}

	public void onError(Platform platform, int action, Throwable t) {
		// The exception is matched by its simple class name, so any class with that name triggers
		// the client-missing message.
		if (t != null && "WechatClientNotExistException".equals(t.getClass().getSimpleName())) {
			handler.sendEmptyMessage(CLIENT_ERROR);
		}else if (action == Platform.ACTION_USER_INFOR) {
			handler.sendEmptyMessage(MSG_AUTH_ERROR);
		}
	}

	// 授权回调
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_AUTH_CANCEL: {
			// 取消授权
				if(mOnLoginLister != null) {
					
					mOnLoginLister.onFailLogin();
				}
				ToastUtils.showToast("取消授权");
			}
			break;
		case MSG_AUTH_ERROR: {
			// 授权失败
				if(mOnLoginLister != null) {
					
					mOnLoginLister.onFailLogin();
				}
				ToastUtils.showToast("授权失败");
			}
			break;
		case MSG_AUTH_COMPLETE: {
			// 授权成功
				Object[] objs = (Object[]) msg.obj;
				Platform platform = (Platform) objs[0];
				
				@SuppressWarnings("unchecked")
				HashMap<String, Object> res = (HashMap<String, Object>) objs[1];
				
				if(mOnLoginLister != null) {
					mOnLoginLister.onSuccessLogin(platform, res);
				}
			}
			break;
		// A missing client only shows a toast; the listener is not notified.
		case CLIENT_ERROR:{
			
			
			ToastUtils.showToast("未安装微信客户端");
			
		}
		}
		// Returning false lets the Handler's own handleMessage run after this callback.
		return false;
	}

	public void setOnLoginLister(OnLoginLister lister) {
		mOnLoginLister = lister;
	}

	public interface OnLoginLister {
		void onSuccessLogin(Platform platform, HashMap<String, Object> res);

		void onFailLogin();
	}

}
