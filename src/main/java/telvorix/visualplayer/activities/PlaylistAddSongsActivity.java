/*
 * Lets the user add library songs that are not yet in a playlist. onCreate copies App.getSongs(),
 * removes each song the playlist already has, and lists the rest in a selectable SongAdapter. The
 * done item turns the adapter's selected positions into songs, hands them to
 * App.addSongsToPlaylist and finishes. Back, from the key or the home button, asks for
 * confirmation only when something is selected.
 */
package telvorix.visualplayer.activities;

import app.adapters.DividerItemDecoration;
import app.adapters.SongAdapter;

import models.Playlist;
import models.Song;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import telvorix.visualplayer.App;
import telvorix.visualplayer.R;

public class PlaylistAddSongsActivity extends AppCompatActivity {
	Playlist playlist;
	SongAdapter adapter;
	RecyclerView recyclerView;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		if(!App.deferUntilReady(this,getIntent()))
			return;

		setContentView(R.layout.activity_playlist_add_songs);

		long playlistId = getIntent()
				.getLongExtra("telvorix.visualplayer.KEY_PLAYLIST_ID",-1);
		playlist = App.findPlaylistById(playlistId);

		final androidx.appcompat.widget.Toolbar toolbar =
				findViewById(R.id.general_toolbar);
		toolbar.setTitle("Add Songs");
		toolbar.setBackgroundColor(getResources().getColor(R.color.material_color_blue_grey_300));

		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		recyclerView = findViewById(R.id.playlist_add_songs_recyclerview);

		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		// The library list is copied before songs are removed from it, so the shared list is not
		// changed.
		ArrayList<Song> items = (ArrayList<Song>)App.getSongs().clone();

		// only offer songs that are not in the playlist yet
		for(Song song: playlist.songs){
			// ArrayList.remove takes out only the first equal element, so a song listed twice in
			// the library stays in the list once.
			items.remove(song);
		}
		adapter = new SongAdapter(items, R.layout.song_button_dark,
				new long[]{3L});

		recyclerView.setAdapter(adapter);

		recyclerView.addItemDecoration(new DividerItemDecoration(this,LinearLayout.VERTICAL));
	}

	@Override
	public void onBackPressed(){
		// With nothing selected there is nothing to lose, so the screen closes without asking.
		if(adapter.getSelectedPositions().size()==0){
			finish();
		}
		else {
			AlertDialog.Builder dialogBuilder =
					new AlertDialog.Builder(this);
			dialogBuilder.setMessage("Do you really want to leave? All changes will be discarded.");
			dialogBuilder.setPositiveButton("Leave", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
			});
			dialogBuilder.setNegativeButton("Stay", null);
			dialogBuilder.show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		getMenuInflater().inflate(R.menu.menu_playlist_add_songs,menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.done:
				ArrayList<Song> selection = new ArrayList<>();
				// Each selected position is read as an Integer index into the adapter's items, in
				// the order the selection collection returns them.
				for(Object songIndex: adapter.getSelectedPositions()){
					selection.add((Song) adapter.getItems().get((Integer) songIndex));
				}
				// The playlist gets only the songs that were selected; closing afterwards brings
				// back the previous screen.
				App.addSongsToPlaylist(this, playlist, selection, true);
				finish();
				break;
		}
		return true;
	}
}
