/*
 * Builds a dialog in code with one text field and cancel and confirm buttons, docked full width at
 * the bottom with the keyboard shown. The starting text may be set before or after onCreate:
 * setInitContent keeps it in initContent, and applyContent writes it into the field only once the
 * field exists, which onCreate makes happen by calling applyContent itself. Either button closes
 * the dialog; only confirm passes the field's current text to the listener, and only if one is
 * set.
 */
package com.evrinia.daydaytobusiness.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A dialog with one text field. "确定" hands the text to the InputListen and closes; "取消"
 * closes without a change.
 */
public class EditTextDialog extends Dialog implements View.OnClickListener {

	public interface InputListen {
		void setContent(String text);
	}

	private InputListen inputListen;
	private EditText editText;
	private Button ok;
	private Button cancel;
	private String initContent;

	public EditTextDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Context context = getContext();
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(0xCC000000);
		int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
		root.setPadding(pad, pad, pad, pad);

		editText = new EditText(context);
		editText.setTextColor(Color.WHITE);
		root.addView(editText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		buttons.setGravity(Gravity.RIGHT);
		cancel = new Button(context);
		cancel.setText("取消");
		cancel.setOnClickListener(this);
		ok = new Button(context);
		ok.setText("确定");
		ok.setOnClickListener(this);
		buttons.addView(cancel);
		buttons.addView(ok);
		root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		setContentView(root);
		// Window size and position are set after setContentView: full width, content height, at
		// the bottom edge.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		getWindow().setGravity(Gravity.BOTTOM);
		// Opens the keyboard with the dialog and resizes the window above it, so the buttons stay
		// visible.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		applyContent();
	}

	public void setInputListen(InputListen inputListen) {
		this.inputListen = inputListen;
	}

	public void setInitContent(String content) {
		initContent = content;
		applyContent();
	}

	private void applyContent() {
		// Before onCreate there is no field yet; the text waits in initContent until onCreate
		// applies it.
		if (editText != null) {
			editText.setText(initContent == null ? "" : initContent);
			// Puts the cursor after the last character of the starting text.
			editText.setSelection(editText.getText().length());
			editText.requestFocus();
		}
	}

	@Override
	public void onClick(View v) {
		// The clicked view is compared by reference to tell the confirm button from the cancel
		// one.
		if (v == ok && inputListen != null) {
			inputListen.setContent(editText.getText().toString());
		}
		dismiss();
	}
}
