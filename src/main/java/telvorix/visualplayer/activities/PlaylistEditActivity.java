/*
 * Shows one playlist's songs in a list where long-press dragging reorders them and a sideways
 * swipe removes them. Each gesture is first applied to the stored playlist through App and then
 * mirrored in the adapter's own copy of the list, so the two orders have to stay in step. onCreate
 * waits for App readiness, looks up the playlist from an id extra, and wires an ItemTouchHelper
 * callback plus a drag listener. The options menu offers back navigation and a help dialog.
 */
package telvorix.visualplayer.activities;

import app.adapters.DividerItemDecoration;
import app.adapters.SongAdapter;

import models.Playlist;
import models.Song;

import telvorix.visualplayer.interfaces.OnDragStartListener;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;

import telvorix.visualplayer.App;
import telvorix.visualplayer.R;

public class PlaylistEditActivity extends AppCompatActivity {
	Playlist playlist;
	RecyclerView recyclerView;
	SongAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When App.deferUntilReady returns false, nothing below runs, so no layout, playlist or
		// adapter is set up on this pass.
		if(!App.deferUntilReady(this, getIntent()))
			return;

		setContentView(R.layout.activity_playlist_edit);

		// -1 is the fallback id when the intent carries no playlist id extra.
		playlist = App.findPlaylistById(getIntent().getLongExtra("telvorix.visualplayer.KEY_PLAYLIST_ID", -1));

		final Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("Edit");
		toolbar.setBackgroundColor(getResources().getColor(R.color.material_color_blue_grey_300));
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		recyclerView = findViewById(R.id.songs);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		// ArrayList.clone is shallow: the adapter gets its own list holding the same Song objects,
		// so swaps and removals on it leave playlist.songs to the App calls.
		ArrayList<Song> songsClone = (ArrayList<Song>) playlist.songs.clone();
		long[] mode = new long[] {2, playlist.id};
		adapter = new SongAdapter(songsClone, R.layout.song_button_dark, mode);
		recyclerView.setAdapter(adapter);

		DividerItemDecoration itemDecoration = new DividerItemDecoration(this, LinearLayout.VERTICAL);
		recyclerView.addItemDecoration(itemDecoration);

		final Context activity = this;

		ItemTouchHelper.Callback callback = new ItemTouchHelper.Callback() {
			@Override
			public boolean isLongPressDragEnabled() {
				return true;
			}

			@Override
			public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
				// The stored playlist is updated first, then the same two positions are swapped in
				// the adapter list and announced. A drag across several rows arrives as a series
				// of these calls, for example 3→2, then 2→1.
				App.movePlaylistSong(activity, playlist, viewHolder.getAdapterPosition(), target.getAdapterPosition());
				Collections.swap(adapter.getItems(), viewHolder.getAdapterPosition(), target.getAdapterPosition());
				adapter.notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
				return true;
			}

			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
				// The song is taken from playlist.songs at the swiped adapter position, which
				// holds only while both lists share the same order. The App call comes before the
				// adapter removal.
				App.removeFromPlaylist(activity, playlist, playlist.songs.get(viewHolder.getAdapterPosition()));

				adapter.getItems().remove(viewHolder.getAdapterPosition());
				adapter.notifyItemRemoved(viewHolder.getAdapterPosition());
			}

			@Override
			public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
				// Vertical movement is the drag direction and start/end is the swipe direction,
				// matching onMove and onSwiped above.
				return ItemTouchHelper.Callback.makeMovementFlags(
						ItemTouchHelper.UP | ItemTouchHelper.DOWN,
						ItemTouchHelper.START | ItemTouchHelper.END
				);
			}
		};

		final ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
		touchHelper.attachToRecyclerView(recyclerView);

		// Lets the adapter start a drag from its own touch handling as well as through the long
		// press enabled above.
		adapter.setDragListener(new OnDragStartListener() {
			@Override
			public void onDragStart(RecyclerView.ViewHolder viewHolder) {
				touchHelper.startDrag(viewHolder);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_playlist_edit, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();

		switch (id) {
			case android.R.id.home: {
				// If user clicks home button in actionbar, close the activity.
				onBackPressed();
			} break;

			case R.id.action_playlist_edit_help: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setIcon(R.drawable.ic_help);
				builder.setTitle("Help");
				builder.setMessage("To remove items swipe them to side. For reordering use dragging and dropping. All changes are automatically saved.");
				builder.setPositiveButton("Close", null);
				builder.show();
			} break;
		}

		// Every item, known or not, is reported as handled, so the superclass is never consulted.
		return true;
	}
}
