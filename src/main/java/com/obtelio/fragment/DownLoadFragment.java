/*
 * An activity that lists downloaded comics and opens one comic's downloaded chapters when a row is
 * tapped. onCreate starts the ad SDK and reads the checkOff flag from the launching Intent,
 * showing a splash ad when the flag is set. It then builds the action bar and layout and binds a
 * DownLoadAdapter to arrDL. A background asLoad creates the pathRoot folder if needed, has
 * JsoupModel fill arrDL from it, then shows either the list or the nocomic message. The list is
 * loaded again on every onCreate, with no guard against repeats.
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
import com.startapp.android.publish.splash.SplashConfig;
import com.obtelio.adapter.DownLoadAdapter;
import com.obtelio.model.DownLoadModel;
import com.obtelio.progress.JsoupModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

@SuppressLint("NewApi")
public class DownLoadFragment extends ActionBarActivity {

	private LinearLayout layoutLoad, layoutEmpty;
	private ListView lvDL;
	private DownLoadAdapter dlAdapter;
	private ArrayList<DownLoadModel> arrDL = new ArrayList<DownLoadModel>();
	private JsoupModel jModel;
	private asLoad load;
	private TextView tvEmpty;
	private StartAppAd startAppAd;
	private boolean checkOff;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		StartAppSDK.init(this, getResources().getString(R.string.devId), getResources().getString(R.string.appId), true);

		// getExtras must be non-null, so the launching Intent has to carry extras. checkOff
		// defaults to false when the key is absent.
		checkOff = getIntent().getExtras().getBoolean("checkOff", false);

		if (checkOff) {
			StartAppAd.showSplash(this, savedInstanceState, new SplashConfig().setTheme(SplashConfig.Theme.BLAZE));
		}

		CreateViewBasic(); // setView
	}

	private void CreateViewBasic() {
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);// nút qua Activity trước

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.downloaded);
		// The icon resource also comes from the launching Intent's extras.
		getSupportActionBar().setIcon(getIntent().getExtras().getInt("icon"));

		// This must come before the findViewById calls below, which would otherwise find nothing.
		setContentView(R.layout.layout_list);

		startAppAd = new StartAppAd(this);

		lvDL = (ListView) findViewById(R.id.lvAll);
		layoutEmpty = (LinearLayout) findViewById(R.id.load_empty);
		layoutLoad = (LinearLayout) findViewById(R.id.layout_load);
		tvEmpty = (TextView) findViewById(R.id.tvEmpty);

		Config();
	}

	private void Config() {
		// checkOff has already been read in onCreate, so the adapter gets the flag's real value.
		dlAdapter = new DownLoadAdapter(arrDL, this, this, checkOff);
		lvDL.setAdapter(dlAdapter);

		lvDL.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent iDL = new Intent(DownLoadFragment.this, com.obtelio.truyentranhpro.DLChapActivity.class);
				// arrDL is indexed directly. No search filter is set up here, so positions are
				// taken to match the list.
				iDL.putExtra("urlComic", arrDL.get(arg2).getUrl());
				iDL.putExtra("icon", arrDL.get(arg2).getIcon());
				iDL.putExtra("title", arrDL.get(arg2).getTitle());
				startActivity(iDL);

				// nextInt(10) gives 0 to 9, so an ad is shown on about one tap in ten.
				if (new Random().nextInt(10) == 1) {
					startAppAd.showAd();
					startAppAd.loadAd();
				}

				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}

		});

		load = new asLoad();
		load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar's up button acts like back, so it also gets the reverse slide animation.
		case android.R.id.home:
			onBackPressed();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// Runs after the activity starts finishing, so the closing transition reverses the slide
		// used when it opened.
		overridePendingTransition(R.anim.right_out, R.anim.left_in);
	}

	@Override
	public void onResume() {
		super.onResume();
		startAppAd.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		startAppAd.onPause();
	}

	private class asLoad extends AsyncTask<Void, Void, Boolean>{
		// This load's rows, added to arrDL on the UI thread right before the notify: the list
		// view fails when its adapter's rows change between notifies.
		private ArrayList<DownLoadModel> rows = new ArrayList<DownLoadModel>();

		@Override
		protected void onPreExecute() {
			// show loadProgress
			layoutLoad.setVisibility(View.VISIBLE);
			layoutEmpty.setVisibility(View.GONE);
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			jModel = new JsoupModel();

			try {

				String path = getResources().getString(R.string.pathRoot);

				File myFoder = new File(path);
				myFoder.mkdirs();

				jModel.getDownLoad(rows, path);

				return jModel.isCheckLoad();

			} catch (Exception e) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			layoutLoad.setVisibility(View.GONE);

			// An empty list and a failed load both end with the nocomic message. The adapter is
			// only refreshed when there are items.
			if(result)
			{
				arrDL.addAll(rows);
				if(arrDL.size() == 0)
				{
					layoutEmpty.setVisibility(View.VISIBLE);
					tvEmpty.setText(R.string.nocomic);
				}
				else
				{
					dlAdapter.notifyDataSetChanged();
				}
			}
			else
			{
				layoutEmpty.setVisibility(View.VISIBLE);
				tvEmpty.setText(R.string.nocomic);
			}

			super.onPostExecute(result);
		}
	}
}
