/*
 * Lists the chapters of one comic found in local storage and opens the tapped one in
 * DLImageActivity by its path. Building the view binds a DLChapAdapter to arrDLChap and, unless a
 * load already succeeded, starts asLoad. That task creates the pathRoot folder if needed and asks
 * JsoupModel to fill the list. There is no retry: a failure and an empty result both show the
 * nochap message. An ad object is created with the view and receives the resume and pause calls.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvaren.khotruyenvuive.R;
import com.startapp.android.publish.StartAppAd;
import com.obtelio.adapter.DLChapAdapter;
import com.obtelio.model.DLChapModel;
import com.obtelio.progress.JsoupModel;
import com.obtelio.truyentranhpro.DLImageActivity;

import java.io.File;
import java.util.ArrayList;

@SuppressLint({"NewApi","ValidFragment"})
public class DLChapActivity extends Fragment {
	
	private Context context;
	private LinearLayout layoutLoad, layoutEmpty;
	private ListView lvDLChap;
	private DLChapAdapter DLchapAdapter;
	private ArrayList<DLChapModel> arrDLChap = new ArrayList<DLChapModel>();
	private JsoupModel jModel;
	private asLoad load;
	// icon is passed unchanged to getDLChap. urlComic is set by the constructor and names the
	// comic for every load.
	private String icon = "htpp://sss", urlComic;
	private TextView tvEmpty;
	// Becomes true on any successful load, including an empty one, so a recreated view on this
	// instance does not reload.
	private boolean LoadOne = false;
	private StartAppAd startAppAd;
	
	@SuppressLint("ValidFragment")
	public DLChapActivity(String url) {
		urlComic = url;
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.layout_list, container, false);
		context = rootView.getContext(); // khoi gan context
		
		startAppAd = new StartAppAd(context);
		
		lvDLChap  = (ListView) rootView.findViewById(R.id.lvAll); 
		layoutEmpty = (LinearLayout) rootView.findViewById(R.id.load_empty);
		layoutLoad = (LinearLayout) rootView.findViewById(R.id.layout_load);
		tvEmpty = (TextView) rootView.findViewById(R.id.tvEmpty);
		
		Config();
		
		setHasOptionsMenu(true);
		
		return rootView;
	}
	
	private void Config() {
		DLchapAdapter = new DLChapAdapter(arrDLChap, context);
		lvDLChap.setAdapter(DLchapAdapter);

		lvDLChap.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
									long arg3) {
				Intent iDL = new Intent(context, DLImageActivity.class);
				// The item is read through the adapter so the tapped position stays correct while
				// a search filter is active.
				iDL.putExtra("path", ((DLChapModel)DLchapAdapter.getItem(arg2)).getPath());
				
				startActivity(iDL);
			}
			
		});
		
		if(!LoadOne)
		{
			load = new asLoad();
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
				DLchapAdapter.getFilter().filter(newText);
				return false;
			}
		});
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	 @Override
	 public void onResume() {
		 super.onResume();
		 // In the fragment lifecycle, onCreateView runs before onResume, so startAppAd has already
		 // been set here.
		 startAppAd.onResume();
	 }
	 
	 @Override
	 public void onPause() {
		 super.onPause();
		 startAppAd.onPause();
	 }
	 
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancelling a running load stops its onPostExecute from touching views of the destroyed
		// layout.
		if(load != null && load.getStatus() == AsyncTask.Status.RUNNING){
			load.cancel(true);
		}
	}
	
	private void hideSoftKeyboard(ActionBarActivity activity) {
		InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
	}
	
	private class asLoad extends AsyncTask<Void, Void, Boolean>{
		// This load's rows, added to arrDLChap on the UI thread right before the notify: the list
		// view fails when its adapter's rows change between notifies.
		private ArrayList<DLChapModel> rows = new ArrayList<DLChapModel>();

		@Override
		protected void onPreExecute() {
			// show loadProgress
			layoutLoad.setVisibility(View.VISIBLE);
			layoutEmpty.setVisibility(View.GONE);
			super.onPreExecute();
		}
		
		@Override
		protected Boolean doInBackground(Void... arg0) {
			jModel = new JsoupModel(context);
			
			try {
				
					// mkdirs creates the root folder and any missing parents before the lookup;
					// its return value is ignored.
					String path = getResources().getString(R.string.pathRoot);
					
					File myFoder = new File(path);
					myFoder.mkdirs();
					
					jModel.getDLChap(rows, path, icon, urlComic ,true);
					
					return jModel.isCheckLoad();
					
			} catch (Exception e) {
				return false;
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			layoutLoad.setVisibility(View.GONE);
			
			if(result)
			{
				LoadOne = true;
				arrDLChap.addAll(rows);
				// A successful load with no chapters shows the same message as a failure, but
				// LoadOne stays true, so the load is not repeated when the view is recreated.
				if(arrDLChap.size() == 0)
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
}
