/*
 * Shows a paged list fetched from url with "?page=N" appended and opens the detail screen for a
 * tapped row. Config adds a spinner footer, binds the adapter over arrList and starts an aLoad
 * task. Each successful page advances numload. The next page is fetched right away while numload
 * stays within numLoadMax, or later from the scroll listener once loadFinish is set. A failed page
 * is retried up to numLoadAgainMax times; then the footer is removed, and a retry button appears
 * only if no page ever loaded.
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
import com.obtelio.adapter.ListAdapter;
import com.obtelio.model.ListModel;
import com.obtelio.progress.JsoupModel;
import com.obtelio.progress.PublicVar;
import com.obtelio.truyentranhpro.DetailActivity;

import java.util.ArrayList;
import java.util.Random;

@SuppressLint({ "ValidFragment", "NewApi" })
@SuppressWarnings("deprecation")
public class ListFragment extends ActionBarActivity
{
	private ArrayList<ListModel> arrList;
	private ListView lvList;
	private ListAdapter listAdapter;
	// layout
	private LinearLayout layoutLoad, layoutAgain;
	private Button btLoad;
	// model
	private JsoupModel jModel;
	private aLoad load;
	private String url;
	private String title;
	// setup load
	private boolean loadOne = false;
	// Gates the scroll listener. It is false while a page is loading or chained, and true only
	// after a page loaded with no follow-up started. It stays false once retries run out, so
	// scrolling then requests nothing.
	private boolean loadFinish = false;
	// Next page number to request; it starts at 1 and advances only on success, so a retry
	// refetches the same page.
	private int numload = PublicVar.numload;
	// With both at 1, the first page chains nothing: numload becomes 2, which exceeds 1, so
	// further pages come only from scrolling.
	private int numLoadMax = PublicVar.loadMax;
	// setup load again
	private int numloadAgain = 0;
	private int numLoadAgainMax = PublicVar.loadMaxAg;

	// view
	private ProgressBar loadmore;
	private StartAppAd startAppAd;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		StartAppSDK.init(this, getResources().getString(R.string.devId), getResources().getString(R.string.appId), true);
		arrList = new ArrayList<ListModel>();
		CreatViewBasic();
	}

	private void CreatViewBasic()
	{
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(getIntent().getExtras().getInt("icon"));
		url = getIntent().getExtras().getString("url");
		title = getIntent().getExtras().getString("title");
		getSupportActionBar().setTitle(title);

		setContentView(R.layout.layout_list);
		startAppAd = new StartAppAd(this);
		lvList = (ListView) findViewById(R.id.lvAll);
		layoutLoad = (LinearLayout) findViewById(R.id.layout_load);
		layoutAgain = (LinearLayout) findViewById(R.id.layoutLoadAgain);
		btLoad = (Button) findViewById(R.id.btLoadAgain);

		// Spinner shown as the list footer while more pages may follow; it is removed once retries
		// are exhausted.
		loadmore = new ProgressBar(this);

		Config();
	}

	private void Config()
	{
		// Added before setAdapter and marked not selectable, so the footer never acts as a data
		// row.
		lvList.addFooterView(loadmore, null, false);

		listAdapter = new ListAdapter(arrList, this);
		lvList.setAdapter(listAdapter);

		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
			{
				Intent iDe = new Intent(ListFragment.this, DetailActivity.class);
				iDe.putExtra("title", arrList.get(arg2).getTitle());
				iDe.putExtra("url", arrList.get(arg2).getUrl());
				startActivity(iDe);
				if (new Random().nextInt(10) == 1)
				{
					startAppAd.showAd();
					startAppAd.loadAd();
				}
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		});

		lvList.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1)
			{
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				// Example: first visible 20, 8 visible, total 35 gives 38 > 35, so a load starts
				// when fewer than ten rows remain below the screen; totalItemCount also counts the
				// footer.
				int lastitem = firstVisibleItem + visibleItemCount + 10;
				// onScroll fires many times per gesture; because onPreExecute clears loadFinish,
				// only one page load runs at a time.
				if (lastitem > totalItemCount && loadFinish)
				{
					load = new aLoad();
					load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		});

		btLoad.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// A manual retry resets the counter, so the same page again gets three automatic
				// retries.
				load = new aLoad();
				load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				numloadAgain = 0;
			}
		});

		load = new aLoad();
		load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
			{
				onBackPressed();
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed()
	{
		// A cancelled task skips onPostExecute, so no further pages chain after leaving.
		if (load != null && load.getStatus() == AsyncTask.Status.RUNNING)
			load.cancel(true);
		super.onBackPressed();
		overridePendingTransition(R.anim.right_out, R.anim.left_in);
	}

	private class aLoad extends AsyncTask<Void, Void, Boolean>
	{
		// This page's rows, added to arrList on the UI thread right before the notify: the list view
		// fails when its adapter's rows change between notifies.
		private ArrayList<ListModel> page = new ArrayList<ListModel>();
		@Override
		protected void onPreExecute()
		{
			// Cleared first so scroll events during this load cannot start another one.
			loadFinish = false;
			layoutAgain.setVisibility(View.GONE);
			// Only the very first page shows the full loading layout; later pages show just the
			// footer spinner.
			if (loadOne == false)
			{
				layoutLoad.setVisibility(View.VISIBLE);
			}
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... arg0)
		{
			jModel = new JsoupModel();
			Boolean b;
			try
			{
				// Example: numload 3 appends "?page=3" to url.
				String link = url + "?page=" + numload;
				jModel.getList(page, link);
				b = jModel.isCheckLoad();
			}
			catch (Exception e)
			{
				// Any exception counts as a failed page and goes to the retry logic in
				// onPostExecute.
				b = false;
				e.printStackTrace();
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			try
			{
				layoutLoad.setVisibility(View.GONE);
				layoutAgain.setVisibility(View.GONE);
				if (result)
				{
					loadOne = true;
					arrList.addAll(page);
					listAdapter.notifyDataSetChanged();
					// A success resets the retry counter, so each page gets its own three retries.
					numloadAgain = 0;

					numload++;
					if (numload <= numLoadMax)
					{
						loadFinish = false;
						load = new aLoad();
						load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					else
					{
						loadFinish = true;
					}
				}
				else
				{
					if (numloadAgain < numLoadAgainMax)
					{
						numloadAgain++;
						load = new aLoad();
						load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					else
					{
						// Without the empty flag and with nothing loaded yet, the retry button is
						// offered. In every case the footer goes away so the list no longer shows
						// a pending page.
						if (loadOne == false && jModel.isCheckEmpty() != true)
						{
							layoutAgain.setVisibility(View.VISIBLE);
						}
						lvList.removeFooterView(loadmore);
					}
				}
			}
			catch (Exception e)
			{
				// View update errors are only logged; state already changed above stays as it is.
				e.printStackTrace();
			}

			super.onPostExecute(result);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Keeps the ad object in step with the activity's resume and pause.
		startAppAd.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		startAppAd.onPause();
	}
}
