package telvorix.visualplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.fragments.AboutFragment;
import app.fragments.AlbumGridFragment;
import app.fragments.ArtistListFragment;
import app.fragments.FolderGridFragment;
import app.fragments.SongListFragment;
import app.fragments.TrackListFragment;
import app.fragments.VideoGridFragment;
import models.Playlist;
import telvorix.visualplayer.activities.MainActivity;
import telvorix.visualplayer.fragments.ToolsFragment;

/** Issue 4, jobs 2 and 3: the drawer's screens, their titles, menus and searches. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /** Taps a drawer item. */
    static void nav(MainActivity activity, int id) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        TestHost.idle();
    }

    /** The toolbar's options menu. */
    static Menu menu(MainActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /** Taps a toolbar menu item. */
    static void tap(MainActivity activity, int id) {
        assertTrue(menu(activity).performIdentifierAction(id, 0));
        TestHost.idle();
    }

    static Fragment shown(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.fragContainer);
    }

    static RecyclerView list(MainActivity activity) {
        return find(shown(activity).getView());
    }

    static RecyclerView find(View view) {
        if (view instanceof RecyclerView) return (RecyclerView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    static int count(MainActivity activity) {
        return list(activity).getAdapter().getItemCount();
    }

    @Test
    public void eachDrawerItemShowsItsScreenTitleAndMenu() {
        MainActivity activity = TestHost.start().get();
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
            assertEquals(item.getTitle(), activity.getSupportActionBar().getTitle());
            assertSame(screen[1], shown(activity).getClass());
            if ((Integer) screen[2] == 0) assertEquals(0, menu(activity).size());
            else assertNotNull(menu(activity).findItem((Integer) screen[2]));
        }
        assertEquals(2, count(activity));
    }

    @Test
    public void backClosesTheDrawerFirstAndAQueueKeepsTheScreenOverARecreation() {
        ActivityController<MainActivity> controller = TestHost.start();
        MainActivity activity = controller.get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        for (int frame = 0; frame < 60; frame++) { // the frames that animate the drawer shut
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());

        App.setOriginalQueue(new ArrayList<>(App.getSongs()));
        nav(activity, R.id.nav_artists);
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
        App.addPlaylist(activity, new Playlist(-1L, "Road"), null);
        App.addPlaylist(activity, new Playlist(-1L, "Night drive"), null);
        String first = App.getSongs().get(0).title;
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
            item.expandActionView();
            SearchView view = (SearchView) item.getActionView();
            view.setQuery((String) search[1], false);
            TestHost.idle();
            assertEquals(search[1].toString(), search[2], count(activity));
            view.setQuery("", false);
            TestHost.idle();
            assertEquals(search[1].toString(), search[3], count(activity));
        }
    }
}
