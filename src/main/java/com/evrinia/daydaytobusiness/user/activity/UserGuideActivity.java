/*
 * Shows a full-screen guide overlay: a guide image plus the text passed in the "credit" extra.
 * Tapping the background container or pressing back closes the overlay with no exit animation. The
 * exchange button opens ExchangeActivity and leaves the overlay open behind it.
 */
package com.evrinia.daydaytobusiness.user.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.context.base.BaseActivity;
import com.evrinia.daydaytobusiness.util.ImageReadUtils;

public class UserGuideActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pop_guide);
		Window window = getWindow();
		// Stretching the window to match its parent lets the overlay cover the whole screen.
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        ImageView img_guide = (ImageView)findViewById(R.id.img_guide);
        img_guide.setImageBitmap(ImageReadUtils.readBitMap(this,R.drawable.persion_guide));
        TextView tv_persion_credit = (TextView)findViewById(R.id.tv_persion_credit);
       
        // If the "credit" extra is absent, getStringExtra returns null and the label shows
        // nothing.
        tv_persion_credit.setText(getIntent().getStringExtra("credit"));
        
        findViewById(R.id.rl_container).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
        findViewById(R.id.btn_exchange).setOnClickListener(new View.OnClickListener() {
 			@Override
 			public void onClick(View v) {
 				Intent intent = new Intent(UserGuideActivity.this,ExchangeActivity.class);
 				startActivity(intent);
 			}
 		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled here and consumed, so it also exits without the animation.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			close();
			return true;
		}
		return super.onKeyDown(keyCode, event);

	}

	private void close() {
		finish();
		// Calling overridePendingTransition(0, 0) right after finish turns off the exit animation.
		overridePendingTransition(0, 0);
	}
}
