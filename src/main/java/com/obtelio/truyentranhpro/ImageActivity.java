/*
 * Shows the images found at the url extra as swipeable pages with a page counter, and retries
 * loads that fail. Config binds the adapter to arrImg up front. asLoad then fills that list
 * through JsoupModel in the background, and onPostExecute refreshes the pager. A failed load is
 * retried automatically up to numloadAgainMax times. After that a reload button appears, which
 * starts a fresh cycle.
 */
package com.obtelio.truyentranhpro;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvaren.khotruyenvuive.R;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.obtelio.adapter.ImageAdapter;
import com.obtelio.progress.JsoupModel;
import com.obtelio.progress.PublicVar;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.HONEYCOMB) public class ImageActivity extends ActionBarActivity
{
	private ViewPager pagerImage;
	private ImageAdapter imgAdapter;
	private String url;
	private ArrayList<String> arrImg=new ArrayList<String>();
	private TextView tvNum;
	private asLoad load;
	private JsoupModel jModel;
	private LinearLayout layoutload;
	private LinearLayout layoutloadAgain;
	private Button btLoad;
	/**
	 * Counts automatic retries since the last start; onPostExecute compares it with
	 * numloadAgainMax.
	 */
	private int numloadAgain=0;
	/**
	 * With 3, a failing url gets four attempts: the first one plus three retries, then the reload
	 * button shows.
	 */
	private int numloadAgainMax=PublicVar.loadMaxAg;
	private StartAppAd startAppAd = new StartAppAd(this); 
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// url must be read before Config, which starts the load that uses it.
		url=getIntent().getExtras().getString("url");
		CreatViewBasic();
		Config();
	}
	
	private void CreatViewBasic()
	{
		getSupportActionBar().hide();
		StartAppSDK.init(this, getResources().getString(R.string.devId), getResources().getString(R.string.appId), true); 
		setContentView(R.layout.activity_image);
		pagerImage=(ViewPager)findViewById(R.id.pagerImage);
		tvNum=(TextView)findViewById(R.id.tvNumImage);
		layoutload=(LinearLayout)findViewById(R.id.layout_load);
		layoutloadAgain=(LinearLayout)findViewById(R.id.layoutLoadAgain);
		btLoad=(Button)findViewById(R.id.btLoadAgain);
	}
	
	private void Config()
	{
		imgAdapter=new ImageAdapter(ImageActivity.this, arrImg);
		pagerImage.setAdapter(imgAdapter);
		pagerImage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() 
		{	
			@Override
			public void onPageSelected(int arg0) 
			{
				tvNum.setText((pagerImage.getCurrentItem()+1)+"/"+arrImg.size());
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2){}
			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});
		btLoad.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				load=new asLoad();
				load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				// Resetting after execute still comes before that run's onPostExecute. That
				// callback is posted to the UI thread, which is busy running this click handler.
				// The manual run therefore gets a fresh budget of three retries.
				numloadAgain=0;
			}
		});
		load=new asLoad();
		load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}	
	@Override
	public void onResume() 
	{
		super.onResume();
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
		// This load's pages, added to arrImg on the UI thread right before the notify: the pager
		// fails when its adapter's count changes between notifies.
		private ArrayList<String> pages = new ArrayList<String>();
		public asLoad() {}
		@Override
		protected void onPreExecute() 
		{
			layoutload.setVisibility(View.VISIBLE);
			// Hides the reload button while a run is in progress.
			layoutloadAgain.setVisibility(View.GONE);
			super.onPreExecute();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) 
		{
			jModel=new JsoupModel();
			Boolean b;
			try 
			{
				jModel.getImage(pages, url);
				b=jModel.isCheckLoad();
			} 
			catch (Exception e) 
			{
				b=false;
			}
			return b;
		}
		
		@Override
		protected void onPostExecute(Boolean result) 
		{
			try
			{
				layoutload.setVisibility(View.GONE);
				layoutloadAgain.setVisibility(View.GONE);
				if(result)// true
				{
					arrImg.addAll(pages);
					imgAdapter.notifyDataSetChanged();
					tvNum.setText("1/"+arrImg.size());
				}
				else //false
				{
					// Trace: numloadAgain goes 0→1→2→3 over three failed retries. On the next
					// failure 3<3 is false, and the reload layout appears.
					if(numloadAgain<numloadAgainMax)
					{
						numloadAgain++;
						load=new asLoad();
						load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					else
					{
						layoutloadAgain.setVisibility(View.VISIBLE);
					}
				}
			}
			catch(Exception e)
			{
				
			}
			super.onPostExecute(result);
		}
	}
}
