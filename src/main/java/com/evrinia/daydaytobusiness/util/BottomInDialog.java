/*
 * The constructor does all of the window setup once, and show() replays the slide each time the
 * dialog appears; cancel events reach the optional OnDialogCancelListener through a cancel
 * listener registered in the constructor.
 */
package com.evrinia.daydaytobusiness.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * A dialog that shows the given view across the bottom of the screen, sliding in from below.
 * Back or a tap outside cancels it; dismiss() does not count as a cancel.
 */
public class BottomInDialog extends Dialog {

	private static final long ANIMATION_DURATION = 250;

	private View contentView;

	private OnDialogCancelListener mOnDialogCancelListener;

	public interface OnDialogCancelListener {
		void onCancel();
	}

	public BottomInDialog(Context context, View contentView) {
		super(context);
		this.contentView = contentView;
		// The no-title feature has to be requested before setContentView, or the window throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(contentView);
		setCanceledOnTouchOutside(true);
		Window window = getWindow();
		// A transparent background removes the default dialog frame, so only the content view
		// shows.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setGravity(Gravity.BOTTOM);
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		window.setAttributes(params);
		// A later setOnCancelListener call on this dialog would replace this listener and stop
		// OnDialogCancelListener from being called.
		super.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mOnDialogCancelListener != null) {
					mOnDialogCancelListener.onCancel();
				}
			}
		});
	}

	public void setOnDialogCancelListener(OnDialogCancelListener listener) {
		mOnDialogCancelListener = listener;
	}

	@Override
	public void show() {
		super.show();
		// Y goes from 1 to 0 times the view's own height, so the view starts fully below its
		// resting place and ends there, over 250 ms.
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
		animation.setDuration(ANIMATION_DURATION);
		contentView.startAnimation(animation);
	}
}
