/*
 * Checks the drawer's screens, the back key, the list searches, the About screen and the settings
 * screen by driving MainActivity in Robolectric. nav, menu and tap reach the drawer and toolbar
 * menus directly and then idle the main looper. shown gives the fragment in the container. list
 * waits until that fragment's RecyclerView has an adapter, because screens fill their lists only
 * after a background wait for the library. count is built on list, so every row count waits the
 * same way, and MainMenusTest reuses these helpers.
 */
package telvorix.visualplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.media.audiofx.Visualizer;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.fragments.AboutFragment;
import app.fragments.AlbumGridFragment;
import app.fragments.ArtistListFragment;
import app.fragments.FolderGridFragment;
import app.fragments.SongListFragment;
import app.fragments.TrackListFragment;
import app.fragments.VideoGridFragment;
import models.Playlist;
import stubs.MediaScanner;
import telvorix.visualplayer.activities.DocViewActivity;
import telvorix.visualplayer.activities.MainActivity;
import telvorix.visualplayer.fragments.ToolsFragment;

/** The drawer's screens, their titles, menus and searches; About; Settings. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /** Taps a drawer item. */
    static void nav(MainActivity activity, int id) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        // performIdentifierAction runs the drawer item's handler as a tap would, without opening
        // the drawer. The idle lets the screen change finish.
        TestHost.idle();
    }

    /** The toolbar's options menu. */
    static Menu menu(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /** Taps a toolbar menu item. */
    static void tap(Activity activity, int id) {
        // Items are found by id even when they sit in the overflow, so the test need not know
        // which ones show as icons.
        menu(activity).performIdentifierAction(id, 0);
        TestHost.idle();
    }

    static Fragment shown(MainActivity activity) {
        // The container holds one screen fragment at a time, so this gives the screen last chosen
        // through nav.
        return activity.getFragmentManager().findFragmentById(R.id.fragContainer);
    }

    /** The shown screen's list, once the screen's background wait for the library has handed it its rows. */
    static RecyclerView list(MainActivity activity) {
        // Idles up to 300 rounds while the adapter is missing. After that the list is returned as
        // it is.
        for (int wait = 0; wait < 300 && TestHost.find(shown(activity).getView()).getAdapter() == null; wait++)
            TestHost.idle();
        return TestHost.find(shown(activity).getView());
    }

    static int count(MainActivity activity) {
        return list(activity).getAdapter().getItemCount();
    }

    @Test
    public void eachDrawerItemShowsItsScreenTitleAndMenu() {
        MainActivity activity = TestHost.start().get();
        // Each row holds the drawer item, the fragment class its screen must show, and one toolbar
        // item that must be present, or 0 when the toolbar menu must be empty. The playlists and
        // video screens both use VideoGridFragment.
        Object[][] screens = {
                {R.id.nav_queue, TrackListFragment.class, R.id.action_save_as_pl},
                {R.id.nav_music_lib, TrackListFragment.class, R.id.action_search},
                {R.id.nav_play_lists, VideoGridFragment.class, R.id.action_create_pl},
                {R.id.nav_artists, ArtistListFragment.class, R.id.action_search},
                {R.id.nav_songs, SongListFragment.class, R.id.action_shuffle_all},
                {R.id.nav_folders, FolderGridFragment.class, R.id.action_search},
                {R.id.nav_video, VideoGridFragment.class, R.id.action_search},
                {R.id.nav_settings, ToolsFragment.class, 0},
                {R.id.nav_about, AboutFragment.class, 0},
                {R.id.nav_albums, AlbumGridFragment.class, R.id.action_search}};
        for (Object[] screen : screens) {
            int id = (Integer) screen[0];
            MenuItem item = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(id);
            nav(activity, id);
            assertTrue(item.isChecked());
            // The action bar title is the drawer item's own title.
            assertEquals(item.getTitle(), activity.getSupportActionBar().getTitle());
            assertSame(screen[1], shown(activity).getClass());
            if ((Integer) screen[2] == 0) assertEquals(0, menu(activity).size());
            else assertNotNull(menu(activity).findItem((Integer) screen[2]));
        }
        // The loop ends on the albums screen, and the sample library has two albums.
        assertEquals(2, count(activity));
    }

    @Test
    public void backClosesTheDrawerFirstAndAQueueKeepsTheScreenOverARecreation() {
        ActivityController<MainActivity> controller = TestHost.start();
        MainActivity activity = controller.get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opened without animation, so the drawer is fully open when back is pressed.
        drawer.openDrawer(GravityCompat.START, false);
        // Back must close the open drawer rather than finish the activity.
        activity.onBackPressed();
        for (int frame = 0; frame < 60; frame++) { // the frames that animate the drawer shut
            // Each step advances the main looper by 16 ms, about one frame, and computeScroll
            // moves the drawer along. The 60 steps give it about 960 ms to close.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());

        // With a queue set, the chosen screen must survive the recreation instead of a default
        // screen being shown.
        App.setOriginalQueue(new ArrayList<>(App.getSongs()));
        nav(activity, R.id.nav_artists);
        // recreate yields a new MainActivity, so activity is replaced and later lookups use the
        // new instance.
        activity = controller.recreate().get();
        TestHost.idle();
        assertSame(ArtistListFragment.class, shown(activity).getClass());
        assertEquals("Artists", activity.getSupportActionBar().getTitle());
        assertEquals(2, count(activity));
    }

    @Test
    public void searchFiltersEachListAsTheQueryChanges() {
        MainActivity activity = TestHost.start().get();
        App.setOriginalQueue(new ArrayList<>(App.getSongs()));
        App.addToFavorites(App.getSongs().get(0));
        App.addToFavorites(App.getSongs().get(1));
        // Two playlists, so the playlist search can leave one of two.
        App.addPlaylist(activity, new Playlist(-1L, "Road"), null);
        App.addPlaylist(activity, new Playlist(-1L, "Night drive"), null);
        String first = App.getSongs().get(0).title;
        // Each row holds the screen, the query, the rows the query must leave, and the rows after
        // the query is cleared. The queries mix upper and lower case, so matching must ignore
        // case. The songs query is the first song's title without its first letter, upper-cased,
        // so a match inside a title also counts.
        Object[][] searches = {
                {R.id.nav_music_lib, "TRAIN", 1, 4},
                {R.id.nav_play_lists, "ROA", 1, 2},
                {R.id.nav_artists, "mira", 1, 2},
                {R.id.nav_songs, first.substring(1).toUpperCase(), 1, 2},
                {R.id.nav_albums, "night", 1, 2},
                {R.id.nav_folders, "AMB", 1, 2},
                {R.id.nav_video, "drive", 1, 2}};
        for (Object[] search : searches) {
            nav(activity, (Integer) search[0]);
            MenuItem item = menu(activity).findItem(R.id.action_search);
            // Expanding the search item creates its SearchView. setQuery with false filters
            // without submitting.
            item.expandActionView();
            SearchView view = (SearchView) item.getActionView();
            view.setQuery((String) search[1], false);
            TestHost.idle();
            // The query is the assertion message, so a failure names the search that went wrong.
            assertEquals(search[1].toString(), search[2], count(activity));
            view.setQuery("", false);
            TestHost.idle();
            assertEquals(search[1].toString(), search[3], count(activity));
        }
    }
    @Test
    public void aSearchTypedWhileTheLibraryLoadsDoesNotCrashTheScreen() {
        // holdLoads keeps the library from arriving, and the activity is built directly rather
        // than through TestHost.start. The search is therefore typed while the list is still
        // empty.
        TestHost.install(TestHost.music());
        TestHost.holdLoads();
        TestHost.startService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MenuItem item = menu(activity).findItem(R.id.action_search);
        item.expandActionView();
        SearchView view = (SearchView) item.getActionView();
        view.setQuery("night", false);
        // The query typed before the library loaded must be applied once it arrives, leaving 2
        // rows. A later change of query must still filter.
        TestHost.waitForLibrary();
        assertEquals(2, count(activity));
        view.setQuery("nigh", false);
        TestHost.idle();
        assertEquals(1, count(activity));
    }

    @Test
    public void aboutShowsVersionAndYearSharesAndOpensTheLicenceAndTheNews() {
        MainActivity activity = TestHost.start().get();
        // Starting the main screen shows a news dialog. It is kept so the test can check later
        // that the About screen's button shows it again.
        Dialog news = ShadowDialog.getLatestDialog();
        news.dismiss();
        nav(activity, R.id.nav_about);
        View about = shown(activity).getView();
        assertEquals("Version 1.5", MainMenusTest.text(about, R.id.textVersion));
        assertEquals("\u00a9 " + Calendar.getInstance().get(Calendar.YEAR), MainMenusTest.text(about, R.id.textYear));

        about.findViewById(R.id.buttonShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share action wraps an ACTION_SEND intent in a chooser, so the sent text is read from
        // the chooser's EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Using AudioVision Music Player"));

        about.findViewById(R.id.licenceButt2).performClick();
        // The licence button only records a started intent, so the document screen is built from
        // that intent to check its title and text.
        DocViewActivity doc = Robolectric.buildActivity(DocViewActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("Apache Licence v2", doc.getSupportActionBar().getTitle());
        assertTrue(MainMenusTest.text(doc.getWindow().getDecorView(), R.id.doc_view_text)
                .startsWith("Apache License, Version 2.0"));

        about.findViewById(R.id.buttonCloseUpdates).performClick();
        // The About screen's updates button shows the same news dialog again.
        assertTrue(news.isShowing());
    }

    @Test
    public void settingsRefreshReloadsTheLibraryAndTheSwitchRebuildsTheVisualizer() throws IOException {
        MainActivity activity = TestHost.start().get();
        File more = new File(activity.getCacheDir(), "more");
        more.mkdirs();
        // A copy of one sample song in a second, scanned folder makes the library grow from 4 to 5
        // songs once the settings refresh reloads it.
        Files.copy(new File(TestHost.music(), "01_neon_grid.wav").toPath(), new File(more, "copy.wav").toPath());
        MediaScanner.scan(activity, more);
        nav(activity, R.id.nav_settings);
        View settings = shown(activity).getView();

        settings.findViewById(R.id.fragment_tools_refresh).performClick();
        TestHost.waitForLibrary();
        assertEquals(5, App.getSongs().size());

        SwitchCompat global = settings.findViewById(R.id.fragment_tools_globalviz);
        // The global visualizer switch starts unchecked. A click must store mode 0 under the
        // visualizer-mode key, where the default of 1 makes a missing key fail, and must replace
        // the service's Visualizer with a new, non-null one.
        assertFalse(global.isChecked());
        Visualizer before = App.playerService.visualizer;
        global.performClick();
        assertEquals(0, App.prefs.getInt("telvorix.visualplayer.KEY_VISUALIZER_MODE", 1));
        assertNotSame(before, App.playerService.visualizer);
        assertNotNull(App.playerService.visualizer);
    }
}
