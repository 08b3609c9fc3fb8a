/*
 * Binds a list of menu entries to grid cells inflated from model_menu_cate. Each cell shows the
 * entry's title in a font loaded from assets, and its icon from a drawable resource id. Recycled
 * cells are rebound in full, so no state carries over between positions.
 */
package com.obtelio.alala.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvaren.khotruyenvuive.R;
import com.obtelio.alalal.model.MenuCateModel;

import java.util.ArrayList;

/**
 * Grid adapter for the main menu: each cell shows an entry's icon above its title.
 */
public class MenuCategoryAdapter extends BaseAdapter {

	private ArrayList<MenuCateModel> arrModel;
	private Context context;

	public MenuCategoryAdapter(ArrayList<MenuCateModel> arrModel, Context context) {
		this.arrModel = arrModel;
		this.context = context;
	}

	@Override
	public int getCount() {
		return arrModel.size();
	}

	@Override
	public Object getItem(int position) {
		return arrModel.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids; they are stable only while the list is not reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated without a parent, so the layout's root layout params are not applied. Only
			// a null convertView is inflated; a recycled one is reused as is.
			convertView = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.model_menu_cate, null);
		}
		TextView tvMenu = (TextView) convertView.findViewById(R.id.tvMenuCate);
		tvMenu.setText(arrModel.get(position).getTitle());
		// Builds a Typeface from the asset file on every bind; the path must exist in assets or
		// creation throws.
		tvMenu.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/a.ttf"));
		ImageView imgMenu = (ImageView) convertView.findViewById(R.id.imgMenuCate);
		// getIcon must hold a drawable resource id.
		imgMenu.setImageResource(arrModel.get(position).getIcon());
		return convertView;
	}

}
