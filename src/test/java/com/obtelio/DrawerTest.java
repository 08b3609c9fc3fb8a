/*
 * Drives MainActivity through two starts in a fixed order. The first start must show a notice
 * whose R.id.btKnown click stores noShow in the mydata preferences, then fill both drawer lists,
 * and a row tap must close the start drawer. The second start then expects a dialog holding
 * R.id.btInstall, so the two starts cannot be split into separate tests. A second test walks the
 * options menu and the exit dialog that back opens.
 */
package com.obtelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvaren.khotruyenvuive.R;
import com.obtelio.model.MenuLeftModel;
import com.obtelio.model.MenuRightModel;
import com.obtelio.truyentranhpro.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class DrawerTest extends AppTestBase {

	@Test
	public void drawersListCategoriesAndGenresAfterTheFirstRunNoticeThenThePromotion() {
		MainActivity main = start(MainActivity.class, new Intent());
		Dialog notice = ShadowDialog.getLatestDialog();
		assertTrue(notice.isShowing());
		notice.findViewById(R.id.btKnown).performClick();
		// Mode 0 is Context.MODE_PRIVATE, and the flag must already be true straight after the
		// click.
		assertTrue(main.getSharedPreferences("mydata", 0).getBoolean("noShow", false));

		ListView left = (ListView) main.findViewById(R.id.lvML);
		ListView right = (ListView) main.findViewById(R.id.lvMR);
		// The left list has three rows. Position 3 of R.id.lvMR is checked by both its drawn label
		// and its model URL, so a label and its link must stay at the same position.
		assertEquals(3, left.getCount());
		assertEquals(SITE + "/danhsach/hoanthanh/", ((MenuLeftModel) left.getItemAtPosition(1)).getUrl());
		assertEquals("Tình cảm", ((TextView) row(right, 3).findViewById(R.id.tvMR)).getText().toString());
		assertEquals(SITE + "/theloai/tinhcam/", ((MenuRightModel) right.getItemAtPosition(3)).getUrl());
		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		drawer.openDrawer(GravityCompat.START);
		// Opening and closing the drawer are queued on the main looper. Idling it after the open
		// and after the click lets each finish before the next step or the isDrawerOpen check.
		shadowOf(Looper.getMainLooper()).idle();
		// A null view with position 0 and id 0 still reaches the list's item click listener.
		left.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(drawer.isDrawerOpen(GravityCompat.START));

		MainActivity again = start(MainActivity.class, new Intent());
		Dialog promotion = ShadowDialog.getLatestDialog();
		assertTrue(promotion.findViewById(R.id.btInstall) != null);
		promotion.findViewById(R.id.btInstall).performClick();
		assertEquals("market://details?id=com.abcfree.khotruyenchu", started().getDataString());
		// The install click must both launch the store intent and dismiss the promotion, yet leave
		// MainActivity running.
		assertFalse(promotion.isShowing());
		assertFalse(again.isFinishing());
	}

	@Test
	public void optionsMenuAndTheExitDialog() {
		MainActivity main = start(MainActivity.class, new Intent());
		// started() is read right after each clickMenuItem, so every check pairs one menu item
		// with the intent that item launched.
		shadowOf(main).clickMenuItem(R.id.actionRate);
		assertEquals("market://details?id=com.ixvaren.khotruyenvuive", started().getDataString());
		shadowOf(main).clickMenuItem(R.id.actionShare);
		assertEquals(Intent.ACTION_SEND, started().getAction());
		shadowOf(main).clickMenuItem(R.id.actionFeedBack);
		assertEquals("com.google.android.gm", started().getComponent().getPackageName());
		shadowOf(main).clickMenuItem(R.id.actionMoreApp);
		assertEquals("market://search?q=pub:Example+Studio", started().getDataString());

		// Back only opens the exit dialog. R.id.btCancel must leave the activity alive, and only
		// R.id.btOut on the next dialog finishes it.
		main.onBackPressed();
		Dialog out = ShadowDialog.getLatestDialog();
		out.findViewById(R.id.btCancel).performClick();
		assertFalse(main.isFinishing());
		main.onBackPressed();
		ShadowDialog.getLatestDialog().findViewById(R.id.btOut).performClick();
		assertTrue(main.isFinishing());
	}
}
