/*
 * Plays songs through one ExoPlayer inside a media session service. It picks which song to play
 * from App's current song, queue, original queue and play history, and keeps widgets, saved
 * preferences and audio focus in step. Controls arrive through onStartCommand actions,
 * PlayerBinder clients, media button events and the player's end-of-track listener, and they all
 * lead into playSelectedSong, playNext, playPrevious or pause. playSelectedSong either resumes the
 * loaded song or loads a new one through playById and setSource; startPlayback then seeks, plays,
 * stores the song id and requests focus. Equalizer and visualizer attach to the player's audio
 * session, and the device's original band levels are kept so they can be restored.
 */
package telvorix.visualplayer.services;

import models.Song;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;

import telvorix.visualplayer.interfaces.OnLoaderFinishListener;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.media3.session.MediaSessionService;
import androidx.media3.session.MediaSession;

import androidx.media3.exoplayer.ExoPlayer;

import java.util.Random;

import androidx.core.content.ContextCompat;

import telvorix.visualplayer.App;
import telvorix.visualplayer.widgets.PlayerControlsWidget;
import telvorix.visualplayer.widgets.PlayerControlsWidgetLarge;

public class PlayerService extends MediaSessionService {
	/**
	 * Transient and permanent focus loss both give up focus and pause; other focus changes fall
	 * through with no action.
	 */
	final AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			switch (focusChange) {
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			case AudioManager.AUDIOFOCUS_LOSS:
				audioManager.abandonAudioFocus(audioFocusListener);
				pause();
			}
		}
	};

	ExoPlayer exoPlayer;
	MediaSession mediaSession;

	/**
	 * Set false while a new media item is loading and true once startPlayback runs.
	 */
	public boolean sourceReady = false;
	/**
	 * -1 means no pending seek; startPlayback seeks to any other value and then resets it to -1.
	 */
	public long resumePosition = -1;

	AudioManager audioManager;

	public Visualizer visualizer;

	public Equalizer equalizer;
	private short[] savedBandLevels;

	/**
	 * Index into App.getSongs() of the last loaded song, compared by id in playSelectedSong; -1
	 * when nothing is loaded.
	 */
	private int lastSongIndex = -1;

	long lastPrevPressTime = -1;
	private long lastClickTime = 0;
	private final int clickIntervalMs = 300;
	private int clickCount = 0;

	private void updateWidgets() {
		updateAllWidgets();
	}

	/**
	 * Only the two known widget classes are refreshed; for any other class the ids are looked up
	 * and nothing is updated.
	 */
	private void updateWidgetsOf(final Class widgetClass) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(getApplication(), widgetClass));
		if (widgetClass == PlayerControlsWidget.class) {
			for (int id : ids)
				PlayerControlsWidget.getInstance().updateWidget(this, appWidgetManager, id);
		} else if (widgetClass == PlayerControlsWidgetLarge.class) {
			for (int id : ids)
				PlayerControlsWidgetLarge.getInstance().updateWidget(this, appWidgetManager, id);
		}
	}

	private void updateAllWidgets() {
		updateWidgetsOf(PlayerControlsWidgetLarge.class);
		updateWidgetsOf(PlayerControlsWidget.class);
	}

	private SharedPreferences getPrefs() {
		return getApplicationContext().getSharedPreferences("telvorix.visualplayer.PREFSKEY_PLAYER", Context.MODE_PRIVATE);
	}

	public long getDuration() {
		return exoPlayer.getDuration();
	}

	static int getClickCount(PlayerService playerService) {
		return playerService.clickCount;
	}

	/**
	 * The gap is measured from the previous press, not the first. One press toggles at once. A
	 * second press within 300 ms sets clickCount to 1 and schedules a check 300 ms later: with no
	 * third press it plays the next song, and after a third press (count 2) it reloads and plays
	 * the previous one. Counts above 2 match no case.
	 */
	public void handleButtonClick() {
		long now = System.currentTimeMillis();

		if (now - lastClickTime <= clickIntervalMs) {
			clickCount++;
		} else {
			clickCount = 0;
		}

		switch (clickCount) {
		case 0:
			togglePlayPause();
			break;

		case 1:
			new android.os.Handler().postDelayed(new Runnable() {
				public void run() {
					switch (getClickCount(PlayerService.this)) {
					case 1:
						playNext();
						break;

					case 2:
						playSelectedSong();
						playPrevious();
						break;
					}
				}
			}, clickIntervalMs);
			break;
		}

		lastClickTime = now;
	}

	public void enableEqualizer() {
		if (equalizer != null)
			equalizer.release();

		// Any earlier equalizer is released first, and the new one is bound at priority 0 to the
		// player's current audio session.
		equalizer = new Equalizer(0, exoPlayer.getAudioSessionId());
		equalizer.setEnabled(true);
		// The device's own levels, restored when the setting is turned off.
		savedBandLevels = new short[equalizer.getNumberOfBands()];
		for (short i = 0; i < savedBandLevels.length; i++)
			savedBandLevels[i] = equalizer.getBandLevel(i);
		if (isEqualizerEnabled())
			applyEqualizerBands();
	}

	public boolean isEqualizerEnabled() {
		return getPrefs().getBoolean("telvorix.visualplayer.KEY_EQUALIZER_ENABLED", false);
	}

	public boolean isPlaying() {
		return exoPlayer.isPlaying();
	}

	/**
	 * A band with no stored value keeps its current level, because that level is the default read.
	 * Returns false when no equalizer exists.
	 */
	public boolean applyEqualizerBands() {
		if (equalizer != null) {
			final SharedPreferences prefs = getPrefs();
			for (short i = 0; i < equalizer.getNumberOfBands(); i++) {
				equalizer.setBandLevel(i, (short) prefs.getInt("telvorix.visualplayer.KEY_EQUALIZER_BAND_" + i, equalizer.getBandLevel(i)));
			}
			return true;
		}
		return false;
	}

	public boolean enableVisualizer() {
		return setupVisualizer(true);
	}

	/**
	 * The mode defaults to 1. Mode 0 attaches the visualizer to session 0 and never sets up the
	 * equalizer; any other mode attaches to the player's session and can then create the
	 * equalizer.
	 */
	public boolean setupVisualizer(boolean setupEqualizer) {
		final int visualizerMode = getPrefs().getInt("telvorix.visualplayer.KEY_VISUALIZER_MODE", 1);

		if (visualizer != null)
			visualizer.release();

		try {
			switch (visualizerMode) {
			case 0:
				visualizer = new Visualizer(0);
				break;

			default:
				visualizer = new Visualizer(exoPlayer.getAudioSessionId());

				// enable equalizer after visualizer
				if (setupEqualizer)
					enableEqualizer();
				break;
			}

			// The capture size is capped at 2048. For example, a device maximum of 1024 gives 1024
			// and a maximum of 4096 gives 2048.
			visualizer.setCaptureSize(
					Math.min(Visualizer.getCaptureSizeRange()[1], 2048));
			visualizer.setEnabled(true);

			return true;
		} catch (Exception e) {
			// Any failure leaves visualizer null and makes the method return false.
			visualizer = null;
			e.printStackTrace();
		}

		return false;
	}

	public void pause() {
		savePositionAndPause(true);
	}

	public void savePositionAndPause(boolean updateWidgets) {
		exoPlayer.pause();

		// save player position
		SharedPreferences.Editor prefsEditor = getSharedPreferences("telvorix.visualplayer.PREFSKEY_PLAYER", Context.MODE_PRIVATE).edit();
		// Position and duration are narrowed to int and committed synchronously, so they are on
		// disk before the method returns.
		prefsEditor.putInt("telvorix.visualplayer.KEY_PLAYER_POSITION", (int) getPosition());
		prefsEditor.putInt("telvorix.visualplayer.KEY_PLAYER_DURATION", (int) getDuration());
		prefsEditor.commit();

		if (isPlaying()) {
			// save position for later
			resumePosition = getPosition();
			exoPlayer.stop();
		}

		if (updateWidgets)
			updateWidgets();
	}

	public void playSelectedSong() {
		final Song currentSong = App.getCurrentSong();
		// A negative index or no current song records the index and plays nothing.
		if (App.getCurrentIndex() < 0 || currentSong == null) {
			lastSongIndex = App.getCurrentIndex();
			return;
		}

		// A pending resumePosition skips this shortcut, so the source is reloaded and
		// startPlayback seeks into it. A song that has ended is reloaded too.
		if (lastSongIndex >= 0 && App.getSongs().get(lastSongIndex).id == currentSong.id &&
				resumePosition == -1 && exoPlayer.getPlaybackState() != Player.STATE_ENDED) {
			// we didn't change index
			if (!exoPlayer.isPlaying())
				startPlayback();
			return;
		}

		// Recorded before loading, so the next call compares against this song.
		lastSongIndex = App.getCurrentIndex();

		final Song newSong = App.getSongs().get(App.getCurrentIndex());
		playById(newSong.id);
	}

	public void playById(long id) {
		// The MediaStore audio id becomes a content URI for the external audio collection.
		final Uri uri = ContentUris
				.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
		setSource(uri);
	}

	public void setSource(Uri uri) {
		sourceReady = false;

		// Media id and metadata come from App's current song, not from the URI. With no current
		// song the method returns with sourceReady still false.
		final Song song = App.getCurrentSong();
		if (song == null)
			return;

		MediaItem mediaItem = new MediaItem.Builder()
				.setMediaId(String.valueOf(song.id))
				.setUri(uri)
				.setMediaMetadata(new MediaMetadata.Builder()
						.setArtist(song.artist.name)
						.setTitle(song.title)
						.build()
				).build();

		// Exceptions from setMediaItem, prepare or startPlayback are only printed.
		try {
			exoPlayer.setMediaItem(mediaItem);
			exoPlayer.prepare();

			startPlayback();
		} catch (Exception e) {
			System.out.println("MUSIC SERVICE: Error setting data source:");
			e.printStackTrace();
		}
	}

	public void playNext() {
		final int playOrder = getSharedPreferences("telvorix.visualplayer.PREFSKEY_PLAYER", Context.MODE_PRIVATE).getInt("telvorix.visualplayer.KEY_PLAYER_RANDOMORDER", 0);
		Song newSong;

		// Order 0 (the default) picks at random from the queue. Order 1 steps through the original
		// queue and wraps: at index 4 of 5 songs the next index is 0. Other values do nothing.
		switch (playOrder) {
		case 0:
			playRandom();
			break;

		case 1:
			int newIndex = App.currentOriginalIndex() + 1;
			if (newIndex >= App.getOriginalQueue().size())
				newIndex = 0;

			newSong = App.getOriginalQueue().get(newIndex);
			App.setCurrentSong(newSong);
			playSelectedSong();
			break;
		}
	}

	public void playPrevious() {
		long now = System.currentTimeMillis();

		// Restarts the song instead when the preference is on (default true), at least 5000 ms
		// have played, and the last previous press was 1000 ms or more ago. For example, a press
		// at 12 s restarts the song, and a second press within a second goes back a song.
		if (App.prefs.getBoolean("telvorix.visualplayer.KEY_REWIND_FIRST", true) &&
				getPosition() >= 5000 && now - lastPrevPressTime >= 1000) /* mills to reset to the beginning */
			seekTo(0);
		else {
			final int playOrder = getSharedPreferences("telvorix.visualplayer.PREFSKEY_PLAYER", Context.MODE_PRIVATE).getInt("telvorix.visualplayer.KEY_PLAYER_RANDOMORDER", 0);

			switch (playOrder) {
			case 0: {
				// The last history entry is dropped and the new last entry becomes current. With
				// one entry or none, history is cleared and a random song plays instead.
				if (App.getPlayHistory().size() > 1) {
					App.getPlayHistory().remove(App.getPlayHistory().size() - 1);
					App.setCurrentSongUpdatingHistory(App.getPlayHistory().get(App.getPlayHistory().size() - 1), false);
					playSelectedSong();
				} else {
					App.getPlayHistory().clear();
					playRandom();
				}
			} break;

			case 1:
				int newIndex = App.currentOriginalIndex() - 1;
				// Wraps backwards: index 0 in a 5-song queue goes to 4.
				if (newIndex < 0)
					newIndex = App.getOriginalQueue().size() - 1;

				final Song newSong = App.getOriginalQueue().get(newIndex);
				App.setCurrentSong(newSong);
				playSelectedSong();
				break;
			}
		}

		lastPrevPressTime = now;
	}

	public void playRandom() {
		// removeFromQueue(null) is called on an empty queue and the size is checked again; if it
		// is still empty, nothing plays.
		if (App.getQueue().size() == 0)
			App.removeFromQueue(null);

		if (App.getQueue().size() > 0) {
			Song newSong = App.getQueue().get(new Random().nextInt(App.getQueue().size()));
			App.setCurrentSong(newSong);
			// The chosen song is taken out of the queue after it becomes current.
			App.removeFromQueue(newSong);
			playSelectedSong();
		}
	}

	/**
	 * Writes each band under the same keys that applyEqualizerBands reads. Returns false when
	 * there is no equalizer or the commit fails.
	 */
	public boolean saveEqualizerBands() {
		if (equalizer != null) {
			final SharedPreferences.Editor editor = getPrefs().edit();
			for (short i = 0; i < equalizer.getNumberOfBands(); i++) {
				editor.putInt("telvorix.visualplayer.KEY_EQUALIZER_BAND_" + i, equalizer.getBandLevel(i));
			}
			return editor.commit();
		}
		return false;
	}

	public class PlayerBinder extends Binder {
		public PlayerService getService() {
			return PlayerService.this;
		}
	}

	/**
	 * Returned from onBind so that local clients can call this service's methods directly.
	 */
	private PlayerBinder binder = new PlayerBinder();

	public void seekTo(int ms) {
		exoPlayer.seekTo(ms);
	}

	/**
	 * Enabling reapplies the stored bands and disabling restores the levels captured in
	 * enableEqualizer. The preference is written in both cases.
	 */
	public void setEqualizerEnabled(boolean enabled) {
		if (enabled)
			applyEqualizerBands();
		else if (savedBandLevels != null)
			for (short i = 0; i < savedBandLevels.length; i++)
				equalizer.setBandLevel(i, savedBandLevels[i]);

		getPrefs().edit().putBoolean("telvorix.visualplayer.KEY_EQUALIZER_ENABLED", enabled).commit();
	}

	public void startPlayback() {
		sourceReady = true;

		// The stored position is applied only when App.currentPrepared is set; a pending
		// resumePosition then overrides it.
		if (App.currentPrepared)
			seekTo(getPrefs().getInt("telvorix.visualplayer.KEY_PLAYER_POSITION", 0));

		if (resumePosition != -1) {
			seekTo((int) resumePosition);
			resumePosition = -1;
		}

		exoPlayer.play();

		// save playing song id
		getPrefs().edit().putLong("telvorix.visualplayer.KEY_PLAYER_SONGID", App.getCurrentSong().id).commit();

		// If focus is refused, playback that has just started is paused again.
		if (audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
			pause();

		updateWidgets();
	}

	/**
	 * Position is saved only when playing and widgets are refreshed through updateAllWidgets. The
	 * player itself is released later in onDestroy.
	 */
	public void stopService() {
		if (isPlaying())
			savePositionAndPause(false);

		updateAllWidgets();
		stopForeground(true);
		audioManager.abandonAudioFocus(audioFocusListener);
	}

	public boolean togglePlayPause() {
		if (isPlaying())
			pause();
		else
			playSelectedSong();

		return isPlaying();
	}

	@Override
	public IBinder onBind(Intent intent) {
		super.onBind(intent);

		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Published through App so that other code can reach this running instance.
		App.playerService = this;

		exoPlayer = new ExoPlayer.Builder(this).build();
		// At the end of a song the next one plays.
		exoPlayer.addListener(new Player.Listener() {
			@Override
			public void onPlaybackStateChanged(int state) {
				if (state == Player.STATE_ENDED)
					playNext();
			}

			@Override
			public void onIsPlayingChanged(boolean isPlaying) {
				updateWidgets();
			}
		});
		// The headset button is counted by handleButtonClick; other media buttons keep the
		// session's own handling.
		mediaSession = new MediaSession.Builder(this, exoPlayer).setCallback(new MediaSession.Callback() {
			@Override
			public boolean onMediaButtonEvent(MediaSession session, MediaSession.ControllerInfo controller, Intent intent) {
				KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				// Only the headset hook and play/pause keys are counted; returning false for any
				// other key leaves it to the session's default handling.
				if (event == null || (event.getKeyCode() != KeyEvent.KEYCODE_HEADSETHOOK && event.getKeyCode() != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
					return false;
				handleButtonClick();
				return true;
			}
		}).build();

		// The visualizer needs RECORD_AUDIO. false means the equalizer is not created here.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
			setupVisualizer(false);

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// The library loads when either the older storage permission or the audio media permission
		// is granted.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED) {
			App.loadLibrary(this, false);
		}
	}

	@Override
	public void onDestroy() {
		// stopService runs first because it still uses the player (isPlaying, getPosition); the
		// player, session and effects are released after it.
		stopService();

		if (mediaSession != null) {
			mediaSession.getPlayer().release();
			mediaSession.release();
			mediaSession = null;
		}

		if (equalizer != null) {
			equalizer.setEnabled(false);
			equalizer.release();
		}

		if (visualizer != null) {
			visualizer.setEnabled(false);
			visualizer.release();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		super.onStartCommand(intent, flags, startId);

		if (intent != null) {
			final String action = intent.getAction();

			if (!TextUtils.isEmpty(action)) {
				// started from a widget before the app has loaded: retry once it is ready
				if (!App.isReady && intent.getBooleanExtra("telvorix.visualplayer.playerservice.FROM_WIDGET", false)) {
					App.setReadyCallback(new OnLoaderFinishListener() {
						@Override
						public void onLoaded() {
							onStartCommand(intent, flags, startId);
						}
					});
					return START_NOT_STICKY;
				}

				if (action.equals("telvorix.visualplayer.playerservice.PLAY_PAUSE")) {
					if (isPlaying())
						pause();
					else
						playSelectedSong();
				} else if (action.equals("telvorix.visualplayer.playerservice.PREV"))
					playPrevious();
				else if (action.equals("telvorix.visualplayer.playerservice.NEXT"))
					playNext();
				else if (action.equals("telvorix.visualplayer.playerservice.STOP"))
					stopService();
			}
		}

		return START_NOT_STICKY;
	}

	@Override
	public MediaSession onGetSession(MediaSession.ControllerInfo controller) {
		return mediaSession;
	}

	public long getPosition() {
		// The position is capped at the duration so that a value past the end is never reported.
		return Math.min(exoPlayer.getCurrentPosition(), exoPlayer.getDuration());
	}
}
