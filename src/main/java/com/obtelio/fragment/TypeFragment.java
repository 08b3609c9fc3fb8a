/*
 * An activity that pages through a category list given by the "url" and "title" extras. Each aLoad
 * requests url plus "?page=" and the current page number, and JsoupModel.getType reads the items
 * that a success adds to arrType. After a success the page number advances. Pages up to numLoadMax are chained
 * automatically; after that, loadFinish lets the scroll listener start the next page when the user
 * nears the end. Failures retry up to three times. After the last retry the footer spinner is
 * removed, and a retry button appears only if no page ever loaded.
 */
package com.obtelio.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.ixvaren.khotruyenvuive.R;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.obtelio.adapter.TypeAdpater;
import com.obtelio.model.TypeModel;
import com.obtelio.progress.JsoupModel;
import com.obtelio.progress.PublicVar;
import com.obtelio.truyentranhpro.DetailActivity;

import java.util.ArrayList;
import java.util.Random;

@SuppressLint({ "ValidFragment", "NewApi" })
public class TypeFragment extends ActionBarActivity {

	private String title, url;

	private ListView lvType;

	private TypeAdpater typeAdapter;

	private ArrayList<TypeModel> arrType = new ArrayList<TypeModel>();

	private LinearLayout layoutLoad, layoutAgain;

	private JsoupModel jModel;

	private Button btLoad;

	private aLoad load;

	// loadOne becomes true after the first successful page and switches from the full-screen
	// loader to the footer spinner. loadFinish gates scroll-triggered loads and is false whenever
	// a task is in progress.
	private boolean loadOne = false, loadFinish = false;

	// numload is the next page to request, starting at 1. With numLoadMax 1, page 1 loads at
	// start, numload becomes 2, and from then on pages arrive only through scrolling.
	private int numload = PublicVar.numload, numLoadMax = PublicVar.loadMax, numloadAgain = 0,
			numLoadAgainMax = PublicVar.loadMaxAg;

	private StartAppAd startAppAd;

	private ProgressBar loadmore;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StartAppSDK.init(this, getResources().getString(R.string.devId),
				getResources().getString(R.string.appId), true);
		CreateViewBasic();
	}

	private void CreateViewBasic() {
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(getIntent().getExtras().getInt("icon"));
		url = getIntent().getExtras().getString("url");
		title = getIntent().getExtras().getString("title");
		getSupportActionBar().setTitle(title);
		setContentView(R.layout.layout_list);
		startAppAd = new StartAppAd(this);
		lvType = (ListView) findViewById(R.id.lvAll);
		layoutLoad = (LinearLayout) findViewById(R.id.layout_load);
		layoutAgain = (LinearLayout) findViewById(R.id.layoutLoadAgain);
		btLoad = (Button) findViewById(R.id.btLoadAgain);
		loadmore = new ProgressBar(this);
		Config();
	}

	private void Config() {
		// The footer is added before setAdapter, which older platform versions require. Passing
		// false makes the spinner row unselectable.
		lvType.addFooterView(loadmore, null, false);
		typeAdapter = new TypeAdpater(arrType, this);
		lvType.setAdapter(typeAdapter);
		lvType.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent iDe = new Intent(TypeFragment.this, DetailActivity.class);
				iDe.putExtra("title", arrType.get(position).getTitle());
				iDe.putExtra("url", arrType.get(position).getUrl());
				startActivity(iDe);
				if (new Random().nextInt(10) == 1) {
					startAppAd.showAd();
					startAppAd.loadAd();
				}
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		});
		lvType.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// onScroll fires often, so loadFinish is what stops duplicate tasks. Example:
				// first 20, visible 8, total 35 gives 38 > 35, which triggers a load. The 10
				// starts the next page before the last row is reached.
				int lastitem = firstVisibleItem + visibleItemCount + 10;
				if (lastitem > totalItemCount) {
					if (loadFinish) {
						load = new aLoad();
						load.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
			}
		});
		btLoad.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				load = new aLoad();
				load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				// Reset after execute; the counter is only read in onPostExecute, which runs later
				// on the UI thread.
				numloadAgain = 0;
			}
		});
		// ===Load===
		load = new aLoad();
		load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// ===End Load===
	}

	// ===AsyntaskLoad===
	private class aLoad extends AsyncTask<Void, Void, Boolean> {
		// This page's rows, added to arrType on the UI thread right before the notify: the list view
		// fails when its adapter's rows change between notifies.
		private ArrayList<TypeModel> page = new ArrayList<TypeModel>();
		@Override
		protected void onPreExecute() {
			// Closes the scroll gate at once, so further onScroll calls cannot start a second task
			// while this one runs.
			loadFinish = false;
			layoutAgain.setVisibility(View.GONE);
			// Only the very first page uses the full-screen loader; later pages show only the
			// footer spinner.
			if (loadOne == false) {
				layoutLoad.setVisibility(View.VISIBLE);
			}
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			jModel = new JsoupModel();
			Boolean b = false;
			try {
				// For example, when numload is 3 the request is url followed by "?page=3".
				String link = url + "?page=" + numload;
				jModel.getType(page, link);
				b = jModel.isCheckLoad();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				layoutLoad.setVisibility(View.GONE);
				layoutAgain.setVisibility(View.GONE);
				if (result) {
					loadOne = true;
					arrType.addAll(page);
					typeAdapter.notifyDataSetChanged();
					// A success resets the retry budget, so each page gets its own three retries.
					numloadAgain = 0;
					numload++;
					// numload has already advanced, so this compares the next page number against
					// the automatic limit.
					if (numload <= numLoadMax) {
						loadFinish = false;
						load = new aLoad();
						load.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						loadFinish = true;
					}
				} else {
					if (numloadAgain < numLoadAgainMax) {
						numloadAgain++;
						load = new aLoad();
						load.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						// After at least one page has loaded, a failure just ends paging. If the
						// very first page fails, the button appears only when the model did not
						// report an empty result.
						if (loadOne == false && jModel.isCheckEmpty() == false) {
							layoutAgain.setVisibility(View.VISIBLE);
						}
						// Paging stops here: the spinner goes, and loadFinish stays false, so
						// scrolling starts no more tasks.
						lvType.removeFooterView(loadmore);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}

	// ===End AsyntaskLoad===

	// ===ActoinBar===
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		if (load != null) {
			if (load.getStatus() == AsyncTask.Status.RUNNING) {
				// cancel(true) may interrupt the worker; a cancelled task skips onPostExecute, so
				// paging state is left as it was.
				load.cancel(true);
			}
		}
		super.onBackPressed();
		overridePendingTransition(R.anim.right_out, R.anim.left_in);
	}

	@Override
	public void onResume() {
		super.onResume();
		this.startAppAd.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		this.startAppAd.onPause();
	}
	// ===End ActionBar===
}
