/*
 * Lists a comic's chapters, narrows them by a loose text search, and downloads a chosen chapter's
 * images for offline reading. A row's menu checks the local database for the chapter url and, if
 * it is absent, makes a fresh folder and starts loadArr. loadArr fetches the image url list and
 * hands off to a chain of loadImg tasks that each save one image and retry on failure. The tasks
 * share the adapter's fields as the state of the current download. The last task records the
 * chapter and its comic in the database, releases the wake lock and closes the dialog.
 */
package com.obtelio.adapter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvaren.khotruyenvuive.R;
import com.obtelio.model.ChapModel;
import com.obtelio.progress.JsoupModel;
import com.obtelio.progress.PublicVar;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

@SuppressLint({ "NewApi", "SimpleDateFormat" })
public class ChapAdapter extends BaseAdapter implements Filterable {
	
	private Context context;
	// arrChap is the list shown, possibly a filtered subset; arrChap2 is the full list every
	// search runs over. Both start as the same list object passed to the constructor.
	private ArrayList<ChapModel> arrChap,arrChap2;
	private ChapFilter chapFilter;
	private DiaDC diaDc;
	private TextView tvInfo,tvPer;
	// The running list and image tasks are kept so the cancel button can stop them and each task
	// can start its successor.
	private loadArr loadA;
	// False until the first list fetch of a download finishes, so the dialog and wake lock are
	// made once per download, not once per retry.
	private boolean loadOne;
	private loadImg loadI;
	// Image urls of the chapter being downloaded, filled by loadArr and read by loadImg at index
	// numImg.
	private ArrayList<String> arrImg=new ArrayList<String>();
	// Counts failed attempts of the current step; it is reset after a success or after giving up,
	// and loadMaxAg caps it.
	private int numLoadAg=0,loadMaxAg=PublicVar.loadMaxAg;
	// Index of the next image to save, also its file name, so index 0 is saved as 0.jpg.
	private int numImg=1;
	private PowerManager powerManager;
	private WakeLock wakeLock;
	// Folder of the current download, ending in a slash; used for saving, for the chapter row and
	// for deletion on cancel.
	private String pathChap;

	public ChapAdapter(ArrayList<ChapModel> arrChap, Context context) {
		this.arrChap=arrChap;
		this.context=context;
		this.arrChap2=arrChap;
	}
	
	@Override
	public Filter getFilter() {
		if(chapFilter==null)
			chapFilter=new ChapFilter();
		return chapFilter;
	}
	public String simplifyString(String str) {
		// NFD splits accented letters into base letter plus marks, which the pattern then strips,
		// so "Chương 1" becomes "chuong1"; "Đ" and "đ", which NFD keeps whole, become "D" and "d".
		// Spaces are removed and case is lowered to make matching loose.
		String temp = Normalizer.normalize(str, Normalizer.Form.NFD);
		Pattern pattern = Pattern
				.compile("\\p{InCombiningDiacriticalMarks}+");
		return pattern.matcher(temp).replaceAll("")
				.replace("\u0110", "D")
				.replace("\u0111", "d")
				.replace(" ", "").toLowerCase();
	}
	private class ChapFilter extends Filter{

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			
			// A null or empty query returns the full list unchanged.
			FilterResults results=new FilterResults();
			if(constraint==null || constraint.length()<=0){
				results.count=arrChap2.size();
				results.values=arrChap2;
			}
			else{
				ArrayList<ChapModel> arrFilter=new ArrayList<ChapModel>();
				for(int i=0;i<arrChap2.size();i++){
					// Both sides are simplified, so the query "chuong 1" matches the title "Chương
					// 12", since "chuong1" is a substring of "chuong12".
					if(simplifyString(arrChap2.get(i).getTitle()).contains(simplifyString(constraint.toString())))
					{
						ChapModel model=arrChap2.get(i);
						arrFilter.add(model);
					}
				}
				results.count=arrFilter.size();
				results.values=arrFilter;	
			}
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint,FilterResults results) {
			
			// Only the shown list is replaced; arrChap2 keeps every chapter, so the next query
			// searches all of them again.
			arrChap=(ArrayList<ChapModel>)results.values;
			notifyDataSetChanged();
		}
		
	}
	@Override
	public int getCount() {
		
		return arrChap.size();
	}

	@Override
	public Object getItem(int position) {
		
		return arrChap.get(position);
	}

	@Override
	public long getItemId(int position) {
		
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if(convertView==null){
			LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A recycled row is reused; only a new row is inflated.
			convertView=inflater.inflate(R.layout.model_chap, null);
		}
		TextView tvChap=(TextView)convertView.findViewById(R.id.tvChap);
		tvChap.setText(Html.fromHtml(arrChap.get(position).getTitle()).toString());
		Typeface face = Typeface.createFromAsset(context.getAssets(), "fonts/a.ttf");
		tvChap.setTypeface(face);
		ImageView imgChap=(ImageView)convertView.findViewById(R.id.imgChap);
		imgChap.setImageBitmap(arrChap.get(position).getBmp());
		
		ImageView imgDown=(ImageView)convertView.findViewById(R.id.imgDChap);
		imgDown.setOnClickListener(new View.OnClickListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				PopupMenu popupMenu = new PopupMenu(context, v);
				MenuInflater inflater = popupMenu.getMenuInflater();
				inflater.inflate(R.menu.item_chap, popupMenu.getMenu());
				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						
						
						switch (item.getItemId()) {
						case R.id.downLoad:{
							// The database is pathRoot plus data.db; the folder is made first so
							// the file can be opened or created.
							String path = context.getResources().getString(R.string.pathRoot);
							File myFoder=new File(path);
							myFoder.mkdirs();
							SQLiteDatabase db;
							try {
								db=SQLiteDatabase.openDatabase(path
										+ "data.db", null,
										SQLiteDatabase.OPEN_READWRITE);
							} catch (Exception e) {
								
								// If opening for writing fails, the file is created and the three
								// tables are made, so later queries and inserts find them.
								db=SQLiteDatabase.openDatabase(path+"data.db",null, SQLiteDatabase.CREATE_IF_NECESSARY);
								String sqlComic="CREATE TABLE table_comic(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, icon TEXT NOT NULL,title TEXT NOT NULL,url TEXT NOT NULL)";
								String sqlChap="CREATE TABLE table_chap(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,title TEXT NOT NULL,url TEXT NOT NULL,path TEXT NOT NULL,urlComic TEXT NOT NULL,mytom INTEGER)";
								String sqlLike="CREATE TABLE table_like(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, icon TEXT NOT NULL,"
										+ "title TEXT NOT NULL,url TEXT NOT NULL,note TEXT NOT NULL)";
								db.execSQL(sqlComic);db.execSQL(sqlChap);db.execSQL(sqlLike);
							}
						// A chapter counts as downloaded when table_chap has a row with its url;
						// then only a notice is shown.
						Cursor cursorChap=db.query("table_chap", null, "url = ?", new String[]{arrChap.get(position).getUrl()}, null, null, null);
						if (cursorChap.getCount()==0) {
							cursorChap.close();
							db.close();
							// The shared download state is reset so the first image saved is index
							// 0 and retry counting starts fresh.
							numImg=0;
							numLoadAg=0;
							arrImg.clear();
							SimpleDateFormat sdf = new SimpleDateFormat(
			                        "yyyyMMdd_HHmmssSSS");
			                // Each download gets its own folder named by the current time to the
			                // millisecond and made here; a name already taken moves on to the next
			                // millisecond, so no two chapters share files.
			                long time = new Date().getTime();
			                do myFoder = new File(path + sdf.format(new Date(time++)));
			                while (!myFoder.mkdirs() && myFoder.exists());
			                pathChap = myFoder.getPath() + "/";
						// With loadOne false, the first loadArr shows the dialog and takes the
						// wake lock.
						loadOne = false;
						// indexOf finds the chapter's position in the full list even while a
						// filter shows a subset; that position becomes mytom.
						loadA = new loadArr(arrChap.get(position), arrChap2.indexOf(arrChap.get(position)));
						loadA.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							
						}
						else {
							cursorChap.close();
							db.close();
							Toast.makeText(context, context.getResources().getString(R.string.downchaped), Toast.LENGTH_SHORT).show();
						}
						return true;}
						default:
							return false;
						}
					}
				});
				popupMenu.show();
			}
		});

		return convertView;
	}
	private class DiaDC extends Dialog{
		public DiaDC(Context context) {
			super(context);
			// The title bar is removed before the content is set. show() runs before the views are
			// looked up, and the views found are stored in the adapter fields the tasks update.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_downchap);
			setCancelable(false);
			getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			show();
			Button btCan=(Button)findViewById(R.id.btCanDc);
			btCan.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Cancel releases the wake lock, closes the dialog and cancels whichever task
					// is running. A cancelled AsyncTask skips onPostExecute, so no successor is
					// started.
					wakeLock.release();
					DiaDC.this.dismiss();
					if (loadA != null
							&& loadA.getStatus() == AsyncTask.Status.RUNNING) {
						loadA.cancel(true);
					}
					if (loadI != null
							&& loadI.getStatus() == AsyncTask.Status.RUNNING) {
						loadI.cancel(true);
					}
					
					File myFoder=new File(pathChap);
					myFoder.mkdirs();
					File []f=myFoder.listFiles();
					// Only files are deleted, so the later folder delete succeeds only if the
					// folder holds no subfolders.
					for (int i = 0; i < f.length; i++) {
						if (f[i].isFile()) {
							f[i].delete();
						}
					}
					myFoder.delete();
				}
			});
			tvInfo=(TextView)findViewById(R.id.tvInfoC);
			tvPer=(TextView)findViewById(R.id.tvPer);
		}
		
	}
	// Fetches the list of image urls for one chapter; mytom is the chapter's position in the full,
	// unfiltered list.
	private class loadArr extends AsyncTask<Void, Void, Boolean>{
		private ChapModel model;
		private int mytom;
		public loadArr(ChapModel model,int mytom) {
			this.model=model;
			this.mytom=mytom;
		}
		@Override
		protected void onPreExecute() {
			// Each attempt starts from an empty list.
			arrImg.clear();
			if (!loadOne) {
				diaDc=new DiaDC(context);
				tvInfo.setText(Html.fromHtml(model.getTitle()).toString());
				tvPer.setText(context.getResources().getString(R.string.waitImg));
				powerManager=(PowerManager) context.getSystemService(Context.POWER_SERVICE);
				wakeLock=powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag2");
				// The partial wake lock keeps the CPU running with the screen off until the
				// download ends or is cancelled.
				wakeLock.acquire();
			}
			super.onPreExecute();
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				JsoupModel jModel=new JsoupModel();
				jModel.getImage(arrImg, model.getUrl());
				// The result is the parser's own success flag; an exception also counts as failure
				// and leads to a retry.
				return jModel.isCheckLoad();
			} catch (Exception e) {
				return false;
			}
		}
		@Override
		protected void onPostExecute(Boolean result) {
			loadOne=true;
			try {
				if (result) {
					numLoadAg=0;
					// Success hands the list to the first loadImg, with retry counting reset.
					loadI=new loadImg(model, mytom);
					loadI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				else if (numLoadAg<loadMaxAg) {
					// On failure the image list is fetched again up to loadMaxAg times; loadOne is
					// already true, so no second dialog or wake lock is created.
					numLoadAg++;
					loadA=new loadArr(model, mytom);
					loadA.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				else {
					// Then the download ends, and its still empty folder goes.
					numLoadAg=0;
					new File(pathChap).delete();
					wakeLock.release();
					diaDc.dismiss();
				}
			} catch (Exception e) {
				
			}
			super.onPostExecute(result);
		}
		
	}
	private class loadImg extends AsyncTask<Void, Void, Boolean>{
		private ChapModel model;
		private int mytom;
		public loadImg(ChapModel model,int mytom) {
			this.model=model;
			this.mytom=mytom;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			 // The folder is made again if missing. Files are named by index, so saved order
			 // follows the url list.
			 File myFoder=new File(pathChap);
			 myFoder.mkdirs();
			try {
				// On an empty list, get throws, and the catch turns that into a failed image.
				URL url=new URL(arrImg.get(numImg));
				URLConnection conection = url.openConnection();
				conection.connect();
				File f=new File(myFoder, Integer.toString(numImg)+".jpg");
				// Bytes are copied in 1024-byte chunks until end of stream; any exception returns
				// false and the image is retried.
				InputStream input = new BufferedInputStream(url.openStream(), 8192); 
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
				numLoadAg=0;
				// The percent uses numImg before it advances, so with 4 images the values shown
				// are 0, 25, 50 and 75.
				int per=numImg*100/arrImg.size();
				tvPer.setText(Integer.toString(per)+"%");
				numImg++;
				// Each success starts the next image's task, so images are saved one at a time, in
				// order.
				if (numImg<arrImg.size()) {
					loadI=new loadImg(model, mytom);
					loadI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				else {
					// Once every index is done, the chapter is recorded; the database is opened or
					// created as in the menu handler.
					String path = context.getResources().getString(R.string.pathRoot);
					File myFoder=new File(path);
					myFoder.mkdirs();
					SQLiteDatabase db;
					try {
						db=SQLiteDatabase.openDatabase(path
								+ "data.db", null,
								SQLiteDatabase.OPEN_READWRITE);
					} catch (Exception e) {
						
						db=SQLiteDatabase.openDatabase(path+"data.db",null, SQLiteDatabase.CREATE_IF_NECESSARY);
						String sqlComic="CREATE TABLE table_comic(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, icon TEXT NOT NULL,title TEXT NOT NULL,url TEXT NOT NULL)";
						String sqlChap="CREATE TABLE table_chap(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,title TEXT NOT NULL,url TEXT NOT NULL,path TEXT NOT NULL,urlComic TEXT NOT NULL,mytom INTEGER)";
						String sqlLike="CREATE TABLE table_like(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, icon TEXT NOT NULL,"
								+ "title TEXT NOT NULL,url TEXT NOT NULL,note TEXT NOT NULL)";
						db.execSQL(sqlComic);db.execSQL(sqlChap);db.execSQL(sqlLike);
					}
					ContentValues valueChap=new ContentValues();
					valueChap.put("title", model.getTitle());
					valueChap.put("url", model.getUrl());
					valueChap.put("urlComic", model.getUrlComic());
					valueChap.put("path", pathChap);
					// The stored order number counts from the end of the full list: with 50
					// chapters, position 0 is saved as 49 and position 49 as 0.
					valueChap.put("mytom", arrChap2.size()-1-mytom);
					// The chapter row keeps the folder path, so the saved images can be found from
					// the database.
					db.insert("table_chap", null, valueChap);
					
					// The comic row is keyed by its url: it is inserted the first time, and later
					// its icon and title are overwritten.
					Cursor cursorCom=db.query("table_comic", null, "url = ?", new String[]{model.getUrlComic()}, null, null, null);
					ContentValues valueCom=new ContentValues();
					valueCom.put("icon", model.getIcon());
					valueCom.put("title", model.getTitleComic());
					valueCom.put("url", model.getUrlComic());
					if (cursorCom.getCount()==0) {
						db.insert("table_comic", null, valueCom);
					}
					else {
						db.update("table_comic", valueCom, "url = ?", new String[]{model.getUrlComic()});
					}
					cursorCom.close();
					db.close();
					// The wake lock is released and the dialog closed only after the database
					// work.
					wakeLock.release();
					diaDc.dismiss();
					
				}
			}
			else {
				// retry the same image up to loadMaxAg times, then skip it
				if (numLoadAg<loadMaxAg) {
					// numImg is left unchanged, so the new task fetches the same url.
					numLoadAg++;
					loadI=new loadImg(model, mytom);
					loadI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				else {
					// Giving up resets the counter and moves past this image with no file saved,
					// so the chapter is recorded without it.
					numLoadAg=0;
					// A chapter with no images ends here at 100%.
					int per=arrImg.isEmpty() ? 100 : numImg*100/arrImg.size();
					tvPer.setText(Integer.toString(per)+"%");
					numImg++;
					if (numImg<arrImg.size()) {
						loadI=new loadImg(model, mytom);
						loadI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					else {
						// These are the same recording steps as in the success branch, reached
						// when the last image is given up.
						String path = context.getResources().getString(R.string.pathRoot);
						File myFoder=new File(path);
						myFoder.mkdirs();
						SQLiteDatabase db;
						try {
							db=SQLiteDatabase.openDatabase(path
									+ "data.db", null,
									SQLiteDatabase.OPEN_READWRITE);
						} catch (Exception e) {
							
							db=SQLiteDatabase.openDatabase(path+"data.db",null, SQLiteDatabase.CREATE_IF_NECESSARY);
							String sqlComic="CREATE TABLE table_comic(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, icon TEXT NOT NULL,title TEXT NOT NULL,url TEXT NOT NULL)";
							String sqlChap="CREATE TABLE table_chap(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,title TEXT NOT NULL,url TEXT NOT NULL,path TEXT NOT NULL,urlComic TEXT NOT NULL,mytom INTEGER)";
							String sqlLike="CREATE TABLE table_like(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, icon TEXT NOT NULL,"
									+ "title TEXT NOT NULL,url TEXT NOT NULL,note TEXT NOT NULL)";
							db.execSQL(sqlComic);db.execSQL(sqlChap);db.execSQL(sqlLike);
						}
						ContentValues valueChap=new ContentValues();
						valueChap.put("title", model.getTitle());
						valueChap.put("url", model.getUrl());
						valueChap.put("urlComic", model.getUrlComic());
						valueChap.put("path", pathChap);
						valueChap.put("mytom", arrChap2.size()-1-mytom);
						db.insert("table_chap", null, valueChap);
						
						Cursor cursorCom=db.query("table_comic", null, "url = ?", new String[]{model.getUrlComic()}, null, null, null);
						ContentValues valueCom=new ContentValues();
						valueCom.put("icon", model.getIcon());
						valueCom.put("title", model.getTitleComic());
						valueCom.put("url", model.getUrlComic());
						if (cursorCom.getCount()==0) {
							db.insert("table_comic", null, valueCom);
						}
						else {
							db.update("table_comic", valueCom, "url = ?", new String[]{model.getUrlComic()});
						}
						cursorCom.close();
						db.close();
						wakeLock.release();
						diaDc.dismiss();
						
					}
				}
			}
			super.onPostExecute(result);
		}
		
	}

}
