/*
 * Lists liked comics, each with a title, a cover loaded from its icon URL and a popup menu whose
 * only action removes the like. Removal runs on the UI thread inside the menu callback. It deletes
 * the comic's table_like row in data.db, keyed by url, then drops the row from the list and
 * refreshes. The constructor configures the shared ImageLoader and the display options that
 * getView uses for covers.
 */
package com.obtelio.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ixvaren.khotruyenvuive.R;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.obtelio.model.LikeModel;

import java.io.File;
import java.util.ArrayList;

@SuppressLint("NewApi")
public class LikeAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<LikeModel> arrLike;
	private ImageLoaderConfiguration configuration;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	/**
	 * Keeps the caller's list, so removals here change that list as well.
	 */
	public LikeAdapter(ArrayList<LikeModel> arrLike, Context context) {
		this.arrLike = arrLike;
		this.context = context;
		// Uses three loader threads and LIFO queueing so the latest requested covers load first.
		// Disk cache files are MD5-named, and each image is cached in memory at one size only.
		configuration = new ImageLoaderConfiguration.Builder(
				context)
		.threadPoolSize(3)
		.denyCacheImageMultipleSizesInMemory()
		.diskCacheFileNameGenerator(new Md5FileNameGenerator())
		.tasksProcessingOrder(QueueProcessingType.LIFO)
		.build();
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
		return arrLike.size();
	}

	@Override
	public Object getItem(int arg0) {
		return arrLike.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {


		// Only a fresh row is inflated; a recycled row gets new text, a new image and a new click
		// listener.
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.model_like, null);
		}
		TextView tvLike = (TextView) convertView.findViewById(R.id.tvLike);
		tvLike.setText(Html.fromHtml(arrLike.get(position).getTitle()).toString());
		Typeface face = Typeface.createFromAsset(context.getAssets(),
				"fonts/a.ttf");
		tvLike.setTypeface(face);

		ImageView imgLike = (ImageView) convertView.findViewById(R.id.imgLike);
		imageLoader.displayImage(arrLike.get(position).getIcon(), imgLike, options);


		ImageView imgRLike = (ImageView) convertView
				.findViewById(R.id.imgRLike);

		// The listener is set again on each bind, so a recycled row's button acts on the position
		// that row now shows.
		imgRLike.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PopupMenu popupMenu = new PopupMenu(context, v);

				popupMenu.getMenuInflater().inflate(R.menu.item_like,
						popupMenu.getMenu());

				popupMenu
				.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {

						switch (item.getItemId()) {
						case R.id.rLike:
							String path = context.getResources().getString(R.string.pathRoot);
							File myFoder = new File(path);
							// Creates the root folder so the database path has a directory before
							// the open.
							myFoder.mkdirs();

							try {
								SQLiteDatabase db = SQLiteDatabase.openDatabase(path + "data.db", null, SQLiteDatabase.OPEN_READWRITE);
								// The inner finally closes the database whether or not the delete
								// throws.
								try {
									db.delete("table_like", "url = ?", new String[] {
											arrLike.get(position).getUrl() });
								} finally {
									db.close();
								}
								// The row leaves the list only once the database delete is done.
								arrLike.remove(position);
								notifyDataSetChanged();
							} catch (Exception e) {
								e.printStackTrace();
							}
							return true;

						default:

							break;
						}
						return false;
					}

				});
				popupMenu.show();

			}
		});

		return convertView;
	}

}
