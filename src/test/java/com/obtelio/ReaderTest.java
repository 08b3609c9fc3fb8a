package com.obtelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.ixvaren.khotruyenvuive.R;
import com.obtelio.truyentranhpro.DLImageActivity;
import com.obtelio.truyentranhpro.ImageActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;

public class ReaderTest extends AppTestBase {

	@Test
	public void onlineReaderRetriesThenPagesTheChapterWithACounter() throws Exception {
		site.down = true;
		ImageActivity reader = start(ImageActivity.class,
				new Intent().putExtra("url", SITE + "/chap/tham-tu-lung-danh/2/"));
		waitFor(() -> shown(reader.findViewById(R.id.layoutLoadAgain)));
		site.down = false;
		ViewPager pager = (ViewPager) reader.findViewById(R.id.pagerImage);
		PausedExecutorService tasks = holdTasks();
		reader.findViewById(R.id.btLoadAgain).performClick();
		runHeld(tasks, () -> pager.getAdapter().getCount());
		TextView counter = (TextView) reader.findViewById(R.id.tvNumImage);
		waitFor(() -> pager.getAdapter().getCount() == 3);
		assertEquals("1/3", counter.getText().toString());
		// Item 2 is the third page, so the counter reads 3/3. The third image, 2.png, must then be
		// requested from the site.
		pager.setCurrentItem(2);
		assertEquals("3/3", counter.getText().toString());
		waitFor(() -> site.requests.contains("m.blogtruyen.com/anh/tham-tu-lung-danh/2/2.png"));
	}

	@Test
	public void offlineReaderPagesADownloadedChapter() throws Exception {
		download(site.comic("chuyen-tinh-mua-he"));
		String path = null;
		// download(...) leaves one chapter folder beside data.db, and the last folder found is
		// taken with a trailing slash added.
		for (File f : new File(root).listFiles()) {
			if (f.isDirectory()) {
				path = f.getPath() + "/";
			}
		}
		DLImageActivity reader = start(DLImageActivity.class, new Intent().putExtra("path", path));
		ViewPager pager = (ViewPager) reader.findViewById(R.id.pagerImage);
		TextView counter = (TextView) reader.findViewById(R.id.tvNumImage);
		waitFor(() -> pager.getAdapter() != null);
		// This chapter holds two pages, the second stored as 1.jpg, so the counter goes from 1/2
		// to 2/2.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals("1/2", counter.getText().toString());
		pager.setCurrentItem(1);
		assertEquals("2/2", counter.getText().toString());
		assertTrue(new File(path, "1.jpg").exists());
	}
}
