/*
 * Lists downloaded chapters, filters them by title and deletes one from both the database and
 * storage. The constructor points arrDLChap (the rows shown) and arrDLChap2 (the full list) at the
 * same list. DLChapFilter later replaces arrDLChap with a list of matches, while arrDLChap2 stays
 * whole. getView binds each row and wires a popup menu whose remove action starts asDel in the
 * background. It also drops the chapter from both lists at once, so the row disappears before the
 * deletion finishes.
 */
package com.obtelio.adapter;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ixvaren.khotruyenvuive.R;
import com.obtelio.model.DLChapModel;

import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.regex.Pattern;

@SuppressLint("NewApi")
public class DLChapAdapter extends BaseAdapter implements Filterable {

	private Context context;
	private ArrayList<DLChapModel> arrDLChap;
	/**
	 * Full, unfiltered list; filtering always searches this one, so clearing the query brings
	 * every chapter back.
	 */
	private ArrayList<DLChapModel> arrDLChap2;
	private DLChapFilter chapFilter;

	public DLChapAdapter(ArrayList<DLChapModel> arrDLChap, Context context) {
		this.arrDLChap = arrDLChap;
		arrDLChap2 = arrDLChap;
		this.context = context;
	}


	@Override
	public Filter getFilter() {
		// One filter instance is created on first use and reused afterwards.
		if (chapFilter == null) {
			chapFilter = new DLChapFilter();
		}
		return chapFilter;
	}

	private class DLChapFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			// Matching is by substring on simplified strings: the query "chuong 1" becomes
			// "chuong1" and matches both "Chương 1" and "Chương 10", which simplify to "chuong1"
			// and "chuong10". A null or empty query returns the full list itself, not a copy.
			if (constraint != null && constraint.length() > 0) {
				ArrayList<DLChapModel> arrFilter = new ArrayList<DLChapModel>();
				for (int i = 0; i < arrDLChap2.size(); i++) {

					if (simplifyString(arrDLChap2.get(i).getTitle()).contains(
							simplifyString(constraint.toString()))) {
						DLChapModel model = arrDLChap2.get(i);
						arrFilter.add(model);
					}
				}
				results.count = arrFilter.size();
				results.values = arrFilter;
			} else {
				results.count = arrDLChap2.size();
				results.values = arrDLChap2;
			}
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// Runs on the UI thread after performFiltering; rows now read from the returned list,
			// so later getCount and getView calls see only matches.
			arrDLChap = (ArrayList<DLChapModel>) results.values;
			notifyDataSetChanged();
		}
	}

	/**
	 * Deletes one chapter: its table_chap row keyed by the chapter path, then the plain files in
	 * its directory, then the directory itself. A progress dialog that cannot be cancelled stays
	 * up until the background work ends.
	 */
	private class asDel extends AsyncTask<Void, Void, Boolean> {
		private String pathChap;
		private ProgressDialog dialog;

		public asDel(String pathChap) {
			this.pathChap = pathChap;
		}
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(context);
			dialog.setMessage(context.getResources().getString(R.string.delete));
			dialog.setCancelable(false);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			String path = context.getResources().getString(R.string.pathRoot);
			File myFoder = new File(path);
			// Creates the root folder so data.db has a directory before opening; a failed open or
			// delete is only printed, and file removal still goes ahead.
			myFoder.mkdirs();

			try {
				SQLiteDatabase db = SQLiteDatabase.openDatabase(path + "data.db", null, SQLiteDatabase.OPEN_READWRITE);
				db.delete("table_chap", "path = ?", new String[] {
						pathChap });
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			File delFile = new File (pathChap);
			delFile.mkdirs();

			// Only plain files are removed here, since File.delete on the directory afterwards
			// succeeds only when it is empty.
			for (File f : delFile.listFiles()) {
				if (f.isFile())
					f.delete();
			}

			delFile.delete();
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			dialog.dismiss();
			super.onPostExecute(result);
		}
		
	}
	
	
	/**
	 * Makes a string comparable by stripping accents and spaces and lowercasing it. For example,
	 * "Chương 1" becomes "chuong1". NFD splits each accented letter into a base letter plus
	 * combining marks, and the pattern then removes those marks; "Đ" and "đ", which NFD keeps
	 * whole, become "D" and "d".
	 */
	public String simplifyString(String s)
	{
		s = Normalizer.normalize(s, Normalizer.Form.NFD);
		Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
		return pattern.matcher(s).replaceAll("").replace("\u0110", "D").replace("\u0111", "d").replace(" ","").toLowerCase();
	}

	@Override
	public int getCount() {
		return arrDLChap.size();
	}

	@Override
	public Object getItem(int arg0) {
		return arrDLChap.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// Ids are just positions, so they shift when a row is removed or the list is filtered.
		return arg0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.model_dlchap, null);
		}
		TextView tvDLChap = (TextView) convertView.findViewById(R.id.tvDLChap);
		tvDLChap
				.setText(Html.fromHtml(arrDLChap.get(position).getTitle()).toString());
		Typeface face = Typeface.createFromAsset(context.getAssets(),
				"fonts/a.ttf");
		tvDLChap.setTypeface(face);

		ImageView imgDLChap = (ImageView) convertView
				.findViewById(R.id.imgDLChap);
		// The cover is a bitmap already held by the model, not loaded from a URL.
		imgDLChap.setImageBitmap(arrDLChap.get(position).getBmp());

		ImageView imgDLRChap = (ImageView) convertView
				.findViewById(R.id.imgDLRChap);

		imgDLRChap.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PopupMenu popupMenu = new PopupMenu(context, v);
				
				popupMenu.getMenuInflater().inflate(R.menu.item_dlchap,
						popupMenu.getMenu());
				
				popupMenu
						.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {

								switch (item.getItemId()) {


								case R.id.removechap:

									// position was captured when the row was bound, so the chapter
									// removed is whichever one sits at that index when the menu
									// item is clicked. It leaves the full list too, which a filter
									// shows again.
									asDel asDel = new asDel (arrDLChap.get(position).getPath());
									asDel.execute();

									// arrDLChap.remove returns the removed model, which is then
									// removed from the full list by equality, so a filtered view
									// and the full list both lose it.
									arrDLChap2.remove(arrDLChap.remove(position));

									notifyDataSetChanged();
									return true;

								default:

									break;
								}
								return false;
							}

						});
				popupMenu.show();

			}
		});


		return convertView;

	}

}
