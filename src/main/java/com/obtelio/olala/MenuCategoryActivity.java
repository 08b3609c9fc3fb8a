/*
 * Main menu grid, reached from ConnectActivity with a ConnectModel under the "model" extra.
 * onCreate initializes the ad SDK and splash ad, reads that model, configures the shared image
 * loader, fills eight menu entries from parallel resource arrays, and maps each grid position to a
 * target screen. Back press does not close the activity directly; it opens a dialog filled from
 * the ConnectModel's title, description, icon and package name, and only its Out button finishes.
 * The options menu offers rate, share, Gmail feedback and more apps, and the ad object follows
 * resume and pause.
 */
package com.obtelio.olala;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvaren.khotruyenvuive.R;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.splash.SplashConfig;
import com.obtelio.alala.adapter.MenuCategoryAdapter;
import com.obtelio.alalal.model.MenuCateModel;
import com.obtelio.fragment.DownLoadFragment;
import com.obtelio.fragment.HotFragment;
import com.obtelio.fragment.LikeFragment;
import com.obtelio.fragment.NewFragment;
import com.obtelio.fragment.SearchFragment;
import com.obtelio.lib.model.ConnectModel;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class MenuCategoryActivity extends ActionBarActivity {
	/**
	 * The list index equals the grid position, and the click switch relies on the order of the
	 * resource arrays that fill it.
	 */
	private ArrayList<MenuCateModel> arrModel = new ArrayList<MenuCateModel>();
	private GridView lvMenu;
	private ImageLoaderConfiguration configuration;
	private DisplayImageOptions options;
	private ImageLoader imageLoader;
	private ConnectModel model;
	private StartAppAd	startAppAd	= new StartAppAd(this);
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//Start App Ad 
		StartAppSDK.init(this, getResources().getString(R.string.devId),  
				getResources().getString(R.string.appId), true);
		// The splash receives savedInstanceState and uses the BLAZE theme; it is requested before
		// the layout is set.
		StartAppAd.showSplash(this, savedInstanceState, new SplashConfig().setTheme(SplashConfig.Theme.BLAZE));
		// Order matters because Config uses lvMenu, which exists only after onCreateViewBasic has
		// called setContentView.
		onCreateViewBasic();
		Config();
		getOverflowMenu();
	}
	private void onCreateViewBasic() {
		// This requires the launching intent to carry extras with a ConnectModel under "model";
		// DialogOut later reads its title, description, icon and package name.
		model = (ConnectModel)getIntent().getExtras().get("model");
		setContentView(R.layout.gv_main);
		lvMenu = (GridView) findViewById(R.id.gvMain);
		
		// The loader uses three threads and keeps one cached size per image in memory. Disk files
		// are named by MD5, and LIFO order loads the most recently requested image first.
		configuration = new ImageLoaderConfiguration.Builder(this)
		.threadPoolSize(3)
		.denyCacheImageMultipleSizesInMemory()
		.diskCacheFileNameGenerator(new Md5FileNameGenerator())
		.tasksProcessingOrder(QueueProcessingType.LIFO)
		.build();
		
		// The same placeholder is used while loading and on failure. Downsampling is by powers of
		// two, and RGB_565 stores 2 bytes per pixel instead of 4, halving bitmap memory.
		options = new DisplayImageOptions.Builder()
		.showImageOnFail(R.drawable.onimage)
		.showImageOnLoading(R.drawable.onimage)
		.cacheOnDisk(true)
		.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		// The loader is a process-wide singleton; in this class only DialogOut uses it to show the
		// model's icon.
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(configuration);
	}
	//Config Main 
	private void Config() {
		//Get Text from Model data
		String[] title = getResources().getStringArray(R.array.title_model_main);
		//Get Image from TypedArray
		TypedArray imgMain = getResources().obtainTypedArray(R.array.icon_model_main);
		//Add data to List Menu 
		for(int i =0; i < title.length;i++){
			// This local model shadows the ConnectModel field inside the loop only.
			MenuCateModel model = new MenuCateModel();
			// The loop runs over the title count, so icon_model_main must line up index by index
			// with title_model_main; an entry that is not a resource reference yields -1.
			model.setIcon(imgMain.getResourceId(i, -1));
			model.setTitle(title[i]);
			arrModel.add(model);
		}
		// Recycling is done once all ids are copied out; the ids are plain ints and stay valid
		// after the TypedArray is released.
		imgMain.recycle();
		
		MenuCategoryAdapter adapter = new MenuCategoryAdapter(arrModel, this);
		lvMenu.setAdapter(adapter);
		//Click Event Listener GridView
		lvMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions 0 to 7 each open one screen, and any other position does nothing. For
				// example, position 3 opens ListCategoryActivity with the icon and title of
				// arrModel.get(3).
				switch (position) {
				case 0:
					Intent iSearch = new Intent(MenuCategoryActivity.this, SearchFragment.class);
					iSearch.putExtra("icon", arrModel.get(position).getIcon());
					startActivity(iSearch);
					overridePendingTransition(R.anim.right_in, R.anim.left_out);
					break;
				case 1:
					Intent iHot = new Intent(MenuCategoryActivity.this, HotFragment.class);
					// The Hot and New screens receive the list page they should load through the
					// "url" extra, while the other screens get only the icon and sometimes the
					// title.
					iHot.putExtra("url","http://m.blogtruyen.com/truyenhot/");
					iHot.putExtra("icon", arrModel.get(position).getIcon());
					startActivity(iHot);
					overridePendingTransition(R.anim.right_in, R.anim.left_out);
					break;
				case 2:
					Intent iNew = new Intent(MenuCategoryActivity.this, NewFragment.class);
					iNew.putExtra("icon", arrModel.get(position).getIcon());
					iNew.putExtra("url", "http://m.blogtruyen.com/truyenmoi/");
					startActivity(iNew);
					overridePendingTransition(R.anim.right_in, R.anim.left_out);
					break;
				case 3:
					Intent iList = new Intent(MenuCategoryActivity.this, ListCategoryActivity.class);
					iList.putExtra("icon", arrModel.get(position).getIcon());
					iList.putExtra("title", arrModel.get(position).getTitle());
					startActivity(iList);
					overridePendingTransition(R.anim.right_in, R.anim.left_out);
					break;
				case 4:
					Intent iType = new Intent(MenuCategoryActivity.this, TypeCategoryActivity.class);
					iType.putExtra("icon", arrModel.get(position).getIcon());
					iType.putExtra("title", arrModel.get(position).getTitle());
					startActivity(iType);
					overridePendingTransition(R.anim.right_in, R.anim.left_out);
					break;
				case 5:
					Intent iLike = new Intent(MenuCategoryActivity.this, LikeFragment.class);
					iLike.putExtra("icon", arrModel.get(position).getIcon());
					startActivity(iLike);
					overridePendingTransition(R.anim.right_in, R.anim.left_out);
					break;
				
				case 6:
					Intent iDown = new Intent(MenuCategoryActivity.this, DownLoadFragment.class);
					iDown.putExtra("icon", arrModel.get(position).getIcon());
					startActivity(iDown);
					overridePendingTransition(R.anim.right_in, R.anim.left_out);
					break;
				case 7:
					Intent iMore = new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://search?q=pub:Sample+Publisher"));
					startActivity(iMore);
					overridePendingTransition(R.anim.right_in, R.anim.left_out); 
					break;
				}
				
			}
		});
	}
	
	/**
	 * Reflection sets ViewConfiguration's private sHasPermanentMenuKey to false, so the action bar
	 * shows its overflow button even on devices with a hardware menu key. Any reflection failure
	 * is printed and ignored, leaving default behavior.
	 */
	private void getOverflowMenu() {
		 try {
		  ViewConfiguration config = ViewConfiguration.get(this);
		  Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
		  if(menuKeyField != null) {
		   menuKeyField.setAccessible(true);
		   menuKeyField.setBoolean(config, false);
		  }
		 } catch (Exception e) {
		  e.printStackTrace();
		 }
		}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_cate, menu);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each case starts its own intent, then the method returns whatever the superclass returns
		// for the item.
		switch (item.getItemId()) {
		case R.id.actionRate:
			Intent iRate = new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id="+getApplication().getPackageName()));
			startActivity(iRate);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
			break;
		case R.id.actionShare:
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			String shareBody = "https://play.google.com/store/apps/details?id="+getApplication().getPackageName();
			sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
			sharingIntent.setType("text/plain"); 
			startActivity(sharingIntent);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
			break;
		case R.id.actionFeedBack:
			// Feedback targets the Gmail compose activity by class name; if it cannot be started,
			// the catch shows a toast asking for Gmail instead of crashing.
			try {
				Intent gmail=new Intent(Intent.ACTION_VIEW);
				gmail.setClassName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
				gmail.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.email)});
				gmail.setData(Uri.parse(getResources().getString(R.string.email)));
				// The subject is the gopy string, a space, and this app's label from the package
				// manager.
				gmail.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.gopy) + " "+ getApplicationInfo().loadLabel(getPackageManager()));
				gmail.setType("plain/text");
				startActivity(gmail);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			} catch (Exception e) {
				Toast.makeText(this, getResources().getString(R.string.needGmai), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.actionMoreApp:
			Intent iMore = new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://search?q=pub:Sample+Publisher"));
			startActivity(iMore);
			overridePendingTransition(R.anim.right_in, R.anim.left_out); 
			break;
		}
		return super.onOptionsItemSelected(item);
	}	
	
	//Dialog Out App
	private class DialogOut extends Dialog {
		public DialogOut(Context context) {
			super(context);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.diaglog_out);
			setCancelable(false);
			show();
			
			TextView tvTitleAd = (TextView) findViewById(R.id.tvAdTitle);
			tvTitleAd.setText(Html.fromHtml(model.getTitle()));
			TextView tvDesAd = (TextView) findViewById(R.id.tvAdDes);
			tvDesAd.setText(Html.fromHtml(model.getDescription()));
			ImageView imAd = (ImageView) findViewById(R.id.imgAds);
			// The model's icon string is loaded as an image URI with the shared options, so the
			// placeholder shows until it arrives or fails.
			imageLoader.displayImage(model.getIcon(), imAd, options);
			
			Button btOut = (Button) findViewById(R.id.btOut);
			Button btCancel = (Button) findViewById(R.id.btCancel);
			Button btInstall = (Button) findViewById(R.id.btInstallAd);
			
			btOut.setOnClickListener(new View.OnClickListener() {
		
				@Override
				public void onClick(View v) {
					// Dismissing before finish keeps the dialog window from outliving the
					// activity. The ad object then gets the back event, as in ConnectActivity,
					// before the activity closes.
					dismiss();
					startAppAd.onBackPressed();
					finish();
				}
			});
			
			btCancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			
			btInstall.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent iRate = new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id="+model.getPackagename()));
					startActivity(iRate);
					overridePendingTransition(R.anim.right_in, R.anim.left_out);
					dismiss();
				}
			});
		}
	}
	
	//Back Press App
	@Override
	public void onBackPressed() {
		// Super is not called here, so back never closes the menu directly; only the dialog's Out
		// button finishes it.
		new DialogOut(this);
	}
	//Dialog APP
	private class DiagMyAds extends Dialog {
		public DiagMyAds(Context context) {
			super(context);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.diaglog_myads);
			setCancelable(false);
			
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			show();

			Button outapp = (Button) findViewById(R.id.btInstall);
			outapp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent iRate = new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=com.example.comicpro"));
					startActivity(iRate);
					overridePendingTransition(R.anim.right_in, R.anim.left_out); 
					dismiss();
				}
			});
			
			Button cancelOutapp = (Button) findViewById(R.id.btNoinstall);
			cancelOutapp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}
	}
	
	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed, which is
	 * turned into false. The argument is a package name despite the parameter being called uri.
	 */
	private boolean appInstalledOrNot(String uri) {
		  PackageManager packageManager = getPackageManager();
		  boolean app_installed = false;
		  try {
		   packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
		   app_installed = true;
		  } catch (PackageManager.NameNotFoundException e) {
		   app_installed = false;
		  }
		  return app_installed;
		 }
	
	@Override
	public void onResume() {
		super.onResume();
		// This forwards the resume event to the ad object after the activity's own resume.
		startAppAd.onResume();
		
	}
	@Override
	public void onPause() {
		super.onPause();
		// This forwards the pause event to the ad object after the activity's own pause.
		startAppAd.onPause();
	}
}
