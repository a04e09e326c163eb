/*
 * Robolectric tests that start the program on the sample library, play its first song and drive
 * the screens it opens with taps, swipes, menu items and dialog buttons. Each test checks the
 * drawn frames, the active effect, the views shown and the stored preferences. openPlayer saves an
 * effect index before playing. show builds each started screen from its intent and first tears
 * down the one held in shown, so one screen is alive at a time, and stopRendering ends the last
 * one after each test. The other helpers read frames, find pixels and buttons, fake gestures, and
 * play the image chooser and cropper round trip.
 */
package telvorix.visualplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static telvorix.visualplayer.MainScreenTest.menu;
import static telvorix.visualplayer.MainScreenTest.tap;
import static telvorix.visualplayer.TestHost.dialog;
import static telvorix.visualplayer.TestHost.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.MenuItemCompat;

import com.canhub.cropper.CropImageActivity;
import com.canhub.cropper.CropImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import models.Song;

import app.visualizer.effects.RadialBarsVisualizer;
import app.visualizer.effects.SmoothCircleEffect;
import app.visualizer.effects.VerticalGroundedBarsEffect;
import settings.BackgroundSettings;
import stubs.ShadowDisplaySurface;
import telvorix.visualplayer.activities.AdvertActivity;
import telvorix.visualplayer.activities.FullscreenActivity;
import telvorix.visualplayer.activities.ImageManagerActivity;
import telvorix.visualplayer.activities.PlayerActivity;
import telvorix.visualplayer.views.VisualizerSurfaceView;

/** The player screen with a song of the sample library playing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerScreenTest {
	/**
	 * Preference key of the saved effect index: openPlayer writes it before the player opens, and
	 * the slow-drag test reads it back to see that no switch was stored.
	 */
	static final String INDEX = "telvorix.visualplayer.KEY_VISUALIZER_INDEX";
	/**
	 * Controller of the one screen the tests currently hold; show replaces it and stopRendering
	 * clears it, null when no screen is held.
	 */
	private static ActivityController<? extends Activity> shown;

	/** The phone's start, then the first song played as a list row plays it: the player screen it opens. */
	static PlayerActivity openPlayer(int savedEffect) {
		Activity main = TestHost.start().get();
		// Written after the start, so that the player screen opened next begins with this effect,
		// as the tests with 1, 2 and 3 rely on.
		App.prefs.edit().putInt(INDEX, savedEffect).apply();
		App.playSong(main, App.getSongs().get(0));
		// playSong asks main to start the player; Robolectric only records that start, so its
		// intent is taken here and built by show.
		return show(shadowOf(main).getNextStartedActivity());
	}

	/** The screen of intent, started as the system starts it; the screen shown before it is closed. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T show(Intent intent) {
		// The previous screen goes through pause, stop and destroy in the system's order before
		// the next is built.
		if (shown != null) shown.pause().stop().destroy();
		try {
			// The class comes from the intent's component, so any screen the program starts by
			// explicit intent can be built; setup runs it through create, start and resume.
			shown = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent)
					.setup();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		// Posts made during setup are run before the caller looks at the screen.
		TestHost.idle();
		return (T) shown.get();
	}

	/**
	 * Opens a fresh instance of screen, which the tests use to see what a screen restores from
	 * preferences.
	 */
	static <T extends Activity> T show(Class<T> screen) {
		return show(new Intent(RuntimeEnvironment.getApplication(), screen));
	}

	@After
	public void stopRendering() {
		// A screen that is already destroyed is not driven through its lifecycle again; clearing
		// shown keeps the next test's show away from this test's controller.
		if (shown != null && !shown.get().isDestroyed()) shown.pause().stop().destroy();
		shown = null;
	}

	static ShadowDisplaySurface.Display display(SurfaceView view) {
		// The holder is the stub's Display, through which the tests read frames() and the last
		// frame, shown().
		return (ShadowDisplaySurface.Display) view.getHolder();
	}

	/** A frame with at least one pixel of this colour. */
	static boolean shows(Bitmap frame, int color) {
		// A null frame gives false instead of throwing, because the loop condition checks it
		// first; the match is exact ARGB, alpha included.
		for (int y = 0; frame != null && y < frame.getHeight(); y++)
			for (int x = 0; x < frame.getWidth(); x++)
				if (frame.getPixel(x, y) == color) return true;
		return false;
	}

	static boolean blank(Bitmap frame) {
		// Only a frame whose pixels all have alpha 0 counts as blank; any pixel with some alpha
		// counts as drawn, whatever its colour.
		for (int y = 0; y < frame.getHeight(); y++)
			for (int x = 0; x < frame.getWidth(); x++)
				if (Color.alpha(frame.getPixel(x, y)) != 0) return false;
		return true;
	}

	/** The same colour within what JPEG compression changes. */
	static boolean near(int color, int expected) {
		// Each channel may differ by up to 15 and alpha is ignored: red 0xF2 against 0xFF differs
		// by 13 and passes, 0xEF by 16 fails.
		return Math.abs(Color.red(color) - Color.red(expected)) < 16
				&& Math.abs(Color.green(color) - Color.green(expected)) < 16
				&& Math.abs(Color.blue(color) - Color.blue(expected)) < 16;
	}

	static Button button(ViewGroup group, String text) {
		// Only direct children are searched and the text must match exactly; a miss throws
		// AssertionError, so the test fails naming the text.
		for (int i = 0; i < group.getChildCount(); i++)
			if (group.getChildAt(i) instanceof Button && text.equals(((Button) group.getChildAt(i)).getText().toString()))
				return (Button) group.getChildAt(i);
		throw new AssertionError("no button " + text);
	}

	/** The colour picker's bars moved to hue at full saturation and value, then Done. */
	static void pickColour(AlertDialog picker, int hue) {
		((SeekBar) picker.findViewById(R.id.dialog_hsvpicker_hue)).setProgress(hue);
		((SeekBar) picker.findViewById(R.id.dialog_hsvpicker_saturation)).setProgress(100);
		((SeekBar) picker.findViewById(R.id.dialog_hsvpicker_value)).setProgress(100);
		// Done is the positive button; idling lets its result reach the screen before the caller
		// checks it.
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestHost.idle();
	}

	/** A finger drawn across the view from fromX to toX. */
	static void swipe(View view, float fromX, float toX) {
		// The three events share the down time t and come 20 ms apart at y 50, so they read as one
		// quick stroke.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 50, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, toX, 50, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 50, 0));
		// Work that the gesture posts, such as an effect switch, runs before the caller asserts.
		TestHost.idle();
	}

	/**
	 * What the user does once the program asked ImageManagerActivity for an image: picks a PNG of one colour in the
	 * image chooser, then presses crop in the cropper (or Back there when crop is false).
	 */
	static void pickAndCrop(Activity from, int color, boolean crop) throws Exception {
		// The manager is built from the intent that from just started, but not through show, so
		// shown keeps the screen that asked.
		ActivityController<ImageManagerActivity> manager = Robolectric.buildActivity(ImageManagerActivity.class,
				shadowOf(from).getNextStartedActivity()).setup();
		Intent chooser = shadowOf(manager.get()).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
		// A 300 by 300 PNG of one colour in the cache folder, returned as a file Uri as a chooser
		// would return it.
		File image = new File(from.getCacheDir(), "picked.png");
		Bitmap picked = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		picked.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(image)) {
			picked.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The result is delivered by hand; the manager answers by starting the cropper for a
		// result, which is read next.
		shadowOf(manager.get()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
		Intent cropRequest = shadowOf(manager.get()).getNextStartedActivityForResult().intent;
		ActivityController<CropImageActivity> cropper = Robolectric.buildActivity(CropImageActivity.class, cropRequest)
				.setup();
		CropImageView cropView = cropper.get().findViewById(com.canhub.cropper.R.id.cropImageView);
		// Crop or Back is pressed only once the crop view has an image rect, that is once the
		// picked image is in.
		waitFor(() -> cropView.getWholeImageRect() != null);
		if (crop) shadowOf(cropper.get()).clickMenuItem(com.canhub.cropper.R.id.crop_image_menu_crop);
		else cropper.get().getOnBackPressedDispatcher().onBackPressed();
		waitFor(() -> cropper.get().isFinishing());
		// The cropper's result code and data go back to the manager by hand, since the system does
		// not link the two activities here.
		shadowOf(manager.get()).receiveResult(cropRequest, shadowOf(cropper.get()).getResultCode(),
				shadowOf(cropper.get()).getResultIntent());
		TestHost.idle();
		assertTrue(manager.get().isFinishing());
	}

	@Test
	public void visualizerDrawsThePlayingMusicWithTheSavedEffect() {
		// Index 3 is saved, so the screen opens on SmoothCircleEffect.
		PlayerActivity player = openPlayer(3);
		VisualizerSurfaceView visualizer = player.findViewById(R.id.visualizer_surface);

		assertTrue(visualizer.renderer instanceof SmoothCircleEffect);
		ShadowDisplaySurface.Display display = display(visualizer);
		// More than two frames are awaited, so the frame checked was drawn while the song plays,
		// not only the first after setup.
		waitFor(() -> display.frames() > 2);
		assertFalse(blank(display.shown()));
		// getFft fills the array in Android's Visualizer layout, where bytes 0 and 1 hold the DC
		// and Nyquist parts, so the scan starts at byte 2 and needs a magnitude above 10 among the
		// next 70 bytes.
		byte[] fft = new byte[App.playerService.visualizer.getCaptureSize()];
		App.playerService.visualizer.getFft(fft);
		int loudest = 0;
		for (int i = 2; i < 72; i++) loudest = Math.max(loudest, Math.abs(fft[i]));
		assertTrue("the music's spectrum reaches the visualizer", loudest > 10);
	}

	@Test
	public void swipesSwitchTheEffectAndTheChoiceIsKept() {
		PlayerActivity player = openPlayer(0);
		VisualizerSurfaceView visualizer = player.findViewById(R.id.visualizer_surface);
		View catcher = player.findViewById(R.id.visualizer_scroll_catcher);
		int width = catcher.getWidth();
		Set<Class<?>> seen = new HashSet<>();
		Class<?> first = visualizer.renderer.getClass();
		// The renderer is recorded before each of six right-to-left swipes, which collects six
		// different effects; landing back on the first shows that the list wraps after six.
		for (int i = 0; i < 6; i++) {
			seen.add(visualizer.renderer.getClass());
			swipe(catcher, width - 10, 10);
		}
		assertEquals(6, seen.size());
		assertEquals(first, visualizer.renderer.getClass());

		// One left-to-right swipe from the first effect wraps backwards to
		// VerticalGroundedBarsEffect.
		swipe(catcher, 10, width - 10);
		assertEquals(VerticalGroundedBarsEffect.class, visualizer.renderer.getClass());
		// A fresh screen must restore that effect from preferences.
		player = show(PlayerActivity.class);
		visualizer = player.findViewById(R.id.visualizer_surface);
		assertEquals(VerticalGroundedBarsEffect.class, visualizer.renderer.getClass());

		catcher = player.findViewById(R.id.visualizer_scroll_catcher); // a parent takes a swipe over: a cancel, no lift
		long t = SystemClock.uptimeMillis();
		// A 100 px drag to the left ends in ACTION_CANCEL; after a second of looper time the
		// catcher is still long-clickable and scrollOffset is 0, so the cancel leaves the view
		// unscrolled.
		catcher.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, width / 2f, 50, 0));
		catcher.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, width / 2f - 100, 50, 0));
		catcher.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_CANCEL, width / 2f - 100, 50, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(catcher.isLongClickable());
		assertEquals(0, visualizer.scrollOffset, 0);
	}

	@Test
	public void coloursItemCyclesTheEffectsColours() {
		PlayerActivity player = openPlayer(1);
		// One tap moves the Circle effect's four stored colours to the places the next asserts
		// check.
		tap(player, R.id.colors);
		// Circle's colour settings in their order: main yellow, colour 1 magenta, colour 2 cyan, the centre colour
		assertEquals(0xFFFF00FF, App.prefs.getInt("Circle_KEY_COL_0", 0));
		assertEquals(Color.CYAN, App.prefs.getInt("Circle_KEY_COL_2", 0));
		assertEquals(player.getColor(R.color.visualizer_center_color), App.prefs.getInt("Circle_KEY_COL_1", 0));
		assertEquals(Color.YELLOW, App.prefs.getInt("Circle_KEY_COL_3", 0));
	}

	@Test
	public void toolbarTogglesChangeTheirIconAndStoredValue() {
		PlayerActivity player = openPlayer(0);
		// Each tap steps repeat 0, 1, 2 and back to 0; at 2 the icon is tinted DKGRAY.
		tap(player, R.id.ab_action_repeat);
		assertEquals(1, App.prefs.getInt("telvorix.visualplayer.KEY_PLAYER_REPEAT", 0));
		tap(player, R.id.ab_action_repeat);
		assertEquals(2, App.prefs.getInt("telvorix.visualplayer.KEY_PLAYER_REPEAT", 0));
		assertEquals(Color.DKGRAY, MenuItemCompat.getIconTintList(menu(player).findItem(R.id.ab_action_repeat)).getDefaultColor());
		tap(player, R.id.ab_action_repeat);
		assertEquals(0, App.prefs.getInt("telvorix.visualplayer.KEY_PLAYER_REPEAT", 0));

		// One tap turns random order from 0 to 1, with the same DKGRAY tint.
		tap(player, R.id.ab_action_random);
		assertEquals(1, App.prefs.getInt("telvorix.visualplayer.KEY_PLAYER_RANDOMORDER", 0));
		assertEquals(Color.DKGRAY, MenuItemCompat.getIconTintList(menu(player).findItem(R.id.ab_action_random)).getDefaultColor());

		Song song = App.getCurrentSong();
		// Two taps add the current song to the favourites, then take it out again.
		tap(player, R.id.favourite);
		assertTrue(App.getFavorites().contains(song));
		tap(player, R.id.favourite);
		assertFalse(App.getFavorites().contains(song));
	}

	@Test
	public void tapGoesFullscreenAndBackLeavesItBeforeClosing() {
		PlayerActivity player = openPlayer(0);
		// A tap on the visualizer hides the app bar and the controls; Back shows them again
		// without finishing the screen.
		player.findViewById(R.id.visualizer_scroll_catcher).performClick();
		assertEquals(View.GONE, player.findViewById(R.id.player_appbar).getVisibility());
		assertEquals(View.GONE, player.findViewById(R.id.player_controls).getVisibility());
		player.onBackPressed();
		assertEquals(View.VISIBLE, player.findViewById(R.id.player_appbar).getVisibility());
		assertFalse(player.isFinishing());

		// The fullscreen item hides main_rel_layout; the first Back leaves that mode and only the
		// second finishes.
		tap(player, R.id.fullscreen);
		assertEquals(View.GONE, player.findViewById(R.id.main_rel_layout).getVisibility());
		player.onBackPressed();
		player.onBackPressed();
		assertTrue(player.isFinishing());
	}

	@Test
	public void hintsShowUntilLearnedAndHelpShowsAllThree() {
		PlayerActivity player = openPlayer(0);
		TextView hint = player.findViewById(R.id.player_help_tv);
		// On first use the hint asks for a swipe, and a swipe hides it.
		assertEquals(View.VISIBLE, hint.getVisibility());
		assertEquals(player.getString(R.string.vizswipe_help), hint.getText().toString());
		View catcher = player.findViewById(R.id.visualizer_scroll_catcher);
		swipe(catcher, catcher.getWidth() - 10, 10);
		assertEquals(View.GONE, hint.getVisibility());

		// On reopening, the next hint is about the tap for fullscreen; after that tap and another
		// reopening, no hint is shown.
		player = show(PlayerActivity.class);
		hint = player.findViewById(R.id.player_help_tv);
		assertEquals(View.VISIBLE, hint.getVisibility());
		assertEquals(player.getString(R.string.vizswipe_fullscreen_help), hint.getText().toString());
		player.findViewById(R.id.visualizer_scroll_catcher).performClick();
		player = show(PlayerActivity.class);
		assertEquals(View.GONE, player.findViewById(R.id.player_help_tv).getVisibility());

		tap(player, R.id.help);
		// The help dialog's message holds all three hint texts.
		String help = ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
		for (int text : new int[]{R.string.vizswipe_help, R.string.vizswipe_fullscreen_help, R.string.vizswipe_general_help})
			assertTrue(help.contains(player.getString(text)));
	}

	@Test
	public void prefsItemOpensTheAdvertScreen() {
		PlayerActivity player = openPlayer(0);
		tap(player, R.id.prefs);
		// The prefs item starts AdvertActivity, which shows its placeholder.
		AdvertActivity advert = show(shadowOf(player).getNextStartedActivity());
		assertTrue(advert.findViewById(R.id.advert_placeholder).isShown());
	}

	@Test
	public void fullscreenScreenDrawsOnTheSavedBackgroundWithItsTutorial() {
		openPlayer(0);
		// The background is set after openPlayer, whose start resets the program's state; blue is
		// the colour, under mode 0.
		BackgroundSettings.setColor(Color.BLUE);
		BackgroundSettings.setMode(0);
		show(FullscreenActivity.class);
		// The first opening's dialog is dismissed with its neutral button; the second opening
		// shows the tutorial, which is closed with its positive button.
		dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		TestHost.idle();
		FullscreenActivity screen = show(FullscreenActivity.class);
		AlertDialog tutorial = dialog();
		assertTrue(tutorial.isShowing());
		tutorial.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestHost.idle();
		assertEquals(Color.BLUE, ((ColorDrawable) screen.findViewById(R.id.main_rel_view_2).getBackground()).getColor());
		VisualizerSurfaceView visualizer = screen.findViewById(R.id.visualizer_fullscreen);
		waitFor(() -> display(visualizer).frames() > 2);
		assertFalse(blank(display(visualizer).shown()));

		// A long press opens the dialog containing dialog_group.
		visualizer.performLongClick();
		assertNotNull(dialog().findViewById(R.id.dialog_group));
		show(FullscreenActivity.class);
		int tutorials = 0;
		// Across the three openings of the fullscreen screen, exactly two dialogs carry the
		// tutorial's message.
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			TextView message = shown.findViewById(android.R.id.message);
			if (message != null && message.getText().toString().startsWith("Press long")) tutorials++;
		}
		assertEquals(2, tutorials);
	}

	@Test
	public void aShortSlowDragSnapsBackToTheSameEffect() throws Exception {
		// Index 2 opens the screen on RadialBarsVisualizer.
		PlayerActivity player = openPlayer(2);
		VisualizerSurfaceView visualizer = player.findViewById(R.id.visualizer_surface);
		View catcher = player.findViewById(R.id.visualizer_scroll_catcher);
		long t = SystemClock.uptimeMillis();
		catcher.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 50, 0));
		// The thread sleeps as long as the event times span, so the clock and the events agree on
		// the 200 ms.
		Thread.sleep(200);
		// 50 px in 200 ms: slower than a fling and less than half the width
		catcher.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, 150, 50, 0));
		catcher.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 150, 50, 0));
		TestHost.idle();
		// The effect, the saved index and the swipe hint all stay as they were, since the drag did
		// not switch.
		assertEquals(RadialBarsVisualizer.class, visualizer.renderer.getClass());
		assertEquals(2, App.prefs.getInt(INDEX, -1));
		assertEquals(View.VISIBLE, player.findViewById(R.id.player_help_tv).getVisibility());
	}
}
