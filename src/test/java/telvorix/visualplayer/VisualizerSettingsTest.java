/*
 * Drives the effect settings dialog that a long press on PlayerActivity's visualizer opens, using
 * PlayerScreenTest's helpers. Each test opens the player on an effect by index, edits the dialog's
 * views (found by their position ids), then closes the dialog with Done or Cancel. It checks the
 * result in App.prefs and in the pixels the visualizer surface shows. Done saves the edits and
 * Cancel drops them, while Back To Defaults writes the defaults to prefs at once.
 */
package telvorix.visualplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static telvorix.visualplayer.PlayerScreenTest.button;
import static telvorix.visualplayer.PlayerScreenTest.display;
import static telvorix.visualplayer.PlayerScreenTest.openPlayer;
import static telvorix.visualplayer.PlayerScreenTest.pickAndCrop;
import static telvorix.visualplayer.PlayerScreenTest.pickColour;
import static telvorix.visualplayer.PlayerScreenTest.shows;
import static telvorix.visualplayer.TestHost.dialog;
import static telvorix.visualplayer.TestHost.waitFor;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import telvorix.visualplayer.activities.PlayerActivity;
import telvorix.visualplayer.views.VisualizerSurfaceView;

/** The effect's settings dialog, opened by a long press on the visualizer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VisualizerSettingsTest {

	/**
	 * Runs after every test, failed ones too, and stops the rendering that openPlayer starts by
	 * calling PlayerScreenTest's own teardown on a new instance.
	 */
	@After
	public void stopRendering() {
		new PlayerScreenTest().stopRendering();
	}

	/**
	 * Returns the dialog's container. This relies on dialog() giving the dialog the long press
	 * just opened, so call it before any other dialog, such as the colour picker, is shown.
	 */
	private static ViewGroup openSettings(PlayerActivity player) {
		player.findViewById(R.id.visualizer_scroll_catcher).performLongClick();
		return dialog().findViewById(R.id.dialog_group);
	}

	/**
	 * The slider keeps the value times 100: progress 500 is saved as sensitivity 5f, and the
	 * default 1f reads back as progress 100.
	 */
	@Test
	public void slidersCheckboxesAndColoursAreSavedOnDoneAndDefaultsRestoreThem() {
		PlayerActivity player = openPlayer(0);
		ViewGroup group = openSettings(player);
		AlertDialog settings = dialog();
		// ArcBars: the settings' views carry their position as id (0 sensitivity, 4 hue gradient)
		((SeekBar) group.findViewById(0)).setProgress(500);
		((CheckBox) group.findViewById(4)).setChecked(false);
		button(group, "Set Fill Color").performClick();
		// Hue 120 is pure green, which the saved Color.GREEN below confirms.
		pickColour(dialog(), 120);
		settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Saving follows Done, so the prefs are read only once the dialog has closed.
		waitFor(() -> !settings.isShowing());

		assertEquals(5f, App.prefs.getFloat("ArcBars_KEY_SENSITIVITY", 0), 0.001f);
		assertFalse(App.prefs.getBoolean("ArcBars_KEY_FILL_TYPE_BOOL", true));
		assertEquals(Color.GREEN, App.prefs.getInt("ArcBars_KEY_FILL_COLOR", 0));
		VisualizerSurfaceView visualizer = player.findViewById(R.id.visualizer_surface);
		// Polls because the surface shows the new colour some time after the prefs change.
		waitFor(() -> shows(display(visualizer).shown(), Color.GREEN));

		group = openSettings(player);
		assertEquals(500, ((SeekBar) group.findViewById(0)).getProgress());
		// Defaults are written at the click, before any Done: sensitivity 1f, hue gradient on,
		// fill yellow.
		button(group, "Back To Defaults").performClick();
		assertEquals(1f, App.prefs.getFloat("ArcBars_KEY_SENSITIVITY", 0), 0.001f);
		assertTrue(App.prefs.getBoolean("ArcBars_KEY_FILL_TYPE_BOOL", false));
		assertEquals(Color.YELLOW, App.prefs.getInt("ArcBars_KEY_FILL_COLOR", 0));
	}

	@Test
	public void customLogoIsCroppedRoundAndShownByTheEffect() throws Exception {
		PlayerActivity player = openPlayer(1);
		ViewGroup group = openSettings(player);
		AlertDialog settings = dialog();
		button(group, "Pick Custom Logo").performClick();
		// The picked blue image is cropped round, so the saved logo has transparent corners and a
		// blue centre.
		pickAndCrop(player, Color.BLUE, true);
		// Circle: position 7 is Show Custom Logo, ticked by the new logo
		assertTrue(((CheckBox) group.findViewById(7)).isChecked());
		settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		Bitmap logo = BitmapFactory.decodeFile(new File(player.getFilesDir(), "Circle_customlogo.png").getPath());
		assertEquals(Color.TRANSPARENT, logo.getPixel(0, 0));
		assertEquals(Color.BLUE, logo.getPixel(logo.getWidth() / 2, logo.getHeight() / 2));
		VisualizerSurfaceView visualizer = player.findViewById(R.id.visualizer_surface);
		waitFor(() -> shows(display(visualizer).shown(), Color.BLUE));
	}

	@Test
	public void doneWithoutChangesKeepsTheValuesAndCancelDropsTheEdits() {
		PlayerActivity player = openPlayer(0);
		for (int i = 0; i < 2; i++) {
			openSettings(player);
			dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			TestHost.idle();
		}
		// Two Done presses without edits must keep the damping at 0.66, so the value survives the
		// trip through the dialog's views unchanged.
		assertEquals(0.66f, App.prefs.getFloat("ArcBars_DAMPING", 0), 0.001f);

		ViewGroup group = openSettings(player);
		AlertDialog settings = dialog();
		((SeekBar) group.findViewById(0)).setProgress(500);
		button(group, "Set Fill Color").performClick();
		pickColour(dialog(), 120);
		settings.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestHost.idle();
		group = openSettings(player);
		// Progress 100 is the default sensitivity 1f, so the Cancelled 500 was not kept.
		assertEquals(100, ((SeekBar) group.findViewById(0)).getProgress());
		// This Done saves whatever the dialog now holds, so reading yellow afterwards shows the
		// green picked before Cancel was dropped.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestHost.idle();
		assertEquals(Color.YELLOW, App.prefs.getInt("ArcBars_KEY_FILL_COLOR", 0));
	}
}
