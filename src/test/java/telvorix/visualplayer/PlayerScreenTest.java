package telvorix.visualplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import com.canhub.cropper.CropImageActivity;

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
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import app.visualizer.effects.SmoothCircleEffect;
import app.visualizer.effects.VerticalGroundedBarsEffect;
import stubs.ShadowDisplaySurface;
import telvorix.visualplayer.activities.AdvertActivity;
import telvorix.visualplayer.activities.EqualizerActivity;
import telvorix.visualplayer.activities.ImageManagerActivity;
import telvorix.visualplayer.activities.PlayerActivity;
import telvorix.visualplayer.views.VisualizerSurfaceView;

/** Issue 6: the player screen with a song of the sample library playing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerScreenTest {
	static final String INDEX = "telvorix.visualplayer.KEY_VISUALIZER_INDEX";
	private static ActivityController<? extends Activity> shown;

	/** The phone's start, then the first song played as a list row plays it: the player screen it opens. */
	static PlayerActivity openPlayer() {
		Activity main = TestHost.start().get();
		App.playSong(main, App.getSongs().get(0));
		return show(shadowOf(main).getNextStartedActivity());
	}

	static PlayerActivity show(Intent intent) {
		if (shown != null) shown.pause().stop().destroy();
		shown = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
		TestHost.idle();
		return (PlayerActivity) shown.get();
	}

	/** The player screen opened again from the running program. */
	static PlayerActivity reopen() {
		return show(new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class));
	}

	@After
	public void stopRendering() {
		if (shown != null && !shown.get().isDestroyed()) shown.pause().stop().destroy();
		shown = null;
	}

	static ShadowDisplaySurface.Display display(SurfaceView view) {
		return (ShadowDisplaySurface.Display) view.getHolder();
	}

	static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20_000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out");
			TestHost.idle();
		}
	}

	/** A frame with at least one pixel of this colour. */
	static boolean shows(Bitmap frame, int color) {
		for (int y = 0; y < frame.getHeight(); y++)
			for (int x = 0; x < frame.getWidth(); x++)
				if (frame.getPixel(x, y) == color) return true;
		return false;
	}

	static boolean blank(Bitmap frame) {
		for (int y = 0; y < frame.getHeight(); y++)
			for (int x = 0; x < frame.getWidth(); x++)
				if (Color.alpha(frame.getPixel(x, y)) != 0) return false;
		return true;
	}

	static void select(Activity activity, int itemId) {
		((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(itemId, 0);
		TestHost.idle();
	}

	static MenuItem item(Activity activity, int itemId) {
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(itemId);
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** A finger drawn across the view from fromX to toX. */
	static void swipe(View view, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 50, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, toX, 50, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 50, 0));
		TestHost.idle();
	}

	/**
	 * What the user does after the program asked ImageManagerActivity for a cropped image: picks a PNG of one
	 * colour in the image chooser, then presses crop in the cropper.
	 */
	static void pickAndCrop(Activity from, int color) throws Exception {
		ActivityController<ImageManagerActivity> manager = Robolectric.buildActivity(ImageManagerActivity.class,
				shadowOf(from).getNextStartedActivity()).setup();
		Intent chooser = shadowOf(manager.get()).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
		File image = new File(from.getCacheDir(), "picked.png");
		Bitmap picked = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		picked.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(image)) {
			picked.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(manager.get()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
		Intent cropRequest = shadowOf(manager.get()).getNextStartedActivityForResult().intent;
		ActivityController<CropImageActivity> crop = Robolectric.buildActivity(CropImageActivity.class, cropRequest).setup();
		com.canhub.cropper.CropImageView view = crop.get().findViewById(com.canhub.cropper.R.id.cropImageView);
		waitFor(() -> view.getWholeImageRect() != null);
		shadowOf(crop.get()).clickMenuItem(com.canhub.cropper.R.id.crop_image_menu_crop);
		waitFor(() -> crop.get().isFinishing());
		shadowOf(manager.get()).receiveResult(cropRequest, shadowOf(crop.get()).getResultCode(),
				shadowOf(crop.get()).getResultIntent());
		TestHost.idle();
		assertTrue(manager.get().isFinishing());
	}

	@Test
	public void visualizerDrawsThePlayingMusicWithTheSavedEffect() {
		Activity main = TestHost.start().get();
		App.prefs.edit().putInt(INDEX, 3).apply();
		App.playSong(main, App.getSongs().get(0));
		PlayerActivity player = show(shadowOf(main).getNextStartedActivity());
		VisualizerSurfaceView visualizer = player.findViewById(R.id.visualizer_surface);

		assertTrue(visualizer.renderer instanceof SmoothCircleEffect);
		assertTrue(App.playerService.isPlaying());
		ShadowDisplaySurface.Display display = display(visualizer);
		waitFor(() -> display.frames() > 2);
		assertFalse(blank(display.shown()));
		byte[] fft = new byte[App.playerService.visualizer.getCaptureSize()];
		App.playerService.visualizer.getFft(fft);
		int loudest = 0;
		for (int i = 2; i < 72; i++) loudest = Math.max(loudest, Math.abs(fft[i]));
		assertTrue("the music's spectrum reaches the visualizer", loudest > 10);
	}

	@Test
	public void swipesSwitchTheEffectAndTheChoiceIsKept() {
		PlayerActivity player = openPlayer();
		VisualizerSurfaceView visualizer = player.findViewById(R.id.visualizer_surface);
		View catcher = player.findViewById(R.id.visualizer_scroll_catcher);
		int width = catcher.getWidth();
		Set<Class<?>> seen = new HashSet<>();
		Class<?> first = visualizer.renderer.getClass();
		for (int i = 0; i < 6; i++) {
			seen.add(visualizer.renderer.getClass());
			swipe(catcher, width - 10, 10);
		}
		assertEquals(6, seen.size());
		assertEquals(first, visualizer.renderer.getClass());

		swipe(catcher, 10, width - 10);
		assertEquals(VerticalGroundedBarsEffect.class, visualizer.renderer.getClass());
		assertEquals(5, App.prefs.getInt(INDEX, -1));
		visualizer = reopen().findViewById(R.id.visualizer_surface);
		assertEquals(VerticalGroundedBarsEffect.class, visualizer.renderer.getClass());
	}
}
