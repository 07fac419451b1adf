/*
 * Stand-in for the emojicon library's com.rockerhieu.emojicon.EmojiconsFragment (not served by any
 * registry), written for this app: an emoji panel, built in code, holding an EmojiconGridFragment
 * and a backspace key that calls the activity's OnEmojiconBackspaceClickedListener. The static
 * input/backspace helpers edit an EditText at its cursor.
 */
package com.rockerhieu.emojicon;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rockerhieu.emojicon.emoji.Emojicon;

public class EmojiconsFragment extends Fragment {

	/** The grid's container; outside the 0x7f range that the app's resource ids use. */
	private static final int GRID_ID = 0x00ee0001;

	/**
	 * The stand-in always draws emoji with the system font, so useSystemDefault changes nothing.
	 */
	public static EmojiconsFragment newInstance(boolean useSystemDefault) {
		return new EmojiconsFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout panel = new LinearLayout(getActivity());
		panel.setOrientation(LinearLayout.VERTICAL);
		FrameLayout grid = new FrameLayout(getActivity());
		grid.setId(GRID_ID);
		panel.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		TextView backspace = new TextView(getActivity());
		backspace.setText("\u232B");
		backspace.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
		backspace.setGravity(Gravity.CENTER);
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources()
				.getDisplayMetrics());
		backspace.setPadding(pad * 2, pad, pad * 2, pad);
		backspace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActivity() instanceof OnEmojiconBackspaceClickedListener) {
					((OnEmojiconBackspaceClickedListener) getActivity()).onEmojiconBackspaceClicked(v);
				}
			}
		});
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.END;
		panel.addView(backspace, lp);
		return panel;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (getChildFragmentManager().findFragmentById(GRID_ID) == null) {
			getChildFragmentManager().beginTransaction().add(GRID_ID, new EmojiconGridFragment()).commit();
		}
	}

	/** Puts the emoji in place of the selection, or at the end when the text has no cursor. */
	public static void input(EditText editText, Emojicon emojicon) {
		if (editText == null || emojicon == null) {
			return;
		}
		String emoji = emojicon.getEmoji();
		int start = editText.getSelectionStart();
		int end = editText.getSelectionEnd();
		if (start < 0 || end < 0) {
			editText.append(emoji);
		} else {
			editText.getText().replace(Math.min(start, end), Math.max(start, end), emoji);
		}
	}

	/** Deletes the selection, or the one character (whole code point) before the cursor. */
	public static void backspace(EditText editText) {
		Editable text = editText.getText();
		int start = editText.getSelectionStart();
		int end = editText.getSelectionEnd();
		if (start < 0 || end < 0) {
			start = end = text.length();
		}
		int from = Math.min(start, end);
		int to = Math.max(start, end);
		if (from == to && from > 0) {
			from = Character.offsetByCodePoints(text, to, -1);
		}
		if (from < to) {
			text.delete(from, to);
		}
	}

	public interface OnEmojiconBackspaceClickedListener {
		void onEmojiconBackspaceClicked(View v);
	}
}
