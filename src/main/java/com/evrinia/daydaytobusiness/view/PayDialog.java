/*
 * A payment confirmation dialog, pinned to the bottom and as wide as the screen, that shows the
 * coin cost against the user's balance. Callers pass the amounts with setPayInfo and set optional
 * confirm and cancel listeners before the dialog is shown, because onCreate reads them once.
 * onCreate uses them to fill the texts and to decide whether confirming is allowed. The OK and
 * cancel buttons run their listener, if one is set, and then dismiss the dialog. A third control
 * toggles an explanation panel.
 */
package com.evrinia.daydaytobusiness.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrinia.daydaytobusiness.HlgApplication;
import com.evrinia.daydaytobusiness.R;

public class PayDialog extends Dialog implements View.OnClickListener {

    View.OnClickListener confirmListen;
    View.OnClickListener cancelListen;
    private int currentCoin;
    private int payCoin;
    private Button cancel;
    private Button ok;
    private TextView payCoinTV;
    private TextView currentCoinTV;
    private RelativeLayout rl_what_credit;

    public PayDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Must be called before the first show, because the amounts are only written into the views in
     * onCreate.
     */
    public void setPayInfo(int currentCoin, int payCoin) {
        this.currentCoin = currentCoin;
        this.payCoin = payCoin;
    }

    public void setConfirmListen(View.OnClickListener confirlisten) {
        this.confirmListen = confirlisten;
    }

    public void setCancelListen(View.OnClickListener cancelListen) {
        this.cancelListen = cancelListen;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_pay);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = HlgApplication.getApp().getScreenWidth();
        lp.gravity = Gravity.BOTTOM;
        getWindow().setAttributes(lp);

        cancel = (Button) this.findViewById(R.id.cancel);
        ok = (Button) this.findViewById(R.id.ok);
        cancel.setOnClickListener(this);
        ok.setOnClickListener(this);
        this.findViewById(R.id.ll_how_earn).setOnClickListener(this);
        rl_what_credit = (RelativeLayout) this.findViewById(R.id.rl_what_credit);
        payCoinTV = (TextView) this.findViewById(R.id.pay_coin);
        currentCoinTV = (TextView) this.findViewById(R.id.current_coin);
        payCoinTV.setText("花费金币   " + payCoin);
        currentCoinTV.setText("拥有金币：  " + currentCoin);
        // When the balance is below the cost, for example 30 coins against a cost of 50,
        // confirming is disabled and the explanation panel appears 600 ms later.
        if (currentCoin < payCoin) {
            ok.setEnabled(false);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    rl_what_credit.setVisibility(View.VISIBLE);
                }
            }, 600);
        }

    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        switch (id) {
            case R.id.ok:
                if (confirmListen != null) {
                    confirmListen.onClick(v);
                }
                dismiss();
                break;
            case R.id.cancel:
                if (cancelListen != null) {
                    cancelListen.onClick(v);
                }
                dismiss();
                break;
            case R.id.ll_how_earn:
                if (rl_what_credit.getVisibility() == View.VISIBLE) {
                    rl_what_credit.setVisibility(View.GONE);
                } else {
                    rl_what_credit.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The back key calls the cancel listener with a null view, so that listener must not depend on
     * its argument. The key then still goes to the default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (cancelListen != null) {
                cancelListen.onClick(null);
            }
        }
        return super.onKeyUp(keyCode, event);
    }
}
