/*
 * Lists the list categories (title_list, url_list) and opens ListFragment for the tapped one with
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
import com.obtelio.adapter.MenuLeftAdapter;
import com.obtelio.fragment.ListFragment;
import com.obtelio.model.MenuLeftModel;

import java.util.ArrayList;

public class ListCategoryActivity extends ActionBarActivity {

	/**
	 * Built once in onCreate; click positions index straight into it.
	 */
	private ArrayList<MenuLeftModel> arrML = new ArrayList<MenuLeftModel>();
	private int icon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires extras on the intent; getExtras returns null without any and this line then
		// throws. A missing icon extra reads as 0.
		icon = getIntent().getExtras().getInt("icon");
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(icon);
		getSupportActionBar().setTitle(getIntent().getExtras().getString("title"));
		// Content is set after the action bar is configured; findViewById below needs this layout.
		setContentView(R.layout.layout_list);
		String[] title_list = getResources().getStringArray(R.array.title_list);
		String[] url_list = getResources().getStringArray(R.array.url_list);
		// Pairs the two resource arrays by index. url_list must be at least as long as title_list
		// or the loop throws.
		for (int i = 0; i < title_list.length; i++) {
			MenuLeftModel model = new MenuLeftModel();
			model.setTitle(title_list[i]);
			model.setUrl("http://m.blogtruyen.com/danhsach" + url_list[i]);
			// Every row reuses the icon this screen was opened with.
			model.setIcon(icon);
			arrML.add(model);
		}
		ListView lvML = (ListView) findViewById(R.id.lvAll);
		lvML.setAdapter(new MenuLeftAdapter(arrML, this));
		lvML.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The next screen gets the row's url and title, plus the same icon so its action
				// bar matches.
				Intent iList = new Intent(ListCategoryActivity.this, ListFragment.class);
				iList.putExtra("url", arrML.get(position).getUrl());
				iList.putExtra("title", arrML.get(position).getTitle());
				iList.putExtra("icon", icon);
				startActivity(iList);
				// Slide-in animation; onBackPressed plays the reverse pair.
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow enabled above is routed to onBackPressed, so it closes with the same
		// reverse animation as the back key.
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
