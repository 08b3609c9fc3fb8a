/*
 * Robolectric tests that run DetailActivity against ComicSite, which serves each comic's detail,
 * chapters and pages and records the paths requested. Each test starts from a chosen comic. It
 * drives the detail, chapter and downloaded tabs, then checks the data.db rows, the chapter
 * folders under root, toasts, dialogs and started intents. For the tabs, AsyncTasks are held
 * before the screen starts. They are released only after the tab is shown, and the row count must
 * stay the same until the main looper delivers the results.
 */
package com.obtelio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvaren.khotruyenvuive.R;
import com.obtelio.fragment.ChapFragment;
import com.obtelio.fragment.DLChapActivity;
import com.obtelio.model.DLChapModel;
import com.obtelio.truyentranhpro.DLImageActivity;
import com.obtelio.truyentranhpro.DetailActivity;
import com.obtelio.truyentranhpro.ImageActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import stubs.ComicSite;

public class DetailTest extends AppTestBase {

	/**
	 * Reassigned by one test to switch comics; helpers read it for chapter counts and urls.
	 */
	private ComicSite.Comic comic;

	@Before
	public void pickComic() {
		comic = site.comic("tham-tu-lung-danh");
	}

	/**
	 * Returns without waiting; the detail loads in the background.
	 */
	private DetailActivity start() {
		return start(DetailActivity.class, new Intent().putExtra("title", comic.title).putExtra("url", comic.url()));
	}

	/**
	 * A non-empty description is the sign that the detail request finished and the screen is
	 * filled.
	 */
	private DetailActivity open() throws Exception {
		DetailActivity detail = start();
		TextView description = (TextView) detail.findViewById(R.id.tvDe);
		waitFor(() -> description.getText().length() > 0);
		return detail;
	}

	/**
	 * Looks the tab up among the live fragments and throws AssertionError if the pager has not
	 * created it yet.
	 */
	private static ListView list(DetailActivity detail, Class<? extends Fragment> tab) {
		for (Fragment f : detail.getSupportFragmentManager().getFragments()) {
			if (tab.isInstance(f)) {
				return (ListView) f.getView().findViewById(R.id.lvAll);
			}
		}
		throw new AssertionError("no tab " + tab);
	}

	/** Shows the tab at position, runs the loads that tasks held, and waits for the tab's rows. */
	private ListView tab(DetailActivity detail, PausedExecutorService tasks, int position,
			Class<? extends Fragment> type) throws Exception {
		((ViewPager) detail.findViewById(R.id.pagerDetail)).setCurrentItem(position);
		// Looked up after setCurrentItem, since that is what makes the pager create the tab's
		// fragment and view.
		ListView rows = list(detail, type);
		// Releasing the held loads must not change the adapter's count before the looper posts
		// their results.
		runHeld(tasks, () -> rows.getAdapter().getCount());
		// The tab is ready once every chapter of the comic is listed.
		waitFor(() -> rows.getCount() == comic.chapters);
		return rows;
	}

	/**
	 * Space-joined names of the directories directly under root, or "" when there are none. It
	 * expects root to exist.
	 */
	private String chapterFolders() {
		StringBuilder names = new StringBuilder();
		for (File f : new File(root).listFiles()) {
			if (f.isDirectory()) {
				names.append(f.getName()).append(' ');
			}
		}
		// trim drops the trailing space, so a single folder yields just its name, usable in a
		// path.
		return names.toString().trim();
	}

	@Test
	public void detailShowsTheComicWithItsDownloadLabel() throws Exception {
		DetailActivity detail = open();
		assertEquals(comic.title, detail.getSupportActionBar().getTitle());
		assertEquals(comic.description, ((TextView) detail.findViewById(R.id.tvDe)).getText().toString());
		assertEquals(detail.getString(R.string.downloadcomic),
				((Button) detail.findViewById(R.id.btDownload)).getText().toString());
		// The cover loads asynchronously, so the drawable appears only after a wait.
		waitFor(() -> ((ImageView) detail.findViewById(R.id.imgDe)).getDrawable() != null);
	}

	@Test
	public void likeRefusesAnEmptyNoteSavesOrUpdatesOneRowAndShowsTheNoteWhenOpenedAgain() throws Exception {
		DetailActivity detail = open();
		detail.findViewById(R.id.btLike).performClick();
		Dialog note = ShadowDialog.getLatestDialog();
		// With an empty note, the save is refused with a toast and the dialog stays open.
		note.findViewById(R.id.btUpdateLike).performClick();
		assertEquals(detail.getString(R.string.nonote), ShadowToast.getTextOfLatestToast());
		assertTrue(note.isShowing());
		((EditText) note.findViewById(R.id.edLike)).setText("đọc tiếp chương 2");
		note.findViewById(R.id.btUpdateLike).performClick();
		assertEquals(detail.getString(R.string.like), ShadowToast.getTextOfLatestToast());
		assertEquals(1, count("table_like", "url = ? AND title = ? AND note = ?", comic.url(), comic.title,
				"đọc tiếp chương 2"));

		// A second save for the same comic updates the row: the toast changes to liked, and the
		// count stays at one with the new note.
		detail.findViewById(R.id.btLike).performClick();
		note = ShadowDialog.getLatestDialog();
		((EditText) note.findViewById(R.id.edLike)).setText("đã đọc xong");
		note.findViewById(R.id.btUpdateLike).performClick();
		assertEquals(detail.getString(R.string.liked), ShadowToast.getTextOfLatestToast());
		assertEquals(1, count("table_like", "url = ? AND note = ?", comic.url(), "đã đọc xong"));

		// Reopening the comic shows a dialog whose tvNote is the note label, a space, then the
		// saved note.
		open();
		TextView shown = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvNote);
		assertEquals(detail.getString(R.string.note) + " đã đọc xong", shown.getText().toString());

		// the detail could not load, so the like can't be saved: no crash, no "saved" toast
		site.down = true;
		DetailActivity offline = start();
		waitFor(() -> shown(offline.findViewById(R.id.layoutLoadAgain)));
		// Cleared so the null check below only sees toasts raised after this point.
		ShadowToast.reset();
		offline.findViewById(R.id.btLike).performClick();
		note = ShadowDialog.getLatestDialog();
		((EditText) note.findViewById(R.id.edLike)).setText("ghi chú mới");
		note.findViewById(R.id.btUpdateLike).performClick();
		assertNull(ShadowToast.getTextOfLatestToast());
		// The earlier note is untouched.
		assertEquals(1, count("table_like", "url = ? AND note = ?", comic.url(), "đã đọc xong"));
	}

	@Test
	public void downloadWritesTheComicItsChaptersAndPagesThenTheLabelSaysUpdate() throws Exception {
		DetailActivity detail = open();
		detail.findViewById(R.id.btDownload).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertEquals(comic.title, ((TextView) progress.findViewById(R.id.tvDcom)).getText().toString());
		// Done means every chapter has a row and the progress dialog has closed.
		waitFor(() -> count("table_chap", "urlComic = ?", comic.url()) == comic.chapters && !progress.isShowing());
		assertEquals(1, count("table_comic", "url = ? AND title = ?", comic.url(), comic.title));
		for (int n = 1; n <= comic.chapters; n++) {
			// mytom holds the zero-based chapter index as a string, e.g. "Chương 1" has "0".
			assertEquals(1, count("table_chap", "title = ? AND mytom = ?", "Chương " + n, String.valueOf(n - 1)));
		}
		// one folder per chapter, named to the millisecond, holding that chapter's own pages
		String[] folders = chapterFolders().split(" ");
		assertEquals(comic.chapters, folders.length);
		for (String folder : folders) {
			assertTrue(folder, Pattern.matches("\\d{8}_\\d{9}", folder));
			assertEquals(1, count("table_chap", "path = ?", root + folder + "/"));
			// Finds which chapter this folder holds by trying titles from 1 up; the earlier count
			// guarantees a row with this path.
			int n = 1;
			while (count("table_chap", "path = ? AND title = ?", root + folder + "/", "Chương " + n) == 0) {
				n++;
			}
			assertEquals(comic.pages, new File(root + folder).list().length);
			for (int k = 0; k < comic.pages; k++) {
				try (InputStream page = new URL(comic.page(n, k)).openStream()) {
					// Page k of chapter n is saved as k.jpg with the exact bytes the site serves.
					assertArrayEquals(page.readAllBytes(), Files.readAllBytes(new File(root + folder, k + ".jpg").toPath()));
				}
			}
		}
		// Once the comic is stored, the button label switches to update.
		DetailActivity again = open();
		assertEquals(detail.getString(R.string.updateComic),
				((Button) again.findViewById(R.id.btDownload)).getText().toString());
	}

	@Test
	public void cancellingADownloadDeletesThePartialChapterFolder() throws Exception {
		DetailActivity detail = open();
		detail.findViewById(R.id.btDownload).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		// chapters only move on when the main looper runs, so the first folder is the one being filled
		waitFor(() -> !chapterFolders().isEmpty());
		progress.findViewById(R.id.btCanDcom).performClick();
		assertFalse(progress.isShowing());
		// Gives the cancelled background work time to remove its folder before checking.
		Thread.sleep(500);
		assertEquals("", chapterFolders());
		assertEquals(0, count("table_chap", null));
	}

	@Test
	public void chaptersWithNoPagesAreStoredEmptyAndTheDownloadEnds() throws Exception {
		// The first comic is downloaded in full with no pages in any chapter.
		comic.pages = 0;
		download(comic);
		// The second comic also gets no pages and becomes the current one, so tab waits for its
		// chapter count.
		site.comic("hiep-si-rong").pages = 0;
		comic = site.comic("hiep-si-rong");
		ListView chapters = tab(open(), holdTasks(), 1, ChapFragment.class);
		rowMenu(chapters, 0, R.id.imgDChap, R.id.downLoad);
		Dialog progress = ShadowDialog.getLatestDialog();
		// A pageless chapter still gets its row and the progress dialog closes.
		waitFor(() -> count("table_chap", "urlComic = ?", comic.url()) == 1 && !progress.isShowing());
	}

	@Test
	public void aChapterWhosePagesCantBeListedGivesUpAfterThreeRetries() throws Exception {
		ListView chapters = tab(open(), holdTasks(), 1, ChapFragment.class);
		// The site goes down only after the chapter list has loaded, so only page listing fails.
		site.down = true;
		rowMenu(chapters, 0, R.id.imgDChap, R.id.downLoad);
		Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(() -> !progress.isShowing());
		// Four requests for the top row's chapter path: the first try plus three retries.
		assertEquals(4, site.requests.stream().filter(r -> r.endsWith("/chap/" + comic.slug + "/3/")).count());
		// The wake lock taken for the download is released after giving up.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals("", chapterFolders());
		assertEquals(0, count("table_chap", null));
	}

	@Test
	public void chapterTabListsFiltersOpensTheReaderAndDownloadsOneChapterOnce() throws Exception {
		// Held before start so the chapter tab's loads are caught too.
		PausedExecutorService tasks = holdTasks();
		DetailActivity detail = start();
		ListView chapters = tab(detail, tasks, 1, ChapFragment.class);
		assertEquals("Chương 3", ((TextView) row(chapters, 0).findViewById(R.id.tvChap)).getText().toString());
		assertNotNull(((ImageView) row(chapters, 0).findViewById(R.id.imgChap)).getDrawable());

		SearchView box = (SearchView) MenuItemCompat.getActionView(actionItem(detail, R.id.actionSearch));
		// "chuong 2" without diacritics still matches "Chương 2"; one row remains.
		box.setQuery("chuong 2", false);
		waitFor(() -> chapters.getCount() == 1);
		// Tapping the filtered row opens the online reader with that chapter's url on the site's
		// host.
		chapters.performItemClick(null, 0, 0);
		Intent reader = started();
		assertEquals(ImageActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(ComicSite.HOST, android.net.Uri.parse(reader.getStringExtra("url")).getHost());
		assertTrue(reader.getStringExtra("url").endsWith("/chap/" + comic.slug + "/2/"));
		// An empty query restores every chapter.
		box.setQuery("", false);
		waitFor(() -> chapters.getCount() == comic.chapters);

		rowMenu(chapters, 0, R.id.imgDChap, R.id.downLoad);
		Dialog progress = ShadowDialog.getLatestDialog();
		// Row 0 is "Chương 3", the newest; it is stored with index 2.
		waitFor(() -> count("table_chap", "title = ? AND mytom = 2", "Chương 3") == 1 && !progress.isShowing());
		assertEquals(1, count("table_comic", "url = ?", comic.url()));
		// Only one folder exists, so its name alone forms the path.
		assertEquals(comic.pages, new File(root + chapterFolders()).list().length);
		// A chapter already stored is not downloaded again; a toast says so.
		rowMenu(chapters, 0, R.id.imgDChap, R.id.downLoad);
		assertEquals(detail.getString(R.string.downchaped), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadedTabListsOpensTheOfflineReaderAndRemovesAChapter() throws Exception {
		download(comic);
		DetailActivity detail = open();
		ListView downloaded = tab(detail, holdTasks(), 2, DLChapActivity.class);
		// The downloaded tab lists chapters oldest first, unlike the chapter tab.
		assertEquals("Chương 1", ((TextView) row(downloaded, 0).findViewById(R.id.tvDLChap)).getText().toString());
		String path = ((DLChapModel) downloaded.getItemAtPosition(0)).getPath();
		downloaded.performItemClick(null, 0, 0);
		Intent reader = started();
		assertEquals(DLImageActivity.class.getName(), reader.getComponent().getClassName());
		// The offline reader receives the chapter's folder path.
		assertEquals(path, reader.getStringExtra("path"));

		rowMenu(downloaded, 0, R.id.imgDLRChap, R.id.removechap);
		// The row leaves the list at once; the database row and folder are removed afterwards.
		assertEquals(comic.chapters - 1, downloaded.getCount());
		waitFor(() -> count("table_chap", "path = ?", path) == 0 && !new File(path).exists());
	}
}
