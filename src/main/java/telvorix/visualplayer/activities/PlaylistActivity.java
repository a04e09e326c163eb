/*
 * Shows one playlist, chosen by the KEY_PLAYLIST_ID extra, with its song count, a song list, a
 * play-all button and menu entries for editing it and adding songs. onCreate looks up the playlist
 * and, if none is found, sets up only the toolbar. Otherwise it registers a tagged change listener
 * that keeps the count current and that onDestroy removes, builds the list in setupList, and
 * starts a thread that waits for the player service and song list before creating a
 * MusicController on the UI thread. onResume reloads the adapter from playlist.songs so changes
 * made in the edit and add screens show on return.
 */
package telvorix.visualplayer.activities;

import app.adapters.DividerItemDecoration;
import app.adapters.SongAdapter;

import telvorix.visualplayer.controllers.MusicController;

import models.Playlist;
import models.Song;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;

import androidx.core.graphics.Insets;

import telvorix.visualplayer.interfaces.OnIntChangeListener;
import telvorix.visualplayer.interfaces.OnSongClickListener;
import telvorix.visualplayer.interfaces.OnPlaylistChangeListener;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.util.ArrayList;

import telvorix.visualplayer.App;
import telvorix.visualplayer.R;

public class PlaylistActivity extends AppCompatActivity {
	Playlist playlist;
	RecyclerView recyclerView;
	SongAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		WindowCompat.enableEdgeToEdge(getWindow());

		if(!App.deferUntilReady(this,getIntent()))
			return;

		setContentView(R.layout.activity_playlist);

		final PlaylistActivity activity = this;

		// -1 is used when the extra is missing, and it is looked up like any other id.
		long playlistId = getIntent().getLongExtra("telvorix.visualplayer.KEY_PLAYLIST_ID",-1);
		playlist = App.findPlaylistById(playlistId);

		final androidx.appcompat.widget.Toolbar toolbar =
				findViewById(R.id.playlist_detail_toolbar);
		if(playlist != null){
			((TextView)toolbar.findViewById(R.id.toolbar_title)).setText(playlist.name);
		}

		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		((CollapsingToolbarLayout)findViewById(R.id.collapse_toolbar))
				.setTitle(" ");
		// A missing or unknown playlist id leaves only the toolbar.
		if(playlist == null) return;

		final TextView countView = findViewById(R.id.playlist_count);
		countView.setText(""+playlist.getSongCount());

		// The tag lets onDestroy remove this listener; the count is read from the playlist passed
		// to the callback.
		App.addListener(
				new OnPlaylistChangeListener("telvorix.visualplayer.PlaylistActivity.PLAYLIST_CHANGE_LISTENER_TAG") {
					@Override
					public void onPlaylistChanged(Playlist playlist, Song song, int flag) {
						countView.setText("" + playlist.getSongCount());
					}
				}
		);

		setupList();

		final Context context = this;

		findViewById(R.id.playall_button).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				// An empty playlist does nothing. Otherwise the first song plays and a copy of the
				// songs becomes the original queue.
				if(playlist.songs.size()>0){
					App.playSong(context,playlist.songs.get(0));
					App.setOriginalQueue((ArrayList<Song>) playlist.songs.clone());

					SharedPreferences sharedPreferences = getSharedPreferences("telvorix.visualplayer.PREFSKEY_PLAYER", MODE_PRIVATE);

					// playRandom is called only when the stored value is 0; a missing value reads
					// as 1, so nothing is called in that case.
					if(sharedPreferences.getInt("telvorix.visualplayer.KEY_PLAYER_RANDOMORDER", 1) == 0) {
						App.playerService.playRandom();
					}
				}
			}
		});

		// The MusicController is created on the UI thread only once the service exists and the
		// song list reaches the current index.
		new Thread(new Runnable(){
			@Override
			public void run(){
				// Spins until the service and the song list exist and the list is longer than the
				// current index; for example, index 5 needs at least 6 songs.
				while(App.playerService==null || App.getSongs()==null
						|| (App.getSongs()!=null && App.getSongs().size()<=App.getCurrentIndex())){
					// wait until the service and the song list are ready
				}
				// The controller touches views, so it is created on the UI thread rather than on
				// the waiting thread.
				activity.runOnUiThread(new Runnable(){
					@Override
					public void run(){
						new MusicController(activity,App.playerService);
					}
				});
			}
		}).start();

		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.playlist_root), (view, insets) -> {
			// System bars and display cutout are combined, so the padding also clears a notch.
			Insets sysWindows = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());

			View appbarLayout = findViewById(R.id.appbar_layout);
			appbarLayout.setPadding(sysWindows.left,sysWindows.top,sysWindows.right,0);

			View bottomBar = findViewById(R.id.playlist_detail_bottombar);
			bottomBar.setPadding(sysWindows.left,0,sysWindows.right,sysWindows.bottom);

			// Returning CONSUMED stops the insets from reaching child views.
			return WindowInsetsCompat.CONSUMED;
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		getMenuInflater().inflate(R.menu.menu_playlist_detail,menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		Intent intent;
		switch(item.getItemId()){
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.edit:
				// Without a playlist there is no id to pass, so the menu item does nothing.
				if(playlist == null) break;
				intent = new Intent(this,PlaylistEditActivity.class);
				intent.putExtra("telvorix.visualplayer.KEY_PLAYLIST_ID",playlist.id);
				startActivity(intent);
				break;
			case R.id.add_songs:
				if(playlist == null) break;
				intent = new Intent(this,PlaylistAddSongsActivity.class);
				intent.putExtra("telvorix.visualplayer.KEY_PLAYLIST_ID",playlist.id);
				startActivity(intent);
				break;
		}
		return true;
	}

	@Override
	protected void onResume(){
		// Reloads from playlist.songs so that changes made in the edit and add screens show up on
		// return; without a playlist there is no list.
		if(playlist != null){
			// On the first resume this reloads the same songs that setupList gave the adapter.
			adapter.replaceItems(playlist.songs);
			adapter.notifyDataSetChanged();
		}

		super.onResume();
	}

	@Override
	protected void onDestroy(){
		// Uses the same tag that onCreate registered the listener with.
		App.removeListenerByTag("telvorix.visualplayer.PlaylistActivity.PLAYLIST_CHANGE_LISTENER_TAG");

		super.onDestroy();
	}

	private void setupList(){
		recyclerView = findViewById(R.id.recyclerview);

		recyclerView.removeAllViews();
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		// The adapter gets its own copy, while a click queues a fresh copy of playlist.songs, so
		// later changes to the playlist are in the queue.
		ArrayList<Song> items = (ArrayList<Song>)playlist.songs.clone();

		adapter = new SongAdapter(items, R.layout.song_button_dark,
				new long[]{1L, playlist.id});

		adapter.setClickListener(new OnSongClickListener() {
			@Override
			public void onSongClick(Context context, Song song) {
				App.setOriginalQueue((ArrayList<Song>)playlist.songs.clone());
				App.playSong(context,song);
			}
		});

		recyclerView.setAdapter(adapter);
		recyclerView.addItemDecoration(new DividerItemDecoration(this,LinearLayout.VERTICAL));

		// When the current index changes, every row is rebound.
		App.setIndexListener(
				new OnIntChangeListener() {
					@Override
					public void onChange(int newIndex) {
						if(adapter!=null){
							adapter.notifyDataSetChanged();
						}
					}
				}
		);
	}
}
