/*
 * An activity that fills a list from the "url" extra on a background task and opens DetailActivity
 * for the tapped row. onCreate starts the ad SDK, then CreateViewBasic binds the views and calls
 * Config, which wires the adapter and listeners and starts the first load. Each aLoad run passes
 * arrNew to JsoupModel.getNew on a worker thread. onPostExecute then either refreshes the adapter
 * or starts another attempt, up to numLoadAgainMax times, before it shows an empty message or a
 * retry button. The load field always holds the latest task, so onBackPressed can cancel it.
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
import com.obtelio.adapter.NewAdapter;
import com.obtelio.model.NewModel;
import com.obtelio.progress.JsoupModel;
import com.obtelio.progress.PublicVar;
import com.obtelio.truyentranhpro.DetailActivity;

import java.util.ArrayList;
import java.util.Random;

@SuppressLint({ "ValidFragment", "NewApi" })
public class NewFragment extends ActionBarActivity {

	private String url;

	private ListView lvNew;

	private NewAdapter newAdapter;

	// The adapter holds this same list, which the background task fills; the ListView only shows
	// new rows after notifyDataSetChanged runs on the UI thread.
	private ArrayList<NewModel> arrNew = new ArrayList<NewModel>();

	private LinearLayout layoutLoad, layoutAgain, layoutEmpty;

	private JsoupModel jModel;

	private Button btLoad;

	// Replaced by every new attempt, so onBackPressed only ever sees the most recently started
	// task.
	private aLoad load;

	// Automatic retries since the last manual start. With numLoadAgainMax at 3, a source that
	// keeps failing is tried four times in total: the first attempt plus three retries.
	private int numloadAgain = 0;

	private int numLoadAgainMax = PublicVar.loadMaxAg;

	private StartAppAd startAppAd;

	private TextView tvEmpty;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before CreateViewBasic creates the StartAppAd instance and before any ad is shown.
		StartAppSDK.init(this, getResources().getString(R.string.devId),
				getResources().getString(R.string.appId), true);
		CreateViewBasic();
	}

	private void CreateViewBasic() {
		// The starting Intent must carry extras, or getExtras() returns null here. "url" is handed
		// to JsoupModel.getNew and "icon" is used as a drawable resource id.
		url = getIntent().getExtras().getString("url");
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(getIntent().getExtras().getInt("icon"));
		getSupportActionBar().setTitle(R.string.new2);
		// The layout must be set before the findViewById calls below, because they search the
		// inflated view tree.
		setContentView(R.layout.layout_list);
		startAppAd = new StartAppAd(this);
		lvNew = (ListView) findViewById(R.id.lvAll);
		layoutLoad = (LinearLayout) findViewById(R.id.layout_load);
		layoutAgain = (LinearLayout) findViewById(R.id.layoutLoadAgain);
		layoutEmpty = (LinearLayout) findViewById(R.id.load_empty);
		btLoad = (Button) findViewById(R.id.btLoadAgain);
		tvEmpty = (TextView) findViewById(R.id.tvEmpty);
		Config();
	}

	@SuppressLint("NewApi")
	private void Config() {
		newAdapter = new NewAdapter(arrNew, this);
		lvNew.setAdapter(newAdapter);
		lvNew.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent iDe = new Intent(NewFragment.this, DetailActivity.class);
				iDe.putExtra("title", arrNew.get(arg2).getTitle());
				iDe.putExtra("url", arrNew.get(arg2).getUrl());
				startActivity(iDe);
				// nextInt(10) returns 0 to 9, so an ad is shown on about one tap in ten; loadAd
				// then prepares the next ad.
				if (new Random().nextInt(10) == 1) {
					startAppAd.showAd();
					startAppAd.loadAd();
				}
				// Called right after startActivity so the slide animation applies to this launch.
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		});
		btLoad.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				load = new aLoad();
				load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				// The counter is reset after the task starts, but onPostExecute runs later on the
				// UI thread, so the manual attempt still gets the full three automatic retries.
				numloadAgain = 0;
			}
		});
		// ===Load===
		load = new aLoad();
		// The first load only starts once the adapter and listeners are in place.
		load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// ===End Load===
	}

	// ===AsyntaskLoad===
	private class aLoad extends AsyncTask<Void, Void, Boolean> {
		// This load's rows, added to arrNew on the UI thread right before the notify: the list
		// view fails when its adapter's rows change between notifies.
		private ArrayList<NewModel> rows = new ArrayList<NewModel>();

		@Override
		protected void onPreExecute() {
			layoutLoad.setVisibility(View.VISIBLE);
			layoutEmpty.setVisibility(View.GONE);
			layoutAgain.setVisibility(View.GONE);
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			// Each attempt gets a new model, and onPostExecute reads its flags through the jModel
			// field, so the field must refer to this attempt's model.
			jModel = new JsoupModel();
			Boolean b = false;
			try {
				jModel.getNew(rows, url);
				b = jModel.isCheckLoad();
			} catch (Exception e) {
				e.printStackTrace();
				// Marking the result as not empty means a final failure shows the retry layout
				// rather than the "nothing found" message.
				jModel.setCheckEmpty(false);
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				layoutLoad.setVisibility(View.GONE);
				layoutAgain.setVisibility(View.GONE);
				// result is the model's isCheckLoad value, or false if getNew threw.
				if (result) {
					arrNew.addAll(rows);
					newAdapter.notifyDataSetChanged();
				} else {
					// While numloadAgain is 0, 1 or 2, another attempt starts; at 3 the code stops
					// and picks a layout.
					if (numloadAgain < numLoadAgainMax) {
						numloadAgain++;
						load = new aLoad();
						load.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						// isCheckEmpty decides between "no items" (message text) and a failed load
						// (retry button).
						if (jModel.isCheckEmpty()) {
							layoutEmpty.setVisibility(View.VISIBLE);
							tvEmpty.setText(getResources().getString(
									R.string.nosearch));
						} else {
							layoutAgain.setVisibility(View.VISIBLE);
						}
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
		// Only a running task is cancelled. cancel(true) may interrupt the worker, and a cancelled
		// AsyncTask gets onCancelled instead of onPostExecute, so the layouts are left untouched.
		if (load != null) {
			if (load.getStatus() == AsyncTask.Status.RUNNING) {
				load.cancel(true);
			}
		}
		super.onBackPressed();
		overridePendingTransition(R.anim.right_out, R.anim.left_in);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The ad instance is given the activity's resume and pause events.
		this.startAppAd.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		this.startAppAd.onPause();
	}
	// ===End ActionBar===
}
