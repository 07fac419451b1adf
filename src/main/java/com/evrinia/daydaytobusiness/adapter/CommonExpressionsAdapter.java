/*
 * Shows a list of strings, one per row in a single TextView, reusing rows through a holder stored
 * in the row's tag.
 */
package com.evrinia.daydaytobusiness.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evrinia.daydaytobusiness.R;

import java.util.List;

public class CommonExpressionsAdapter extends ArrayAdapter<String> {

    private Context context;

    private LayoutInflater mInflater;

	public CommonExpressionsAdapter(Context context, List<String> values) {
        super(context, R.layout.common_expressions_item, values);
        this.context = context;
        mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		// A new row is inflated without attaching it to the parent, because the AdapterView
		// attaches rows itself; recycled rows reuse their Holder.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.common_expressions_item, parent, false);
			holder = new Holder();
			holder.commonWords = (TextView) convertView.findViewById(R.id.common_words);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		
		// The string is set as is; a null entry shows an empty row.
		holder.commonWords.setText(getItem(position));
        return convertView;
	}

	private static class Holder {
		public TextView commonWords;
	}

}
