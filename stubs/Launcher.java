package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import telvorix.visualplayer.TestHost;
import telvorix.visualplayer.activities.MainActivity;

/**
 * Stands in for the phone's launcher: puts the WAV files of -Dmusic (default stubs/music) into the media store,
 * grants the permissions, creates PlayerService as the system does, starts MainActivity, waits for the library,
 * prints what the screen shows and saves it as target/launcher.png.
 * Run only on request: mvn -q test -Dtest=Launcher -Dmusic=DIR
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {
	@Test
	public void start() throws Exception {
		String music = System.getProperty("music");
		MainActivity activity = TestHost.start(music != null ? new File(music) : TestHost.music()).get();
		// the splash screen stays up for its first second
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		TestHost.idle();

		System.out.println("Screen: " + activity.getSupportActionBar().getTitle());
		for (String row : TestHost.rows(activity)) System.out.println("  " + row);

		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/launcher.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png);
	}
}
