/*
 * Drives the album, artist, genre and playlist screens end to end under Robolectric. A test starts
 * the app over TestHost's sample library and taps rows in the lists shown. It then takes the
 * activities the app started from the application's queue of started activities and builds each
 * one as the system would. Results are checked on screen, in App's queue and favourites, in toasts
 * and, for playlists, in the media store's member rows read back in play order. A controller is
 * kept for each activity opened, so a test can later pause and resume it.
 */
package telvorix.visualplayer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import telvorix.visualplayer.activities.AlbumActivity;
import telvorix.visualplayer.activities.ArtistActivity;
import telvorix.visualplayer.activities.GenreActivity;
import telvorix.visualplayer.activities.MainActivity;
import telvorix.visualplayer.activities.PlayerActivity;
import telvorix.visualplayer.activities.PlaylistActivity;
import telvorix.visualplayer.activities.PlaylistAddSongsActivity;
import telvorix.visualplayer.activities.PlaylistEditActivity;

/** The album, artist, genre and playlist screens, opened from the main screen's lists. */
@RunWith(RobolectricTestRunner.class)
public class DetailScreensTest {
    /**
     * The application's resolver reads and changes the same media store rows the app sees.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    /**
     * Filled by open, so a test can drive later lifecycle steps on a screen it opened.
     */
    private final Map<Activity, ActivityController<?>> controllers = new HashMap<>();
    /**
     * The running test's main screen. openPlaylist taps its list, so it must be set before that
     * helper is used.
     */
    private MainActivity main;

    @Test
    public void albumScreenShowsAndPlaysTheAlbum() {
        main = TestHost.start().get();
        // row matches any text within a row, so the album's name is enough to find its row on the
        // start page.
        row(list(main), "Night Lines").performClick();
        // open fails the test unless the tap started an AlbumActivity.
        AlbumActivity album = open(AlbumActivity.class);

        assertEquals("Night Lines", text(album, R.id.text_toolbar_album));
        assertEquals("Theo Park", text(album, R.id.text_album_header_artist));
        assertEquals("2", text(album, R.id.text_album_song_count));
        // assertSame demands the very App.defaultArtwork instance, the bitmap Album falls back to
        // when the art is missing or unreadable.
        assertSame(App.defaultArtwork, ((BitmapDrawable) ((ImageView) album.findViewById(R.id.image_album_header)).getDrawable()).getBitmap());
        // The expected order is not alphabetical, so the screen must keep the album's own song
        // order.
        assertEquals(asList("Neon Grid", "Last Train"), titles(list(album)));
        row(list(album), "Last Train").performClick();
        assertEquals("Last Train", App.getCurrentSong().title);
        // Tapping one song queues the whole album in screen order, not just that song.
        assertEquals(asList("Neon Grid", "Last Train"), LibraryTest.titles(App.getOriginalQueue()));
        // open(String) drains the queue of started activities, so later lookups see only newer
        // starts.
        assertNotNull(open(PlayerActivity.class.getName()));
        // Half a second of main-looper time lets posted UI updates run, such as the mini player's
        // title.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("Last Train", text(album, R.id.playercontrols_songtitle)); // the mini player

        // With random order set to 1, play all is expected to start with Neon Grid.
        App.prefs.edit().putInt("telvorix.visualplayer.KEY_PLAYER_RANDOMORDER", 1).commit();
        album.findViewById(R.id.button_all_play).performClick();
        assertEquals("Neon Grid", App.getCurrentSong().title);
        App.prefs.edit().putInt("telvorix.visualplayer.KEY_PLAYER_RANDOMORDER", 0).commit();
        album.findViewById(R.id.button_all_play).performClick();
        assertEquals(1, App.getQueue().size()); // the random pick left the album's queue
        assertFalse(App.getQueue().contains(App.getCurrentSong()));
        shadowOf(album).clickMenuItem(R.id.menu_album_all_add_to_favorites);
        // The toast counts only the songs newly added, and both of the album's songs are new here.
        assertEquals("Added 2 songs to Favourites.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void artistScreenOpensItsAlbumsAndItsAllSongsAlbum() {
        main = TestHost.start().get();
        // nav switches the main screen's page. The artists are listed there.
        MainScreenTest.nav(main, R.id.nav_artists);
        row(list(main), "Theo Park").performClick();
        ArtistActivity artist = open(ArtistActivity.class);
        assertEquals("Theo Park", artist.getSupportActionBar().getTitle());
        // firstTexts rather than titles: artist rows have no song_title view. Artist puts its
        // all-songs album first, so it heads the list.
        assertEquals(asList("All songs", "Night Lines"), firstTexts(list(artist)));

        // The artist screen stays under the album screen, so its list can be tapped again.
        row(list(artist), "Night Lines").performClick();
        assertEquals("Night Lines", text(open(AlbumActivity.class), R.id.text_toolbar_album));
        row(list(artist), "All songs").performClick();
        AlbumActivity allSongs = open(AlbumActivity.class);
        assertEquals("All songs", text(allSongs, R.id.text_toolbar_album));
        // All songs lists the artist's songs in another order than the album's, here Last Train
        // first.
        assertEquals(asList("Last Train", "Neon Grid"), titles(list(allSongs)));
    }

    @Test
    public void genreScreenShowsAndPlaysTheGenre() {
        main = TestHost.start().get();
        // The genre list sits on the page reached by nav_folders.
        MainScreenTest.nav(main, R.id.nav_folders);
        row(list(main), "Electronic").performClick();
        GenreActivity genre = open(GenreActivity.class);

        assertEquals("Electronic", text(genre, R.id.text_toolbar_genre));
        assertEquals("2", text(genre, R.id.text_genre_song_count));
        assertEquals(asList("Neon Grid", "Last Train"), titles(list(genre)));
        row(list(genre), "Last Train").performClick();
        assertEquals("Last Train", App.getCurrentSong().title);
        assertEquals(asList("Neon Grid", "Last Train"), LibraryTest.titles(App.getOriginalQueue()));

        App.prefs.edit().putInt("telvorix.visualplayer.KEY_PLAYER_RANDOMORDER", 1).commit();
        genre.findViewById(R.id.button_genre_play).performClick();
        // With random order on, play all of the genre is also expected to start with Neon Grid.
        assertEquals("Neon Grid", App.getCurrentSong().title);
    }

    @Test
    public void playlistScreenShowsItsSongsInPlayOrderAndRemovesOne() {
        // launchWithPlaylist returns the playlist's media store id, which members uses to read the
        // stored rows back.
        long road = launchWithPlaylist("Road", "Slow Harbour", "Neon Grid", "Morning Tide");
        PlaylistActivity playlist = openPlaylist("Road");

        assertEquals("Road", text(playlist, R.id.toolbar_title));
        assertEquals("3", text(playlist, R.id.playlist_count));
        assertEquals(asList("Slow Harbour", "Neon Grid", "Morning Tide"), titles(list(playlist)));
        row(list(playlist), "Neon Grid").performLongClick();
        AlertDialog menu = TestHost.dialog();
        // The third menu item is checked by its text before it is clicked, so a change in menu
        // order fails here first.
        assertEquals("Remove from this Playlist", menu.getListView().getAdapter().getItem(2));
        menu.getListView().performItemClick(null, 2, 2);
        TestHost.idle();
        assertEquals(asList("Slow Harbour", "Morning Tide"), titles(list(playlist)));
        assertEquals("2", text(playlist, R.id.playlist_count));
        // The removal reaches the media store, not only the list on screen.
        assertEquals(asList("Slow Harbour", "Morning Tide"), members(road));

        App.prefs.edit().putInt("telvorix.visualplayer.KEY_PLAYER_RANDOMORDER", 1).commit();
        playlist.findViewById(R.id.playall_button).performClick();
        // Even with random order on, play all of a playlist is expected to start with its first
        // song and to queue the songs in play order.
        assertEquals("Slow Harbour", App.getCurrentSong().title);
        assertEquals(asList("Slow Harbour", "Morning Tide"), LibraryTest.titles(App.getOriginalQueue()));
    }

    @Test
    public void aSongBelowAnEarlierRemovedOneIsRemovedInItsTurn() {
        long road = launchWithPlaylist("Road", "Slow Harbour", "Neon Grid", "Morning Tide");
        PlaylistActivity playlist = openPlaylist("Road");
        // Once Neon Grid is gone, Morning Tide moves up a row. Removing it next checks that the
        // menu acts on the song now in that row.
        for (String title : new String[] {"Neon Grid", "Morning Tide"}) {
            row(list(playlist), title).performLongClick();
            TestHost.dialog().getListView().performItemClick(null, 2, 2);
            TestHost.idle();
        }
        assertEquals(asList("Slow Harbour"), titles(list(playlist)));
        assertEquals(asList("Slow Harbour"), members(road));
    }

    @Test
    public void addSongsAddsTheCheckedSongsToThePlaylist() {
        long road = launchWithPlaylist("Road", "Slow Harbour");
        PlaylistActivity playlist = openPlaylist("Road");
        shadowOf(playlist).clickMenuItem(R.id.add_songs);
        PlaylistAddSongsActivity add = open(PlaylistAddSongsActivity.class);

        // Slow Harbour, already a member, is missing from the expected list, which is in title
        // order.
        assertEquals(asList("Last Train", "Morning Tide", "Neon Grid"), titles(list(add)));
        row(list(add), "Neon Grid").performClick();
        // Checked as Neon Grid and then Last Train, but stored as Last Train and then Neon Grid:
        // the songs are added in list order, not in the order they were tapped.
        row(list(add), "Last Train").performClick();
        shadowOf(add).clickMenuItem(R.id.done);
        assertEquals("2 songs were added to playlist \"Road\".", ShadowToast.getTextOfLatestToast());
        assertTrue(add.isFinishing());
        assertEquals(asList("Slow Harbour", "Last Train", "Neon Grid"), members(road));
        // The count is already updated. The rows are checked only after a pause and resume of the
        // playlist screen.
        assertEquals("3", text(playlist, R.id.playlist_count));
        controllers.get(playlist).pause().resume();
        TestHost.idle();
        assertEquals(asList("Slow Harbour", "Last Train", "Neon Grid"), titles(list(playlist)));
    }

    @Test
    public void editReordersByDragAndRemovesBySwipeAndShowsItsHelp() {
        long road = launchWithPlaylist("Road", "Slow Harbour", "Neon Grid", "Morning Tide");
        PlaylistActivity playlist = openPlaylist("Road");
        shadowOf(playlist).clickMenuItem(R.id.edit);
        PlaylistEditActivity edit = open(PlaylistEditActivity.class);
        RecyclerView songs = edit.findViewById(R.id.songs);

        // Dragging row 0 onto row 1 swaps the first two songs and rewrites the play order in the
        // store at once.
        drag(songs, 0, 1);
        assertEquals(asList("Neon Grid", "Slow Harbour", "Morning Tide"), titles(songs));
        assertEquals(asList("Neon Grid", "Slow Harbour", "Morning Tide"), members(road));
        // A swipe removes the song from the screen, from the store and from App's cached playlist.
        swipe(songs, 2);
        assertEquals(asList("Neon Grid", "Slow Harbour"), titles(songs));
        assertEquals(asList("Neon Grid", "Slow Harbour"), members(road));
        assertEquals(asList("Neon Grid", "Slow Harbour"), LibraryTest.titles(App.getPlaylists().get(0).songs));

        shadowOf(edit).clickMenuItem(R.id.action_playlist_edit_help);
        AlertDialog help = TestHost.dialog();
        // The title view id comes from appcompat's dialog layout, not the platform's.
        assertEquals("Help", ((TextView) help.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertNotNull(((ImageView) help.findViewById(android.R.id.icon)).getDrawable());
        assertEquals("Close", help.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void editReordersSongsThatShareAPlayOrder() {
        // The playlist is made and changed before launch, so the app loads the tied play order
        // when it starts.
        TestHost.install(TestHost.music());
        long road = TestHost.playlist("Road", "Slow Harbour", "Neon Grid", "Morning Tide");
        ContentValues shared = new ContentValues();
        shared.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, 2);
        // Rows of play order 3 are moved to 2, so two members share play order 2 and their order
        // relative to each other is left to the store.
        resolver.update(MediaStore.Audio.Playlists.Members.getContentUri("external", road), shared,
                MediaStore.Audio.Playlists.Members.PLAY_ORDER + "=3", null);
        main = TestHost.launch().get();
        MainScreenTest.nav(main, R.id.nav_play_lists);
        shadowOf(openPlaylist("Road")).clickMenuItem(R.id.edit);
        RecyclerView songs = open(PlaylistEditActivity.class).findViewById(R.id.songs);
        List<String> before = titles(songs);

        drag(songs, 1, 2); // the two songs of play order 2
        // Only the two tied rows change places: before A, B, C gives A, C, B. The store must then
        // read back the same order.
        assertEquals(asList(before.get(0), before.get(2), before.get(1)), titles(songs));
        assertEquals(titles(songs), members(road));
    }

    @Test
    public void aDetailScreenOpenedBeforeTheLibraryLoadedComesUpOnceItHas() {
        TestHost.install(TestHost.music());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArtistActivity.class)
                .putExtra("telvorix.visualplayer.KEY_ARTIST_NAME", "Mira Stone");
        // Created before the library is loaded, the artist screen finishes at once.
        ArtistActivity early = Robolectric.buildActivity(ArtistActivity.class, intent).create().get();
        assertTrue(early.isFinishing());
        // It hands over by starting MainActivity, which is set up here from that very intent.
        Robolectric.buildActivity(MainActivity.class, open(MainActivity.class.getName())).setup();
        // Reopened before the library is in, it would only hand itself back to MainActivity again.
        assertNull(open(ArtistActivity.class.getName()));

        // Only once the service has run and the library is loaded does the artist screen come back
        // with its artist.
        TestHost.startService();
        TestHost.waitForLibrary();
        assertEquals("Mira Stone", open(ArtistActivity.class).getSupportActionBar().getTitle());
    }

    // Rules the jobs rest on.

    @Test
    public void anUnknownAlbumOrPlaylistIdLeavesAnEmptyScreen() {
        main = TestHost.start().get();
        // 999 is taken to be an id that no album in the sample library has.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlbumActivity.class)
                .putExtra("telvorix.visualplayer.KEY_ALBUM_ID", 999L);
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, intent).setup().get();
        shadowOf(album).clickMenuItem(R.id.menu_album_all_add_to_favorites);
        // Add-all on the empty album adds nothing to the favourites.
        assertEquals(0, App.getFavorites().size());

        intent = new Intent(RuntimeEnvironment.getApplication(), PlaylistActivity.class)
                .putExtra("telvorix.visualplayer.KEY_PLAYLIST_ID", 999L);
        // Pause and resume reload the screen, which must also cope with the unknown id.
        PlaylistActivity playlist = Robolectric.buildActivity(PlaylistActivity.class, intent).setup().pause().resume().get();
        shadowOf(playlist).clickMenuItem(R.id.edit);
        shadowOf(playlist).clickMenuItem(R.id.add_songs);
        // Neither Edit nor Add songs starts a screen for an unknown playlist.
        assertNull(shadowOf(playlist).getNextStartedActivity());
    }

    @Test
    public void addSongsAsksBeforeLeavingWithASelectionOnly() {
        launchWithPlaylist("Road");
        PlaylistActivity playlist = openPlaylist("Road");
        shadowOf(playlist).clickMenuItem(R.id.add_songs);
        PlaylistAddSongsActivity add = open(PlaylistAddSongsActivity.class);
        row(list(add), "Neon Grid").performClick();
        shadowOf(add).clickMenuItem(android.R.id.home);
        AlertDialog ask = TestHost.dialog();
        // With a song checked, Up asks first. The negative button keeps the screen open.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(add.isFinishing());
        row(list(add), "Neon Grid").performClick();
        // Clears the earlier dialog, so the null check sees only a dialog shown after this point.
        // Unchecking the song has left no selection.
        ShadowDialog.reset();
        shadowOf(add).clickMenuItem(android.R.id.home);
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(add.isFinishing());
    }

    @Test
    public void addAllToFavouritesTellsOnlyOfTheSongsNewlyAdded() {
        main = TestHost.start().get();
        row(list(main), "First Light").performClick();
        AlbumActivity album = open(AlbumActivity.class);
        row(list(album), "Slow Harbour").performLongClick();
        // Item 1 of the song menu is expected to add this song to the favourites, so only one of
        // the album's songs is new when add-all runs.
        TestHost.dialog().getListView().performItemClick(null, 1, 1);
        shadowOf(album).clickMenuItem(R.id.menu_album_all_add_to_favorites);
        assertEquals("Added 1 song to Favourites.", ShadowToast.getTextOfLatestToast());
        // Cleared so that the second add-all, which adds nothing, can be seen to show no toast.
        ShadowToast.reset();
        shadowOf(album).clickMenuItem(R.id.menu_album_all_add_to_favorites);
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(2, App.getFavorites().size());
    }

    // Helpers.

    /** Scans the sample library, adds a playlist with the titles in that play order, and starts the program. */
    private long launchWithPlaylist(String name, String... titles) {
        // The playlist is written to the store before launch, so the app finds it when it loads.
        TestHost.install(TestHost.music());
        long id = TestHost.playlist(name, titles);
        main = TestHost.launch().get();
        // Ends on the playlist page, where openPlaylist taps.
        MainScreenTest.nav(main, R.id.nav_play_lists);
        return id;
    }

    /** Taps the playlist in the playlist grid. */
    private PlaylistActivity openPlaylist(String name) {
        row(list(main), name).performClick();
        return open(PlaylistActivity.class);
    }

    /** The titles of the playlist's members in the media store, in play order. */
    private List<String> members(long playlist) {
        List<String> titles = new ArrayList<>();
        // Sorted by PLAY_ORDER; rows that share a play order come in whatever order the store
        // returns them.
        try (Cursor c = resolver.query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlist),
                new String[] {MediaStore.Audio.Playlists.Members.TITLE}, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER)) {
            while (c.moveToNext()) titles.add(c.getString(0));
        }
        return titles;
    }

    /** The activity of the given type that the program started last, set up as the system does. */
    private <T extends Activity> T open(Class<T> type) {
        // Only the last start of this class is used. Starts of other classes drained on the way
        // are lost.
        Intent intent = open(type.getName());
        assertNotNull(type.getSimpleName() + " was not started", intent);
        // setup runs create, start, post-create, resume and makes the activity visible, as a
        // normal launch does.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        TestHost.idle();
        return controller.get();
    }

    private static Intent open(String className) {
        Intent found = null;
        // Empties the whole queue of started activities and keeps the last match. The result is
        // null when nothing matched.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(className)) found = i;
        return found;
    }

    /** The first shown RecyclerView of the screen (of the main screen's fragment). */
    private static RecyclerView list(Activity activity) {
        // The main screen keeps its lists in fragContainer. Other screens are searched from the
        // decor view.
        View content = activity.findViewById(R.id.fragContainer);
        RecyclerView list = TestHost.find(content != null ? content : activity.getWindow().getDecorView());
        assertNotNull(list);
        return list;
    }

    /** Scrolls the list to the row at position, as a user does, and gives its view. */
    private static View rowAt(RecyclerView list, int position) {
        // Scrolling only asks for the move. Measuring and laying out the list at its present size
        // binds the row, so findViewByPosition can return it.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.getLayoutManager().findViewByPosition(position);
    }

    static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            List<String> texts = new ArrayList<>();
            TestHost.texts(rowAt(list, i), texts);
            // The first row holding the text wins. rowAt is called again to return the row's view.
            if (texts.contains(text)) return rowAt(list, i);
        }
        throw new AssertionError(text + " not listed");
    }

    /** The first text of each row. */
    private static List<String> firstTexts(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            List<String> texts = new ArrayList<>();
            TestHost.texts(rowAt(list, i), texts);
            // Each row must hold at least one text.
            rows.add(texts.get(0));
        }
        return rows;
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            titles.add(((TextView) rowAt(list, i).findViewById(R.id.song_title)).getText().toString());
        return titles;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Presses the drag handle of row from and moves it down over row to, then lets go. */
    private static void drag(RecyclerView list, int from, int to) {
        // getChildAt counts the children on screen, so from and to match list positions only while
        // the list is not scrolled.
        View row = list.getChildAt(from);
        View handle = row.findViewById(R.id.song_drag);
        // The press lands at the handle's centre in list coordinates. The handle's offsets are
        // relative to its row.
        float x = row.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
        float y = row.getTop() + handle.getTop() + handle.getHeight() / 2f;
        // dy is the gap between the two rows' tops plus half a row. Example: tops 0 and 100 with
        // height 100 give 150.
        gesture(list, x, y, 0, list.getChildAt(to).getTop() - row.getTop() + row.getHeight() / 2f);
    }

    /** Swipes row to the side. */
    private static void swipe(RecyclerView list, int position) {
        View row = list.getChildAt(position);
        // Starts a quarter of the way in from the left at mid-height and moves right by 70% of the
        // width. Example: a row 400 wide goes from x 100 to 380.
        gesture(list, row.getWidth() / 4f, row.getTop() + row.getHeight() / 2f, row.getWidth() * 0.7f, 0);
    }

    private static void gesture(RecyclerView list, float x, float y, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        // Each event shares the down time t, so together they form one gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 20 ms apart, with the looper advanced in step, give the list's touch handling
        // a steady drag to follow.
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 20, MotionEvent.ACTION_MOVE, x + dx * step / 10, y + dy * step / 10, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // Two seconds of looper time let any settle or removal animation finish before the rows
        // are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestHost.idle();
    }
}
