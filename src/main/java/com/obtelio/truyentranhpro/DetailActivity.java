/*
 * A comic's screen, opened with the "title" and "url" extras. The title goes on the support action
 * bar, where the fragments read it, and a pager holds the detail, the online chapters and the
 * downloaded chapters of that url.
 */
package com.obtelio.truyentranhpro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.MenuItem;

import com.ixvaren.khotruyenvuive.R;
import com.obtelio.adapter.TabAdapter;
import com.obtelio.fragment.ChapFragment;
import com.obtelio.fragment.DLChapActivity;
import com.obtelio.fragment.DetailFragment;

public class DetailActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String url = getIntent().getExtras().getString("url");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(Html.fromHtml(getIntent().getExtras().getString("title")).toString());
		setContentView(R.layout.activity_detail);
		Fragment[] arrFragment = { new DetailFragment(url), new ChapFragment(url), new DLChapActivity(url) };
		ViewPager pagerDetail = (ViewPager) findViewById(R.id.pagerDetail);
		pagerDetail.setAdapter(new TabAdapter(getSupportFragmentManager(), arrFragment,
				getResources().getStringArray(R.array.title_tab)));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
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
