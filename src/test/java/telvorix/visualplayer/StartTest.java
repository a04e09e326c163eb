/*
 * Starts the program on the sample library through TestHost and checks its first screen: App ready
 * with its player service, a navigation drawer with exactly the ten listed items, albums checked
 * and used as the action bar title, and an AlbumGridFragment in the fragment container.
 */
package telvorix.visualplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.fragments.AlbumGridFragment;
import telvorix.visualplayer.activities.MainActivity;

/** The program starts as the phone starts it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsOnTheAlbumGridWithTheTenDrawerItems() {
        MainActivity activity = TestHost.start().get();

        assertTrue(App.isReady);
        assertNotNull(App.playerService);
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // The count of ten together with the ten lookups pins the drawer to exactly these items.
        assertEquals(10, menu.size());
        int[] items = {R.id.nav_queue, R.id.nav_music_lib, R.id.nav_play_lists, R.id.nav_artists, R.id.nav_songs,
                R.id.nav_albums, R.id.nav_folders, R.id.nav_video, R.id.nav_settings, R.id.nav_about};
        for (int id : items) assertNotNull(menu.findItem(id));
        assertTrue(menu.findItem(R.id.nav_albums).isChecked());
        assertEquals(menu.findItem(R.id.nav_albums).getTitle(), activity.getSupportActionBar().getTitle());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragContainer) instanceof AlbumGridFragment);
    }
}
