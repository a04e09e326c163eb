/*
 * Drives the player's background menu under Robolectric with native graphics, so decoded bitmaps
 * carry real pixels. The tests cover a picked colour, an image cropped for each orientation, and a
 * cancelled crop. Screen flows and helpers come from PlayerScreenTest, MainScreenTest and
 * TestHost, and each test ends by stopping the renderer.
 */
package telvorix.visualplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static telvorix.visualplayer.PlayerScreenTest.near;
import static telvorix.visualplayer.PlayerScreenTest.openPlayer;
import static telvorix.visualplayer.PlayerScreenTest.pickAndCrop;
import static telvorix.visualplayer.PlayerScreenTest.pickColour;
import static telvorix.visualplayer.MainScreenTest.tap;
import static telvorix.visualplayer.TestHost.dialog;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import telvorix.visualplayer.activities.PlayerActivity;

/** The player's background, a colour or an image per orientation. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundTest {

	@After
	public void stopRendering() {
		// A fresh PlayerScreenTest is made only to reuse its teardown.
		new PlayerScreenTest().stopRendering();
	}

	/** The background menu's choice at position, as the user taps it. */
	private static void chooseBackground(PlayerActivity player, int position) {
		tap(player, R.id.background_picker);
		// performItemClick with a null view still fires the list's listener for that position.
		// Idling then runs whatever the click posted.
		dialog().getListView().performItemClick(null, position, position);
		TestHost.idle();
	}

	private static Bitmap image(PlayerActivity player) {
		// A picked image is the view's drawable, while a solid colour is its background, so the
		// tests read the two apart.
		return ((BitmapDrawable) ((ImageView) player.findViewById(R.id.main_rel_view_2)).getDrawable()).getBitmap();
	}

	@Test
	public void solidColourFromThePicker() {
		PlayerActivity player = openPlayer(0);
		chooseBackground(player, 0);
		// The assertion expects hue 240 to give Color.BLUE, the HSV colour with that hue at full
		// saturation and value.
		pickColour(dialog(), 240);
		ImageView background = player.findViewById(R.id.main_rel_view_2);
		assertEquals(Color.BLUE, ((ColorDrawable) background.getBackground()).getColor());
		// After a colour pick the view holds no image drawable.
		assertNull(background.getDrawable());
	}

	@Test
	public void portraitAndLandscapeImagesAreCroppedToTheScreenAndShownInTheirOrientation() throws Exception {
		PlayerActivity player = openPlayer(0);
		Point screen = new Point();
		player.getWindowManager().getDefaultDisplay().getSize(screen);
		chooseBackground(player, 1);
		// true completes the crop. The same flow at menu position 2 sets the landscape image.
		pickAndCrop(player, Color.RED, true);
		chooseBackground(player, 2);
		pickAndCrop(player, Color.GREEN, true);

		Bitmap portrait = image(player);
		assertTrue(near(portrait.getPixel(1, 1), Color.RED));
		// The crop follows the screen's shape. Example: a 480x800 screen gives 0.6, with 0.02
		// allowed for rounding.
		assertEquals((float) screen.x / screen.y, (float) portrait.getWidth() / portrait.getHeight(), 0.02f);
		// A new PlayerActivity started after the switch to landscape shows the landscape image,
		// whose ratio is the portrait one inverted.
		RuntimeEnvironment.setQualifiers("+land");
		Bitmap landscape = image(PlayerScreenTest.show(PlayerActivity.class));
		assertTrue(near(landscape.getPixel(1, 1), Color.GREEN));
		assertEquals((float) screen.y / screen.x, (float) landscape.getWidth() / landscape.getHeight(), 0.02f);
	}

	@Test
	public void aCancelledCropKeepsTheBackgroundAndSaysSo() throws Exception {
		PlayerActivity player = openPlayer(0);
		chooseBackground(player, 1);
		pickAndCrop(player, Color.RED, false);
		assertEquals("Couldn't load new background.", ShadowToast.getTextOfLatestToast());
		// No image was set before the cancelled crop, so the view still has no drawable.
		assertNull(((ImageView) player.findViewById(R.id.main_rel_view_2)).getDrawable());
	}
}
