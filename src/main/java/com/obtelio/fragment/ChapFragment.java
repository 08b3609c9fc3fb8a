/*
 * Shows the chapter list for one comic URL and retries the fetch until it succeeds or gives up.
 * Creating the view binds a ChapAdapter to arrChap and starts an aLoad task, unless an earlier
 * load already succeeded. The task fetches through JsoupModel in the background, then on the main
 * thread it either refreshes the adapter or starts another task. When the first attempt and three
 * automatic retries all fail, a retry button appears. Tapping a row opens ImageActivity for that
 * chapter, and the search box filters the adapter.
 */
package com.obtelio.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvaren.khotruyenvuive.R;
import com.obtelio.adapter.ChapAdapter;
import com.obtelio.model.ChapModel;
import com.obtelio.progress.JsoupModel;
import com.obtelio.progress.PublicVar;
import com.obtelio.truyentranhpro.ImageActivity;

import java.util.ArrayList;

@SuppressLint({ "ValidFragment", "NewApi" })
public class ChapFragment extends Fragment {

    private Context context;
    private LinearLayout layoutLoad, layoutAgain;
    private ListView lvChap;
    private Button btLoad;
    // The fragment holds this list, not the view, so it survives onCreateView and is rebound to a
    // new adapter whenever the view is rebuilt.
    private ArrayList<ChapModel> arrChap = new ArrayList<ChapModel>();
    private ChapAdapter chapAdapter;
    private aLoad load;
    private String url;
    private JsoupModel jModel;
    // numloadAgain counts automatic retries after a failure. With numLoadAgainMax at 3, the list
    // is tried up to four times before the retry button is shown.
    private int numloadAgain = 0, numLoadAgainMax = PublicVar.loadMaxAg;
    // Set only after a successful load, so Config does not fetch again when the view is recreated
    // on this instance.
    private boolean LoadOne = false;

    // url is fixed here and reused by every attempt, including retries.
    @SuppressLint("ValidFragment")
	public ChapFragment(String url) {
    	this.url = url;
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.layout_list, container, false);
		context = rootView.getContext(); // khoi gan context
		
		lvChap  = (ListView) rootView.findViewById(R.id.lvAll); 
		layoutLoad = (LinearLayout) rootView.findViewById(R.id.layout_load);
		layoutAgain = (LinearLayout) rootView.findViewById(R.id.layoutLoadAgain);
		btLoad = (Button) rootView.findViewById(R.id.btLoadAgain);
		
		Config();
		
		setHasOptionsMenu(true);
		
		return rootView;
	}
	
	private void Config() {
		chapAdapter = new ChapAdapter(arrChap, context);
		lvChap.setAdapter(chapAdapter);

		lvChap.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
									long arg3) {
				Intent iImg = new Intent(context, ImageActivity.class);
				// The item comes from the adapter by position, not from arrChap, so a tap maps to
				// the right chapter while the list is filtered.
				iImg.putExtra("url", ((ChapModel)chapAdapter.getItem(arg2)).getUrl());
				startActivity(iImg);
				
				getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
			
		});
		
		btLoad.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				load = new aLoad();
				load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				// Resetting after execute is fine because onPostExecute runs later on the main
				// thread, so the manual attempt gets three new automatic retries.
				numloadAgain = 0;
			}
		});
		
		if(!LoadOne)
		{
			load = new aLoad();
			load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		getActivity().getMenuInflater().inflate(R.menu.dl_chap, menu); // gán menu
		MenuItem searchItem = menu.findItem(R.id.actionSearch); // khai báo searchView
		
		SearchView mSearchView = (SearchView) searchItem.getActionView();
		mSearchView.setQueryHint(getResources().getString(R.string.input_search_chap));
		TextView textView = (TextView) mSearchView.findViewById(R.id.search_src_text);
		textView.setTextColor(getResources().getColor(R.color.white));
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String query) {
				// khi click vào search
				hideSoftKeyboard((ActionBarActivity) getActivity());
				return false;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				// Filters on every keystroke. Returning false keeps the SearchView's default
				// handling.
				chapAdapter.getFilter().filter(newText);
				return false;
			}
		});
		
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Only a running task is cancelled. After cancel(true), onPostExecute is not called, so
		// the views of the destroyed layout are left alone.
		if(load != null && load.getStatus() == AsyncTask.Status.RUNNING){
			load.cancel(true);
		}
	}
	
	private void hideSoftKeyboard(ActionBarActivity activity) {
		InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
	}
	
	// Each instance is one fetch attempt. A new instance is made for every retry because an
	// AsyncTask can run only once.
	private class aLoad extends AsyncTask<Void, Void, Boolean>{
		// This load's rows, added to arrChap on the UI thread right before the notify: the list
		// view fails when its adapter's rows change between notifies.
		private ArrayList<ChapModel> rows = new ArrayList<ChapModel>();

		@Override
		protected void onPreExecute() {
			// show loadProgress
			layoutLoad.setVisibility(View.VISIBLE);
			layoutAgain.setVisibility(View.GONE);
			super.onPreExecute();
		}
		
		@Override
		protected Boolean doInBackground(Void... a) {
			jModel = new JsoupModel();
			try {
					jModel.getChap(rows, url, ((ActionBarActivity) getActivity()).getSupportActionBar().getTitle().toString(), false);
					return jModel.isCheckLoad();
			} catch (Exception e) {
				e.printStackTrace();
			}
				
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			try {
				layoutLoad.setVisibility(View.GONE);
				layoutAgain.setVisibility(View.GONE);
				
				if(result)
				{
					LoadOne = true;
					arrChap.addAll(rows);
					chapAdapter.notifyDataSetChanged();
				}
				else
				{
					// Example: the first failure raises the count to 1 and retries. The fourth
					// failure finds the count at 3 and shows layoutAgain instead.
					if(numloadAgain < numLoadAgainMax)
					{
						numloadAgain += 1;
						
						load = new aLoad();
						load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					else {
						layoutAgain.setVisibility(View.VISIBLE);
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			super.onPostExecute(result);
		}
		
	}
}
