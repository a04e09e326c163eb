/*
 * Builds three WAV files with RIFF INFO tags in a cache folder, installs the folder through
 * TestHost and adds a playlist. It then launches the main screen and checks that the albums grid,
 * songs, artists, genres and the playlist all come from those tags. wav assembles each file in
 * memory from nested chunks that chunk writes, and names turns any model list into strings for
 * comparison.
 */
package telvorix.visualplayer;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import models.Artist;
import models.Genre;
import models.Playlist;
import models.Song;
import telvorix.visualplayer.activities.MainActivity;

/** The songs of a folder of WAV files reach the program through the media store. */
@RunWith(RobolectricTestRunner.class)
public class LibraryScanTest {

    @Test
    public void theSongsOfAScannedFolderReachTheProgram() throws IOException {
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "songs");
        folder.mkdirs();
        wav(new File(folder, "a.wav"), "Dawn", "Ana", "Hills", "Folk");
        wav(new File(folder, "b.wav"), "Dusk", "Ana", "Hills", "Folk");
        wav(new File(folder, "c.wav"), "Rain", "Ben", "Rooftops", "Jazz");
        TestHost.install(folder);
        // Rain is listed before Dawn, the reverse of title order, so the last check shows that the
        // playlist keeps its own order.
        TestHost.playlist("Road", "Rain", "Dawn");

        MainActivity activity = TestHost.launch().get();

        // One grid row per album, Hills before Rooftops; the list's text is the assertion message,
        // so a failure shows the whole grid.
        List<String> grid = TestHost.rows(activity);
        assertEquals(grid.toString(), 2, grid.size());
        assertTrue(grid.toString(), grid.get(0).contains("Hills") && grid.get(1).contains("Rooftops"));
        // Songs come back in title order; artists are only checked with containsAll, so their
        // order and any extra entries do not matter.
        assertEquals(Arrays.asList("Dawn", "Dusk", "Rain"), names(App.getSongs(), (Song s) -> s.title));
        assertTrue(names(App.getArtists(), (Artist a) -> a.name).containsAll(Arrays.asList("Ana", "Ben")));
        assertEquals(Arrays.asList("Folk", "Jazz"), names(App.getGenres(), (Genre g) -> g.name));
        // Genre 0 is Folk, holding the two songs tagged Folk in title order.
        assertEquals(Arrays.asList("Dawn", "Dusk"),
                names(App.getGenres().get(0).songs, (Song s) -> s.title));
        assertEquals(Arrays.asList("Road"), names(App.getPlaylists(), (Playlist p) -> p.name));
        assertEquals(Arrays.asList("Rain", "Dawn"), names(((Playlist) App.getPlaylists().get(0)).songs, (Song s) -> s.title));
    }

    /**
     * The cast is unchecked: an element of the wrong type fails with ClassCastException inside the
     * name function, not in this loop.
     */
    @SuppressWarnings("unchecked")
    private static <T> List<String> names(List<?> list, Function<T, String> name) {
        List<String> names = new ArrayList<>();
        for (Object item : list) names.add(name.apply((T) item));
        return names;
    }

    /** A WAV file of 0.1 s of silence, 44.1 kHz mono 16-bit, with the INFO tags title, artist, album, genre. */
    private static void wav(File file, String... tags) throws IOException {
        // Tags match these ids by position: title INAM, artist IART, album IPRD, genre IGNR, so at
        // most four tags may be passed.
        String[] ids = {"INAM", "IART", "IPRD", "IGNR"};
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        info.write("INFO".getBytes(US_ASCII));
        for (int i = 0; i < tags.length; i++)
            chunk(info, ids[i], Arrays.copyOf(tags[i].getBytes(US_ASCII), (tags[i].length() + 2) & ~1));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write("WAVE".getBytes(US_ASCII));
        // The 16-byte fmt body: format 1 (PCM), 1 channel, 44100 samples/s, 88200 bytes/s (44100 ×
        // 2), block align 2, 16 bits per sample.
        chunk(body, "fmt ", ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 1)
                .putShort((short) 1).putInt(44100).putInt(88200).putShort((short) 2).putShort((short) 16).array());
        chunk(body, "LIST", info.toByteArray());
        // 8820 zero bytes are 4410 two-byte samples, 0.1 s at 44.1 kHz.
        chunk(body, "data", new byte[8820]);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The outer RIFF chunk wraps the WAVE id and all inner chunks, so its size field
            // counts every byte after it.
            chunk(out, "RIFF", body.toByteArray());
        }
    }

    /**
     * A chunk is a 4-byte ASCII id, a little-endian 32-bit length, then the data; no padding byte
     * is added here, so callers pass even-length data.
     */
    private static void chunk(java.io.OutputStream out, String id, byte[] data) throws IOException {
        out.write(id.getBytes(US_ASCII));
        out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(data.length).array());
        out.write(data);
    }
}
