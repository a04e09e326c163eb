/*
 * Checks how the program builds its library from the media store and what it keeps between starts,
 * under Robolectric. The first test edits the installed songs' media store rows and adds a
 * playlist before TestHost.launch, then reads songs, albums, artists, genres and the playlist
 * through App. The second marks favourites and fills the queue through the screens, then installs
 * and launches again with one song deleted and checks what comes back. retag writes a genre
 * through the ContentResolver, count reads row counts from the program's own database, and titles
 * maps songs to titles.
 */
package telvorix.visualplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.provider.MediaStore;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import models.Album;
import models.Artist;
import models.Genre;
import models.Playlist;
import models.Song;
import telvorix.visualplayer.activities.MainActivity;

/** The library loads; favourites and the queue come back on the next start. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * One resolver for the application, used both to retag songs and to delete a media store row.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void theLibraryLoads() {
        TestHost.install(TestHost.music());
        // Slow Harbour moves to a genre that then has no songs, and on to an unnamed one: both are dropped.
        retag(TestHost.songId("Slow Harbour"), "Drone");
        retag(TestHost.songId("Slow Harbour"), " ");
        // A playlist whose play order is not the order its members were added in.
        TestHost.playlist("Evening", "Morning Tide", "Neon Grid");

        TestHost.launch();

        // Songs come sorted by title; Slow Harbour stays in the song list even though its genre
        // was dropped.
        assertEquals(Arrays.asList("Last Train", "Morning Tide", "Neon Grid", "Slow Harbour"), titles(App.getSongs()));
        Album nightLines = App.getAlbums().get(1);
        assertEquals("Night Lines", nightLines.name);
        // Album songs are not in title order here: Neon Grid comes before Last Train.
        assertEquals(Arrays.asList("Neon Grid", "Last Train"), titles(nightLines.songs));
        Artist theo = App.getArtists().get(1);
        assertEquals("Theo Park", theo.name);
        // The album points at the very Artist object held in the artist list, not an equal copy.
        assertSame(theo, nightLines.getArtist());
        assertEquals(2, theo.albums.size());
        // An artist's first album is a flagged all-songs album listing that artist's songs by
        // title, ahead of the real albums.
        assertTrue(theo.albums.get(0).allSongsAlbum);
        assertEquals(Arrays.asList("Last Train", "Neon Grid"), titles(theo.albums.get(0).songs));
        assertSame(nightLines, theo.albums.get(1));
        List<String> genres = new ArrayList<>();
        for (Genre genre : App.getGenres()) genres.add(genre.name + " " + titles(genre.songs));
        // Only two genres remain, each with its songs in the same order as the album.
        assertEquals(Arrays.asList("Ambient [Morning Tide]", "Electronic [Neon Grid, Last Train]"), genres);
        Playlist playlist = App.getPlaylists().get(0);
        assertEquals("Evening", playlist.name);
        assertEquals(Arrays.asList("Morning Tide", "Neon Grid"), titles(playlist.songs));
        // Playlist members are the same Song objects as in the song list; Morning Tide is index 1
        // there.
        assertSame(App.getSongs().get(1), playlist.songs.get(0));
    }

    @Test
    public void favouritesAndTheQueueComeBackOnTheNextStart() {
        MainActivity activity = TestHost.start().get();
        // Music library: long-press a song, Add to Favourites.
        MainScreenTest.nav(activity, R.id.nav_music_lib);
        RecyclerView list = activity.findViewById(R.id.recyclerViewSongs);
        for (String title : new String[] {"Last Train", "Morning Tide"}) {
            DetailScreensTest.row(list, title).performLongClick();
            // Item 1 of the long-press menu is Add to Favourites.
            TestHost.dialog().getListView().performItemClick(null, 1, 1);
        }
        // Favourites: tapping a song makes the favourites the queue.
        MainScreenTest.nav(activity, R.id.nav_songs);
        DetailScreensTest.row(activity.findViewById(R.id.recyclerViewSongs), "Morning Tide").performClick();
        // Waits until both tables in the program's database hold two rows, since the next start
        // reads them back from there.
        TestHost.waitFor(() -> count("favourite_songs") == 2 && count("current_songs") == 2);

        // The next start: a fresh process on the same program data; Last Train has left the media store.
        TestHost.install(TestHost.music());
        // Last Train's saved favourite and queue entries now refer to a song the media store no
        // longer has.
        resolver.delete(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, TestHost.songId("Last Train")), null, null);
        TestHost.launch();
        TestHost.waitFor(() -> !App.getFavorites().isEmpty());

        // Only Morning Tide comes back in both lists: the entry for the deleted song is dropped,
        // not kept as an empty song.
        assertEquals(Arrays.asList("Morning Tide"), titles(App.getFavorites()));
        assertEquals(Arrays.asList("Morning Tide"), titles(App.getOriginalQueue()));
        // Restored favourites are the library's own Song objects; Morning Tide is song 0 once Last
        // Train is gone.
        assertSame(App.getSongs().get(0), App.getFavorites().get(0));
    }

    /**
     * Counts rows of one table in the program's own database through a readable handle.
     */
    private static long count(String table) {
        return DatabaseUtils.queryNumEntries(App.database.getReadableDatabase(), table);
    }

    /**
     * Sets the genre column of one media store row, found by id; the next launch reads the changed
     * value.
     */
    private void retag(long song, String genre) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.AudioColumns.GENRE, genre);
        resolver.update(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song), values, null, null);
    }

    /**
     * Keeps list order, so comparisons with it check order as well as membership.
     */
    static List<String> titles(List<Song> songs) {
        List<String> titles = new ArrayList<>();
        for (Song song : songs) titles.add(song.title);
        return titles;
    }
}
