/*
 * Stand-in for the emojicon library's com.rockerhieu.emojicon.EmojiconGridFragment (not served by
 * any registry), written for this app: a grid of a few emoji, built in code. A tap goes to the
 * parent fragment or, failing that, the activity, whichever implements OnEmojiconClickedListener.
 */
package com.rockerhieu.emojicon;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.rockerhieu.emojicon.emoji.Emojicon;

public class EmojiconGridFragment extends Fragment {

	private static final int[] FACES = { 0x1F600, 0x1F601, 0x1F602, 0x1F603, 0x1F604, 0x1F605, 0x1F609,
			0x1F60A, 0x1F60D, 0x1F618, 0x1F61C, 0x1F61D, 0x1F60C, 0x1F612, 0x1F614, 0x1F61E, 0x1F622,
			0x1F62D, 0x1F620, 0x1F621, 0x1F631, 0x1F633, 0x1F44D, 0x1F44F, 0x1F64F, 0x1F389, 0x1F339,
			0x1F4AA };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Emojicon[] emojicons = new Emojicon[FACES.length];
		for (int i = 0; i < FACES.length; i++) {
			emojicons[i] = Emojicon.fromCodePoint(FACES[i]);
		}
		GridView grid = new GridView(getActivity());
		grid.setNumColumns(7);
		grid.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return emojicons.length;
			}

			@Override
			public Object getItem(int position) {
				return emojicons[position];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView) convertView;
				if (view == null) {
					view = new TextView(parent.getContext());
					view.setGravity(Gravity.CENTER);
					view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
				}
				view.setText(emojicons[position].getEmoji());
				return view;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object host = getParentFragment();
				if (!(host instanceof OnEmojiconClickedListener)) {
					host = getActivity();
				}
				if (host instanceof OnEmojiconClickedListener) {
					((OnEmojiconClickedListener) host).onEmojiconClicked(emojicons[position]);
				}
			}
		});
		return grid;
	}

	public interface OnEmojiconClickedListener {
		void onEmojiconClicked(Emojicon emojicon);
	}
}
