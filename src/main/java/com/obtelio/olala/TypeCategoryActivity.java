/*
 * Lists the genres (title_type, url_type) and opens TypeFragment for the tapped one with
 * its url, title and this screen's icon. Opened from the main menu with the "icon" and "title"
 * extras.
 */
package com.obtelio.olala;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixvaren.khotruyenvuive.R;
import com.obtelio.adapter.MenuRightAdapter;
import com.obtelio.fragment.TypeFragment;
import com.obtelio.model.MenuRightModel;

import java.util.ArrayList;

/**
 * The rows are built from resource arrays in onCreate and a tap opens TypeFragment.
 */
public class TypeCategoryActivity extends ActionBarActivity {

	/**
	 * Filled once in onCreate; click positions index straight into it.
	 */
	private ArrayList<MenuRightModel> arrMR = new ArrayList<MenuRightModel>();
	private int icon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires extras on the intent; without any, getExtras returns null and this throws. A
		// missing icon extra reads as 0.
		icon = getIntent().getExtras().getInt("icon");
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(icon);
		getSupportActionBar().setTitle(getIntent().getExtras().getString("title"));
		// Set after the action bar calls and before findViewById, which looks up lvAll in this
		// layout.
		setContentView(R.layout.layout_list);
		String[] title_type = getResources().getStringArray(R.array.title_type);
		String[] url_type = getResources().getStringArray(R.array.url_type);
		// Pairs title_type and url_type by index. url_type must be at least as long, or the loop
		// throws out of bounds.
		for (int i = 0; i < title_type.length; i++) {
			MenuRightModel model = new MenuRightModel();
			model.setTitle(title_type[i]);
			model.setUrl("http://m.blogtruyen.com/theloai" + url_type[i]);
			// All rows share this screen's icon.
			model.setIcon(icon);
			arrMR.add(model);
		}
		ListView lvMR = (ListView) findViewById(R.id.lvAll);
		lvMR.setAdapter(new MenuRightAdapter(arrMR, this));
		lvMR.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Passes the row's url and title and the same icon on.
				Intent iType = new Intent(TypeCategoryActivity.this, TypeFragment.class);
				iType.putExtra("url", arrMR.get(position).getUrl());
				iType.putExtra("title", arrMR.get(position).getTitle());
				iType.putExtra("icon", icon);
				startActivity(iType);
				// Slide-in pair; onBackPressed uses the mirrored pair.
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up arrow goes through onBackPressed to get the closing animation.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.right_out, R.anim.left_in);
	}
}
