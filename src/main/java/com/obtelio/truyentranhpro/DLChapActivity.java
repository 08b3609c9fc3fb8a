/*
 * Shows the chapter list for one comic, found from the intent's urlComic and icon extras. A search
 * box narrows the list, and tapping a chapter opens it in DLImageActivity. onCreate reads the
 * extras and finds the views. Config then binds the adapter to arrDLChap and starts asLoad. asLoad
 * fills the list through JsoupModel off the UI thread, then switches between the loading, empty
 * and list states.
 */
package com.obtelio.truyentranhpro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvaren.khotruyenvuive.R;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.obtelio.adapter.DLChapAdapter;
import com.obtelio.model.DLChapModel;
import com.obtelio.progress.JsoupModel;

import java.io.File;
import java.util.ArrayList;

@SuppressLint("NewApi")
public class DLChapActivity extends ActionBarActivity 
{
	private ListView lvDLChap;
	/**
	 * The adapter holds this list from Config onward. asLoad fills it on a background thread, so
	 * the adapter only learns of the new rows in onPostExecute.
	 */
	private ArrayList<DLChapModel> arrDLChap=new ArrayList<DLChapModel>();
	private DLChapAdapter DLchapAdapter;
	private LinearLayout layoutEmpty;
	private LinearLayout layoutLoad;
	private asLoad load;
	private JsoupModel jModel;
	private TextView tvEmpty;
	private String urlComic;
	private String icon;
	private StartAppAd startAppAd = new StartAppAd(this); 
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		CreatViewBasic();
		Config();
	}
	
	private void CreatViewBasic()
	{
		// getExtras() has no null check here, so the launching intent must carry the urlComic,
		// icon and title extras.
		urlComic=getIntent().getExtras().getString("urlComic");
		icon=getIntent().getExtras().getString("icon");
		StartAppSDK.init(this, getResources().getString(R.string.devId), getResources().getString(R.string.appId), true); 
		setContentView(R.layout.layout_list);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Html.fromHtml turns any markup or entities in the title extra into plain text before it
		// is shown.
		getSupportActionBar().setTitle(Html.fromHtml(getIntent().getExtras().getString("title")).toString());
		
		// Looks up the platform's own action bar title view by name, so a long title can scroll as
		// a marquee. A marquee only runs while the view is single-line and focused, hence the
		// focus calls that follow. The support action bar has no such view, and then the title
		// stays as it is.
		int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
		TextView tvTitle = (TextView) findViewById(titleId);
		if (tvTitle != null) {
		tvTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		tvTitle.setFocusable(true);
		tvTitle.setSingleLine(true);
		tvTitle.setFocusableInTouchMode(true);
		tvTitle.requestFocus();
		}
		
		lvDLChap=(ListView)findViewById(R.id.lvAll);
		layoutEmpty=(LinearLayout)findViewById(R.id.load_empty);
		layoutLoad=(LinearLayout)findViewById(R.id.layout_load);
		tvEmpty=(TextView)findViewById(R.id.tvEmpty);
	}
	private void Config()
	{
		// Must run after CreatViewBasic, because it uses the lvDLChap found there.
		DLchapAdapter=new DLChapAdapter(arrDLChap, DLChapActivity.this);
		lvDLChap.setAdapter(DLchapAdapter);
		lvDLChap.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) 
			{
			    Intent iDL=new Intent(DLChapActivity.this, DLImageActivity.class);
				// The path comes from the adapter's item at the clicked position, the same source
				// the list draws from.
				iDL.putExtra("path", ((DLChapModel)DLchapAdapter.getItem(position)).getPath());
				startActivity(iDL);
			}
		});
		// load list chap
		load=new asLoad();
		// THREAD_POOL_EXECUTOR lets this load run alongside other AsyncTasks rather than queue
		// behind them on the default serial executor.
		load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);	
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.dl_chap, menu);
        MenuItem searchItem = menu.findItem(R.id.actionSearch);
        SearchView mSearchView = (SearchView) searchItem.getActionView();
        mSearchView.setQueryHint(getResources().getString(R.string.input_search_chap));
        // search_src_text is the SearchView's inner text field; it is looked up only to recolor
        // the typed text.
        TextView textView = (TextView) mSearchView.findViewById(R.id.search_src_text);  
        textView.setTextColor(getResources().getColor(R.color.white));
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() 
        {
			@Override
			public boolean onQueryTextSubmit(String query)
			{
				hideSoftKeyboard(DLChapActivity.this);
				// Returning false, here and below, leaves the SearchView's default handling in
				// place.
				return false;
			}
			@Override
			public boolean onQueryTextChange(String newText) 
			{
			    // Filters on every keystroke instead of waiting for submit.
			    DLchapAdapter.getFilter().filter(newText);
				return false;
			}
		});
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
		case android.R.id.home:
			// The up arrow is routed through onBackPressed, so it gets the same slide transition
			// as the back key.
			onBackPressed();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
		// Called after super.onBackPressed(), which finishes the activity, so this transition
		// applies to that exit.
		overridePendingTransition(R.anim.right_out, R.anim.left_in);
	}
	@Override
	public void onResume() 
	{
		super.onResume();
		// Forwards the activity's resume and pause to the ad object so both stay in step.
		startAppAd.onResume();
	}
	@Override
	public void onPause() 
	{
		super.onPause();
		startAppAd.onPause();
	}
	//ASYNCTASK//
	private class asLoad extends AsyncTask<Void, Void, Boolean>
	{
		// This load's rows, added to arrDLChap on the UI thread right before the notify: the list
		// view fails when its adapter's rows change between notifies.
		private ArrayList<DLChapModel> rows = new ArrayList<DLChapModel>();
		public asLoad() {}
		@Override
		protected void onPreExecute() 
		{
			layoutLoad.setVisibility(View.VISIBLE);
			layoutEmpty.setVisibility(View.GONE);
			super.onPreExecute();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) 
		{
			jModel=new JsoupModel(DLChapActivity.this);
			Boolean b;
			try 
			{
				// The pathRoot folder is created, with any missing parents, before JsoupModel
				// receives that path. mkdirs returns false when the folder already exists, and
				// that result is not checked.
				String path=getResources().getString(R.string.pathRoot);
				File myFoder = new File(path);
				myFoder.mkdirs();
				jModel.getDLChap(rows, path, icon, urlComic, true);
				b=jModel.isCheckLoad();
			} 
			catch (Exception e) 
			{
				// Any exception counts as a failed load.
				b=false;
			}
			return b;
		}
		
		@Override
		protected void onPostExecute(Boolean result) 
		{
			layoutLoad.setVisibility(View.GONE);
			// A failed load and a successful load with zero chapters both end with the empty
			// layout and the nochap text. Only a success with rows refreshes the list.
			if(result)// true
			{
				arrDLChap.addAll(rows);
				if(arrDLChap.size()==0)
				{
					layoutEmpty.setVisibility(View.VISIBLE);
					tvEmpty.setText(R.string.nochap);
				}
				else
				{
					DLchapAdapter.notifyDataSetChanged();
				}
			}
			else
			{
				layoutEmpty.setVisibility(View.VISIBLE);
				tvEmpty.setText(R.string.nochap);
			}
			super.onPostExecute(result);
		}
	}
	private void hideSoftKeyboard(ActionBarActivity activity)
	{
	    InputMethodManager inputMethodManager = (InputMethodManager)  activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
	    inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
	}
}
