/*
 * A message dialog with OK and Cancel buttons; each button forwards its click to the listener
 * given to setListen, if one is set, and the dialog then dismisses itself.
 */
package com.evrinia.daydaytobusiness.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evrinia.daydaytobusiness.R;

public class ImageProcessExitDialog extends Dialog  implements View.OnClickListener{
	private TextView msgTV;
	private Button ok,cancel;
	private String msg;
	private View.OnClickListener okListen,cancelListen;
	
	
	public ImageProcessExitDialog(Context context, int theme) {
		super(context, theme);
		// The layout must contain views with ids msg, ok and cancel, or the listener setup throws.
		setContentView(R.layout.dialog_imageprocess_exit);
		
		msgTV =(TextView) findViewById(R.id.msg);		
		ok = (Button) findViewById(R.id.ok);
		cancel = (Button) findViewById(R.id.cancel);
		ok.setOnClickListener(this);
		cancel.setOnClickListener(this);
	}
	
	public void setMsg(String msg){
		this.msg = msg;
		// A null message leaves the layout's own text in place.
		if(msg!=null){
			msgTV.setText(msg);
		}
	}
	
	public void setListen(View.OnClickListener oklisten,View.OnClickListener cancelListem){
		this.okListen = oklisten;
		this.cancelListen = cancelListem;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ok:
			if(okListen!=null)okListen.onClick(v);
			break;
			
		case R.id.cancel:
			if(cancelListen!=null) cancelListen.onClick(v);
			break;
		}
		// Dismisses after every click, whether or not a listener was set.
		this.dismiss();
	}
}
