/*
 * Loads a list of items from a URL passed in the launching Intent and opens a detail screen for
 * the tapped row. Config binds the adapter over the shared arrHot list and starts an aLoad task,
 * which fetches on a pool thread. On failure the task restarts itself up to numLoadAgainMax times,
 * then shows either an empty message or a retry button. The retry button and back navigation act
 * on whichever task is held in load, and the ad object follows the activity's resume and pause
 * calls.
 */
package com.obtelio.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvaren.khotruyenvuive.R;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.obtelio.adapter.HotAdapter;
import com.obtelio.model.HotModel;
import com.obtelio.progress.JsoupModel;
import com.obtelio.progress.PublicVar;
import com.obtelio.truyentranhpro.DetailActivity;

import java.util.ArrayList;
import java.util.Random;

@SuppressLint({ "ValidFragment", "NewApi" })
@SuppressWarnings("deprecation")
public class HotFragment extends ActionBarActivity
{
	// define
	private ArrayList<HotModel> arrHot;
	// view
	private ListView lvHot;
	// Built over arrHot, so after a fetch the screen is refreshed with only notifyDataSetChanged.
	private HotAdapter hotAdapter;
	// layout
	private LinearLayout layoutLoad, layoutAgain, layoutEmpty;
	private Button btLoad;
	private TextView tvEmpty;
	// model
	private JsoupModel jModel;
	// Always the most recently started task, since each retry replaces it; onBackPressed can
	// cancel only this one.
	private aLoad load;
	private String url;
	private StartAppAd startAppAd;
	// setup
	private int numloadAgain = 0;
	// With the counter starting at 0, a failing fetch runs once plus three automatic retries, four
	// attempts in all, before the empty or retry layout appears.
	private int numLoadAgainMax = PublicVar.loadMaxAg;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Runs before CreateViewBasic creates the ad object.
		StartAppSDK.init(this, getResources().getString(R.string.devId), getResources().getString(R.string.appId), true);
		CreateViewBasic();
	}

	private void CreateViewBasic()
	{
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The icon and the url below come from the Intent extras; getExtras() returns null when
		// there are none, so this screen must be launched with them.
		getSupportActionBar().setIcon(getIntent().getExtras().getInt("icon"));
		getSupportActionBar().setTitle(R.string.hot);
		arrHot = new ArrayList<HotModel>();

		url = getIntent().getExtras().getString("url");

		// Must precede the findViewById calls below, which return null before a content view is
		// set.
		setContentView(R.layout.layout_list);
		startAppAd = new StartAppAd(this);
		lvHot = (ListView) findViewById(R.id.lvAll);
		layoutLoad = (LinearLayout) findViewById(R.id.layout_load);
		layoutAgain = (LinearLayout) findViewById(R.id.layoutLoadAgain);
		layoutEmpty = (LinearLayout) findViewById(R.id.load_empty);
		btLoad = (Button) findViewById(R.id.btLoadAgain);
		tvEmpty = (TextView) findViewById(R.id.tvEmpty);

		Config();
	}

	private void Config()
	{
		hotAdapter = new HotAdapter(arrHot, this);
		lvHot.setAdapter(hotAdapter);

		lvHot.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
			{
				Intent iDe = new Intent(HotFragment.this, DetailActivity.class);
				iDe.putExtra("title", arrHot.get(arg2).getTitle());
				iDe.putExtra("url", arrHot.get(arg2).getUrl());
				startActivity(iDe);
				// nextInt(10) yields 0 to 9, so an ad shows on about one tap in ten; loadAd then
				// prepares the next one.
				if (new Random().nextInt(10) == 1)
				{
					startAppAd.showAd();
					startAppAd.loadAd();
				}
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}

		});

		btLoad.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// A manual retry also resets the counter, so the next failure again gets the full
				// three automatic retries.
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
		// A cancelled task gets onCancelled instead of onPostExecute, so no retries or layout
		// changes run after the screen closes.
		if (load != null && load.getStatus() == AsyncTask.Status.RUNNING)
			load.cancel(true);
		super.onBackPressed();
		overridePendingTransition(R.anim.right_out, R.anim.left_in);
	}

	private class aLoad extends AsyncTask<Void, Void, Boolean>
	{
		// This load's rows, added to arrHot on the UI thread right before the notify: the list
		// view fails when its adapter's rows change between notifies.
		private ArrayList<HotModel> rows = new ArrayList<HotModel>();
		@Override
		protected void onPreExecute()
		{
			// Runs on the UI thread before the fetch, leaving only the loading layout visible.
			layoutLoad.setVisibility(View.VISIBLE);
			layoutEmpty.setVisibility(View.GONE);
			layoutAgain.setVisibility(View.GONE);
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... arg0)
		{
			Boolean b;
			// A new model per attempt, kept in the field so onPostExecute can read the empty flag
			// of the last attempt.
			jModel = new JsoupModel();
			try
			{
				jModel.getHot(rows, url);
				b = jModel.isCheckLoad();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				b = false;
				// Clearing the empty flag makes an exception end in the retry button rather than
				// the empty message.
				jModel.setCheckEmpty(false);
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
					arrHot.addAll(rows);
					hotAdapter.notifyDataSetChanged();
				}
				else
				{
					// Example: the first failure raises the counter from 0 to 1 and restarts; at
					// the fourth failure the counter is 3, not below 3, so retrying stops.
					if (numloadAgain < numLoadAgainMax)
					{
						numloadAgain++;
						load = new aLoad();
						load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					else
					{
						// The empty flag from the final attempt chooses the "nothing found" text
						// over the retry button.
						if (jModel.isCheckEmpty())
						{
							layoutEmpty.setVisibility(View.VISIBLE);
							tvEmpty.setText(getResources().getString(R.string.nosearch));
						}
						else
							layoutAgain.setVisibility(View.VISIBLE);
					}
				}
			}
			catch (Exception e)
			{
				// Errors while updating views are only logged, so a failed refresh leaves the
				// layouts as set above.
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The ad object is told of each resume and pause so it tracks the activity's lifecycle.
		startAppAd.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		startAppAd.onPause();
	}

}
