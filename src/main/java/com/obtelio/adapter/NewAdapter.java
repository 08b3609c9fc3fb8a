/*
 * Binds news rows, each pairing a title cleaned of HTML with an image loaded from the model's icon
 * value. The constructor configures the shared Universal Image Loader singleton and fixes the
 * display options. After that, getView only inflates or reuses a row, sets the text and font, and
 * hands the image view to the loader, which fills it asynchronously.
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
import com.obtelio.model.NewModel;

import java.util.ArrayList;

public class NewAdapter extends BaseAdapter {

	private ArrayList<NewModel> arrNew;
	private Context context;
	private ImageLoaderConfiguration configuration;
	private DisplayImageOptions options;
	private ImageLoader imageLoader;

	public NewAdapter(ArrayList<NewModel> arrNew, Context context) {

		this.arrNew = arrNew;
		this.context = context;

		// Three loader threads are used. LIFO order starts the most recently requested images
		// first, which favours rows that have just scrolled into view. Only one decoded size per
		// image is kept in memory, and disk cache files are named by the MD5 hash of the image
		// URI.
		configuration = new ImageLoaderConfiguration.Builder(context)
				.threadPoolSize(3).denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();

		// The same placeholder drawable shows while loading and on failure. Downloads are cached
		// on disk. Decoding subsamples by powers of two, and RGB_565 uses 2 bytes per pixel
		// instead of the 4 bytes of ARGB_8888.
		options = new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.onimage)
				.showImageOnLoading(R.drawable.onimage).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		// The loader is a process-wide singleton, so the configuration passed to init affects
		// every other user of ImageLoader in the app.
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(configuration);

	}

	@Override
	public int getCount() {
		return arrNew.size();
	}

	@Override
	public Object getItem(int position) {
		return arrNew.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.model_new, null);

		}

		TextView tvNew = (TextView) convertView.findViewById(R.id.tvNew);
		// Converting through Html and back to a plain string drops tags and decodes entities, so
		// "A &amp; B" displays as "A & B".
		tvNew.setText(Html.fromHtml(arrNew.get(position).getTitle()).toString());

		Typeface face = Typeface.createFromAsset(context.getAssets(),
				"fonts/a.ttf");
		tvNew.setTypeface(face);

		ImageView imgNew = (ImageView) convertView.findViewById(R.id.imgNew);
		// Returns before the image arrives; the placeholder fills the view until the load finishes
		// or fails.
		imageLoader.displayImage(arrNew.get(position).getIcon(), imgNew,
				options);

		return convertView;
	}

}
