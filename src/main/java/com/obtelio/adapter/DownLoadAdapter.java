/*
 * Lists downloaded comics with cover images and a popup menu per row to update a comic, open its
 * details or remove it. Covers come from a URL through the shared ImageLoader set up in the
 * constructor. Removing starts asDel, which finds the comic's chapters through JsoupModel. It
 * deletes each chapter's database row and files, then the comic's own row, while the list drops
 * the row right away. When checkOff is true, update and details only show a notice; removal still
 * runs.
 */
package com.obtelio.adapter;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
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
import com.obtelio.model.DLChapModel;
import com.obtelio.model.DownLoadModel;
import com.obtelio.progress.DowComic;
import com.obtelio.progress.JsoupModel;
import com.obtelio.truyentranhpro.DetailActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

@SuppressLint("NewApi")
public class DownLoadAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<DownLoadModel> arrDL;
	private ImageLoader imageLoader;
	private ImageLoaderConfiguration configuration;
	private DisplayImageOptions options;
	private StartAppAd startAppAd;
	private ActionBarActivity myAc;
	/**
	 * When true, the update and details actions are replaced by a short notice.
	 */
	private boolean checkOff;
	public DownLoadAdapter(ArrayList<DownLoadModel> arrDL, Context context, ActionBarActivity myAc, boolean checkOff) {
		this.arrDL = arrDL;
		this.context = context;
		this.myAc = myAc;
		this.checkOff = checkOff;
		// Configures the process-wide ImageLoader with three loader threads and one cached size
		// per image in memory. Disk cache files are named by the MD5 of the URL, and LIFO queueing
		// makes the most recently bound rows load first.
		configuration = new ImageLoaderConfiguration.Builder(
				context)
		.threadPoolSize(3)
		.denyCacheImageMultipleSizesInMemory()
		.diskCacheFileNameGenerator(new Md5FileNameGenerator())
		.tasksProcessingOrder(QueueProcessingType.LIFO)
		.build();
		// Shows the onimage drawable while loading and on failure. RGB_565 stores 2 bytes per
		// pixel instead of 4, and power-of-two sampling shrinks large covers by whole halvings.
		options = new DisplayImageOptions.Builder()
		.showImageOnFail(R.drawable.onimage)
		.showImageOnLoading(R.drawable.onimage)
		.cacheOnDisk(true)
		.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();


		imageLoader = ImageLoader.getInstance();
		imageLoader.init(configuration);
		startAppAd = new StartAppAd(context);
	}

	/**
	 * Deletes a whole comic, identified by its url, behind a progress dialog that cannot be
	 * cancelled.
	 */
	private class asDel extends AsyncTask<Void, Void, Boolean> {
		private String url;
		private ProgressDialog dialog;

		public asDel(String url) {
			this.url = url;
		}
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(context);
			dialog.setMessage(context.getResources().getString(R.string.delete));
			dialog.setCancelable(false);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			JsoupModel jModel = new JsoupModel();
			String path = context.getResources().getString(R.string.pathRoot);
			File myFoder = new File(path);
			myFoder.mkdirs();
			ArrayList<DLChapModel> arrDLA = new ArrayList<DLChapModel>();
			// getDLChap fills arrDLA with the chapters for this url; each chapter's path keys its
			// table_chap row and names its directory.
			jModel.getDLChap(arrDLA, path, "", url, false);
			for (int i = 0; i < arrDLA.size(); i++) {

				try {
					// The database is opened and closed once per chapter; a failure is printed and
					// the loop still removes that chapter's files.
					SQLiteDatabase db = SQLiteDatabase.openDatabase(path + "data.db", null, SQLiteDatabase.OPEN_READWRITE);
					db.delete("table_chap", "path = ?", new String[] {
							arrDLA.get(i).getPath() });
					db.close();
				} catch (Exception e) {
					e.printStackTrace();
				}

				File delFile = new File (arrDLA.get(i).getPath());
				delFile.mkdirs();

				// Only plain files go, since File.delete removes a directory only when it is
				// empty.
				for (File f : delFile.listFiles()) {
					if (f.isFile())
						f.delete();
				}

				delFile.delete();

			}
			// The comic's row in table_comic is deleted last, after all of its chapters.
			try {
				SQLiteDatabase db = SQLiteDatabase.openDatabase(path + "data.db", null, SQLiteDatabase.OPEN_READWRITE);

				db.delete("table_comic", "url = ?", new String[] { url });
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			dialog.dismiss();
			super.onPostExecute(result);
		}
		
	}

	@Override
	public int getCount() {
		return arrDL.size();
	}

	@Override
	public Object getItem(int arg0) {
		return arrDL.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {


		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.model_download, null);
		}
		TextView tvDL = (TextView) convertView.findViewById(R.id.tvDownLoad);
		tvDL.setText(Html.fromHtml(arrDL.get(position).getTitle()).toString());
		Typeface face = Typeface.createFromAsset(context.getAssets(),
				"fonts/a.ttf");
		tvDL.setTypeface(face);

		ImageView imgDL = (ImageView) convertView
				.findViewById(R.id.imgDownLoad);
		// displayImage loads asynchronously; on a recycled view the placeholder shows until this
		// row's cover arrives.
		imageLoader.displayImage(arrDL.get(position).getIcon(), imgDL, options);

		ImageView imgRDL = (ImageView) convertView
				.findViewById(R.id.imgDLRComic);

		imgRDL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PopupMenu popupMenu = new PopupMenu(context, v);

				popupMenu.getMenuInflater().inflate(R.menu.item_download,
						popupMenu.getMenu());

				popupMenu
				.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {

						switch (item.getItemId()) {
						case R.id.updateComic:




							if (checkOff) {
								Toast.makeText(context, context.getResources().getString(R.string.fixing), Toast.LENGTH_SHORT).show();
							} else {
								// Creating DowComic with the comic's url and title is the whole
								// update action here.
								new DowComic(context, arrDL.get(position).getUrl(), arrDL.get(position).getTitle());
							}


							return true;
						case R.id.detailComic:

							if (checkOff) {
								Toast.makeText(context, context.getResources().getString(R.string.fixing), Toast.LENGTH_SHORT).show();
							} else {
								Intent iDe = new Intent (context, DetailActivity.class);
								iDe.putExtra("title", arrDL.get(position).getTitle());
								iDe.putExtra("url", arrDL.get(position).getUrl());
								context.startActivity(iDe);

								// nextInt(10) gives 0 to 9, so an ad shows on about one opening in
								// ten; loadAd then prepares the next one.
								if (new Random().nextInt(10) == 1) {
									startAppAd.showAd();
									startAppAd.loadAd();
								}

								// Applies the slide animation to the activity started just above.
								myAc.overridePendingTransition(R.anim.right_in, R.anim.left_out); 	    
							}

							return true;

						case R.id.removecComic:

							asDel asDel = new asDel (arrDL.get(position).getUrl());
							asDel.execute();
							// The row is removed at once while asDel still runs; position is the
							// index captured when this row was bound.
							arrDL.remove(position);
							notifyDataSetChanged();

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
