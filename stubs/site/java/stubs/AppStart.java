/*
 * The app's start, with Robolectric as the Android host: the site stand-in comes up, the launcher
 * ConnectActivity runs its start-up check, and the screen it opens is started with the intent it
 * sent. Prints what that screen shows and saves target/screenshots/start.png.
 * Run: mvn -q test -Dtest=AppStart (README).
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.obtelio.alalal.model.MenuCateModel;
import com.obtelio.olala.ConnectActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

	@Test
	public void start() throws Exception {
		try (ComicSite site = new ComicSite()) {
			Activity connect = Robolectric.buildActivity(ConnectActivity.class).setup().get();
			Intent next = null;
			for (int i = 0; i < 200 && (next = shadowOf(connect).getNextStartedActivity()) == null; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
			}
			if (next == null) {
				System.out.println("Start-up check: " + ((TextView) connect.findViewById(
						com.ixvaren.khotruyenvuive.R.id.tvConnect)).getText());
				return;
			}
			ActionBarActivity screen = Robolectric
					.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(ActionBarActivity.class), next).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("Screen: " + screen.getClass().getSimpleName() + " - "
					+ screen.getSupportActionBar().getTitle());
			AdapterView<?> grid = (AdapterView<?>) screen.findViewById(com.ixvaren.khotruyenvuive.R.id.gvMain);
			for (int i = 0; i < grid.getCount(); i++) {
				System.out.println("  " + i + ". " + ((MenuCateModel) grid.getItemAtPosition(i)).getTitle());
			}
			View decor = screen.getWindow().getDecorView();
			Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bmp));
			File out = new File("target/screenshots/start.png");
			out.getParentFile().mkdirs();
			try (FileOutputStream os = new FileOutputStream(out)) {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
			}
			System.out.println("Screenshot: " + out.getAbsolutePath());
		}
	}
}
