/*
 * Exercises the player service, the player screen and the main screen's mini player against sample
 * WAV files. The service's Player is read from its private exoPlayer field by reflection.
 * playFromAlbum and queueAll set up each test: they install a music folder, store the sequential
 * or random order preference, and start playback from the UI or from the service. Playback runs on
 * the player's own thread, so idleFor and waitUntil advance the main looper in small steps, sleep
 * briefly in real time, and poll state rather than assert at once.
 */
package telvorix.visualplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.Player;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import models.Album;
import models.Song;
import telvorix.visualplayer.activities.AlbumActivity;
import telvorix.visualplayer.activities.MainActivity;
import telvorix.visualplayer.activities.PlayerActivity;
import telvorix.visualplayer.services.PlayerService;

/** The player service and the mini player, on the sample WAV library. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * Holds the WAV files that previousRewindsAtFiveSecondsAndOneSongRepeats writes; JUnit deletes
	 * the folder after each test.
	 */
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * main, albumScreen and album are set only by playFromAlbum and stay null in tests that do not
	 * call it.
	 */
	MainActivity main;
	AlbumActivity albumScreen;
	Album album;

	@Test
	public void tappingASongOfAnAlbumPlaysIt() {
		playFromAlbum(1, false);
		Song song = album.songs.get(1);

		assertEquals(song, App.getCurrentSong());
		// The player gets the song's MediaStore content URI, built from its id, rather than a file
		// path.
		assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.id),
				player().getCurrentMediaItem().localConfiguration.uri);
		assertTrue(player().getPlayWhenReady());
		// Starting a song stores its id in the preferences; the -1 default makes a missing key
		// fail.
		assertEquals(song.id, App.prefs.getLong("telvorix.visualplayer.KEY_PLAYER_SONGID", -1));
		TextView playing = row(albumScreen.findViewById(R.id.album_list), 1).findViewById(R.id.song_title);
		TextView other = row(albumScreen.findViewById(R.id.album_list), 0).findViewById(R.id.song_title);
		// Only the playing song's row is coloured title_playing.
		assertEquals(albumScreen.getColor(R.color.title_playing), playing.getCurrentTextColor());
		assertNotEquals(albumScreen.getColor(R.color.title_playing), other.getCurrentTextColor());
	}

	// Sequential order: next wraps from the last song to the first, previous from the first to the last
	@Test
	public void playPauseNextAndPreviousOnThePlayerScreen() {
		PlayerActivity screen = playFromAlbum(1, true);
		// The service starts asynchronously, so the test waits until song 1 is really playing
		// before pressing any control.
		waitUntil(() -> album.songs.get(1).equals(App.getCurrentSong()) && App.playerService.isPlaying());

		// The same play button pauses and resumes.
		screen.findViewById(R.id.playercontrols_play).performClick();
		assertFalse(App.playerService.isPlaying());
		screen.findViewById(R.id.playercontrols_play).performClick();
		assertTrue(App.playerService.isPlaying());
		screen.findViewById(R.id.playercontrols_next).performClick();
		assertEquals(album.songs.get(0), App.getCurrentSong());
		screen.findViewById(R.id.playercontrols_prev).performClick();
		assertEquals(album.songs.get(1), App.getCurrentSong());
		waitUntil(() -> album.songs.get(1).equals(App.getCurrentSong()) && App.playerService.isPlaying());
	}

	@Test
	public void theNextSongPlaysWhenOneEnds() {
		playFromAlbum(0, true);

		// Starting at song 0, the test waits for that sample song to end and for the service to
		// move on by itself. The player's media id is the song id as a string.
		waitUntil(() -> album.songs.get(1).equals(App.getCurrentSong()) && App.playerService.isPlaying());
		assertEquals(String.valueOf(album.songs.get(1).id), player().getCurrentMediaItem().mediaId);
	}

	@Test
	public void pausingSavesThePositionAndPlayingResumesThere() {
		PlayerActivity screen = playFromAlbum(0, true);
		// Waits until playback has passed 0, so the saved position is not trivially zero.
		waitUntil(() -> App.playerService.getPosition() > 0);
		screen.findViewById(R.id.playercontrols_play).performClick();
		Song song = App.getCurrentSong();
		long position = App.playerService.getPosition();

		// Pausing stores the position and duration as ints; the -1 defaults make missing keys
		// fail.
		assertEquals(position, App.prefs.getInt("telvorix.visualplayer.KEY_PLAYER_POSITION", -1));
		assertEquals(App.playerService.getDuration(), App.prefs.getInt("telvorix.visualplayer.KEY_PLAYER_DURATION", -1));
		screen.findViewById(R.id.playercontrols_play).performClick();
		assertTrue(App.playerService.isPlaying());
		assertEquals(song, App.getCurrentSong());
		// Playing again resumes the same song at exactly the saved position.
		assertEquals(position, App.playerService.getPosition());
	}

	@Test
	public void losingAudioFocusPauses() {
		playFromAlbum(0, false);
		waitUntil(() -> App.playerService.isPlaying());
		AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);

		// The listener registered with the system's audio focus request is called directly with a
		// permanent loss, as the system would call it.
		shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertFalse(App.playerService.isPlaying());
	}

	@Test
	public void theMiniPlayerOnTheMainScreenFollowsAndControlsTheService() {
		playFromAlbum(0, true);
		View play = main.findViewById(R.id.playercontrols_play);
		// Pausing and rewinding give the mini player a known state: start of the song, not
		// playing.
		App.playerService.pause();
		TestHost.idle();
		App.playerService.seekTo(0);
		Song song = App.getCurrentSong();
		// The album has two songs, so 1 minus the current song's index picks the other one: index
		// 0 gives 1, index 1 gives 0.
		Song other = album.songs.get(1 - album.songs.indexOf(song));
		waitUntil(() -> player().getPlaybackState() == Player.STATE_READY);
		// Once the player is ready, 300 ms of looper time let the mini player refresh its title,
		// end time and seek bar.
		idleFor(300);

		assertEquals(song.title, text(R.id.playercontrols_songtitle));
		assertEquals(new models.Duration(App.playerService.getDuration()).text, text(R.id.playercontrols_endtime));
		SeekBar seekBar = main.findViewById(R.id.playercontrols_seekbar);
		assertEquals(App.playerService.getDuration(), seekBar.getMax());
		// A drag to half the bar's width seeks the service, so the progress then equals the
		// service position exactly.
		drag(seekBar, 0.5f);
		assertTrue(seekBar.getProgress() > 0);
		assertEquals(seekBar.getProgress(), App.playerService.getPosition());
		idleFor(300);
		// After the next refresh, the start time label shows the position dragged to.
		assertEquals(new models.Duration(seekBar.getProgress()).text, text(R.id.playercontrols_starttime));
		play.performClick();
		assertTrue(App.playerService.isPlaying());
		main.findViewById(R.id.playercontrols_next).performClick();
		assertEquals(other, App.getCurrentSong());
		main.findViewById(R.id.playercontrols_prev).performClick();
		assertEquals(song, App.getCurrentSong());
		// Tapping the song title opens the full player screen.
		main.findViewById(R.id.playercontrols_songtitle).performClick();
		assertEquals(PlayerActivity.class.getName(), nextActivity().getComponent().getClassName());
	}

	@Test
	public void aClosedScreensMiniPlayerStopsFollowingTheService() {
		ActivityController<MainActivity> screen = TestHost.start();
		TextView title = screen.get().findViewById(R.id.playercontrols_songtitle);
		String shown = title.getText().toString();
		// After the screen is destroyed, a change of current song must not reach its title view,
		// which keeps the text it showed before.
		screen.pause().stop().destroy();
		App.setCurrentIndex(App.getCurrentIndex() == 0 ? 1 : 0);
		idleFor(500);
		assertEquals(shown, title.getText().toString());
	}

	// One press toggles, two play the next song, three the previous (songs in sequential order)
	@Test
	public void aHeadsetButtonTogglesOrSkips() {
		// Song 1 is loaded, paused and made ready, so a toggle press plays it at once.
		PlayerService service = queueAll(TestHost.music(), true);
		App.setCurrentIndex(1);
		service.playSelectedSong();
		service.pause();
		waitUntil(() -> player().getPlaybackState() == Player.STATE_READY);

		// The presses go: 1 plays, 1 pauses, after the rewind 1 plays again, then 2 move from song
		// 1 to song 2.
		headset(1);
		assertTrue(service.isPlaying());
		headset(1);
		assertFalse(service.isPlaying());
		service.seekTo(0);
		headset(1);
		headset(2);
		assertEquals(App.getSongs().get(2), App.getCurrentSong());
		waitUntil(service::isPlaying);
		int playing = App.getSongs().indexOf(App.getCurrentSong());
		// Three presses go back one song. Adding 3 modulo 4 steps back one with wrap in the
		// four-song library, e.g. song 2 gives song 1. The song has only just started, so previous
		// does not merely rewind.
		headset(3);
		assertEquals(App.getSongs().get((playing + 3) % 4), App.getCurrentSong());
	}

	// Random order: picks draw from the songs not played yet; previous walks back through the history
	@Test
	public void randomOrderPlaysEachSongOnceAndPreviousWalksBack() {
		PlayerService service = queueAll(TestHost.music(), false);

		List<Song> played = new ArrayList<>();
		for (int i = 0; i < App.getSongs().size(); i++) {
			// In random order each playNext picks a song not yet played, so after as many calls as
			// there are songs, each song has come exactly once.
			service.playNext();
			played.add(App.getCurrentSong());
		}
		assertEquals(App.getSongs().size(), new HashSet<>(played).size());
		// Walking back starts at the second-last pick, because the last pick is the current song.
		for (int i = played.size() - 2; i >= 0; i--) {
			service.playPrevious();
			assertEquals(played.get(i), App.getCurrentSong());
		}
	}

	// Previous rewinds a song that has played 5 s or more, else it goes back a song; a queue of one song repeats
	@Test
	public void previousRewindsAtFiveSecondsAndOneSongRepeats() throws Exception {
		File music = folder.newFolder();
		// Two 6-second files allow seeks past 5 s and close to the end.
		writeWav(new File(music, "a.wav"), 6);
		writeWav(new File(music, "b.wav"), 6);
		PlayerService service = queueAll(music, true);
		App.setCurrentIndex(1);
		service.playSelectedSong();
		waitUntil(service::isPlaying);
		service.pause();

		// At 5.5 s previous only rewinds song 1 to 0. At 4 s it moves back to song 0.
		service.seekTo(5500);
		service.playPrevious();
		assertEquals(App.getSongs().get(1), App.getCurrentSong());
		assertEquals(0, service.getPosition());
		service.seekTo(4000);
		service.playPrevious();
		assertEquals(App.getSongs().get(0), App.getCurrentSong());

		// With only song 0 queued, a seek to 5.9 s of a 6 s song ends it within 0.1 s. The
		// one-song queue repeats it, so the position drops below 5 s while the same song plays.
		App.setOriginalQueue(new ArrayList<>(App.getSongs().subList(0, 1)));
		service.seekTo(5900);
		waitUntil(() -> service.getPosition() < 5000 && service.isPlaying());
		assertEquals(App.getSongs().get(0), App.getCurrentSong());
	}

	/** The service started on the songs of music, all of them queued, in sequential or random order. */
	static PlayerService queueAll(File music, boolean sequential) {
		TestHost.install(music);
		// commit writes the order synchronously, so the value is in place before the service
		// starts.
		App.prefs.edit().putInt("telvorix.visualplayer.KEY_PLAYER_RANDOMORDER", sequential ? 1 : 0).commit();
		PlayerService service = TestHost.startService();
		TestHost.waitForLibrary();
		// Queued after waitForLibrary, so App.getSongs() holds the scanned songs.
		App.setOriginalQueue(new ArrayList<>(App.getSongs()));
		return service;
	}

	/** Opens the first album of the album grid and taps its song at row: the player screen opens to play it. */
	PlayerActivity playFromAlbum(int row, boolean sequential) {
		TestHost.install(TestHost.music());
		App.prefs.edit().putInt("telvorix.visualplayer.KEY_PLAYER_RANDOMORDER", sequential ? 1 : 0).commit();
		main = TestHost.launch().get();
		// Row 0 of the main screen's first list is the first album. Tapping it starts
		// AlbumActivity with the album id in its intent.
		row(main.findViewById(R.id.fragContainer), 0).performClick();
		Intent intent = nextActivity();
		album = App.findAlbumById(intent.getLongExtra("telvorix.visualplayer.KEY_ALBUM_ID", -1));
		// Robolectric only records started activities, so each screen is built from the intent the
		// previous one started.
		albumScreen = Robolectric.buildActivity(AlbumActivity.class, intent).setup().get();
		TestHost.idle();
		row(albumScreen.findViewById(R.id.album_list), row).performClick();
		return Robolectric.buildActivity(PlayerActivity.class, nextActivity()).setup().get();
	}

	String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	static Intent nextActivity() {
		// Read from the application's shadow, so starts from any activity are seen, each once, in
		// the order they were made.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The row at index of the first list shown in root. */
	static View row(View root, int index) {
		// getChildAt counts laid-out children, so the index equals the adapter position only while
		// the list is scrolled to its top.
		return TestHost.find(root).getChildAt(index);
	}

	static Player player() {
		try {
			// Reads the service's private exoPlayer field; a missing field becomes an
			// AssertionError.
			Field field = PlayerService.class.getDeclaredField("exoPlayer");
			field.setAccessible(true);
			return (Player) field.get(App.playerService);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Lets time pass on the main looper while the player's own thread runs. */
	static void idleFor(long ms) {
		// Time advances in 50 ms steps, so ms rounds up to a multiple of 50: 300 gives 6 steps and
		// 30 gives one. Each step sleeps 10 ms of real time for the player's thread.
		for (long t = 0; t < ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	static void waitUntil(BooleanSupplier condition) {
		// Polls at most 200 rounds of 50 ms, 10 s of looper time, then asserts the condition once
		// more so a timeout fails the test.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			idleFor(50);
		assertTrue(condition.getAsBoolean());
	}

	/** A user's drag of the seek bar's thumb to the fraction of its width. */
	static void drag(View bar, float fraction) {
		// x is the left padding plus the fraction of the track between the paddings: width 200
		// with paddings of 10 gives 10 + 0.5 × 180 = 100. y is the bar's middle.
		touch(bar, bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()),
				bar.getHeight() / 2f);
	}

	/** A finger put down and lifted at x, y of the view. */
	static void touch(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// The down and the up come at the same time and place, so the gesture is a tap at x with
		// no movement.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	/**
	 * Quick presses of the headset button, apart from earlier ones; for more than one, the main looper runs task by
	 * task until the service's delayed step changes the song.
	 */
	static void headset(int presses) {
		try {
			// 350 ms of real time separate these presses from any earlier ones.
			Thread.sleep(350);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		Song before = App.getCurrentSong();
		for (int i = 0; i < presses; i++) {
			// Only ACTION_DOWN events are sent, straight to onStartCommand as media-button
			// intents.
			KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
			App.playerService.onStartCommand(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, down), 0, 1);
		}
		shadowOf(Looper.getMainLooper()).idle();
		// For a single press the idle above is enough. For more, up to 1000 tasks run one at a
		// time, stopping once the current song is no longer the same object.
		for (int i = 0; presses > 1 && i < 1000 && App.getCurrentSong() == before; i++)
			shadowOf(Looper.getMainLooper()).runOneTask();
	}

	static File writeWav(File file, int seconds) throws Exception {
		// Mono 16-bit PCM at 8000 samples a second, where n is the sample count: 6 s gives 48000
		// samples and 96000 data bytes.
		int rate = 8000, n = rate * seconds;
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			out.writeBytes("RIFF");
			// WAV fields are little-endian while DataOutputStream writes big-endian, hence
			// reverseBytes. The RIFF size is the 36 header bytes that follow plus the data: 96036
			// for 6 s.
			out.writeInt(Integer.reverseBytes(36 + n * 2));
			out.writeBytes("WAVEfmt ");
			out.writeInt(Integer.reverseBytes(16));
			// Two 16-bit fields in one int: format 1, which is PCM, and 1 channel.
			out.writeInt(Integer.reverseBytes(0x00010001));
			out.writeInt(Integer.reverseBytes(rate));
			// The byte rate is rate × 2 bytes per sample. The next int packs a block align of 2
			// and 16 bits per sample.
			out.writeInt(Integer.reverseBytes(rate * 2));
			out.writeInt(Integer.reverseBytes(0x00100002));
			out.writeBytes("data");
			out.writeInt(Integer.reverseBytes(n * 2));
			// Each sample is a 440 Hz sine at amplitude 8000 of the 32767 maximum, byte-swapped to
			// little-endian.
			for (int i = 0; i < n; i++) out.writeShort(Short.reverseBytes((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate))));
		}
		return file;
	}
}
