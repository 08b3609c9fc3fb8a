/*
 * Shows search results as text-only rows whose titles are converted from HTML to plain text and
 * drawn in the asset font. The adapter only reads the list it is given.
 */
package com.obtelio.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixvaren.khotruyenvuive.R;
import com.obtelio.model.SearchModel;

import java.util.ArrayList;

public class SearchAdapter extends BaseAdapter {

	/**
	 * The wildcard lets callers pass a list of any SearchModel subtype, which can then only be
	 * read, never added to, through this field.
	 */
	private ArrayList<? extends SearchModel> arrSearch;
	private Context context;

	public SearchAdapter(ArrayList<? extends SearchModel> arrSearch, Context context) {
		this.arrSearch = arrSearch;
		this.context = context;
	}

	@Override
	public int getCount() {
		return arrSearch.size();
	}

	@Override
	public Object getItem(int position) {
		return arrSearch.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.model_search, null);

		}

		TextView tvSearch = (TextView) convertView.findViewById(R.id.tvSearch);
		// Html conversion removes markup and decodes entities before the title is shown.
		tvSearch.setText(Html.fromHtml(arrSearch.get(position).getTitle())
				.toString());

		Typeface face = Typeface.createFromAsset(context.getAssets(),
				"fonts/a.ttf");
		tvSearch.setTypeface(face);

		return convertView;
	}

}
