/*
 * Builds the main screen: a drawer layout holding two list-view menus filled from string-array
 * resources, an options menu with search, rate, share, feedback and more-apps actions, and
 * StartApp ad lifecycle hooks. On creation the ad SDK is initialised and a splash shown, then the
 * layout is set, the lists are built, their listeners attached and the overflow button forced. A
 * SharedPreferences flag "noShow" decides at startup whether a first-run notice dialog appears or,
 * once that notice is acknowledged, a dialog promoting another package when that package is not
 * installed. The back key is routed through a confirmation dialog that alone can end the activity.
 */
package com.obtelio.truyentranhpro;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.ixvaren.khotruyenvuive.R;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.obtelio.adapter.MenuLeftAdapter;
import com.obtelio.adapter.MenuRightAdapter;
import com.obtelio.model.MenuLeftModel;
import com.obtelio.model.MenuRightModel;

import java.lang.reflect.Field;
import java.util.ArrayList;

@SuppressLint("NewApi")
public class MainActivity extends ActionBarActivity {

	private DrawerLayout mDrawerLayout;
	private SearchView mSearchView;
	private ListView lvML, lvMR;
	private MenuLeftAdapter MLadapter;
	private MenuRightAdapter MRadapter;
	/**
	 * Backing lists for the two adapters, filled once in CreatListView; the adapters read them by
	 * reference.
	 */
	private ArrayList<MenuLeftModel> arrML = new ArrayList<MenuLeftModel>();
	private ArrayList<MenuRightModel> arrMR = new ArrayList<MenuRightModel>();
	private SharedPreferences pref;
	/**
	 * Created once in CreatViewBasic and reused later by DialogOne to persist the "noShow" flag.
	 */
	private SharedPreferences.Editor editor;
	// ad
	private StartAppAd startAppAd = new StartAppAd(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StartAppSDK.init(this, getResources().getString(R.string.devId), getResources().getString(R.string.appId), true);
		StartAppAd.showSplash(this, savedInstanceState);
		// Order matters: CreatViewBasic sets the content view and looks up lvML, lvMR and
		// mDrawerLayout, which the next two calls dereference.
		CreatViewBasic();
		CreatListView();
		ConfigListView();
		getOverflowMenu();
	}

	private void CreatViewBasic() {
		setContentView(R.layout.activity_main);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		lvML = (ListView) findViewById(R.id.lvML);
		lvMR = (ListView) findViewById(R.id.lvMR);
		pref = this.getSharedPreferences("mydata", Context.MODE_PRIVATE);
		editor = pref.edit();
		// Defaults to false, so on a fresh install DialogOne shows; once its button stores true,
		// later launches take the promotion branch instead.
		if (!pref.getBoolean("noShow", false)) {
			new DialogOne(this);
		} else {
			// For example, with "noShow" true and the package lookup failing, DiagMyAds is shown;
			// with the package present, no dialog appears.
			if (appInstalledOrNot("com.abcfree.khotruyenchu") == false) {
				new DiagMyAds(this);
			}
		}
	}

	// CreatListView
	private void CreatListView() {
		String[] title_list = getResources().getStringArray(R.array.title_list);
		String[] url_list = getResources().getStringArray(R.array.url_list);
		String[] title_type = getResources().getStringArray(R.array.title_type);
		String[] url_type = getResources().getStringArray(R.array.url_type);
		// Titles and URL suffixes are paired by index, so url_list must be at least as long as
		// title_list or this loop throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < title_list.length; i++) {
			MenuLeftModel model = new MenuLeftModel();
			model.setTitle(title_list[i]);
			// Each item URL is a fixed base path with the resource suffix appended.
			model.setUrl("http://m.blogtruyen.com/danhsach" + url_list[i]);
			arrML.add(model);
		}
		// Same index pairing as above, between title_type and url_type.
		for (int i = 0; i < title_type.length; i++) {
			MenuRightModel model = new MenuRightModel();
			model.setTitle(title_type[i]);
			model.setUrl("http://m.blogtruyen.com/theloai" + url_type[i]);
			arrMR.add(model);
		}
		MLadapter = new MenuLeftAdapter(arrML, MainActivity.this);
		MRadapter = new MenuRightAdapter(arrMR, MainActivity.this);
		lvML.setAdapter(MLadapter);
		lvMR.setAdapter(MRadapter);
	}

	// Configure left and right list views
	private void ConfigListView() {
		lvML.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Tapping a left-menu item closes that drawer; the position is not read here.
				mDrawerLayout.closeDrawer(lvML);
			}
		});
		lvMR.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});
	}

	// menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		// Search
		MenuItem searchItem = menu.findItem(R.id.actionSearch);
		// The cast holds only if the menu resource declares this support-library SearchView as the
		// item's action view, otherwise a ClassCastException is thrown.
		mSearchView = (SearchView) searchItem.getActionView();
		mSearchView.setQueryHint(getResources()
				.getString(R.string.input_search));
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				query.replaceAll(" ", "+");
				hideSoftKeyboard(MainActivity.this);
				// Returning false leaves the SearchView to run its default submit handling after
				// the keyboard is hidden.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});
		return true;
	}

	// Hide KeyBoard
	private void hideSoftKeyboard(ActionBarActivity activity) {
		InputMethodManager inputMethodManager = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus()
				.getWindowToken(), 0);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.actionRate:
			// The market scheme opens the store listing for this app's own package name.
			Intent iRate = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
							+ getApplication().getPackageName()));
			startActivity(iRate);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
			break;
		case R.id.actionShare:
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			// A plain-text send intent carrying the store web link, so any sharing app can receive
			// it.
			sharingIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getApplication().getPackageName());
			sharingIntent.setType("text/plain");
			startActivity(sharingIntent);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
			break;
		case R.id.actionFeedBack:
			try {
				Intent gmail = new Intent(Intent.ACTION_VIEW);
				// Targets one compose activity by class name; if it is not installed,
				// startActivity throws and the catch below shows a toast instead.
				gmail.setClassName("com.google.android.gm","com.google.android.gm.ComposeActivityGmail");
				gmail.putExtra(Intent.EXTRA_EMAIL,new String[] { getResources().getString(R.string.email) });
				gmail.setData(Uri.parse(getResources().getString(R.string.email)));
				gmail.putExtra(Intent.EXTRA_SUBJECT,getResources().getString(R.string.gopy) + " "+ getApplicationInfo().loadLabel(getPackageManager()));
				gmail.setType("plain/text");
				startActivity(gmail);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
				break;
			} catch (Exception e) {
				Toast.makeText(this,getResources().getString(R.string.needGmai), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.actionMoreApp:
			Intent iMore = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example+Studio"));
			startActivity(iMore);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
			break;
		}

		// Every handled case still reaches the superclass call, so items not matched here get the
		// default handling.
		return super.onOptionsItemSelected(item);
	}

	// Force the overflow menu on devices with a hardware menu key
	private void getOverflowMenu() {
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			// Reads a private static field by reflection; forcing it to false makes the action bar
			// show its overflow button even on devices with a hardware menu key. Any reflection
			// failure is caught and only logged, leaving the menu behaviour unchanged.
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// onBackPressed
	@Override
	public void onBackPressed() {
		// super.onBackPressed is never called, so the only way out through the back key is
		// DialogOut's exit button.
		new DialogOut(this);
	}

	// Dialog
	private class DialogOut extends Dialog {
		public DialogOut(Context context) {
			super(context);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.diaglog_out);
			// Not cancelable, so the back key and outside touches cannot dismiss it; the user must
			// press one of its buttons.
			setCancelable(false);
			show();

			Button btOut = (Button) findViewById(R.id.btOut);
			Button btCancel = (Button) findViewById(R.id.btCancel);
			btOut.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					DialogOut.this.dismiss();
					// Passes the back event to the ad object before the activity finishes.
					startAppAd.onBackPressed();
					finish();
				}
			});

			btCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					DialogOut.this.dismiss();
				}

			});
		}
	}
	
	private class DialogOne extends Dialog {
		public DialogOne(Context context) {
			super(context);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.diaglog_one);
			setCancelable(false);
			show();
			Button btKnown = (Button) findViewById(R.id.btKnown);
			btKnown.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					DialogOne.this.dismiss();
					// The flag is written only when this button is pressed, so closing the app
					// before pressing it makes the notice show again on the next launch; commit
					// writes synchronously.
					editor.putBoolean("noShow", true);
					editor.commit();
				}
			});


		}
	}
	private class DiagMyAds extends Dialog {
		public DiagMyAds(Context context) {
            super(context);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.diaglog_myads);
			setCancelable(false);
			// A transparent window background lets the layout's own background show around its
			// content.
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			show();
            Button outapp = (Button) findViewById(R.id.btInstall);
            outapp.setOnClickListener(new View.OnClickListener() {
				
				@Override
                public void onClick(View view) {
					// Same package name that appInstalledOrNot checked before this dialog was
					// shown.
					Intent iRate = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.abcfree.khotruyenchu"));
					startActivity(iRate);
					overridePendingTransition(R.anim.right_in, R.anim.left_out);
					DiagMyAds.this.dismiss();
				}
			});

			Button cancelOutapp = (Button) findViewById(R.id.btNoinstall);
			cancelOutapp.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					DiagMyAds.this.dismiss();
				}
			});
		}

	}

	// ads
	@Override
	public void onResume() {
		super.onResume();
		// Forwards the resume callback to the ad object after the framework's own handling.
		startAppAd.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		startAppAd.onPause();
	}
	
	private boolean appInstalledOrNot(String uri) {
        PackageManager pm = getPackageManager();
        boolean app_installed = false;
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, so
            // reaching the next line means it is present.
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

}
