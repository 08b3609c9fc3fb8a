/*
 * Works the same way as the left menu adapter, but for the right-hand menu layout and model type.
 * arrMenuR is the list on screen and arrMenuR2 keeps the full list. MenuFilter compares
 * simplified, accent-free keys of each arrMenuR2 title with the query, and publishResults swaps
 * the shown list to the result and refreshes the view. Because matching always reads arrMenuR2,
 * narrowing and widening a query both work from the complete set.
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
import com.obtelio.model.MenuRightModel;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.regex.Pattern;

@SuppressLint("NewApi")
public class MenuRightAdapter extends BaseAdapter implements Filterable {

	private MenuFilter menuFilter;
	private ArrayList<MenuRightModel> arrMenuR, arrMenuR2;
	private Context context;

	public MenuRightAdapter(ArrayList<MenuRightModel> arrMenuR, Context context) {
		this.arrMenuR = arrMenuR;
		this.context = context;
		// Both fields start as the same list object; only publishResults reassigns arrMenuR
		// afterwards.
		arrMenuR2 = arrMenuR;
	}

	@Override
	public Filter getFilter() {
		if (menuFilter == null)
			menuFilter = new MenuFilter();
		return menuFilter;
	}

	/**
	 * Makes an accent-insensitive key: NFD decomposition, removal of combining marks, "Đ" and "đ"
	 * (which NFD keeps whole) to "D" and "d", removal of spaces, then lowercase. For example "Truyện Hay" becomes
	 * "truyenhay".
	 */
	public String simplifyString(String s) {
		s = Normalizer.normalize(s, Normalizer.Form.NFD);
		Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
		return pattern.matcher(s).replaceAll("").replace("\u0110", "D")
				.replace("\u0111", "d").replace(" ", "").toLowerCase();

	}

	@Override
	public int getCount() {
		return arrMenuR.size();
	}

	@Override
	public Object getItem(int position) {
		return arrMenuR.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids follow positions in the filtered list and are not tied to a particular menu entry.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row keeps its view hierarchy; only the text, font and icon below are reset
		// for the new position.
		if (convertView == null) {
			convertView = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.model_menu_right, null);

		}

		TextView tvMR = (TextView) convertView.findViewById(R.id.tvMR);
		tvMR.setText(arrMenuR.get(position).getTitle());

		// The typeface is created from the asset on every bind instead of being held in a field.
		Typeface face = Typeface.createFromAsset(context.getAssets(),
				"fonts/a.ttf");
		tvMR.setTypeface(face);

		ImageView imgMR = (ImageView) convertView.findViewById(R.id.imgMR);
		imgMR.setImageResource(arrMenuR.get(position).getIcon());

		return convertView;

	}

	private class MenuFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {

			FilterResults results = new FilterResults();

			// We implement here the filter logic
			if (constraint == null || constraint.length() <= 0) {
				// No filter implemented we return all the list
				results.count = arrMenuR2.size();
				results.values = arrMenuR2;
			} else {
				// We perform filtering operation
				ArrayList<MenuRightModel> arrFilter = new ArrayList<MenuRightModel>();

				// Each title is simplified and tested with contains. A query of "hay" therefore
				// matches "Truyện Hay", and a query of only spaces reduces to an empty key that
				// matches every title.
				for (int i = 0; i < arrMenuR2.size(); i++) {
					if (simplifyString(arrMenuR2.get(i).getTitle()).contains(
							simplifyString(constraint.toString()))) {
						MenuRightModel mr = arrMenuR2.get(i);
						arrFilter.add(mr);

					}
				}

				results.count = arrFilter.size();
				// The matches go into a new list, so arrMenuR2 is never changed by filtering.
				results.values = arrFilter;

			}
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// Called on the UI thread with the result of performFiltering; an empty query yields
			// arrMenuR2 itself, so the full menu comes back.
			arrMenuR = (ArrayList<MenuRightModel>) results.values;
			notifyDataSetChanged();

		}
	}

}
