/*
 * Feeds a list view with menu rows, each showing a title in the asset font and an icon resource,
 * and narrows them by a typed query. The constructor stores the given list in both fields:
 * arrMenuL is what the view shows, and arrMenuL2 stays the full source. MenuFilter tests each
 * arrMenuL2 title against the query using keys from simplifyString. publishResults then points
 * arrMenuL at the matches and redraws, so each filter pass starts from the full list rather than
 * from the last result.
 */
package com.obtelio.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvaren.khotruyenvuive.R;
import com.obtelio.model.MenuLeftModel;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.regex.Pattern;

@SuppressLint("NewApi")
public class MenuLeftAdapter extends BaseAdapter implements Filterable {

	private MenuFilter menuFilter;
	private ArrayList<MenuLeftModel> arrMenuL, arrMenuL2;
	private Context context;

	public MenuLeftAdapter(ArrayList<MenuLeftModel> arrMenuL, Context context) {
		this.arrMenuL = arrMenuL;
		this.context = context;
		arrMenuL2 = arrMenuL;
	}

	@Override
	public Filter getFilter() {
		// Created on first request and reused afterwards, so every getFilter call returns the same
		// Filter instance.
		if (menuFilter == null)
			menuFilter = new MenuFilter();
		return menuFilter;
	}

	public String simplifyString(String s) {
		// NFD splits each accented letter into a base letter plus combining marks, and the pattern
		// then strips those marks; for example "Truyện Hay" ends as "truyenhay".
		s = Normalizer.normalize(s, Normalizer.Form.NFD);
		Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
		return pattern.matcher(s).replaceAll("").replace("\ufffd?", "D")
				.replace("\u0111", "d").replace(" ", "").toLowerCase();

	}

	@Override
	public int getCount() {
		return arrMenuL.size();
	}

	@Override
	public Object getItem(int position) {
		return arrMenuL.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position in the currently shown list, so the same menu entry can get a
		// different id once a filter is applied.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Reuses a recycled row when the list supplies one and inflates a new layout only when
		// none is given.
		if (convertView == null) {
			convertView = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.model_menu_left, null);

		}

		TextView tvML = (TextView) convertView.findViewById(R.id.tvML);
		tvML.setText(arrMenuL.get(position).getTitle());

		// The font is loaded from assets again each time a row is bound.
		Typeface face = Typeface.createFromAsset(context.getAssets(),
				"fonts/a.ttf");
		tvML.setTypeface(face);

		ImageView imgML = (ImageView) convertView.findViewById(R.id.imgML);
		imgML.setImageResource(arrMenuL.get(position).getIcon());

		return convertView;
	}

	private class MenuFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {

			FilterResults results = new FilterResults();

			// We implement here the filter logic
			if (constraint == null || constraint.length() <= 0) {
				// No filter implemented we return all the list
				results.count = arrMenuL2.size();
				results.values = arrMenuL2;
			} else {
				// We perform filtering operation
				ArrayList<MenuLeftModel> arrFilter = new ArrayList<MenuLeftModel>();

				// Both sides are reduced to simplified keys, so the query "truyen h" matches the
				// title "Truyện Hay". A query made only of spaces has a length above zero but
				// simplifies to an empty key, which every title contains, so all rows match.
				for (int i = 0; i < arrMenuL2.size(); i++) {
					if (simplifyString(arrMenuL2.get(i).getTitle()).contains(
							simplifyString(constraint.toString()))) {
						MenuLeftModel ml = arrMenuL2.get(i);
						arrFilter.add(ml);

					}
				}

				results.count = arrFilter.size();
				results.values = arrFilter;

			}
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// The Filter base class runs performFiltering on a worker thread and this method on
			// the UI thread. An empty query returns arrMenuL2 itself, which puts the full list
			// back on screen.
			arrMenuL = (ArrayList<MenuLeftModel>) results.values;
			notifyDataSetChanged();

		}
	}
}
