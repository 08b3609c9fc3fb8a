/*
 * Checks MenuCategoryActivity as reached through the real start. ConnectActivity runs first, and
 * the menu is started with the intent it launched, so it gets the same extras, the config model
 * included, as in the app. The tests cover the eight grid entries, the options menu with and
 * without a mail app, and an exit dialog whose texts come from the site's config.
 */
package com.obtelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.ixvaren.khotruyenvuive.R;
import com.obtelio.fragment.DownLoadFragment;
import com.obtelio.fragment.HotFragment;
import com.obtelio.fragment.LikeFragment;
import com.obtelio.fragment.NewFragment;
import com.obtelio.fragment.SearchFragment;
import com.obtelio.olala.ConnectActivity;
import com.obtelio.olala.ListCategoryActivity;
import com.obtelio.olala.MenuCategoryActivity;
import com.obtelio.olala.TypeCategoryActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MenuTest extends AppTestBase {

	private MenuCategoryActivity menu;

	@Before
	public void openMenuFromTheStart() throws Exception {
		start(ConnectActivity.class, new Intent());
		// The one-slot array lets the lambda keep the intent it found while waitFor polls until
		// ConnectActivity starts its next screen.
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = started()) != null);
		menu = start(MenuCategoryActivity.class, next[0]);
	}

	@Test
	public void gridOpensTheEightScreens() {
		GridView grid = (GridView) menu.findViewById(R.id.gvMain);
		// There are eight items, but only the first seven open app screens. Item 7 opens a store
		// search and is checked on its own below.
		assertEquals(8, grid.getCount());
		Class<?>[] screens = { SearchFragment.class, HotFragment.class, NewFragment.class,
				ListCategoryActivity.class, TypeCategoryActivity.class, LikeFragment.class,
				DownLoadFragment.class };
		for (int i = 0; i < screens.length; i++) {
			grid.performItemClick(null, i, i);
			Intent next = started();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			// Every screen must get a nonzero icon resource in its intent.
			assertTrue(next.getIntExtra("icon", 0) != 0);
		}
		// Some items are clicked again to check extras that differ per item: the hot and new list
		// URLs and the list category's title.
		grid.performItemClick(null, 1, 1);
		assertEquals(SITE + "/truyenhot/", started().getStringExtra("url"));
		grid.performItemClick(null, 2, 2);
		assertEquals(SITE + "/truyenmoi/", started().getStringExtra("url"));
		grid.performItemClick(null, 3, 3);
		assertEquals("Danh sách", started().getStringExtra("title"));
		grid.performItemClick(null, 7, 7);
		assertEquals("market://search?q=pub:Sample+Publisher", started().getDataString());
	}

	@Test
	public void optionsMenuRatesSharesAndAsksForFeedback() {
		shadowOf(menu).clickMenuItem(R.id.actionRate);
		assertEquals("market://details?id=com.ixvaren.khotruyenvuive", started().getDataString());
		shadowOf(menu).clickMenuItem(R.id.actionShare);
		Intent share = started();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=com.ixvaren.khotruyenvuive"));
		shadowOf(menu).clickMenuItem(R.id.actionFeedBack);
		assertEquals("com.google.android.gm", started().getComponent().getPackageName());
		shadowOf(menu).clickMenuItem(R.id.actionMoreApp);
		assertEquals("market://search?q=pub:Sample+Publisher", started().getDataString());
		// without Gmail on the device
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shadowOf(menu).clickMenuItem(R.id.actionFeedBack);
		assertEquals(menu.getString(R.string.needGmai), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backOpensTheExitDialogFromTheConfig() {
		menu.onBackPressed();
		Dialog out = ShadowDialog.getLatestDialog();
		// The title and description shown must be the ones from the config model, and Cancel only
		// hides the dialog.
		assertEquals("Kho Truyện Chữ", ((TextView) out.findViewById(R.id.tvAdTitle)).getText().toString());
		assertEquals("Đọc truyện chữ mỗi ngày, không cần mạng.",
				((TextView) out.findViewById(R.id.tvAdDes)).getText().toString());
		out.findViewById(R.id.btCancel).performClick();
		assertFalse(out.isShowing());
		assertFalse(menu.isFinishing());

		menu.onBackPressed();
		// Each back press opens a new dialog, so getLatestDialog is read again after every press.
		ShadowDialog.getLatestDialog().findViewById(R.id.btInstallAd).performClick();
		assertEquals("market://details?id=com.abcfree.khotruyenchu", started().getDataString());

		menu.onBackPressed();
		ShadowDialog.getLatestDialog().findViewById(R.id.btOut).performClick();
		assertTrue(menu.isFinishing());
	}
}
