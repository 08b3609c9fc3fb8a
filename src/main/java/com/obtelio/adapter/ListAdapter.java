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
import com.obtelio.model.ListModel;

import java.util.ArrayList;

/**
 * Plain-text list adapter for the comics of one list category.
 */
public class ListAdapter extends BaseAdapter {

	private ArrayList<ListModel> arrList;
	private Context context;

	public ListAdapter(ArrayList<ListModel> arrList, Context context) {
		this.arrList = arrList;
		this.context = context;
	}

	@Override
	public int getCount() {
		return arrList.size();
	}

	@Override
	public Object getItem(int position) {
		return arrList.get(position);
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
		TextView tvList = (TextView) convertView.findViewById(R.id.tvSearch);
		tvList.setText(Html.fromHtml(arrList.get(position).getTitle()).toString());
		tvList.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/a.ttf"));
		return convertView;
	}

}
