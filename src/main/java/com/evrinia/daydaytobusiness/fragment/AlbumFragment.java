/*
 * Shows one album's photos in a three-column grid of square cells. newInstance puts the PhotoItem
 * list in the fragment's arguments, onCreate reads it back, and the inner ArrayAdapter shares that
 * same list. Tapping a cell passes its PhotoItem to addSelectPhotoItem when the host is an
 * AlbumActivity.
 */
package com.evrinia.daydaytobusiness.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.evrinia.daydaytobusiness.R;
import com.evrinia.daydaytobusiness.context.AlbumActivity;
import com.evrinia.daydaytobusiness.modle.PhotoItem;
import com.evrinia.daydaytobusiness.util.ImageLoaderUtils;

import java.util.ArrayList;

/**
 * 一个相册的图片网格，点击图片交给 AlbumActivity 选中
 */
public class AlbumFragment extends Fragment {

	private static final String KEY_PHOTOS = "photos";
	private static final int NUM_COLUMNS = 3;

	private ArrayList<PhotoItem> photos;

	/**
	 * Putting the list in the arguments lets the framework restore it when it recreates the
	 * fragment, which a constructor argument would not allow.
	 */
	public static Fragment newInstance(AlbumActivity activity, ArrayList<PhotoItem> photos) {
		AlbumFragment fragment = new AlbumFragment();
		Bundle args = new Bundle();
		args.putParcelableArrayList(KEY_PHOTOS, photos);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Missing arguments or a missing key give an empty list, so the adapter and the click
		// handler never see null.
		photos = getArguments() == null ? null : getArguments().<PhotoItem>getParcelableArrayList(KEY_PHOTOS);
		if (photos == null) {
			photos = new ArrayList<PhotoItem>();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_album, container, false);
		GridView gridView = (GridView) view.findViewById(R.id.album_grid);
		gridView.setNumColumns(NUM_COLUMNS);
		gridView.setAdapter(new PhotoAdapter(inflater));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// instanceof also handles a fragment no longer attached, where getActivity returns
				// null and the test fails.
				if (getActivity() instanceof AlbumActivity) {
					((AlbumActivity) getActivity()).addSelectPhotoItem(photos.get(position));
				}
			}
		});
		return view;
	}

	private class PhotoAdapter extends ArrayAdapter<PhotoItem> {
		private LayoutInflater mInflater;

		PhotoAdapter(LayoutInflater inflater) {
			// The adapter wraps photos itself, so getItem(position) and photos.get(position)
			// return the same item.
			super(inflater.getContext(), R.layout.item_album_photo, photos);
			mInflater = inflater;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_album_photo, parent, false);
				// Cell side = screen width / 3; for example, 1080 px gives 360 px squares. The
				// size is set once at inflation and kept when the cell is reused.
				int size = getResources().getDisplayMetrics().widthPixels / NUM_COLUMNS;
				convertView.setLayoutParams(new AbsListView.LayoutParams(size, size));
			}
			imageView = (ImageView) convertView.findViewById(R.id.img_photo);
			// The placeholder is set before loading, so a recycled cell does not show the previous
			// photo while the new one loads.
			imageView.setImageResource(R.drawable.default_img);
			ImageLoaderUtils.displayLocalImage(getItem(position).getImageUri(), imageView);
			return convertView;
		}
	}
}
