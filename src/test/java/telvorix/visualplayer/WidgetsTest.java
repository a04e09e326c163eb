/*
 * Creates both home-screen widgets through Robolectric's widget manager and taps their buttons.
 * press hands each intent a button starts straight to the running PlayerService. The test then
 * checks the player's play state, the current song, the widgets' text and the play/pause icon. The
 * library load is held back first, so a play press made before the library is ready can be seen to
 * wait for it.
 */
package telvorix.visualplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import models.Song;
import telvorix.visualplayer.activities.PlayerActivity;
import telvorix.visualplayer.widgets.PlayerControlsWidget;
import telvorix.visualplayer.widgets.PlayerControlsWidgetLarge;

/** The two home-screen widgets. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void theWidgetsShowTheSongAndTheirButtonsDriveTheService() {
		TestHost.install(TestHost.music());
		App.prefs.edit().putInt("telvorix.visualplayer.KEY_PLAYER_RANDOMORDER", 1).commit();
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		// getViewFor gives the widget's inflated RemoteViews, which the service's updates change
		// in place.
		View small = shadowOf(manager).getViewFor(shadowOf(manager).createWidget(PlayerControlsWidget.class, R.layout.widget_player_controls));
		View large = shadowOf(manager).getViewFor(shadowOf(manager).createWidget(PlayerControlsWidgetLarge.class, R.layout.widget_player_large));
		// The library stays unloaded until waitForLibrary, so App.isReady is still false when play
		// is pressed.
		TestHost.holdLoads();
		TestHost.startService();

		press(large, R.id.widgetPlayButton);
		assertFalse(App.isReady);
		// Play is not started before the library exists, only after it loads.
		assertFalse(PlaybackTest.player().getPlayWhenReady());
		TestHost.waitForLibrary();
		assertTrue(PlaybackTest.player().getPlayWhenReady());
		Song song = App.getCurrentSong();
		assertEquals(song.title, MainMenusTest.text(small, R.id.widgetText1));
		assertEquals(song.title, MainMenusTest.text(large, R.id.widgetText1));
		assertEquals(song.artist.name, MainMenusTest.text(large, R.id.widgetText2));

		// The queue follows the library's order, so Next goes to the following song and wraps at
		// the end: with 3 songs and the current one at index 2, the next is index 0.
		App.setOriginalQueue(new ArrayList<>(App.getSongs()));
		press(small, R.id.widgetNextButton);
		Song next = App.getSongs().get((App.getSongs().indexOf(song) + 1) % App.getSongs().size());
		assertEquals(next, App.getCurrentSong());
		assertEquals(next.title, MainMenusTest.text(small, R.id.widgetText1));
		// The pause icon is checked only once the player actually plays.
		PlaybackTest.waitUntil(App.playerService::isPlaying);
		assertEquals(R.drawable.f_pause_32dp, icon(small));
		press(large, R.id.widgetPrevButton);
		assertEquals(song, App.getCurrentSong());
		assertEquals(song.title, MainMenusTest.text(large, R.id.widgetText1));
		PlaybackTest.waitUntil(App.playerService::isPlaying);
		assertEquals(R.drawable.f_pause_32dp, icon(large));
		// Play pressed while playing pauses, and the icon turns back to play.
		press(small, R.id.widgetPlayButton);
		assertFalse(App.playerService.isPlaying());
		assertEquals(R.drawable.f_play_32dp, icon(small));

		small.findViewById(R.id.widgetText1).performClick();
		assertEquals(PlayerActivity.class.getName(), PlaybackTest.nextActivity().getComponent().getClassName());
	}

	/** The drawable that the widget's play/pause button shows. */
	static int icon(View widget) {
		// getCreatedFromResId gives the resource the drawable came from, so it can be compared
		// with R.drawable ids.
		return shadowOf(((ImageView) widget.findViewById(R.id.widgetPlayButton)).getDrawable()).getCreatedFromResId();
	}

	/** A tap on a widget's button: the service gets the intent the button's PendingIntent starts. */
	void press(View widget, int button) {
		// Drains intents that are already queued, as each call pops one, so the intent read below
		// is the one this press started.
		while (shadowOf(app).getNextStartedService() != null) {}
		widget.findViewById(button).performClick();
		Intent intent = shadowOf(app).getNextStartedService();
		// Robolectric only records started services, so the intent is delivered to the service by
		// hand.
		App.playerService.onStartCommand(intent, 0, 2);
	}
}
