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
import com.obtelio.model.TypeModel;

import java.util.ArrayList;

/**
 * Plain-text list adapter for the comics of one genre.
 */
public class TypeAdpater extends BaseAdapter {

	private ArrayList<TypeModel> arrType;
	private Context context;

	public TypeAdpater(ArrayList<TypeModel> arrType, Context context) {
		this.arrType = arrType;
		this.context = context;
	}

	@Override
	public int getCount() {
		return arrType.size();
	}

	@Override
	public Object getItem(int position) {
		return arrType.get(position);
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
		TextView tvType = (TextView) convertView.findViewById(R.id.tvSearch);
		tvType.setText(Html.fromHtml(arrType.get(position).getTitle()).toString());
		tvType.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/a.ttf"));
		return convertView;
	}

}
