package com.obtelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvaren.khotruyenvuive.R;
import com.obtelio.fragment.DownLoadFragment;
import com.obtelio.fragment.LikeFragment;
import com.obtelio.truyentranhpro.DLChapActivity;
import com.obtelio.truyentranhpro.DLImageActivity;
import com.obtelio.truyentranhpro.DetailActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ComicSite;

public class LibraryTest extends AppTestBase {

	/**
	 * The cast assumes the given id is a TextView inside the row at that position.
	 */
	private static String text(ListView list, int position, int id) {
		return ((TextView) row(list, position).findViewById(id)).getText().toString();
	}

	/**
	 * Gives the message only while R.id.load_empty is shown and an empty string otherwise. Waiting
	 * for a non-empty result therefore waits until the screen has settled on having no data.
	 */
	private static String emptyText(android.app.Activity screen) {
		return shown(screen.findViewById(R.id.load_empty))
				? ((TextView) screen.findViewById(R.id.tvEmpty)).getText().toString() : "";
	}

	@Test
	public void likedComicsShowNolikeThenListOpenDetailAndRemoveALike() throws Exception {
		LikeFragment screen = start(LikeFragment.class, new Intent().putExtra("icon", R.drawable.ic_like));
		// The CREATE TABLE below has no IF NOT EXISTS, so this test relies on table_like still
		// being absent after the empty screen has run.
		waitFor(() -> !emptyText(screen).isEmpty());
		assertEquals(screen.getString(R.string.nolike), emptyText(screen));

		// openOrCreateDatabase does not create parent folders, so root must exist first. Because
		// root is used as a plain prefix for data.db, it ends with a separator.
		new File(root).mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(root + "data.db", null);
		// All four data columns are NOT NULL, so every insert binds a value for each; note gets a
		// fixed text.
		db.execSQL("CREATE TABLE table_like(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, icon TEXT NOT NULL,title TEXT NOT NULL,url TEXT NOT NULL,note TEXT NOT NULL)");
		for (String slug : new String[] { "hiep-si-rong", "chu-meo-may" }) {
			ComicSite.Comic c = site.comic(slug);
			db.execSQL("INSERT INTO table_like(icon, title, url, note) VALUES (?, ?, ?, ?)",
					new Object[] { c.cover(), c.title, c.url(), "hay" });
		}
		db.close();
		PausedExecutorService tasks = holdTasks();
		LikeFragment liked = start(LikeFragment.class, new Intent().putExtra("icon", R.drawable.ic_like));
		ListView list = (ListView) liked.findViewById(R.id.lvAll);
		// Releases the held tasks with the adapter count as the probe, then waits for both rows to
		// reach the ListView.
		runHeld(tasks, () -> list.getAdapter().getCount());
		waitFor(() -> list.getCount() == 2);
		// Rows are expected in insert order: hiep-si-rong went in first and shows at position 0.
		assertEquals("Hiệp Sĩ Rồng", text(list, 0, R.id.tvLike));
		// Position 1 is chu-meo-may, so the detail intent must carry that comic's URL under "url".
		list.performItemClick(null, 1, 1);
		Intent detail = started();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(site.comic("chu-meo-may").url(), detail.getStringExtra("url"));

		// Picking R.id.rLike from the menu on row 0's R.id.imgRLike must drop that like twice
		// over. It leaves the list at one row, and it deletes the row in table_like matched by
		// URL, so one of the two rows is left.
		rowMenu(list, 0, R.id.imgRLike, R.id.rLike);
		assertEquals(1, list.getCount());
		assertEquals(0, count("table_like", "url = ?", site.comic("hiep-si-rong").url()));
		assertEquals(1, count("table_like", null));
	}

	@Test
	public void downloadsListOpenChaptersDetailUpdateNewChaptersAndRemoveRowsAndFiles() throws Exception {
		ComicSite.Comic comic = site.comic("ngoi-sao-bong-da");
		// The update below expects 3 chapter rows after a single increment, so this comic starts
		// with 2 chapters.
		download(comic);
		PausedExecutorService tasks = holdTasks();
		DownLoadFragment screen = start(DownLoadFragment.class, new Intent().putExtra("icon", R.drawable.dowload));
		ListView list = (ListView) screen.findViewById(R.id.lvAll);
		runHeld(tasks, () -> list.getAdapter().getCount());
		waitFor(() -> list.getCount() == 1);
		assertEquals(comic.title, text(list, 0, R.id.tvDownLoad));
		list.performItemClick(null, 0, 0);
		Intent chapters = started();
		assertEquals(DLChapActivity.class.getName(), chapters.getComponent().getClassName());
		// DLChapActivity is opened with the comic's URL as "urlComic" and its title as "title".
		assertEquals(comic.url(), chapters.getStringExtra("urlComic"));
		assertEquals(comic.title, chapters.getStringExtra("title"));
		rowMenu(list, 0, R.id.imgDLRComic, R.id.detailComic);
		assertEquals(DetailActivity.class.getName(), started().getComponent().getClassName());

		comic.chapters++; // the site adds a chapter
		// The update has to fetch the site again, add only the new chapter (a single "Chương 3"
		// row), and close its progress dialog. Both results arrive later, hence the waitFor.
		rowMenu(list, 0, R.id.imgDLRComic, R.id.updateComic);
		Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(() -> count("table_chap", "urlComic = ?", comic.url()) == 3 && !progress.isShowing());
		assertEquals(1, count("table_chap", "title = ?", "Chương 3"));

		// The row leaves the list at once. The table rows and chapter files are removed later, so
		// each is waited for, until root holds nothing but the database file.
		rowMenu(list, 0, R.id.imgDLRComic, R.id.removecComic);
		assertEquals(0, list.getCount());
		waitFor(() -> count("table_comic", null) == 0 && count("table_chap", null) == 0);
		waitFor(() -> new File(root).list().length == 1); // data.db alone
	}

	@Test
	public void offlineDownloadsShowNocomicThenAnswerUpdateAndDetailWithFixing() throws Exception {
		// checkOff true is the extra StartTest expects the start screen to pass when the site
		// cannot be used. Here the update and detail items must answer with the fixing toast
		// instead of loading.
		Intent offline = new Intent().putExtra("icon", R.drawable.dowload).putExtra("checkOff", true);
		DownLoadFragment empty = start(DownLoadFragment.class, offline);
		waitFor(() -> !emptyText(empty).isEmpty());
		assertEquals(empty.getString(R.string.nocomic), emptyText(empty));

		download(site.comic("chuyen-tinh-mua-he"));
		DownLoadFragment screen = start(DownLoadFragment.class, offline);
		ListView list = (ListView) screen.findViewById(R.id.lvAll);
		waitFor(() -> list.getCount() == 1);
		rowMenu(list, 0, R.id.imgDLRComic, R.id.updateComic);
		assertEquals(screen.getString(R.string.fixing), ShadowToast.getTextOfLatestToast());
		// Reset so the detail check cannot pass on the toast left by the update item.
		ShadowToast.reset();
		rowMenu(list, 0, R.id.imgDLRComic, R.id.detailComic);
		assertEquals(screen.getString(R.string.fixing), ShadowToast.getTextOfLatestToast());
		// In offline mode the detail item must not start any activity.
		assertNull(started());
	}

	@Test
	public void downloadedChaptersScreenListsFiltersAndOpensTheOfflineReaderOrShowsNochap() throws Exception {
		ComicSite.Comic comic = site.comic("tham-tu-lung-danh");
		// The same intent, with urlComic, title and icon, opens both the empty screen and the
		// filled one.
		Intent open = new Intent().putExtra("urlComic", comic.url()).putExtra("title", comic.title)
				.putExtra("icon", comic.cover());
		DLChapActivity none = start(DLChapActivity.class, open);
		waitFor(() -> !emptyText(none).isEmpty());
		assertEquals(none.getString(R.string.nochap), emptyText(none));

		download(comic);
		PausedExecutorService tasks = holdTasks();
		DLChapActivity screen = start(DLChapActivity.class, open);
		// The action bar title is taken from the "title" extra.
		assertEquals(comic.title, screen.getSupportActionBar().getTitle());
		ListView list = (ListView) screen.findViewById(R.id.lvAll);
		runHeld(tasks, () -> list.getAdapter().getCount());
		waitFor(() -> list.getCount() == 3);
		assertEquals("Chương 1", text(list, 0, R.id.tvDLChap));
		SearchView box = (SearchView) MenuItemCompat.getActionView(actionItem(screen, R.id.actionSearch));
		// The query has no Vietnamese marks yet must match "Chương 3". Passing false filters on
		// the text change alone, without a submit.
		box.setQuery("Chuong 3", false);
		waitFor(() -> list.getCount() == 1);
		assertEquals("Chương 3", text(list, 0, R.id.tvDLChap));
		list.performItemClick(null, 0, 0);
		Intent reader = started();
		assertEquals(DLImageActivity.class.getName(), reader.getComponent().getClassName());
		// The reader is handed the chapter folder as "path", and the first page file in it is
		// 0.jpg.
		assertTrue(new File(reader.getStringExtra("path"), "0.jpg").exists());
		assertFalse(shown(screen.findViewById(R.id.load_empty)));

		// removed from the filtered list, the chapter stays gone when the filter is cleared
		rowMenu(list, 0, R.id.imgDLRChap, R.id.removechap);
		box.setQuery("", false);
		waitFor(() -> list.getCount() == 2);
		// With "Chương 3" removed, the two left are "Chương 1" and "Chương 2", in that order.
		assertEquals("Chương 2", text(list, 1, R.id.tvDLChap));
	}
}
