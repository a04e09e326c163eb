/*
 * Drives the main screen's toolbar menus and the long-press menus of its lists through
 * Robolectric. It then checks toasts, the playlists stored in the media store, the app's in-memory
 * lists and the activities started. The static helpers act on whatever dialog TestHost.dialog()
 * returns: a long press opens a menu dialog, choose taps one of its entries by label, and type
 * fills a name prompt's text field and presses a button. Each helper idles the main looper
 * afterwards, so the next assertion sees the finished result. The navigation, toolbar-tap and list
 * helpers come from MainScreenTest.
 */
package telvorix.visualplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static telvorix.visualplayer.MainScreenTest.count;
import static telvorix.visualplayer.MainScreenTest.list;
import static telvorix.visualplayer.MainScreenTest.nav;
import static telvorix.visualplayer.MainScreenTest.tap;
import static telvorix.visualplayer.TestHost.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.adapters.PlaylistAdapter;
import models.Playlist;
import models.Song;
import telvorix.visualplayer.activities.MainActivity;
import telvorix.visualplayer.activities.PlayerActivity;
import telvorix.visualplayer.activities.PlaylistAddSongsActivity;

/** The main screen's menus and the long-press menus of its lists. */
@RunWith(RobolectricTestRunner.class)
public class MainMenusTest {

    /** Taps the dialog's list entry with this label. */
    static void choose(String label) {
        // Entries match on their exact, case-sensitive toString text, and the first match wins.
        ListView items = dialog().getListView();
        for (int i = 0; i < items.getCount(); i++)
            if (label.equals(items.getItemAtPosition(i).toString())) {
                // A null view is enough for the list's item-click listener, which receives the
                // position and the id, here both i.
                items.performItemClick(null, i, i);
                TestHost.idle();
                return;
            }
        // Reached only when no entry matches, so the test fails naming the missing label instead
        // of clicking nothing.
        throw new AssertionError(label + " not offered");
    }

    /** Types into the dialog's text field and taps its button. */
    static void type(String text, int button) {
        AlertDialog dialog = dialog();
        // The dialog's whole layout is searched for its first EditText, so any prompt with a
        // single text field works without knowing the field's id.
        field(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(button).performClick();
        TestHost.idle();
    }

    /**
     * Depth-first search that returns the view itself if it is an EditText, otherwise the first
     * match among its children in order, or null when the subtree holds none.
     */
    private static EditText field(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    static void longPress(RecyclerView list, int row) {
        // The row must already be bound, because findViewHolderForAdapterPosition gives a holder
        // only for laid-out rows. The argument is an adapter position, not a child index.
        list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        TestHost.idle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The playlists' names in the media store. */
    static List<String> storedPlaylists(Activity activity) {
        List<String> names = new ArrayList<>();
        // The query sorts by NAME, so names come back in alphabetical order, e.g. Alpha before
        // Night, whatever order they were created in.
        try (Cursor cursor = activity.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Audio.Playlists.NAME}, null, null, MediaStore.Audio.Playlists.NAME)) {
            while (cursor.moveToNext()) names.add(cursor.getString(0));
        }
        return names;
    }

    @Test
    public void newPlaylistIsStoredAndOpensTheAddSongsScreenAndAKnownNameIsRefused() {
        MainActivity activity = TestHost.start().get();
        nav(activity, R.id.nav_play_lists);
        tap(activity, R.id.action_create_pl);
        type("Road", DialogInterface.BUTTON_POSITIVE);

        assertEquals("Playlist \"Road\" was created.", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Road"), storedPlaylists(activity));
        assertEquals(1, count(activity));
        // Creating the playlist also opens the add-songs screen for it, with its id in the extra.
        // The -1 default makes a missing extra fail the comparison.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlaylistAddSongsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(App.getPlaylists().get(0).id, next.getLongExtra("telvorix.visualplayer.KEY_PLAYLIST_ID", -1));

        // A second create with the same name is refused: a different toast, still one playlist,
        // and no further screen started.
        tap(activity, R.id.action_create_pl);
        type("Road", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Playlist with same name already exists.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, App.getPlaylists().size());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theQueueIsSavedAsAPlaylist() {
        MainActivity activity = TestHost.start().get();
        nav(activity, R.id.nav_queue);
        tap(activity, R.id.action_save_as_pl);
        type("Everything", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Playlist \"Everything\" was created.", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Everything"), storedPlaylists(activity));
        // The saved playlist holds the queue's songs in queue order, and the default library
        // queues 4 of them.
        assertEquals(App.getOriginalQueue(), App.getPlaylists().get(0).songs);
        assertEquals(4, App.getPlaylists().get(0).songs.size());
    }

    @Test
    public void anEmptyQueueIsNotSaved() {
        // An empty cache folder serves as the music folder, so the library, and with it the queue,
        // holds no songs.
        File empty = new File(RuntimeEnvironment.getApplication().getCacheDir(), "empty");
        empty.mkdirs();
        MainActivity activity = TestHost.start(empty).get();
        nav(activity, R.id.nav_queue);
        tap(activity, R.id.action_save_as_pl);
        assertEquals("Currently no songs are playing!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleMakesTheFavouritesTheQueueAndPlaysOneOfThem() {
        MainActivity activity = TestHost.start().get();
        // Two of the library songs become favourites. The shuffle action must make exactly these
        // the queue and open the player on one of them.
        App.addToFavorites(App.getSongs().get(1));
        App.addToFavorites(App.getSongs().get(3));
        nav(activity, R.id.nav_songs);
        tap(activity, R.id.action_shuffle_all);

        assertEquals(App.getFavorites(), App.getOriginalQueue());
        assertEquals(PlayerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(App.getFavorites().contains(App.getCurrentSong()));
    }

    @Test
    public void theSongLongPressMenuPlaysFavouritesAddsToAPlaylistAndShowsDetails() {
        MainActivity activity = TestHost.start().get();
        // The whole library is queued so the queue screen has a row 0 to long-press, and the
        // playlist Road gives "Add to Playlist" a target.
        App.setOriginalQueue(new ArrayList<>(App.getSongs()));
        App.addPlaylist(activity, new Playlist(-1L, "Road"), null);
        nav(activity, R.id.nav_queue);
        RecyclerView queue = list(activity);
        Song song = App.getSongs().get(0);

        longPress(queue, 0);
        // Each choice closes the menu, so the row is long-pressed again before every later choice.
        choose("Play");
        assertEquals(PlayerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(song, App.getCurrentSong());

        longPress(queue, 0);
        choose("Add to Favourites");
        assertEquals(List.of(song), App.getFavorites());
        longPress(queue, 0);
        // The menu offers Add or Remove from Favourites depending on whether the song is already a
        // favourite.
        choose("Remove from Favourites");
        assertTrue(App.getFavorites().isEmpty());

        longPress(queue, 0);
        choose("Add to Playlist");
        // This second choose picks from the playlist dialog that "Add to Playlist" opened.
        choose("Road");
        assertEquals(List.of(song), App.getPlaylists().get(0).songs);
        assertEquals("Song was added to playlist \"Road\".", ShadowToast.getTextOfLatestToast());

        longPress(queue, 0);
        choose("Details");
        View details = dialog().getWindow().getDecorView();
        assertEquals(song.artist.name, text(details, R.id.artist));
        assertEquals(song.album.name, text(details, R.id.album));
        assertEquals(song.duration.text, text(details, R.id.track_length));
        // The track number is shown in the field with the track_year id, so it is compared as
        // text.
        assertEquals("" + song.track, text(details, R.id.track_year));
        assertEquals(song.dateModified, text(details, R.id.track_date_added));
        assertEquals(song.size, text(details, R.id.track_size));
        assertEquals(song.path, text(details, R.id.track_path));
        // The sample songs are WAV files, reported under this MIME type.
        assertEquals("audio/x-wav", text(details, R.id.track_format));
    }

    @Test
    public void thePlaylistLongPressMenuRenamesAndDeletes() {
        MainActivity activity = TestHost.start().get();
        Playlist full = new Playlist(-1L, "Road");
        App.addPlaylist(activity, full, null);
        App.addPlaylist(activity, new Playlist(-1L, "Night"), null);
        App.addSongToPlaylist(activity, full, App.getSongs().get(0), false);
        nav(activity, R.id.nav_play_lists);
        RecyclerView grid = list(activity);

        // The grid lists playlists by name, so Night is row 0 and Road row 1.
        longPress(grid, 1); // Road
        choose("Rename");
        type("Night", DialogInterface.BUTTON_POSITIVE);
        // Renaming to a name already in use is refused with this toast, which ends in "!" where
        // the create prompt's ends in ".".
        assertEquals("Playlist with same name already exists!", ShadowToast.getTextOfLatestToast());
        longPress(grid, 1);
        choose("Rename");
        type("Alpha", DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("Alpha", "Night"), storedPlaylists(activity));
        // Renamed Alpha, the playlist sorts first: the same Playlist object full moves to row 0,
        // and that row's text shows the new name.
        assertEquals(List.of(full, App.getPlaylists().get(1)), ((PlaylistAdapter) grid.getAdapter()).getItems());
        assertEquals("Alpha", text(grid.findViewHolderForAdapterPosition(0).itemView, R.id.tv_playlist_item_name));

        // A playlist with no songs is deleted without confirmation, while one holding songs asks
        // first.
        longPress(grid, 1); // Night, empty: gone at once
        choose("Delete");
        assertEquals(List.of("Alpha"), storedPlaylists(activity));
        longPress(grid, 0); // Alpha, with a song: asks first
        choose("Delete");
        assertEquals("Do you really want to delete playlist \"Alpha\"?",
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        // Confirming removes Alpha from the media store and from the app's list, which leaves the
        // grid empty.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        assertTrue(storedPlaylists(activity).isEmpty());
        assertFalse(App.getPlaylists().contains(full));
        assertEquals(0, count(activity));
    }

    @Test
    public void aPlaylistRowThatMovedStillShowsItsOwnSongCount() {
        MainActivity activity = TestHost.start().get();
        App.addPlaylist(activity, new Playlist(-1L, "Road"), null);
        Playlist night = new Playlist(-1L, "Night");
        App.addPlaylist(activity, night, null);
        nav(activity, R.id.nav_play_lists);
        RecyclerView grid = list(activity);
        // Road, renamed Alpha, moves to row 0 and pushes Night from row 0 to row 1.
        longPress(grid, 1); // Road, renamed Alpha: Night's row moves down
        choose("Rename");
        type("Alpha", DialogInterface.BUTTON_POSITIVE);

        // The song is added after the move, so the update must reach the row now showing Night,
        // row 1, which then reads "1 song".
        App.addSongToPlaylist(activity, night, App.getSongs().get(0), false);
        View row = grid.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Night", text(row, R.id.tv_playlist_item_name));
        assertEquals("1 song", text(row, R.id.tv_playlist_item_songs));
    }
}
