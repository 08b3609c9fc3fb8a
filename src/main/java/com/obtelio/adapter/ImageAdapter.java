/*
 * Shows a chapter's pages in a ViewPager, one full-screen ImageView per page. The constructor sets
 * up the process-wide ImageLoader and the display options once. The pager then calls
 * instantiateItem for each page it needs and destroyItem for each it drops. The page's URI string
 * is handed to ImageLoader, which fills the view in the background. The view itself serves as the
 * page's key object.
 */
package com.obtelio.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixvaren.khotruyenvuive.R;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.ArrayList;

/**
 * Pager adapter for a chapter's pages: one image per page, loaded by URI (http or file://).
 */
public class ImageAdapter extends PagerAdapter {

	private Context context;
	private ArrayList<String> arrImg;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	public ImageAdapter(Context context, ArrayList<String> arrImg) {
		this.context = context;
		this.arrImg = arrImg;
		// Three loader threads; LIFO means the page requested last, usually the one just scrolled
		// to, is fetched first. Disk cache files are named by the MD5 of the URI.
		ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(context)
				.threadPoolSize(3)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();
		// The same placeholder drawable is shown while loading and on failure. Images are cached
		// on disk and downsampled by powers of two. RGB_565 stores 2 bytes per pixel instead of
		// ARGB_8888's 4, which halves bitmap memory.
		options = new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.onimage)
				.showImageOnLoading(R.drawable.onimage).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		imageLoader = ImageLoader.getInstance();
		// ImageLoader is a singleton. Calling init on an already initialized loader keeps the
		// first configuration, so a later adapter reuses it.
		imageLoader.init(configuration);
	}

	@Override
	public int getCount() {
		return arrImg.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the ImageView itself, so the pager's key object and its view are
		// the same instance.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imgPage = new ImageView(context);
		imgPage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		container.addView(imgPage);
		// Loads asynchronously. The placeholder shows until the bitmap arrives, and a later call
		// for the same view replaces the earlier request.
		imageLoader.displayImage(arrImg.get(position), imgPage, options);
		return imgPage;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removing the view is the only cleanup; the loader keeps its cache.
		container.removeView((View) object);
	}
}
