/*
 * Shows one artist as a grid of album cards, picking the artist from App.getArtists() by the name
 * passed in the intent. The number of grid columns comes from the screen width, with each card
 * allotted at least 240dp. A background thread waits until the player service and song list are
 * ready, then attaches the music controller on the UI thread. Window insets pad the toolbar at the
 * top and the mini player at the bottom.
 */
package telvorix.visualplayer.activities;

import models.Album;
import models.Artist;

import utils.MathUtils;

import telvorix.visualplayer.controllers.MusicController;

import app.adapters.AlbumAdapter;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import telvorix.visualplayer.App;
import telvorix.visualplayer.R;

public class ArtistActivity extends AppCompatActivity {
    Artist artist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowCompat.enableEdgeToEdge(getWindow());
        // When App.deferUntilReady returns false, onCreate ends before any layout is set.
        if (!App.deferUntilReady(this, this.getIntent())) return;
        final Context activity = this;
        setContentView(R.layout.activity_artist);

        String artistName = getIntent().getStringExtra("telvorix.visualplayer.KEY_ARTIST_NAME");
        // Builds a probe Artist from the name extra and asks MathUtils.findMatch for the matching
        // entry; the result is used right away for the toolbar title.
        artist = MathUtils.findMatch(new Artist(artistName), App.getArtists());

        Toolbar toolbar = findViewById(R.id.toolbar_default);
        toolbar.setTitle(artist.name);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        RecyclerView albumList = findViewById(R.id.artist_albums);
        // Columns equal the display width in pixels divided by 240dp in pixels, never fewer than
        // 1; at density 3 the item width is 720px, so 1080px gives 1 column and 2160px gives 3.
        int deviceWidth = getWindowManager().getDefaultDisplay().getWidth();
        int itemMinWidth = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP,
                240.0F, getResources().getDisplayMetrics());
        albumList.setLayoutManager(new GridLayoutManager(this, Math.max(1, deviceWidth/itemMinWidth)));
        // The adapter receives a shallow copy of the artist's album list.
        albumList.setAdapter(new AlbumAdapter((ArrayList<Album>) artist.albums.clone(), R.layout.item_album));

        new Thread(new Runnable() {
            public void run() {
                // Loops without pausing until the service exists, the songs are loaded and the
                // current index falls inside the song list, then builds the controller on the UI
                // thread.
                while((App.playerService == null) ||
                        (App.getSongs() == null) ||
                        ((App.getSongs() != null) && (App.getSongs().size() <= App.getCurrentIndex()))
                ); //wait until the player service and the song list are ready
                runOnUiThread(new Runnable() {
                    public void run() {
                        new MusicController(activity, App.playerService);
                    }
                });
            };
        }).start();

        // The toolbar takes the top and side insets and the mini player the bottom and side
        // insets; CONSUMED keeps them from being applied again below.
        ViewCompat.setOnApplyWindowInsetsListener(
                findViewById(R.id.frameAlbumlist),
                (v, insets) -> {
                    int insetTypes = WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout();
                    Insets bars = insets.getInsets(insetTypes);
                    findViewById(R.id.toolbar_default).setPadding(
                            bars.left,
                            bars.top,
                            bars.right,
                            0);
                    findViewById(R.id.miniPlayer).setPadding(
                            bars.left,
                            0,
                            bars.right,
                            bars.bottom);
                    return WindowInsetsCompat.CONSUMED;
                }
        );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // The up arrow behaves like the back button, and every item is reported as handled.
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }
}
