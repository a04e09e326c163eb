/*
 * Shows one album: its name, artist, song count, cover and song list, with a play-all button and
 * an add-to-favourites menu action. The album comes from an album id extra or, when an artist
 * index extra is given, from the first album of that artist. Two background threads wait on shared
 * App state: one until the song scan finishes before it fills the list, and one until the player
 * service and song list are ready before it attaches the music controller. Playing from this
 * screen gives App a copy of the album's songs as the queue.
 */
package telvorix.visualplayer.activities;

import telvorix.visualplayer.controllers.MusicController;

import models.Album;
import models.Artist;
import models.Song;

import app.adapters.DividerItemDecoration;
import app.adapters.SongAdapter;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import telvorix.visualplayer.interfaces.OnIntChangeListener;
import telvorix.visualplayer.interfaces.OnSongClickListener;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.util.ArrayList;

import telvorix.visualplayer.App;
import telvorix.visualplayer.R;

public class AlbumActivity extends AppCompatActivity {
    Album album;
    SongAdapter songAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowCompat.enableEdgeToEdge(getWindow());
        // When App.deferUntilReady returns false, onCreate stops here, before any layout is set or
        // any extra is read.
        if (!App.deferUntilReady(this, this.getIntent())) return;
        final Context activity = this;
        setContentView(R.layout.activity_album);

        // The default of -1 marks the extra as absent, which selects the album-id path below.
        int artistIndex = getIntent().getIntExtra("telvorix.visualplayer.KEY_ALLSONGS_ALBUM_ARTIST_INDEX", -1);
        if(artistIndex == -1) {  // if no artist specified, get album passed by intent
            long id = getIntent().getLongExtra("telvorix.visualplayer.KEY_ALBUM_ID", -1);
            // The result can be null, for example when the id extra is missing and -1 is passed,
            // so every later use of album is guarded by a null check.
            album = App.findAlbumById(id);
        }
        else {  // if album from allsongs was clicked, album is first of list of selected artist
            // The index must be valid for App.getArtists() and the artist must have at least one
            // album, since get(0) follows.
            Artist artist = App.getArtists().get(artistIndex);
            // The index points into App.getArtists(), and the first album of that artist is
            // shown.
            album = artist.albums.get(0);
        }

        Toolbar toolbar = findViewById(R.id.toolbar_album);
        // With no album, the toolbar text keeps whatever the layout defines.
        if(album != null) {
            TextView toolbarText = toolbar.findViewById(R.id.text_toolbar_album);
            toolbarText.setText(album.name);
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.toolbar);
        // A blank title keeps the collapsing layout from drawing its own title, so the name shows
        // only through the toolbar TextView.
        collapsingToolbarLayout.setTitle(" ");

        if(album != null) {
            ImageView cover = findViewById(R.id.image_album_header);
            TextView artistName = findViewById(R.id.text_album_header_artist);
            TextView songCount = findViewById(R.id.text_album_song_count);
            artistName.setText(album.getArtist().name);
            // Concatenating with "" turns the count into a String; TextView.setText(int) would
            // treat a bare int as a string resource id.
            songCount.setText("" + album.songCount);
            album.loadCover(this, cover);

            final RecyclerView songList = findViewById(R.id.album_list);
            songList.setLayoutManager(new LinearLayoutManager(this));
            // Builds the adapter only after App.getSongs() stops returning null; the loop
            // re-checks without pausing, and the adapter work is posted back to the UI thread
            // because views may only be touched there.
            new Thread(new Runnable() {
                public void run() {
                    while(App.getSongs() == null); //wait until file scanning is done
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // ArrayList.clone gives the adapter a shallow copy, so its list of
                            // Song references is separate from album.songs.
                            songAdapter = new SongAdapter((ArrayList<Song>) album.songs.clone(), R.layout.item_song);
                            songAdapter.setClickListener(new OnSongClickListener() {
                                @Override
                                public void onSongClick(Context context, Song song) {
                                    // The tapped song starts playing first, and the queue is then
                                    // replaced with a fresh copy of the whole album.
                                    App.playSong(context, song);
                                    App.setOriginalQueue((ArrayList<Song>) album.songs.clone());
                                }
                            });
                            songList.setAdapter(songAdapter);
                            DividerItemDecoration decoration = new DividerItemDecoration(AlbumActivity.this, LinearLayout.VERTICAL);
                            songList.addItemDecoration(decoration);
                        }
                    });
                };
            }).start();

            // Redraws every row whenever App reports an index change; the null check covers
            // changes that arrive before the background thread has created the adapter.
            App.setIndexListener(new OnIntChangeListener() {
                @Override
                public void onChange(int i) {
                    if(songAdapter != null) songAdapter.notifyDataSetChanged();
                }
            });

            findViewById(R.id.button_all_play).setOnClickListener(view -> {
                // An empty album does nothing, which keeps get(0) in range.
                if(album.songs.size() > 0) {
                    App.setOriginalQueue((ArrayList<Song>) album.songs.clone());
                    App.playSong(activity, album.songs.get(0));

                    // A stored value of 0 switches to random playback after the first song starts;
                    // when nothing is stored, the default of 1 keeps album order.
                    if(App.prefs.getInt("telvorix.visualplayer.KEY_PLAYER_RANDOMORDER", 1) == 0) App.playerService.playRandom();

                }
            });

            new Thread(new Runnable() {
                public void run() {
                    // Keeps looping while the service is missing, the song list is missing, or the
                    // current index is past the list end; for example, with 10 songs an index of
                    // 10 keeps it waiting and an index of 9 lets it through.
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

            // The app bar takes the top and side insets and the mini player takes the bottom and
            // side insets; returning CONSUMED stops the insets from reaching child views.
            ViewCompat.setOnApplyWindowInsetsListener(
                    findViewById(R.id.frameReyclerview),
                    (v, insets) -> {
                        int insetTypes = WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout();
                        Insets bars = insets.getInsets(insetTypes);
                        findViewById(R.id.appbar).setPadding(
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
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_album, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menu_album_all_add_to_favorites:
                //check current number of favorites
                int favoritesBefore = App.getFavorites().size();
                //add all songs of the album; an unknown album id left none to add
                if(album != null) for(Song song : album.songs) App.addToFavorites(song);
                //check number of favorites afterwards
                int diff = App.getFavorites().size() - favoritesBefore;
                String number = "song";
                // Plural agreement: a diff of 1 reads "Added 1 song", a diff of 3 reads "Added 3
                // songs", and a diff of 0 shows no toast.
                if(diff != 1) number += "s";
                if(diff > 0) Toast.makeText(this, "Added " + diff + " " + number + " to Favourites.", Toast.LENGTH_SHORT).show();
                break;
        }
        // Every item counts as handled, including ids that match no case.
        return true;
    }
}
