/*
 * An activity shown as a dialog that edits the lines of a Text resource. The caller sets the
 * static textResource before starting it. onCreate builds one EditText per text child and, after
 * 200 ms, focuses the first one and forces the keyboard open. OK writes all values back only if
 * none is empty, and onDestroy clears the static reference.
 */
package com.evrinia.daydaytobusiness.view;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.context.base.BaseActivity;
import com.evrinia.daydaytobusiness.parts.Text;
import com.evrinia.daydaytobusiness.parts.TextChild;
import com.evrinia.daydaytobusiness.util.DisplayUtil;
import com.evrinia.daydaytobusiness.util.StringUtil;
import com.evrinia.daydaytobusiness.util.ToastUtils;
import com.evrinia.daydaytobusiness.util.Util;

import java.util.ArrayList;
import java.util.List;

public class TextEditDialog extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Static hand-off from the caller: it must be set before onCreate and is nulled in onDestroy.
	 */
	public static Text textResource;
	private View ok;
	private View cancel;
	private LinearLayout textEditLayout;
	private List<EditText> editTextList;
	private Handler mHandler = new Handler();
	private View layout;

	public static void setTextResource(Text res) {
		textResource = res;
	}

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_text_edit);

		ok = findViewById(R.id.ok);
		cancel = findViewById(R.id.cancel);
		textEditLayout = (LinearLayout) findViewById(R.id.text_edit_layout);

		ok.setOnClickListener(this);
		cancel.setOnClickListener(this);

		editTextList = new ArrayList<EditText>();
		// textChilds must hold at least one child, because the first EditText is used for focus
		// and for hiding the keyboard.
		int editTextCount = textResource.textChilds.size();
		for (int i = 0; i < editTextCount; i++) {
			TextChild childText = textResource.textChilds.get(i);
			EditText item = new EditText(this);
			item.setBackground(null);
			item.setTextColor(Color.WHITE);
			// The child's font size is parsed as pixels, converted to dip and halved; setTextSize
			// reads the result as sp.
			item.setTextSize(DisplayUtil.px2dip(this,
					Util.parseValuePX(childText.mTextelementResource.fontSize)) / 2.0f);
			item.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			item.setText(textResource.textChilds.get(i).getText());
			// Puts the cursor after the existing text.
			item.setSelection(textResource.textChilds.get(i).getText().length());
			textEditLayout.addView(item);
			editTextList.add(item);
		}

		// Focus and keyboard are delayed 200 ms; onDestroy removes the callback if the activity
		// finishes first.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				editTextList.get(0).setFocusable(true);
				editTextList.get(0).requestFocus();
				editTextList.get(0).setFocusableInTouchMode(true);
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				inputMethodManager.showSoftInput(editTextList.get(0),
						InputMethodManager.SHOW_FORCED);
			}
		}, 200);

	}

	/**
	 * Any field's window token would do, since all fields share the one window.
	 */
	private void closeInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editTextList.get(0).getWindowToken(), 0);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Any empty field aborts with a toast, leaving the dialog open and the resource unchanged;
		// otherwise texts are passed in child order.
		if (id == R.id.ok) {
			String textArray[] = new String[editTextList.size()];
			for (int i = 0; i < editTextList.size(); i++) {
				String textStr = editTextList.get(i).getText().toString();
				if (StringUtil.isEmpty(textStr)) {
					ToastUtils.showToast("不能为空");
					return;
				}
				textArray[i] = textStr;
			}

			textResource.setText(textArray);
			closeInput();
			close();

		} else if (id == R.id.cancel) {
			closeInput();
			close();
		}
	}

	private void close() {
		finish();
		// Leaves with a slide-out-to-bottom animation instead of the default transition.
		overridePendingTransition(R.anim.activity_anim_null,
				R.anim.activity_out_bottom);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacksAndMessages(null);
		textResource = null;
		editTextList.clear();
		editTextList = null;
	}

}
