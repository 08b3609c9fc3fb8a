/*
 * An activity that runs a search typed into the action bar's SearchView and lists the results.
 * Unlike the other list screens, nothing loads at start. Each submitted query is trimmed, stripped
 * of accents, turned into url and handed to a new aLoad. The task clears arrSearch before every
 * attempt and fills it through JsoupModel.getSearch. It retries up to three times, then shows
 * either an empty message or a retry button. Tapping a row opens DetailActivity with that row's
 * title and url.
 */
package com.obtelio.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvaren.khotruyenvuive.R;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.obtelio.adapter.SearchAdapter;
import com.obtelio.model.SearchModel;
import com.obtelio.progress.JsoupModel;
import com.obtelio.progress.PublicVar;
import com.obtelio.truyentranhpro.DetailActivity;

import java.net.URLEncoder;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Random;
import java.util.regex.Pattern;

@SuppressLint({ "ValidFragment", "NewApi" })
public class SearchFragment extends ActionBarActivity {

	// Set only when a query is submitted; it is null until then.
	private String url;

	private ListView lvSearch;

	private SearchAdapter searchAdapter;

	// Shared with searchAdapter and cleared at the start of every attempt, so each query replaces
	// the previous results.
	private ArrayList<SearchModel> arrSearch = new ArrayList<SearchModel>();

	private LinearLayout layoutLoad, layoutAgain, layoutEmpty;

	private JsoupModel jModel;

	private Button btLoad;

	private aLoad load;

	private int numloadAgain = 0;

	private int numLoadAgainMax = PublicVar.loadMaxAg;

	private StartAppAd startAppAd;

	private TextView tvEmpty;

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
		setContentView(R.layout.layout_list);
		startAppAd = new StartAppAd(this);
		lvSearch = (ListView) findViewById(R.id.lvAll);
		layoutLoad = (LinearLayout) findViewById(R.id.layout_load);
		layoutAgain = (LinearLayout) findViewById(R.id.layoutLoadAgain);
		layoutEmpty = (LinearLayout) findViewById(R.id.load_empty);
		btLoad = (Button) findViewById(R.id.btLoadAgain);
		tvEmpty = (TextView) findViewById(R.id.tvEmpty);
		Config();
	}

	private void Config() {
		searchAdapter = new SearchAdapter(arrSearch, this);
		lvSearch.setAdapter(searchAdapter);
		lvSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg2 is the row position, which indexes arrSearch directly because this list has
				// no header or footer views.
				Intent iDe = new Intent(SearchFragment.this, DetailActivity.class);
				iDe.putExtra("title", arrSearch.get(arg2).getTitle());
				iDe.putExtra("url", arrSearch.get(arg2).getUrl());
				startActivity(iDe);
				// nextInt(10) is 0 to 9, so about one tap in ten shows an interstitial, and loadAd
				// prepares the next one.
				if (new Random().nextInt(10) == 1) {
					startAppAd.showAd();
					startAppAd.loadAd();
				}
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		});
		btLoad.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				load = new aLoad();
				load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				// Reset after starting the task; onPostExecute only reads the counter later on the
				// UI thread, so the manual attempt gets the full three retries.
				numloadAgain = 0;
			}
		});
	}

	// ===Search===
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.dl_chap, menu);
		// The search item comes from the dl_chap menu, and its action view is cast to the support
		// SearchView.
		MenuItem searchItem = menu.findItem(R.id.actionSearch);
		SearchView mSearchView = (SearchView) searchItem.getActionView();
		mSearchView.setQueryHint(getResources()
				.getString(R.string.input_search));
		// Keeps the search field expanded instead of collapsing it into an icon.
		mSearchView.setIconifiedByDefault(false);
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String arg0) {
				// The query is trimmed first, so surrounding spaces do not become leading or
				// trailing '+' signs in simplifyString.
				arg0 = arg0.trim();
				arg0 = simplifyString(arg0);
				hideSoftKeyboard(SearchFragment.this);
				// For example, "Thám Tử Lừng Danh" becomes "tham+tu+lung+danh" before it is
				// appended.
				url = "http://m.blogtruyen.com/timkiem/?truyen=" + arg0;
				// A search still running is dropped, and the new one gets the full retries.
				if (load != null) {
					load.cancel(true);
				}
				numloadAgain = 0;
				load = new aLoad();
				load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				// Returning false leaves the SearchView free to run its own default submit
				// handling as well.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String arg0) {
				// Typing alone never starts a search; only submit does.
				return false;
			}
		});
		return true;
	}

	// ===AsyntaskLoad===
	private class aLoad extends AsyncTask<Void, Void, Boolean> {
		// This load's rows, added to arrSearch on the UI thread right before the notify: the list
		// view fails when its adapter's rows change between notifies.
		private ArrayList<SearchModel> rows = new ArrayList<SearchModel>();

		@Override
		protected void onPreExecute() {
			// onPreExecute runs on the UI thread before doInBackground, so the old results go before
			// the new ones come. Retries clear it too, so rows from a failed attempt are not kept.
			arrSearch.clear();
			searchAdapter.notifyDataSetChanged();
			layoutLoad.setVisibility(View.VISIBLE);
			layoutEmpty.setVisibility(View.GONE);
			layoutAgain.setVisibility(View.GONE);
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			jModel = new JsoupModel();
			Boolean b = false;
			try {
				jModel.getSearch(rows, url);
				b = jModel.isCheckLoad();
			} catch (Exception e) {
				e.printStackTrace();
				// A thrown error is reported as not empty, so after the last retry the retry
				// layout appears instead of the "nothing found" text.
				jModel.setCheckEmpty(false);
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				layoutLoad.setVisibility(View.GONE);
				layoutAgain.setVisibility(View.GONE);
				if (result) {
					arrSearch.addAll(rows);
					searchAdapter.notifyDataSetChanged();
				} else {
					// Counter values 0 to 2 start another attempt; at 3 the final layout is
					// chosen.
					if (numloadAgain < numLoadAgainMax) {
						numloadAgain++;
						load = new aLoad();
						load.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						// isCheckEmpty separates a search with no matches, which shows the
						// nosearch text, from a failed load, which shows the retry button.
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
		// cancel(true) may interrupt the worker, and a cancelled AsyncTask skips onPostExecute.
		if (load != null) {
			if (load.getStatus() == AsyncTask.Status.RUNNING) {
				load.cancel(true);
			}
		}
		super.onBackPressed();
		overridePendingTransition(R.anim.right_out, R.anim.left_in);
	}

	private void hideSoftKeyboard(ActionBarActivity activity) {
		InputMethodManager inputMethodManager = (InputMethodManager) activity
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Uses the focused view's window token; getCurrentFocus() returns null if no view has
		// focus.
		inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus()
				.getWindowToken(), 0);
	}

	// NFD splits accented letters into a base letter and combining marks, and the pattern removes
	// those marks, so "á" becomes "a". "Đ" and "đ" (U+0110, U+0111) have no decomposition, so they
	// are replaced with "D" and "d" separately. The result is lowercased and URL-encoded, so
	// spaces become '+'.
	@SuppressWarnings("deprecation")
	public String simplifyString(String s) {
		String temp = Normalizer.normalize(s, Normalizer.Form.NFD);
		Pattern pattern = Pattern
				.compile("\\p{InCombiningDiacriticalMarks}+");
		return URLEncoder.encode(pattern.matcher(temp).replaceAll("").replace("\u0110", "D")
				.replace("\u0111", "d").toLowerCase());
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
