package stubs;

import android.media.AudioTrack;
import android.os.SystemClock;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stands in for the device's audio output behind android.media.AudioTrack. Robolectric's ShadowAudioTrack takes in
 * any amount of data at once and counts it all as played, so a player reaches the end of a song as soon as it has
 * written it. Here the output plays at the pace of the host's clock (SystemClock, which the tests advance): while
 * the track plays, its playback head moves on by the track's sample rate, up to what was written; pause stops it,
 * stop lets it play out what it holds, flush empties it; a write takes no more than the track's buffer holds
 * beyond the head. What a write takes is passed on to ShadowAudioTrack's data listeners as before. (media3 reckons
 * the position between head reads with System.nanoTime, in its Clock androidx.media3.common.util.SystemClock:
 * robolectric.properties has Robolectric instrument that class, so it reads the host's clock too.)
 */
@Implements(AudioTrack.class)
public class ShadowPacedAudioTrack extends ShadowAudioTrack {
	@RealObject private AudioTrack track;
	private long written; // bytes
	private long played; // bytes, as of `since`
	private long since; // SystemClock.elapsedRealtimeNanos() of the last update of `played`
	private boolean playing;

	@Implementation
	protected synchronized void native_start() {
		advance();
		playing = true;
	}

	@Implementation
	protected synchronized void native_pause() {
		advance();
		playing = false;
	}

	@Override
	@Implementation
	protected synchronized void flush() {
		super.flush();
		written = played = 0;
		since = SystemClock.elapsedRealtimeNanos();
	}

	@Override
	@Implementation
	protected synchronized int getPlaybackHeadPosition() {
		return (int) (advance() / frameSize());
	}

	@Override
	@Implementation
	protected synchronized int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) {
		size = room(size);
		return size == 0 ? 0 : taken(super.native_write_byte(data, offset, size, format, blocking));
	}

	@Override
	@Implementation
	protected synchronized int native_write_native_bytes(ByteBuffer data, int position, int size, int format, boolean blocking) {
		size = room(size);
		return size == 0 ? 0 : taken(super.native_write_native_bytes(data, position, size, format, blocking));
	}

	/** The bytes played by now: the head moves on with the clock while playing, up to what was written. */
	private long advance() {
		long now = SystemClock.elapsedRealtimeNanos();
		long frames = playing ? (now - since) * track.getSampleRate() / 1_000_000_000L : 0;
		if (playing && frames * frameSize() < written - played) {
			played += frames * frameSize();
			since += frames * 1_000_000_000L / Math.max(1, track.getSampleRate());
		} else {
			// paused, or all played: time without data to play is not made up later
			if (playing) played = written;
			since = now;
		}
		return played;
	}

	/** Of size bytes, the whole frames that fit in the buffer beyond the head. */
	private int room(int size) {
		long free = (long) native_get_buffer_size_frames() * frameSize() - (written - advance());
		return (int) (Math.max(0, Math.min(size, free)) / frameSize() * frameSize());
	}

	private int taken(int bytes) {
		if (bytes > 0) written += bytes;
		return bytes;
	}

	private int frameSize() {
		return Math.max(1, track.getFormat().getFrameSizeInBytes());
	}
}
