/*
 * Shows the images of one chapter, found from the path extra, as swipeable pages with a
 * "current/total" counter. onCreate builds the views and starts asLoad, which fills arrImg through
 * JsoupModel in the background. Only when that load reports success does Config create the adapter
 * and page listener. On failure, the loading layout is hidden and the pager is left without an
 * adapter.
 */
package com.obtelio.truyentranhpro;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvaren.khotruyenvuive.R;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.obtelio.adapter.DLImageAdapter;
import com.obtelio.progress.JsoupModel;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class DLImageActivity extends ActionBarActivity
{
	private ViewPager pagerImage;
	private DLImageAdapter imgAdapter;
	private String path;
	private ArrayList<String> arrImg=new ArrayList<String>();
	private TextView tvNum;
	private asLoad load;
	private JsoupModel jModel;
	private LinearLayout layoutload;
	private StartAppAd startAppAd = new StartAppAd(this); 
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		CreatViewBasic();
		load=new asLoad();
		// The load starts as soon as the views exist. Config waits until onPostExecute, because
		// the adapter is built only from a filled list.
		load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	private void CreatViewBasic()
	{
		path=getIntent().getExtras().getString("path");
		getSupportActionBar().hide();
		StartAppSDK.init(this, getResources().getString(R.string.devId), getResources().getString(R.string.appId), true);
		setContentView(R.layout.activity_image);
		pagerImage=(ViewPager)findViewById(R.id.pagerImage);
		tvNum=(TextView)findViewById(R.id.tvNumImage);
		layoutload=(LinearLayout)findViewById(R.id.layout_load);
	}
	
	private void Config()
	{
		// The counter starts on the first page; with 12 images it reads 1/12.
		tvNum.setText("1/"+arrImg.size());
		imgAdapter=new DLImageAdapter(DLImageActivity.this, arrImg);
		pagerImage.setAdapter(imgAdapter);
		pagerImage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() 
		{	
			@Override
			public void onPageSelected(int arg0) 
			{
				// getCurrentItem is zero-based, hence the +1: the third of 12 pages shows 3/12.
				tvNum.setText((pagerImage.getCurrentItem()+1)+"/"+arrImg.size());
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2){}
			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});		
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
		public asLoad() {}
		@Override
		protected void onPreExecute() 
		{
			layoutload.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) 
		{
			// A new JsoupModel is made for each run, so isCheckLoad reflects only this load.
			jModel=new JsoupModel();
			Boolean b;
			try 
			{
				jModel.getDLImage(arrImg, path);
				b=jModel.isCheckLoad();
			} 
			catch (Exception e) 
			{
				// Any exception is treated as a failed load, and onPostExecute then only hides the
				// loading layout.
				b=false;
			}
			return b;
		}
		
		@Override
		protected void onPostExecute(Boolean result) 
		{
			layoutload.setVisibility(View.GONE);
			if(result)// true
			{
				tvNum.setText("1/"+arrImg.size());
				Config();
			}
			super.onPostExecute(result);
		}
	}
}
