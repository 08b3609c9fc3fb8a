package com.obtelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.ixvaren.khotruyenvuive.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obtelio.progress.DowComic;

import java.io.File;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import stubs.ComicSite;

/** Starts the site stand-in and cleans the pathRoot folder around each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected static final String SITE = "http://m.blogtruyen.com";
	protected ComicSite site;
	protected String root;

	@Before
	public void startSite() throws Exception {
		root = RuntimeEnvironment.getApplication().getString(R.string.pathRoot);
		delete(new File(root));
		site = new ComicSite();
	}

	@After
	public void stopSite() throws Exception {
		site.close();
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
		delete(new File(root));
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		f.delete();
	}

	/** Idles the main looper until cond holds (background work posts to it), at most ~20 s. */
	protected static void waitFor(BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("condition not reached in time");
	}

	/** Holds the AsyncTasks started from now on until runHeld runs them. */
	protected static PausedExecutorService holdTasks() {
		PausedExecutorService tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		return tasks;
	}

	/**
	 * Runs the held tasks' background work, then lets tasks run freely again. The rows must not
	 * change before the main looper delivers the results: a list view throws when its adapter's
	 * rows change between notifies.
	 */
	protected static void runHeld(PausedExecutorService tasks, IntSupplier rows) {
		int before = rows.getAsInt();
		ShadowPausedAsyncTask.overrideExecutor(null);
		tasks.runAll();
		assertEquals("rows changed off the UI thread", before, rows.getAsInt());
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type))
				.setup().get();
	}

	/** The next activity the app started, or null. */
	protected static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	protected static boolean shown(View v) {
		return v.getVisibility() == View.VISIBLE;
	}

	/** The row view the list's adapter gives for position, as the list shows it. */
	protected static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** Taps the row's menu button, then the popup menu's item. */
	protected static void rowMenu(ListView list, int position, int button, int item) {
		row(list, position).findViewById(button).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		MenuItem menuItem = popup.getMenu().findItem(item);
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menuItem);
	}

	/** Rows of a data.db table that match where (0 before the app has made it). */
	protected int count(String table, String where, String... args) {
		if (!new File(root + "data.db").exists()) {
			return 0;
		}
		SQLiteDatabase db = SQLiteDatabase.openDatabase(root + "data.db", null, SQLiteDatabase.OPEN_READONLY);
		try (Cursor cursor = db.query(table, null, where, args, null, null, null)) {
			return cursor.getCount();
		} catch (SQLiteException e) { // the app is still making its tables
			return 0;
		} finally {
			db.close();
		}
	}

	/** Downloads a whole comic as the downloads screen's update does, with DowComic. */
	protected void download(ComicSite.Comic comic) throws Exception {
		new DowComic(Robolectric.buildActivity(Activity.class).setup().get(), comic.url(), comic.title);
		waitFor(() -> count("table_chap", "urlComic = ?", comic.url()) == comic.chapters
				&& !ShadowDialog.getLatestDialog().isShowing());
	}

	/** The action bar's menu item, as the screen shows it. */
	protected static MenuItem actionItem(Activity activity, int id) {
		shadowOf(Looper.getMainLooper()).idle();
		return ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().findItem(id);
	}
}
