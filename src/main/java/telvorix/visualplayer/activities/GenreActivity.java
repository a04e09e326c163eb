/*
 * Shows the songs of one genre, chosen by an index into App.getGenres(), with the genre name, song
 * count, a song list and a play-all button. Tapping a song or play-all hands App a copy of the
 * genre's songs as the queue. A background thread waits until the player service and song list are
 * ready, then attaches the music controller on the UI thread. Without a valid index, only the
 * toolbar is set up.
 */
package telvorix.visualplayer.activities;

import telvorix.visualplayer.controllers.MusicController;

import models.Genre;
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
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.util.ArrayList;

import telvorix.visualplayer.App;
import telvorix.visualplayer.R;

public class GenreActivity extends AppCompatActivity {
    Genre genre;
    SongAdapter songAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowCompat.enableEdgeToEdge(getWindow());
        // When App.deferUntilReady returns false, onCreate ends before any layout is set.
        if (!App.deferUntilReady(this, this.getIntent())) return;
        final Context activity = this;
        setContentView(R.layout.activity_genre);

        // A missing extra yields -1, which leaves genre null and skips everything inside the genre
        // != null block.
        int genreIndex = getIntent().getIntExtra("telvorix.visualplayer.KEY_GENRE_INDEX", -1);
        // The index refers to the list returned by App.getGenres().
        if(genreIndex >= 0) genre = App.getGenres().get(genreIndex);
        else genre = null;

        Toolbar toolbar = findViewById(R.id.toolbar_genre);
        if(genre != null) {
            TextView toolbarText = toolbar.findViewById(R.id.text_toolbar_genre);
            toolbarText.setText(genre.name);
        }

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.toolbar);
        // A blank title keeps the collapsing layout from drawing its own title, so only the
        // toolbar TextView shows the genre name.
        collapsingToolbarLayout.setTitle(" ");

        if(genre != null) {
            TextView songCount = findViewById(R.id.text_genre_song_count);
            // Concatenating with "" makes the count a String, since setText(int) would treat the
            // number as a resource id.
            songCount.setText("" + genre.getSongCount());
            final RecyclerView songList = findViewById(R.id.genre_songs);
            songList.setLayoutManager(new LinearLayoutManager(this));
            // The list is built at once from a shallow copy of the genre's songs, without waiting
            // for the song scan.
            songAdapter = new SongAdapter((ArrayList<Song>) genre.songs.clone(), R.layout.item_song);
            songAdapter.setClickListener(new OnSongClickListener() {
                @Override
                public void onSongClick(Context context, Song song) {
                    // For a tapped song, the queue is replaced with the genre's songs before
                    // playback starts.
                    App.setOriginalQueue((ArrayList<Song>) genre.songs.clone());
                    App.playSong(context, song);
                }
            });
            songList.setAdapter(songAdapter);
            DividerItemDecoration decoration = new DividerItemDecoration(this, LinearLayout.VERTICAL);
            songList.addItemDecoration(decoration);
            // Redraws all rows whenever App reports an index change.
            App.setIndexListener(new OnIntChangeListener() {
                @Override
                public void onChange(int i) {
                    if(songAdapter != null) songAdapter.notifyDataSetChanged();
                }
            });
            findViewById(R.id.button_genre_play).setOnClickListener(view -> {
                // An empty genre does nothing, which keeps get(0) in range.
                if(genre.songs.size() > 0) {
                    // Play-all starts the first song first and only then sets the queue.
                    App.playSong(activity, genre.songs.get(0));
                    App.setOriginalQueue((ArrayList<Song>) genre.songs.clone());

                    // The shuffle setting is read from the "PREFSKEY_PLAYER" preference file; a
                    // stored 0 switches to random playback, while the default of 1 keeps genre
                    // order.
                    SharedPreferences playerPrefs = getSharedPreferences("telvorix.visualplayer.PREFSKEY_PLAYER", Context.MODE_PRIVATE);
                    if(playerPrefs.getInt("telvorix.visualplayer.KEY_PLAYER_RANDOMORDER", 1) == 0) App.playerService.playRandom();

                }
            });

            new Thread(new Runnable() {
                public void run() {
                    // Loops without pausing until the service exists, the songs are loaded and the
                    // current index is inside the song list; for example, 5 songs with an index of
                    // 5 keep it waiting.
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

            // The app bar takes the top and side insets and the mini player the bottom and side
            // insets; CONSUMED stops them from reaching child views.
            ViewCompat.setOnApplyWindowInsetsListener(
                    findViewById(R.id.frameReyclerview_genre),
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
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // The up arrow behaves like back, and every item is reported as handled.
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }
}
