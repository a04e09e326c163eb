package telvorix.visualplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import models.Album;
import models.Artist;
import models.Genre;
import models.Playlist;
import models.Song;
import telvorix.visualplayer.activities.MainActivity;

/** Issue 4, jobs 1 and 9: the library loads; favourites and the queue come back on the next start. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void theLibraryLoads() {
        TestHost.install(TestHost.music());
        // Slow Harbour moves to a genre that then has no songs, and on to an unnamed one: both are dropped.
        retag(id("Slow Harbour"), "Drone");
        retag(id("Slow Harbour"), " ");
        // A playlist whose play order is not the order its members were added in.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, "Evening");
        long evening = ContentUris.parseId(resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values));
        member(evening, id("Neon Grid"), 2);
        member(evening, id("Morning Tide"), 1);

        TestHost.launch();

        assertEquals(Arrays.asList("Last Train", "Morning Tide", "Neon Grid", "Slow Harbour"), titles(App.getSongs()));
        Album nightLines = App.getAlbums().get(1);
        assertEquals("Night Lines", nightLines.name);
        assertEquals(Arrays.asList("Neon Grid", "Last Train"), titles(nightLines.songs));
        Artist theo = App.getLoadedSongs().get(1);
        assertEquals("Theo Park", theo.name);
        assertSame(theo, nightLines.getArtist());
        assertEquals(2, theo.albums.size());
        assertTrue(theo.albums.get(0).allSongsAlbum);
        assertEquals(Arrays.asList("Last Train", "Neon Grid"), titles(theo.albums.get(0).songs));
        assertSame(nightLines, theo.albums.get(1));
        List<String> genres = new ArrayList<>();
        for (Genre genre : App.getArtists()) genres.add(genre.name + " " + titles(genre.songs));
        assertEquals(Arrays.asList("Ambient [Morning Tide]", "Electronic [Neon Grid, Last Train]"), genres);
        Playlist playlist = App.getPlaylists().get(0);
        assertEquals("Evening", playlist.name);
        assertEquals(Arrays.asList("Morning Tide", "Neon Grid"), titles(playlist.songs));
        assertSame(App.getSongs().get(1), playlist.songs.get(0));
    }

    @Test
    public void favouritesAndTheQueueComeBackOnTheNextStart() {
        MainActivity activity = TestHost.start().get();
        // Music library: long-press a song, Add to Favourites.
        RecyclerView list = show(activity, R.id.nav_music_lib);
        for (String title : new String[] {"Last Train", "Morning Tide"}) {
            row(list, title).performLongClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        }
        // Favourites: tapping a song makes the favourites the queue.
        row(show(activity, R.id.nav_songs), "Morning Tide").performClick();
        waitUntil(() -> count("favourite_songs") == 2 && count("current_songs") == 2);

        // The next start: a fresh process on the same program data; Last Train has left the media store.
        TestHost.install(TestHost.music());
        resolver.delete(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id("Last Train")), null, null);
        TestHost.launch();
        waitUntil(() -> !App.getFavorites().isEmpty());

        assertEquals(Arrays.asList("Morning Tide"), titles(App.getFavorites()));
        assertEquals(Arrays.asList("Morning Tide"), titles(App.getOriginalQueue()));
        assertSame(App.getSongs().get(0), App.getFavorites().get(0));
    }

    private static RecyclerView show(MainActivity activity, int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        TestHost.idle();
        return activity.findViewById(R.id.recyclerViewSongs);
    }

    private static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.song_title)).getText().toString().equals(title)) return row;
        }
        throw new AssertionError(title + " not listed");
    }

    private static long count(String table) {
        return DatabaseUtils.queryNumEntries(App.database.getReadableDatabase(), table);
    }

    private long id(String title) {
        try (Cursor c = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Audio.Media._ID},
                MediaStore.Audio.Media.TITLE + "=?", new String[] {title}, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    private void retag(long song, String genre) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.AudioColumns.GENRE, genre);
        resolver.update(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song), values, null, null);
    }

    private void member(long playlist, long song, int order) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, song);
        values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, order);
        resolver.insert(MediaStore.Audio.Playlists.Members.getContentUri("external", playlist), values);
    }

    private static List<String> titles(List<Song> songs) {
        List<String> titles = new ArrayList<>();
        for (Song song : songs) titles.add(song.title);
        return titles;
    }

    private static void waitUntil(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); TestHost.idle())
            if (System.currentTimeMillis() > end) fail("timed out");
    }
}
