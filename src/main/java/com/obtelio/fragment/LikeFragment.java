/*
 * Shows liked items read from a local folder instead of the network, opening the detail screen for
 * a tapped row. onCreate creates the shared arrLike list and builds the views. Config then binds
 * the adapter and starts a single asLoad task, which creates the folder if needed and passes the
 * list and folder path to JsoupModel.getLike. There is no retry path: an exception and an empty
 * result both end in the same empty message.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvaren.khotruyenvuive.R;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.obtelio.adapter.LikeAdapter;
import com.obtelio.model.LikeModel;
import com.obtelio.progress.JsoupModel;
import com.obtelio.truyentranhpro.DetailActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

@SuppressLint("NewApi")
@SuppressWarnings("deprecation")
public class LikeFragment extends ActionBarActivity
{
	
	// define
	private ArrayList<LikeModel> arrLike;
	// view
	private ListView lvLike;
	private LikeAdapter likeAdapter;
	// layout
	private LinearLayout layoutEmpty, layoutLoad;
	private TextView tvEmpty;
	// model
	private JsoupModel jModel;
	private asLoad load;
	private StartAppAd startAppAd;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		StartAppSDK.init(this, getResources().getString(R.string.devId), getResources().getString(R.string.appId), true);
		// Created before CreateViewBasic because Config hands this same instance to the adapter
		// and the background load works on it.
		arrLike = new ArrayList<LikeModel>();
		CreateViewBasic();
	}
	
	private void CreateViewBasic()
	{
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.getlike);
		// Expects an "icon" extra; getExtras() returns null when the Intent carries none.
		getSupportActionBar().setIcon(getIntent().getExtras().getInt("icon"));
		
		// Must come before the findViewById calls, which return null without a content view.
		setContentView(R.layout.layout_list);
		startAppAd = new StartAppAd(this);
		lvLike = (ListView) findViewById(R.id.lvAll);
		layoutEmpty = (LinearLayout) findViewById(R.id.load_empty);
		layoutLoad = (LinearLayout) findViewById(R.id.layout_load);
		tvEmpty = (TextView) findViewById(R.id.tvEmpty);
		
		Config();
	}
	
	private void Config()
	{
		
		// The adapter reads arrLike directly, so after loading only notifyDataSetChanged is
		// needed.
		likeAdapter = new LikeAdapter(arrLike, this);
		lvLike.setAdapter(likeAdapter);
		
		lvLike.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
			{
				Intent iDe = new Intent(LikeFragment.this, DetailActivity.class);
				iDe.putExtra("title", arrLike.get(arg2).getTitle());
				iDe.putExtra("url", arrLike.get(arg2).getUrl());
				startActivity(iDe);
				// nextInt(10) gives 0 to 9, so an ad shows on roughly one tap in ten, and loadAd
				// prepares the next one.
				if (new Random().nextInt(10) == 1)
				{
					startAppAd.showAd();
					startAppAd.loadAd();
				}
				// Opening slides the detail screen in from the right; onBackPressed uses the
				// reverse pair.
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		});
		
		// The only load this screen starts; with no retry button, the list is read once per
		// activity creation.
		load = new asLoad();
		load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				onBackPressed();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		overridePendingTransition(R.anim.right_out, R.anim.left_in);
	}
	
	private class asLoad extends AsyncTask<Void, Void, Boolean>
	{
		// This load's rows, added to arrLike on the UI thread right before the notify: the list
		// view fails when its adapter's rows change between notifies.
		private ArrayList<LikeModel> rows = new ArrayList<LikeModel>();
		@Override
		protected void onPreExecute()
		{
			// Shows the loading layout and hides any earlier empty message before the background
			// read starts.
			layoutLoad.setVisibility(View.VISIBLE);
			layoutEmpty.setVisibility(View.GONE);
			super.onPreExecute();
		}
		
		@Override
		protected Boolean doInBackground(Void... arg0)
		{
			Boolean b;
			jModel = new JsoupModel();
			try
			{
				// The pathRoot string names the folder. mkdirs creates it and any missing parents
				// and just returns false when it already exists, so a first run still reaches
				// getLike.
				String path = getResources().getString(R.string.pathRoot);
				File myFoder = new File(path);
				myFoder.mkdirs();
				jModel.getLike(rows, path);
				b = jModel.isCheckLoad();
			}
			catch (Exception e)
			{
				// Any exception, such as one from reading the folder, becomes a failed load
				// without being logged.
				b = false;
			}
			return b;
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			layoutLoad.setVisibility(View.GONE);
			// A failed load and a successful one with zero items both show the nolike text; the
			// adapter is notified only when there are rows to show.
			if (result)
			{
				arrLike.addAll(rows);
				if (arrLike.size() == 0)
				{
					layoutEmpty.setVisibility(View.VISIBLE);
					tvEmpty.setText(R.string.nolike);
				}
				else
				{
					likeAdapter.notifyDataSetChanged();
				}
			}
			else
			{
				layoutEmpty.setVisibility(View.VISIBLE);
				tvEmpty.setText(R.string.nolike);
			}
			super.onPostExecute(result);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Forwards the lifecycle to the ad object, matching the pause call below.
		startAppAd.onResume();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		startAppAd.onPause();
	}
}
