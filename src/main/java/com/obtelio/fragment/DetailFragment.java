/*
 * Shows the detail page for one item url and runs its like and chapter-download features. asLoad
 * checks a local SQLite database under the pathRoot directory for saved and liked rows, then
 * fetches the description and icon through JsoupModel and fills the views. A separate chain of
 * tasks downloads chapters one at a time: AsLoadChap fills arrChap, AsLoadArrImg fills arrImg for
 * the chapter at numChap, and AsLoadImg saves each image at numImg to a timestamped folder, then
 * records the chapter and item rows. Each task is started from the previous one's onPostExecute on
 * the UI thread. The tasks share the counters and flags below, and a DiagDown dialog plus a
 * partial wake lock cover the whole chain.
 */
package com.obtelio.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvaren.khotruyenvuive.R;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.obtelio.model.ChapModel;
import com.obtelio.model.DetailModel;
import com.obtelio.progress.DowComic;
import com.obtelio.progress.JsoupModel;
import com.obtelio.progress.PublicVar;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The url is passed through a constructor rather than arguments, which ValidFragment would flag;
 * NewApi covers executeOnExecutor and SimpleDateFormat covers the locale-free date pattern used
 * for chapter folders.
 */
@SuppressLint({ "ValidFragment", "NewApi", "SimpleDateFormat" })
public class DetailFragment extends Fragment {
	// Taken from the inflated root view in onCreateView, so every method that uses it must run
	// after the view is built.
	private Context context;
	private ImageLoaderConfiguration configuration;
	private DisplayImageOptions options;
	private ImageLoader imageLoader;
	private Button btLike, btDown, btLoad;
	private String url, note;
	// Retry counter shared by asLoad and AsLoadImg; both compare it with numloadAgainMax, and
	// AsLoadImg resets it to 0 after each image is finished.
	private int numloadAgain = 0, numloadAgainMax = PublicVar.loadMaxAg;
	private LinearLayout layoutload, layoutloadAgain;
	private ImageView imgIcon;
	private TextView tvDescription;
	private asLoad load;
	private JsoupModel jModel;
	private DetailModel model;
	// Chapter list filled by AsLoadChap; numChap is the index of the chapter being processed and
	// only moves forward.
	private ArrayList<ChapModel> arrChap = new ArrayList<ChapModel>();
	private int numChap = 0;
	// Image urls of the current chapter, cleared at the start of each AsLoadArrImg; numImg indexes
	// the image being saved.
	private ArrayList<String> arrImg = new ArrayList<String>();
	private int numImg = 0;
	private DiagDown dialog;
	private TextView tvPercom, tvDcom, tvPercomC, tvDcomC;
	private PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;
	private AsLoadArrImg loadAI;
	private AsLoadChap loadC;
	private AsLoadImg loadI;
	private EditText edNote;
	// Folder for the chapter being saved, built from pathRoot plus a second-resolution timestamp
	// and a trailing slash.
	private String pathChap;
	// LoadOne makes only the first AsLoadChap set up the dialog and wake lock. LoadFinish marks
	// that every chapter has been walked. checkDelpath is true while pathChap holds files of an
	// unfinished chapter. checkDown and checkLike record whether the url has a row in table_comic
	// and table_like.
	private boolean LoadOne = false, LoadFinish = false, checkDelpath = false,
			checkDown = false, checkLike = false, loadOne = false;

	// The url identifies the item in every query and fetch, and in the like row saved for it.
	public DetailFragment(String url) {
		this.url = url;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The views are bound before Config runs, because Config attaches listeners to these
		// buttons and starts the first load, whose callbacks use the layouts.
		View rootView = inflater.inflate(R.layout.fragment_detail, container,
				false);
		context = rootView.getContext();
		btLike = (Button) rootView.findViewById(R.id.btLike);
		btDown = (Button) rootView.findViewById(R.id.btDownload);
		btLoad = (Button) rootView.findViewById(R.id.btLoadAgain);
		layoutload = (LinearLayout) rootView.findViewById(R.id.layout_load);
		layoutloadAgain = (LinearLayout) rootView
				.findViewById(R.id.layoutLoadAgain);
		tvDescription = (TextView) rootView.findViewById(R.id.tvDe);
		imgIcon = (ImageView) rootView.findViewById(R.id.imgDe);
		Config();
		return rootView;
	}

	// Sets up the shared image loader and button listeners, then starts the first detail load at
	// once.
	private void Config() {
		// Three loader threads with LIFO order, so the most recently requested image is fetched
		// first; disk cache file names are MD5 hashes of the urls.
		configuration = new ImageLoaderConfiguration.Builder(context)
				.threadPoolSize(3)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();
		// The same placeholder shows while loading and on failure. RGB_565 uses two bytes per
		// pixel instead of four, and images are decoded at a power-of-two downsample.
		options = new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.onimage)
				.showImageOnLoading(R.drawable.onimage).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(configuration);

		btLike.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				new DialogNote(context);
			}
		});
		btDown.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Downloading is handed to DowComic with the url and the action bar title; the
				// title must be set, since toString is called on it.
				new DowComic(context, url, ((ActionBarActivity) getActivity()).getSupportActionBar()
						.getTitle().toString());
			}
		});
		btLoad.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// A manual retry reuses numloadAgain without resetting it, so after the automatic
				// retries are used up one failed attempt brings the retry layout back.
				load = new asLoad();
				load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
		load = new asLoad();
		load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void DownLoad(String url) {
	}

	// Loads the local saved and liked state, then the remote detail; it retries itself on failure.
	private class asLoad extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			// Shows the spinner and hides the retry layout for every attempt, including automatic
			// retries.
			layoutload.setVisibility(View.VISIBLE);
			layoutloadAgain.setVisibility(View.GONE);
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			jModel = new JsoupModel();
			try {
				// The pathRoot directory is created first so the database file can be opened or
				// created inside it.
				String path = context.getResources().getString(
						R.string.pathRoot);
				File myFoder = new File(path);
				myFoder.mkdirs();
				SQLiteDatabase db;
				// Opening read-write fails when data.db does not exist yet; the fallback creates
				// the file and the three tables. Any other open failure lands in the outer catch
				// and counts as a failed load.
				try {
					db = SQLiteDatabase.openDatabase(path + "data.db", null,
							SQLiteDatabase.OPEN_READWRITE);
				} catch (Exception e) {
					db = SQLiteDatabase.openDatabase(
							path + "data.db",
							null,
							SQLiteDatabase.CREATE_IF_NECESSARY
									| SQLiteDatabase.OPEN_READWRITE);
					String sqlComic = "CREATE TABLE table_comic(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, icon TEXT NOT NULL,title TEXT NOT NULL,url TEXT NOT NULL)";
					String sqlChap = "CREATE TABLE table_chap(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,title TEXT NOT NULL,url TEXT NOT NULL,path TEXT NOT NULL,urlComic TEXT NOT NULL,mytom INTEGER)";
					String sqlLike = "CREATE TABLE table_like(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, icon TEXT NOT NULL,title TEXT NOT NULL,url TEXT NOT NULL,note TEXT NOT NULL)";
					db.execSQL(sqlComic);
					db.execSQL(sqlChap);
					db.execSQL(sqlLike);
				}
				// A row for this url in table_comic means the item was downloaded before, which
				// switches the button text to the update label.
				Cursor cursor = db.query("table_comic", null, "url = ?",
						new String[] { url }, null, null, null);
				if (cursor.getCount() == 0) {
					checkDown = false;
				} else {
					checkDown = true;
				}
				// table_like columns are _id, icon, title, url, note, so index 4 reads the saved
				// note shown later by DialogCheckNote.
				Cursor cursorLike = db.query("table_like", null, "url = ?",
						new String[] { url }, null, null, null);
				if (cursorLike.getCount() == 0) {
					checkLike = false;
				} else {
					checkLike = true;
					cursorLike.moveToFirst();
					note = cursorLike.getString(4);
				}
				cursor.close();
				cursorLike.close();
				db.close();
				// The database is closed before the network fetch; the task's result is
				// JsoupModel's own load flag, not whether the detail object is non-null.
				model = jModel.getDetail(url);
				return jModel.isCheckLoad();
			} catch (Exception e) {
				return false;
			}

		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				layoutload.setVisibility(View.GONE);
				if (result) {
					loadOne = true;
					tvDescription.setText(Html.fromHtml(model.getDecription())
							.toString());
					Typeface face = Typeface.createFromAsset(context.getAssets(),
					        "fonts/a.ttf");
					tvDescription.setTypeface(face);
					imageLoader.displayImage(model.getIcon(), imgIcon, options);
					if (checkDown) {
						btDown.setText(R.string.updateComic);
					} else {
						btDown.setText(R.string.downloadcomic);
					}
					// A saved like opens a dialog that shows its note as soon as the detail
					// appears.
					if (checkLike) {
						new DialogCheckNote(context);
					}
				} else {
					if (numloadAgain < numloadAgainMax) {
						numloadAgain++;
						load = new asLoad();
						load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						layoutloadAgain.setVisibility(View.VISIBLE);
					}
				}
			} catch (Exception e) {
			}
			super.onPostExecute(result);

		}

	}

	// Progress dialog for the chapter download chain; it cannot be dismissed by back or outside
	// touches, only by its cancel button or by the chain ending.
	private class DiagDown extends Dialog {

		public DiagDown(Context context) {
			super(context);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.diaglog_downcomic);
			setCancelable(false);
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			show();
			Button btCanCom = (Button) findViewById(R.id.btCanDcom);
			btCanCom.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// The wake lock is acquired by AsLoadChap right after this dialog is created,
					// so it is held whenever the button can be pressed.
					wakeLock.release();
					dismiss();
					// cancel(true) interrupts the running task, and a cancelled AsyncTask gets
					// onCancelled instead of onPostExecute, so no further task in the chain is
					// started.
					if (loadC != null) {
						if (loadC.getStatus() == AsyncTask.Status.RUNNING) {
							loadC.cancel(true);
						}
					}
					if (loadAI != null) {
						if (loadAI.getStatus() == AsyncTask.Status.RUNNING) {
							loadAI.cancel(true);
						}
					}
					if (loadI != null) {
						if (loadI.getStatus() == AsyncTask.Status.RUNNING) {
							loadI.cancel(true);
						}
					}
					// Only a chapter whose images are being saved is removed; File.delete cannot
					// remove a non-empty folder, so the files go first. mkdirs ensures listFiles
					// has a folder to list.
					if (checkDelpath) {
						File myFoder = new File(pathChap);
						myFoder.mkdirs();
						for (File f : myFoder.listFiles()) {
							if (f.isFile())
								f.delete();
						}
						myFoder.delete();
					}
					return;
				}
			});

			// The progress views are stored in the outer fields that AsLoadChap, AsLoadArrImg and
			// AsLoadImg update.
			tvDcom = (TextView) findViewById(R.id.tvDcom);
			tvPercom = (TextView) findViewById(R.id.tvPercom);
			tvDcomC = (TextView) findViewById(R.id.tvDcomC);
			tvPercomC = (TextView) findViewById(R.id.tvPercomC);
		}

	}

	// First task of the download chain: fills arrChap for the given url, then starts image listing
	// at chapter 0.
	private class AsLoadChap extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Shadows the fragment's url field; this task fetches from the url passed in.
		 */
		private String url;
		private JsoupModel jModelC = new JsoupModel();

		public AsLoadChap(String url) {
			this.url = url;
		}

		@Override
		protected void onPreExecute() {
			// Only the first attempt creates the dialog and acquires the partial wake lock, which
			// keeps the CPU on while the screen is off; retries reuse them.
			if (!LoadOne) {
				dialog = new DiagDown(context);
				tvDcom.setText(Html
						.fromHtml(
								((ActionBarActivity) getActivity()).getSupportActionBar().getTitle()
										.toString()).toString());
				tvPercom.setText(R.string.waitchap);
				powerManager = (PowerManager) context
						.getSystemService(Context.POWER_SERVICE);
				wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");  
				wakeLock.acquire();
			}
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			try {
				// The action bar title is read from the background thread and passed along with
				// the url to fill arrChap in place.
				jModelC.getChap(arrChap, url, ((ActionBarActivity) getActivity()).getSupportActionBar()
						.getTitle().toString(), true);
				return jModelC.isCheckLoad();
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Set before the result is checked, so a failed first attempt still keeps its retries
			// from creating a second dialog or lock.
			LoadOne = true;
			if (result) {
				Toast.makeText(context, "xong arrChap", Toast.LENGTH_SHORT)
						.show();
				// Progress text is the downloaded label, numChap, a slash, the list size and the
				// chapter label, for example 0/12 at the start.
				numChap = 0;
				tvPercom.setText(getResources().getString(R.string.downloaded)
						+ numChap + "/" + arrChap.size()
						+ getResources().getString(R.string.chap));
				loadAI = new AsLoadArrImg();
				loadAI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			} else {
				// A failed chapter fetch starts a new AsLoadChap for the same url, without
				// counting attempts.
				loadC = new AsLoadChap(url);
				loadC.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			super.onPostExecute(result);
		}
	}

	// Lists the images of the chapter at numChap, or skips that chapter when it is already in
	// table_chap.
	private class AsLoadArrImg extends AsyncTask<Void, Void, Boolean> {
		private JsoupModel jModelAI = new JsoupModel();

		@Override
		protected void onPreExecute() {
			// The chapter at numChap must exist here; the restarts from AsLoadImg check numChap <
			// arrChap.size() first.
			arrImg.clear();
			tvDcomC.setText(arrChap.get(numChap).getTitle());
			tvPercomC.setText(getResources().getString(R.string.waitImg));
			// Reset so a cancel while the image list is being fetched deletes nothing.
			checkDelpath = false;
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			try {
				String path = context.getResources().getString(
						R.string.pathRoot);
				File myFoder = new File(path);
				myFoder.mkdirs();
				SQLiteDatabase db;
				try {
					db = SQLiteDatabase.openDatabase(path + "data.db", null,
							SQLiteDatabase.OPEN_READWRITE);
				} catch (Exception e) {
					db = SQLiteDatabase.openDatabase(
							path + "data.db",
							null,
							SQLiteDatabase.CREATE_IF_NECESSARY
									| SQLiteDatabase.OPEN_READWRITE);
					String sqlComic = "CREATE TABLE table_comic(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, icon TEXT NOT NULL,title TEXT NOT NULL,url TEXT NOT NULL)";
					String sqlChap = "CREATE TABLE table_chap(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,title TEXT NOT NULL,url TEXT NOT NULL,path TEXT NOT NULL,urlComic TEXT NOT NULL)";
					String sqlLike = "CREATE TABLE table_like(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, icon TEXT NOT NULL,title TEXT NOT NULL,url TEXT NOT NULL,note TEXT NOT NULL)";
					db.execSQL(sqlComic);
					db.execSQL(sqlChap);
					db.execSQL(sqlLike);
				}
				// A row with this chapter url means the chapter was saved before.
				Cursor cursorChap = db.query("table_chap", null, "url LIKE ?",
						new String[] { arrChap.get(numChap).getUrl() }, null,
						null, null);
				// A chapter whose url is already in table_chap is skipped: numChap advances here
				// on the background thread and false is returned, and onPostExecute uses LoadFinish
				// to tell a skip from a fetch failure.
				if (cursorChap.getCount() == 0) {
					// getImage appends to arrImg, which onPreExecute cleared, so the list holds
					// only this chapter's images.
					jModelAI.getImage(arrImg, arrChap.get(numChap).getUrl());
					return jModelAI.isCheckLoad();
				} else {
					numChap++;
					// LoadFinish is true only once every chapter has been walked, which ends the
					// download and releases the wake lock.
					if (numChap < arrChap.size()) {
						LoadFinish = false;
					} else {
						LoadFinish = true;
					}
					return false;
				}
			} catch (Exception e) {
				return false;
			}

		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A new folder is named from pathRoot and the current time to the second, and image
			// saving starts at index 0. checkDelpath is set after the task starts, but both run on
			// the UI thread, so it is true before the task's own callback or any cancel click.
			if (result) {
				Toast.makeText(context, "xong arrImg chap " + numChap,
						Toast.LENGTH_SHORT).show();
				numImg = 0;
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
				String currentDateTime = sdf.format(new Date());
				pathChap = context.getResources().getString(R.string.pathRoot)
						+ currentDateTime + "/";
				loadI = new AsLoadImg();
				loadI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				checkDelpath = true;
			} else {
				// Reached after a skip or a failed image fetch. After a skip numChap has already
				// moved on, so the restart lists the next chapter; after a failure it lists the
				// same chapter again.
				if (LoadFinish) {
					wakeLock.release();
					dialog.dismiss();
				} else {
					tvPercom.setText(getResources().getString(
							R.string.downloaded)
							+ numChap
							+ "/"
							+ arrChap.size()
							+ getResources().getString(R.string.chap));
					loadAI = new AsLoadArrImg();
					loadAI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
			super.onPostExecute(result);
		}

	}

	// Saves one image, arrImg[numImg], then starts the next one or, after the last, records the
	// chapter.
	private class AsLoadImg extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Files are named by index, so the third image becomes 2.jpg in pathChap.
			File myFoder = new File(pathChap);
			myFoder.mkdirs();
			try {
				URL url = new URL(arrImg.get(numImg));
				URLConnection conection = url.openConnection();
				conection.connect();
				File f = new File(myFoder, numImg + ".jpg");
				// The body is copied in 1024-byte chunks through an 8192-byte buffered stream; any
				// exception makes the attempt count as failed.
				InputStream input = new BufferedInputStream(url.openStream(),
						8192);
				OutputStream output = new FileOutputStream(f);
				byte data[] = new byte[1024];
				int count;
				while ((count = input.read(data)) != -1) {
					output.write(data, 0, count);
				}
				output.flush();
				output.close();
				input.close();
				return true;
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// Each image gets a fresh retry budget.
				numloadAgain = 0;
				// The percent uses the index before it is incremented, so with 8 images the last
				// one shows 7*100/8 = 87%.
				int percent = numImg * 100 / arrImg.size();
				tvPercomC.setText(percent + "%");
				numImg++;
				// After the last image the chapter is recorded; the table_comic row is keyed by
				// urlComic and takes its icon from the loaded detail model.
				if (numImg < arrImg.size()) {
					loadI = new AsLoadImg();
					loadI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					// insertData
					String path = context.getResources().getString(
							R.string.pathRoot);
					File myFoder = new File(path);
					myFoder.mkdirs();
					SQLiteDatabase db;
					try {
						db = SQLiteDatabase.openDatabase(path + "data.db",
								null, SQLiteDatabase.OPEN_READWRITE);
					} catch (Exception e) {
						db = SQLiteDatabase.openDatabase(
								path + "data.db",
								null,
								SQLiteDatabase.CREATE_IF_NECESSARY
										| SQLiteDatabase.OPEN_READWRITE);
						String sqlComic = "CREATE TABLE table_comic(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, icon TEXT NOT NULL,title TEXT NOT NULL,url TEXT NOT NULL)";
						String sqlChap = "CREATE TABLE table_chap(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,title TEXT NOT NULL,url TEXT NOT NULL,path TEXT NOT NULL,urlComic TEXT NOT NULL)";
						String sqlLike = "CREATE TABLE table_like(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, icon TEXT NOT NULL,title TEXT NOT NULL,url TEXT NOT NULL,note TEXT NOT NULL)";
						db.execSQL(sqlComic);
						db.execSQL(sqlChap);
						db.execSQL(sqlLike);
					}

					// The chapter row stores pathChap so the saved images can be found again, and
					// its url is what AsLoadArrImg checks to skip this chapter next time.
					ContentValues valueChap = new ContentValues();
					valueChap.put("title", arrChap.get(numChap).getTitle());
					valueChap.put("url", arrChap.get(numChap).getUrl());
					valueChap.put("urlComic", arrChap.get(numChap).getUrlComic());
					valueChap.put("path", pathChap);
					db.insert("table_chap", null, valueChap);

					Cursor cursorCom = db.query("table_comic", null,
							"url LIKE ?",
							new String[] { arrChap.get(numChap).getUrlComic() }, null,
							null, null);
					ContentValues valueCom = new ContentValues();
					valueCom.put("icon", model.getIcon());
					valueCom.put("title", arrChap.get(numChap).getTitleComic());
					valueCom.put("url", arrChap.get(numChap).getUrlComic());
					// One table_comic row per item: inserted the first time, otherwise overwritten
					// with the current icon and title.
					if (cursorCom.getCount() == 0) {
						db.insert("table_comic", null, valueCom);
					} else {
						db.update("table_comic", valueCom, "url LIKE ?",
								new String[] { arrChap.get(numChap)
										.getUrlComic() });
					}
					db.close();
					Toast.makeText(context,
							"xong toan bo chap" + numChap, Toast.LENGTH_SHORT)
							.show();
					// Moves on to the next chapter, or ends the chain by releasing the wake lock
					// and closing the dialog.
					numChap++;
					if (numChap < arrChap.size()) {
						tvPercom.setText(getResources().getString(
								R.string.downloaded)
								+ numChap
								+ "/"
								+ arrChap.size()
								+ getResources().getString(R.string.chap));
						loadAI = new AsLoadArrImg();
						loadAI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						wakeLock.release();
						dialog.dismiss();
					}
				}
			} else {
				// A failed image is retried up to numloadAgainMax times; after that it is skipped
				// and counted as done, so the chapter is still recorded with that file missing.
				if (numloadAgain < numloadAgainMax) {
					numloadAgain++;
					loadI = new AsLoadImg();
					loadI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					// From here the steps repeat the success branch: progress update, next image,
					// or recording the chapter and moving to the next one.
					numloadAgain = 0;
					int percent = numImg * 100 / arrImg.size();
					tvPercomC.setText(percent + "%");
					numImg++;
					if (numImg < arrImg.size()) {
						loadI = new AsLoadImg();
						loadI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						// insertData
						String path = context.getResources().getString(
								R.string.pathRoot);
						File myFoder = new File(path);
						myFoder.mkdirs();
						SQLiteDatabase db;
						try {
							db = SQLiteDatabase.openDatabase(path + "data.db",
									null, SQLiteDatabase.OPEN_READWRITE);
						} catch (Exception e) {
							db = SQLiteDatabase.openDatabase(
									path + "data.db",
									null,
									SQLiteDatabase.CREATE_IF_NECESSARY
											| SQLiteDatabase.OPEN_READWRITE);
							String sqlComic = "CREATE TABLE table_comic(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, icon TEXT NOT NULL,title TEXT NOT NULL,url TEXT NOT NULL)";
							String sqlChap = "CREATE TABLE table_chap(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,title TEXT NOT NULL,url TEXT NOT NULL,path TEXT NOT NULL,urlComic TEXT NOT NULL)";
							String sqlLike = "CREATE TABLE table_like(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, icon TEXT NOT NULL,title TEXT NOT NULL,url TEXT NOT NULL,note TEXT NOT NULL)";
							db.execSQL(sqlComic);
							db.execSQL(sqlChap);
							db.execSQL(sqlLike);
						}

						ContentValues valueChap = new ContentValues();
						valueChap.put("title", arrChap.get(numChap).getTitle());
						valueChap.put("url", arrChap.get(numChap).getUrl());
						valueChap.put("urlComic", arrChap.get(numChap).getUrlComic());
						valueChap.put("path", pathChap);
						db.insert("table_chap", null, valueChap);

						Cursor cursorCom = db.query("table_comic", null,
								"url LIKE ?", new String[] { arrChap.get(numChap).getUrlComic() },
								null, null, null);
						ContentValues valueCom = new ContentValues();
						valueCom.put("icon", model.getIcon());
						valueCom.put("title",
								arrChap.get(numChap).getTitleComic());
						valueCom.put("url", arrChap.get(numChap).getUrlComic());
						if (cursorCom.getCount() == 0) {
							db.insert("table_comic", null, valueCom);
						} else {
							db.update("table_comic", valueCom, "url LIKE ?",
									new String[] { arrChap.get(numChap)
											.getUrlComic() });
						}
						db.close();
						Toast.makeText(context,
								"xong toan bo chap" + numChap, Toast.LENGTH_SHORT)
								.show();
						numChap++;
						if (numChap < arrChap.size()) {
							tvPercom.setText(getResources().getString(
									R.string.downloaded)
									+ numChap
									+ "/"
									+ arrChap.size()
									+ getResources().getString(R.string.chap));
							loadAI = new AsLoadArrImg();
							loadAI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							wakeLock.release();
							dialog.dismiss();
						}
					}
				}
			}
			super.onPostExecute(result);
		}
	}

	// Note dialog behind the like button: saves or replaces the like row for this url with the
	// typed note.
	private class DialogNote extends Dialog {

		public DialogNote(Context context) {
			super(context);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_like);
			setCancelable(false);
			show();
			Button btUpdateLike = (Button) findViewById(R.id.btUpdateLike), btCancel = (Button) findViewById(R.id.btCancelLike);
			// Stored in the outer edNote field, which the click listener below reads.
			edNote = (EditText) findViewById(R.id.edLike);
			btUpdateLike.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// An empty note only shows a toast and leaves the dialog open.
					if (edNote.getText().toString().equals("")) {
						Toast.makeText(
								context,
								getResources().getString(R.string.nonote),
								Toast.LENGTH_SHORT).show();
					} else {
						String path = context.getResources().getString(
								R.string.pathRoot);
						File myFoder = new File(path);
						myFoder.mkdirs();
						SQLiteDatabase db = null;
						try {
							db = SQLiteDatabase.openDatabase(
									path + "data.db", null,
									SQLiteDatabase.OPEN_READWRITE);
							// One like row per url: inserted when none exists, otherwise updated
							// with the new note, icon and title.
							Cursor cursor = db.query("table_like", null,
									"url = ?", new String[] { url }, null,
									null, null);
							ContentValues value = new ContentValues();
							value.put("icon", model.getIcon());
							value.put("url", url);
							value.put("title",
									((ActionBarActivity) getActivity()).getSupportActionBar().getTitle()
											.toString());
							value.put("note", edNote.getText().toString());
							if (cursor.getCount() == 0) {
								db.insertOrThrow("table_like", null, value);
								Toast.makeText(
										context,
										context.getResources().getString(
												R.string.like),
										Toast.LENGTH_SHORT).show();
							} else {
								db.update("table_like", value, "url = ? ",
										new String[] { url });
								Toast.makeText(
										context,
										context.getResources().getString(
												R.string.liked),
										Toast.LENGTH_SHORT).show();
							}
							cursor.close();
							db.close();
						} catch (Exception e) {
							if (db != null) {
								// The database opened, so the like itself failed (the detail has not
								// loaded): nothing is saved.
								db.close();
							} else {
							// The database could not be opened, so it is created with the three
							// tables and the like is inserted into the new table_like.
							db = SQLiteDatabase.openDatabase(
									path + "data.db",
									null,
									SQLiteDatabase.CREATE_IF_NECESSARY
											| SQLiteDatabase.OPEN_READWRITE);
							String sqlComic = "CREATE TABLE table_comic(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, icon TEXT NOT NULL,title TEXT NOT NULL,url TEXT NOT NULL)";
							String sqlChap = "CREATE TABLE table_chap(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,title TEXT NOT NULL,url TEXT NOT NULL,path TEXT NOT NULL,urlComic TEXT NOT NULL,mytom INTEGER)";
							String sqlLike = "CREATE TABLE table_like(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, icon TEXT NOT NULL,title TEXT NOT NULL,url TEXT NOT NULL,note TEXT NOT NULL)";
							db.execSQL(sqlComic);
							db.execSQL(sqlChap);
							db.execSQL(sqlLike);
							ContentValues value = new ContentValues();
							value.put("icon", model.getIcon());
							value.put("url", url);
							value.put("title",
									((ActionBarActivity) getActivity()).getSupportActionBar().getTitle()
											.toString());
							value.put("note", edNote.getText().toString());
							db.insert("table_like", null, value);
							db.close();
							Toast.makeText(
									context,
									context.getResources().getString(
											R.string.like), Toast.LENGTH_SHORT)
									.show();
							}
						}
						// Runs after both the normal and the error path, so the dialog closes once
						// a non-empty note was submitted.
						dismiss();
					}
				}
			});
			btCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					dismiss();
				}
			});
		}

	}

	// Read-only dialog that shows the note saved with the like; asLoad opens it after a detail
	// load when checkLike is set.
	private class DialogCheckNote extends Dialog {

		public DialogCheckNote(Context context) {
			super(context);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_checknote);
			setCancelable(false);
			show();
			Button btNote = (Button) findViewById(R.id.btKnownNote);
			btNote.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					dismiss();
				}
			});
			TextView tvNote = (TextView) findViewById(R.id.tvNote);
			// The note is the value read from column 4 of table_like during asLoad, shown after
			// the note label and a space.
			tvNote.setText(getResources().getString(R.string.note) + " "
					+ note);
		}
	}

}
