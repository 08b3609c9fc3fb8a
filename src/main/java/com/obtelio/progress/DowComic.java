/*
 * Downloads every chapter of a comic to local storage as numbered JPEG files, showing progress in
 * a dialog the back key cannot close and holding a partial wake lock until the run ends. The
 * constructor starts AsLoadChap, which fills arrChap. From then on each task starts the next one
 * from its onPostExecute, so the tasks run one after another. AsLoadArrImg fetches one chapter's
 * image URLs into arrImg, and AsLoadImg saves those images one by one into a new folder. After the
 * last image, the chapter is recorded in the SQLite file data.db and AsLoadArrImg runs for the
 * next chapter. The tasks pass nothing to each other and share outer fields instead (numChap,
 * numImg, arrImg, pathChap, numloadAgain), so this order of calls must hold.
 */
package com.obtelio.progress;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.ixvaren.khotruyenvuive.R;
import com.obtelio.model.ChapModel;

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

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class DowComic {
	private Context context;
	private AsLoadChap loadC;
	private AsLoadArrImg loadAI;
	private AsLoadImg loadI;
	private DiagDown dialog;
	private PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;
	
	/**
	 * Retry counter shared by the chapter-list task and the image tasks. Each success resets it to
	 * 0, and a failed task is repeated only while the counter is below numloadAgainMax.
	 */
	private int numloadAgain = 0;
	private int numloadAgainMax = PublicVar.loadMaxAg;
	private ArrayList<ChapModel> arrChap = new ArrayList<ChapModel>();
	/**
	 * Index into arrChap of the chapter being processed; it is also stored in the mytom column
	 * when that chapter is saved.
	 */
	private int numChap = 0;
	private ArrayList<String> arrImg = new ArrayList<String>();
	/**
	 * Index into arrImg of the image being fetched; it also names the file, so image 0 is saved as
	 * 0.jpg.
	 */
	private int numImg = 0;
	/**
	 * Folder of the current chapter, ending in a slash; set only after that chapter's image list
	 * has loaded.
	 */
	private String pathChap;
	
	private String titleComic;
	
	private TextView tvDcom,tvPercom,tvDcomC,tvPercomC;
	
	/**
	 * Set after the first chapter-list attempt finishes, so that retries of AsLoadChap reuse the
	 * dialog and the wake lock instead of creating new ones.
	 */
	private boolean LoadOne = false;
	/**
	 * Set by AsLoadArrImg when skipping an already stored chapter moves numChap past the end of
	 * arrChap.
	 */
	private boolean LoadFinish = false;
	/**
	 * True while pathChap points to the folder of an unfinished chapter, which the cancel button
	 * then deletes; cleared when the next chapter starts.
	 */
	private boolean checkDelpath = false;
	
	/**
	 * Construction starts the whole download, and the class has no other public method, so the
	 * dialog's cancel button is the only way to stop it.
	 */
	public DowComic(Context context,String url,String titleComic){
		this.context = context;
		this.titleComic = titleComic;
		loadC = new AsLoadChap(url);
		loadC.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Progress dialog that shows itself on construction and cannot be cancelled by the back key.
	 * Its four TextViews are bound to outer fields, which the tasks update.
	 */
	private class DiagDown extends Dialog{

		public DiagDown(Context context) {
			super(context);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.diaglog_downcomic);
			setCancelable(false);
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			show();
			Button btCanCom 		= 	(Button)findViewById(R.id.btCanDcom);
			btCanCom.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Releases the wake lock, then stops whichever task is running. Chapters
					// already saved and recorded are kept; only the unfinished chapter's folder is
					// removed.
					wakeLock.release();
					dismiss();
					if((loadC != null) && (loadC.getStatus() == AsyncTask.Status.RUNNING))
						loadC.cancel(true);
					if((loadAI != null) && (loadAI.getStatus() == AsyncTask.Status.RUNNING))
						loadAI.cancel(true);
					if((loadI != null) && (loadI.getStatus() == AsyncTask.Status.RUNNING))
						loadI.cancel(true);
					// mkdirs before listing makes sure the folder exists. Plain files are deleted
					// first, and then the emptied folder itself.
					if(checkDelpath){
						File myFoder = new File(pathChap);
						myFoder.mkdirs();
						File[] files = myFoder.listFiles();
						for(File aFile : files)
						  if (aFile.isFile())aFile.delete();
						myFoder.delete();
					}else return;
		}});	
			
			// These lookups come after show(), which inflates the layout set above, and they must
			// finish before any task touches the TextViews.
			tvDcom	 	 = 	(TextView)findViewById(R.id.tvDcom);
			tvPercom	 =	(TextView)findViewById(R.id.tvPercom);
			tvDcomC 	 = 	(TextView)findViewById(R.id.tvDcomC);
			tvPercomC 	 = 	(TextView)findViewById(R.id.tvPercomC);
		}
		
	}
	
	private class AsLoadChap extends AsyncTask<Void, Void, Boolean>{

		private JsoupModel jModelC = new JsoupModel();
		private String url;
		
		public AsLoadChap(String url){
			this.url = url;
		}
		@Override
		protected void onPreExecute() {
			// Only the first attempt builds the dialog and takes the wake lock; every ending of
			// the run releases the lock once.
			if(!LoadOne){
			dialog = new DiagDown(context);
			tvDcom.setText(Html.fromHtml(titleComic).toString());
			tvPercom.setText(R.string.waitchap);
			powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"MyWakelockTag");
			wakeLock.acquire();}
			super.onPreExecute();
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			// Any exception leaves ok false, which onPostExecute treats as a failed attempt that
			// may be retried.
			Boolean ok = false;
			try{
				jModelC.getChap(arrChap, url,titleComic,true);
				ok = jModelC.isCheckLoad();
			}catch(Exception e){}
			return ok;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			LoadOne = true;
			if(result){
				numloadAgain = 0;
				// An empty chapter list ends the run at once.
				if(arrChap.size() == 0){
					wakeLock.release();
					dialog.dismiss();
				}else{
				numChap = 0;
				tvPercom.setText(context.getResources().getString(R.string.downloaded)+
						String.valueOf(numChap)+"/"+arrChap.size()+context.getResources().getString(R.string.chap));
				loadAI = new AsLoadArrImg();
				loadAI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}else if(numloadAgain < numloadAgainMax){
				// the chapter list is fetched again a few times, then the download ends
				numloadAgain += 1;
				loadC = new AsLoadChap(url);
				loadC.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}else{
				wakeLock.release();
				dialog.dismiss();
				}
			super.onPostExecute(result);
		}
	}
	
	private class AsLoadArrImg extends AsyncTask<Void, Void, Boolean>{

		private JsoupModel jModelAI = new JsoupModel();
		@Override
		protected void onPreExecute() {
			arrImg.clear();
			// arrImg is emptied so that this chapter's list starts fresh instead of mixing with
			// the previous chapter's URLs.
			tvDcomC.setText(arrChap.get(numChap).getTitle());
			tvPercomC.setText(context.getResources().getString(R.string.waitImg));
			// The previous chapter is saved by this point, so the cancel button must not delete
			// its folder.
			checkDelpath = false;
			super.onPreExecute();
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean ok = false;
			try{
				String path = context.getResources().getString(R.string.pathRoot);
				File myFoder = new File(path);
		        myFoder.mkdirs();
		        SQLiteDatabase db;
		        try{
		        	// OPEN_READWRITE fails when data.db does not exist; the fallback creates the
		        	// file and its three tables. AsLoadImg repeats the same schema in two places,
		        	// and all copies must stay identical.
		        	db = SQLiteDatabase.openDatabase(path+"data.db", null, SQLiteDatabase.OPEN_READWRITE);
		        }catch(Exception e){
		        	db = SQLiteDatabase.openDatabase(path+"data.db", null, SQLiteDatabase.CREATE_IF_NECESSARY);
		        	String sqlComic = "CREATE TABLE table_comic(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, icon TEXT NOT NULL,title TEXT NOT NULL,url TEXT NOT NULL)";
		        	String sqlChap = "CREATE TABLE table_chap(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,title TEXT NOT NULL,url TEXT NOT NULL,path TEXT NOT NULL,urlComic TEXT NOT NULL,mytom INTEGER)";
		        	String sqlLike = "CREATE TABLE table_like(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, icon TEXT NOT NULL,title TEXT NOT NULL,url TEXT NOT NULL,note TEXT NOT NULL)";
					db.execSQL(sqlComic);
					db.execSQL(sqlChap);
					db.execSQL(sqlLike);
		        }
		        // A chapter whose url is already in table_chap counts as downloaded.
		        Cursor cursorChap = db.query("table_chap", null, "url = ?", new String[]{arrChap.get(numChap).getUrl()}, null, null, null);
				if(cursorChap.getCount() == 0){
					// A failed fetch leaves numChap unchanged, so onPostExecute queries the same
					// chapter again.
					jModelAI.getImage(arrImg,arrChap.get(numChap).getUrl());
					ok = jModelAI.isCheckLoad();
				}else{
					// chapter already stored, move on to the next one
					numChap += 1;
					if(numChap < arrChap.size())
						LoadFinish = false;
					else LoadFinish = true;
				}
				cursorChap.close();
				db.close();
			}catch(Exception e){}
			return ok;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			if(result){
			numImg = 0;
			// One folder per chapter, named to the millisecond, for example "20240101_120000000/"
			// under pathRoot. It is made here; a name already taken moves on to the next
			// millisecond, so no two chapters share a folder.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
            long time = new Date().getTime();
            File myFoder;
            do myFoder = new File(context.getResources().getString(R.string.pathRoot)+sdf.format(new Date(time++)));
            while (!myFoder.mkdirs() && myFoder.exists());
            pathChap = myFoder.getPath()+"/";
            loadI = new AsLoadImg();
            loadI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			// Set only after the folder exists, so the cancel button has a folder to delete.
			// onClick runs on the main thread, so it cannot interleave with this method.
			checkDelpath = true;
			}else{
			// LoadFinish means the skips reached the end of arrChap. Otherwise AsLoadArrImg runs
			// again for the current numChap, which is either the next chapter after a skip or the
			// same chapter after a failed fetch.
			if(LoadFinish){
				wakeLock.release();
				dialog.dismiss();
				}
			else{
			tvPercom.setText(context.getResources().getString(R.string.downloaded)+
						String.valueOf(numChap)+"/"+arrChap.size()+context.getResources().getString(R.string.chap));
			loadAI = new AsLoadArrImg();
			loadAI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Downloads image numImg of arrImg into pathChap. An AsyncTask can be executed only once, so
	 * onPostExecute creates a new instance for every image and every retry.
	 */
	private class AsLoadImg extends AsyncTask<Void, Void, Boolean>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			File myFoder = new File(pathChap);
			myFoder.mkdirs();
			Boolean ok = false;
			try{
				URL url = new URL(arrImg.get(numImg));
				URLConnection conection = url.openConnection();
	            conection.connect();
	            // Saved as <numImg>.jpg whatever the source format, so the file names follow the
	            // order of arrImg.
	            File f = new File(myFoder, String.valueOf(numImg)+".jpg");
	            InputStream input = new BufferedInputStream(url.openStream(), 8192);
		        OutputStream output = new FileOutputStream(f);
		        // Copies 1 KB at a time until read returns -1. ok becomes true only after the file
		        // has been fully written and both streams are closed.
		        byte data[] = new byte[1024];
		        int count;
		        while ((count = input.read(data)) != -1) {
		            output.write(data, 0, count);
		        }
		        output.flush();
		        output.close();
		        input.close();
		        ok = true;
			}catch(Exception e){}
			return ok;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(result){
				numloadAgain = 0;
				// The percentage is taken before numImg is incremented, so with 5 images the label
				// reads 0, 20, 40, 60 and then 80; it never shows 100 for a finished chapter.
				int percent = numImg*100/arrImg.size();
				tvPercomC.setText(String.valueOf(percent)+"%");
				numImg += 1;
				if(numImg < arrImg.size()){
					loadI = new AsLoadImg();
					loadI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}else{
					// After the last image, the chapter goes into table_chap with its folder and
					// index. Its comic row in table_comic is then inserted or updated by urlComic,
					// so each comic keeps a single row however many of its chapters are saved.
					String path = context.getResources().getString(R.string.pathRoot);
					File myFoder = new File(path);
			        myFoder.mkdirs();
			        SQLiteDatabase db;
			        try{
			        	db = SQLiteDatabase.openDatabase(path+"data.db", null, SQLiteDatabase.OPEN_READWRITE);
			        }catch(Exception e){
			        	db = SQLiteDatabase.openDatabase(path+"data.db", null, SQLiteDatabase.CREATE_IF_NECESSARY);
			        	String sqlComic = "CREATE TABLE table_comic(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, icon TEXT NOT NULL,title TEXT NOT NULL,url TEXT NOT NULL)";
			        	String sqlChap = "CREATE TABLE table_chap(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,title TEXT NOT NULL,url TEXT NOT NULL,path TEXT NOT NULL,urlComic TEXT NOT NULL,mytom INTEGER)";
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
					valueChap.put("mytom", numChap);
					db.insert("table_chap", null, valueChap);
						 
					Cursor cursorCom = db.query("table_comic", null, "url = ?", new String[]{arrChap.get(numChap).getUrlComic()}, null, null, null);
						 
					ContentValues valueCom = new ContentValues();
					valueCom.put("icon", arrChap.get(numChap).getIcon());
					valueCom.put("title", arrChap.get(numChap).getTitleComic());
					valueCom.put("url", arrChap.get(numChap).getUrlComic());
						 
					if(cursorCom.getCount() == 0){
							db.insert("table_comic", null, valueCom);
					}else {
							db.update("table_comic", valueCom, "url = ?", new String[]{arrChap.get(numChap).getUrlComic()});
					}
					cursorCom.close();
					db.close();
					// numChap advances only after the inserts have used it, because those rows
					// must carry the finished chapter's data.
					numChap += 1;
					if(numChap < arrChap.size()){
					tvPercom.setText(context.getResources().getString(R.string.downloaded)+
							String.valueOf(numChap)+"/"+arrChap.size()+context.getResources().getString(R.string.chap));
					 loadAI = new AsLoadArrImg();
					loadAI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}else{
					wakeLock.release();
					dialog.dismiss();
					}
				}
			}else{
				// retry the same image a few times, then skip it
				if(numloadAgain < numloadAgainMax){
					numloadAgain += 1;
					 loadI = new AsLoadImg();
					loadI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}else{
					// Reset so the next image gets its own full set of retries.
					numloadAgain = 0;
					// A chapter with no images ends here at 100%.
					int percent = arrImg.isEmpty() ? 100 : numImg*100/arrImg.size();
					tvPercomC.setText(String.valueOf(percent)+"%");
					numImg += 1;
					if(numImg < arrImg.size()){
						loadI = new AsLoadImg();
						loadI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}else{
						// Same save-and-advance steps as in the success branch. A chapter is
						// recorded even when some of its images were skipped, and its folder then
						// lacks those numbered files.
						String path = context.getResources().getString(R.string.pathRoot);
						File myFoder = new File(path);
				        myFoder.mkdirs();
				        SQLiteDatabase db;
				        try{
				        	db = SQLiteDatabase.openDatabase(path+"data.db", null, SQLiteDatabase.OPEN_READWRITE);
				        }catch(Exception e){
				        	db = SQLiteDatabase.openDatabase(path+"data.db", null, SQLiteDatabase.CREATE_IF_NECESSARY);
				        	String sqlComic = "CREATE TABLE table_comic(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, icon TEXT NOT NULL,title TEXT NOT NULL,url TEXT NOT NULL)";
				        	String sqlChap = "CREATE TABLE table_chap(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,title TEXT NOT NULL,url TEXT NOT NULL,path TEXT NOT NULL,urlComic TEXT NOT NULL,mytom INTEGER)";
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
						valueChap.put("mytom", numChap);
						db.insert("table_chap", null, valueChap);
							 
						Cursor cursorCom = db.query("table_comic", null, "url = ?", new String[]{arrChap.get(numChap).getUrlComic()}, null, null, null);
							 
						ContentValues valueCom = new ContentValues();
						valueCom.put("icon", arrChap.get(numChap).getIcon());
						valueCom.put("title", arrChap.get(numChap).getTitleComic());
						valueCom.put("url", arrChap.get(numChap).getUrlComic());
							 
						if(cursorCom.getCount() == 0){
								db.insert("table_comic", null, valueCom);
						}else {
								db.update("table_comic", valueCom, "url = ?", new String[]{arrChap.get(numChap).getUrlComic()});
						}
						cursorCom.close();
						db.close();
						numChap += 1;
						if(numChap < arrChap.size()){
						tvPercom.setText(context.getResources().getString(R.string.downloaded)+
								String.valueOf(numChap)+"/"+arrChap.size()+context.getResources().getString(R.string.chap));
						 loadAI = new AsLoadArrImg();
						loadAI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}else{
						wakeLock.release();
						dialog.dismiss();
						}
					}
				}
			}
			super.onPostExecute(result);
		}
		
	}

}
