package com.obtelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.ixvaren.khotruyenvuive.R;
import com.obtelio.fragment.DownLoadFragment;
import com.obtelio.lib.model.ConnectModel;
import com.obtelio.olala.ConnectActivity;
import com.obtelio.olala.MenuCategoryActivity;
import com.obtelio.progress.MyDatabase;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTestBase {

	@Test
	public void configWithShowOpensTheMenuWithTheModel() throws Exception {
		ConnectActivity connect = start(ConnectActivity.class, new Intent());
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = started()) != null);
		assertEquals(MenuCategoryActivity.class.getName(), next[0].getComponent().getClassName());
		ConnectModel model = (ConnectModel) next[0].getSerializableExtra("model");
		assertEquals("Kho Truyện Chữ", model.getTitle());
		assertEquals("com.abcfree.khotruyenchu", model.getPackagename());
		assertTrue(connect.isFinishing());
	}

	@Test
	public void configWithoutShowOrNoConfigShowsFixingAndOpensDownloadsOffline() throws Exception {
		// Both cases run in one test: show false first, then the site down while the flag is still
		// false.
		site.config.put("show", false);
		expectFixing();
		site.down = true;
		expectFixing();
	}

	private void expectFixing() throws Exception {
		ConnectActivity connect = start(ConnectActivity.class, new Intent());
		Button btOff = (Button) connect.findViewById(R.id.btOff);
		// The status text is read only once btOff is shown, and it must be the fixing string by
		// then.
		waitFor(() -> shown(btOff));
		assertEquals(connect.getString(R.string.fixing),
				((TextView) connect.findViewById(R.id.tvConnect)).getText().toString());
		btOff.performClick();
		Intent down = started();
		assertEquals(DownLoadFragment.class.getName(), down.getComponent().getClassName());
		// checkOff must be true, the extra LibraryTest uses for its offline download screen.
		assertTrue(down.getBooleanExtra("checkOff", false));
	}

	@Test
	public void checkDatabaseMakesThePathRootFolder() {
		new MyDatabase(RuntimeEnvironment.getApplication()).checkDatabase();
		assertTrue(new File(root).isDirectory());
	}
}
