/*
 * Shows a loading dialog with an optional message that cannot be dismissed by touching outside it.
 * The message comes from the constructors or setText and is read once in onCreate. There, a null
 * or empty value hides the text view instead of showing a blank line.
 */
package com.evrinia.daydaytobusiness.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.util.StringUtil;

public class LoadingDialog extends Dialog {

    private String text;

    public LoadingDialog(Context context, int theme, String text) {
        super(context, theme);
        this.text = text;
    }

    public LoadingDialog(Context context, int theme) {
        this(context, theme, null);
    }

    /**
     * Uses R.style.Guide_Style as the theme when only a message is given.
     */
    public LoadingDialog(Context context, String text) {
        this(context, R.style.Guide_Style, text);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_loading);
        setCanceledOnTouchOutside(false);
        TextView tv_text = (TextView) this.findViewById(R.id.tv_text);
        if (StringUtil.isEmpty(text)) {
            tv_text.setVisibility(View.GONE);
        } else {
            tv_text.setText(text);
        }
    }

}
