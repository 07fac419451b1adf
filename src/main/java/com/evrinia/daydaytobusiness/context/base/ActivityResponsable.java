/*
 * Declares the UI helpers an Activity provides so other code can show toasts, two-button alerts
 * and a progress dialog without knowing the concrete Activity.
 */
package com.evrinia.daydaytobusiness.context.base;

import android.content.DialogInterface;

/**
 * 与Activity紧密相关的公共方法，由Activity实现
 */
public interface ActivityResponsable {
    void toast(String msg, int duration);

    void alert(String title, String message, String ok_string, DialogInterface.OnClickListener ok_listener, String cancel_string,
               DialogInterface.OnClickListener cancel_listener);

    /**
     * Same as the six-argument alert, but also lets the caller choose whether a touch outside the
     * dialog cancels it.
     */
    void alert(String title, String message, String ok_string, DialogInterface.OnClickListener ok_listener, String cancel_string,
               DialogInterface.OnClickListener cancel_listener, Boolean isCanceledOnTouchOutside);

    void showProgressDialog(String msg);

    void showProgressDialog(String msg, boolean isCancelable, DialogInterface.OnCancelListener cancelListener);

    void dismissProgressDialog();

}
