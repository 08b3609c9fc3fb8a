package com.obtelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvaren.khotruyenvuive.R;
import com.obtelio.fragment.HotFragment;
import com.obtelio.fragment.ListFragment;
import com.obtelio.fragment.NewFragment;
import com.obtelio.fragment.SearchFragment;
import com.obtelio.fragment.TypeFragment;
import com.obtelio.olala.ListCategoryActivity;
import com.obtelio.olala.TypeCategoryActivity;
import com.obtelio.truyentranhpro.DetailActivity;

import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;

public class ListsTest extends AppTestBase {

	private static String text(ListView list, int position, int id) {
		return ((TextView) row(list, position).findViewById(id)).getText().toString();
	}

	private static void tapOpensDetail(ListView list, int position, String title) {
		// The position doubles as the id argument, and the click listener is reached with a null
		// view.
		list.performItemClick(null, position, position);
		Intent detail = started();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(title, detail.getStringExtra("title"));
		// Only the prefix is checked, so the comic part of the URL is not tied down here.
		assertTrue(detail.getStringExtra("url").startsWith(SITE + "/truyen/"));
	}

	private static void search(Activity screen, String query) {
		// The SearchView is the action view of the actionSearch item. It is expanded, and the
		// looper idled, before any query is set.
		MenuItem item = actionItem(screen, R.id.actionSearch);
		MenuItemCompat.expandActionView(item);
		SearchView box = (SearchView) MenuItemCompat.getActionView(item);
		shadowOf(Looper.getMainLooper()).idle();
		// the reader taps into the box (Robolectric keeps the focus in the activity's shadow)
		shadowOf(screen).setCurrentFocus(box.findViewById(R.id.search_src_text));
		// Passing true also fires the query-submit listener, as the keyboard's search key would.
		box.setQuery(query, true);
	}

	@Test
	public void searchStripsAccentsListsMatchesAndOpensDetail() throws Exception {
		SearchFragment screen = start(SearchFragment.class, new Intent().putExtra("icon", R.drawable.ic_search));
		ListView list = (ListView) screen.findViewById(R.id.lvAll);
		PausedExecutorService tasks = holdTasks();
		search(screen, "Hiệp Sĩ"); // replaced by the next query before its answer comes
		// The spaces and accents must be dropped before the request, which the site sees as
		// tham+tu. The single expected row shows that the replaced "Hiệp Sĩ" query does not fill
		// the list.
		search(screen, " Thám Tử ");
		runHeld(tasks, () -> list.getAdapter().getCount());
		waitFor(() -> list.getCount() == 1);
		assertTrue(site.requests.contains("m.blogtruyen.com/timkiem/?truyen=tham+tu"));
		assertEquals("Thám Tử Lừng Danh", text(list, 0, R.id.tvSearch));
		tapOpensDetail(list, 0, "Thám Tử Lừng Danh");

		search(screen, "BÓNG ĐÁ");
		// Straight after the new query, the ListView's own count must already agree with its
		// adapter, so the change has been announced to the list.
		assertEquals(list.getAdapter().getCount(), list.getCount());
		waitFor(() -> list.getCount() == 1 && text(list, 0, R.id.tvSearch).equals("Ngôi Sao Bóng Đá"));
		assertTrue(site.requests.contains("m.blogtruyen.com/timkiem/?truyen=bong+da"));
	}

	@Test
	public void searchWithNoMatchShowsNosearch() throws Exception {
		SearchFragment screen = start(SearchFragment.class, new Intent().putExtra("icon", R.drawable.ic_search));
		// No comic matches this text. The screen must show R.id.load_empty with nosearch and keep
		// the load-again layout hidden, so an empty answer is not treated as a failure.
		search(screen, "khong co truyen nay");
		TextView empty = (TextView) screen.findViewById(R.id.tvEmpty);
		waitFor(() -> shown(screen.findViewById(R.id.load_empty)));
		assertEquals(screen.getString(R.string.nosearch), empty.getText().toString());
		assertFalse(shown(screen.findViewById(R.id.layoutLoadAgain)));
	}

	@Test
	public void hotListShowsCoversAndOpensDetail() throws Exception {
		// holdTasks() comes before start(...), so tasks queued while the screen starts wait in the
		// paused executor until runHeld.
		PausedExecutorService tasks = holdTasks();
		HotFragment screen = start(HotFragment.class, new Intent().putExtra("icon", R.drawable.ic_hot)
				.putExtra("url", SITE + "/truyenhot/"));
		ListView list = (ListView) screen.findViewById(R.id.lvAll);
		runHeld(tasks, () -> list.getAdapter().getCount());
		waitFor(() -> list.getCount() == 3);
		assertEquals("Ngôi Sao Bóng Đá", text(list, 1, R.id.tvHot));
		tapOpensDetail(list, 1, "Ngôi Sao Bóng Đá");
	}

	@Test
	public void newListRetriesThreeTimesThenItsButtonLoadsAgain() throws Exception {
		// With the site down, four requests are expected before the load-again layout shows: one
		// try plus three retries.
		site.down = true;
		NewFragment screen = start(NewFragment.class, new Intent().putExtra("icon", R.drawable.ic_new)
				.putExtra("url", SITE + "/truyenmoi/"));
		ListView list = (ListView) screen.findViewById(R.id.lvAll);
		waitFor(() -> shown(screen.findViewById(R.id.layoutLoadAgain)));
		assertEquals(4, site.requests.size());
		// The site is back before the click, so the reload must fill four rows, with "Thám Tử Lừng
		// Danh" first and "Chuyện Tình Mùa Hè" at position 3.
		site.down = false;
		PausedExecutorService tasks = holdTasks();
		screen.findViewById(R.id.btLoadAgain).performClick();
		runHeld(tasks, () -> list.getAdapter().getCount());
		waitFor(() -> list.getCount() == 4);
		assertFalse(shown(screen.findViewById(R.id.layoutLoadAgain)));
		assertEquals("Thám Tử Lừng Danh", text(list, 0, R.id.tvNew));
		tapOpensDetail(list, 3, "Chuyện Tình Mùa Hè");
	}

	@Test
	public void listCategoryOpensItsPagedListWhichLoadsMoreOnScrollUntilAnEmptyPage() throws Exception {
		ListCategoryActivity categories = start(ListCategoryActivity.class,
				new Intent().putExtra("icon", R.drawable.ic_list).putExtra("title", "Danh sách"));
		ListView lists = (ListView) categories.findViewById(R.id.lvAll);
		// The categories have three rows right after start, with no waiting, so this list is not
		// loaded from the site.
		assertEquals(3, lists.getCount());
		lists.performItemClick(null, 0, 0);
		Intent open = started();
		assertEquals(ListFragment.class.getName(), open.getComponent().getClassName());
		assertEquals(SITE + "/danhsach/truyenhay/", open.getStringExtra("url"));
		assertEquals("Truyện hay", open.getStringExtra("title"));

		PausedExecutorService tasks = holdTasks();
		ListFragment screen = start(ListFragment.class, open);
		ListView list = (ListView) screen.findViewById(R.id.lvAll);
		runHeld(tasks, () -> list.getAdapter().getCount());
		// The first page must bring at least two rows. The footer disappearing marks that paging
		// has ended, after which exactly three rows remain.
		waitFor(() -> list.getAdapter().getCount() >= 2);
		waitFor(() -> list.getFooterViewsCount() == 0);
		assertEquals(3, list.getCount());
		// Page 2 must be requested and page 4 never, so paging stops once a page comes back with
		// no rows.
		assertTrue(site.requests.contains("m.blogtruyen.com/danhsach/truyenhay/?page=2"));
		assertFalse(site.requests.contains("m.blogtruyen.com/danhsach/truyenhay/?page=4"));
		assertFalse(shown(screen.findViewById(R.id.layoutLoadAgain)));
		tapOpensDetail(list, 2, "Chú Mèo Máy Đến Từ Tương Lai");
	}

	@Test
	public void genreCategoryOpensItsList() throws Exception {
		TypeCategoryActivity genres = start(TypeCategoryActivity.class,
				new Intent().putExtra("icon", R.drawable.ic_type).putExtra("title", "Thể loại"));
		ListView types = (ListView) genres.findViewById(R.id.lvAll);
		// There are four genres. Position 3 is the tinhcam list, the same URL DrawerTest expects
		// at position 3 of its right drawer.
		assertEquals(4, types.getCount());
		types.performItemClick(null, 3, 3);
		Intent open = started();
		assertEquals(TypeFragment.class.getName(), open.getComponent().getClassName());
		assertEquals(SITE + "/theloai/tinhcam/", open.getStringExtra("url"));

		PausedExecutorService tasks = holdTasks();
		TypeFragment screen = start(TypeFragment.class, open);
		ListView list = (ListView) screen.findViewById(R.id.lvAll);
		runHeld(tasks, () -> list.getAdapter().getCount());
		// Here the adapter count is waited on, and this list's rows carry their title in
		// R.id.tvSearch.
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("Chuyện Tình Mùa Hè", text(list, 0, R.id.tvSearch));
		tapOpensDetail(list, 0, "Chuyện Tình Mùa Hè");
	}
}
