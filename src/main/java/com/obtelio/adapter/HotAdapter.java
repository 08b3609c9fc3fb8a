/*
 * Shows a read-only list of comics, each row with a title stripped of HTML, set in the asset font,
 * and a cover fetched from its icon URL. The constructor sets up the shared ImageLoader and the
 * display options that getView uses for every row; no row has a click handler.
 */
package com.obtelio.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvaren.khotruyenvuive.R;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.obtelio.model.HotModel;

import java.util.ArrayList;

public class HotAdapter extends BaseAdapter {
	
	private Context context;
	private ArrayList<HotModel> arrHot;
	private ImageLoader imageLoader;
	private ImageLoaderConfiguration configuration;
	private DisplayImageOptions options;
	public HotAdapter(ArrayList<HotModel> arrHot, Context context) {
		this.arrHot = arrHot;
		this.context = context;
		// Uses the same loader setup as the other adapters: three threads, LIFO queueing so rows
		// just bound load first, MD5-named disk cache files and one cached size per image in
		// memory.
		configuration = new ImageLoaderConfiguration.Builder(
				context)
		.threadPoolSize(3)
		.denyCacheImageMultipleSizesInMemory()
		.diskCacheFileNameGenerator(new Md5FileNameGenerator())
		.tasksProcessingOrder(QueueProcessingType.LIFO)
		.build();
		// The onimage placeholder shows while loading and on failure; RGB_565 halves the memory
		// per pixel compared with ARGB_8888.
		options = new DisplayImageOptions.Builder()
		.showImageOnFail(R.drawable.onimage)
		.showImageOnLoading(R.drawable.onimage)
		.cacheOnDisk(true)
		.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();


		imageLoader = ImageLoader.getInstance();
		imageLoader.init(configuration);
	}

	@Override
	public int getCount() {
		return arrHot.size();
	}

	@Override
	public Object getItem(int arg0) {
		return arrHot.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// Item ids are simply positions.
		return arg0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.model_hot, null);
		}
		TextView tvDL = (TextView) convertView.findViewById(R.id.tvHot);
		// Html.fromHtml decodes entities and drops tags, so "Tom &amp; Jerry" shows as "Tom &
		// Jerry".
		tvDL.setText(Html.fromHtml(arrHot.get(position).getTitle()).toString());
		Typeface face = Typeface.createFromAsset(context.getAssets(),
				"fonts/a.ttf");
		tvDL.setTypeface(face);

		ImageView imgDL = (ImageView) convertView
				.findViewById(R.id.imgHot);
		imageLoader.displayImage(arrHot.get(position).getIcon(), imgDL, options);
		return convertView;
	}

}
