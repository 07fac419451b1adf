package com.evrinia.daydaytobusiness.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The "send verification code" button. startTimer() disables it and counts down 60 seconds on
 * its text; then the original text comes back and it can be pressed again.
 */
public class TimeButton extends Button {

	private static final int TOTAL_SECONDS = 60;

	private Handler handler = new Handler();
	private CharSequence normalText;
	private int secondsLeft;

	private Runnable tick = new Runnable() {
		@Override
		public void run() {
			secondsLeft--;
			if (secondsLeft <= 0) {
				stop();
			} else {
				setText(secondsLeft + "秒后重新获取");
				handler.postDelayed(this, 1000);
			}
		}
	};

	public TimeButton(Context context) {
		super(context);
	}

	public TimeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void onCreate(Bundle savedInstanceState) {
		normalText = getText();
	}

	public void startTimer() {
		if (secondsLeft > 0) {
			return;
		}
		if (normalText == null) {
			normalText = getText();
		}
		secondsLeft = TOTAL_SECONDS;
		setEnabled(false);
		setText(secondsLeft + "秒后重新获取");
		handler.postDelayed(tick, 1000);
	}

	private void stop() {
		handler.removeCallbacks(tick);
		secondsLeft = 0;
		setText(normalText);
		setEnabled(true);
	}

	public void onDestroy() {
		handler.removeCallbacks(tick);
	}
}
