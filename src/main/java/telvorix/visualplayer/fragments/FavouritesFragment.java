/*
 * Lists the favourite songs, plays one when it is tapped, and filters them by title as the search
 * text changes. onCreate registers a listener that reloads the list whenever App reports a change.
 * onCreateView starts a thread that waits for App's song list and then installs the adapter on the
 * UI thread. It also registers an index listener that redraws every row. Each of these callbacks
 * checks for a null adapter because it can fire before loading finishes.
 */
package telvorix.visualplayer.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import telvorix.visualplayer.App;
import telvorix.visualplayer.R;
import app.adapters.DividerItemDecoration;
import telvorix.visualplayer.adapters.SongsRecyclerAdapter;
import models.Song;
import telvorix.visualplayer.interfaces.OnChangeListener;
import telvorix.visualplayer.interfaces.OnIntChangeListener;
import telvorix.visualplayer.interfaces.OnSongClickListener;

public class FavouritesFragment extends Fragment implements SearchView.OnQueryTextListener {
    private final String KEY_SCROLL_Y = "telvorix.visualplayer.KEY_SCORLL_Y";
    SongsRecyclerAdapter adapter;
    RecyclerView recyclerView;

    public static FavouritesFragment newInstance() {
        FavouritesFragment fragment = new FavouritesFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public FavouritesFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.setChangeListener(new OnChangeListener() {
			@Override
			public void onChange() {
				if (adapter != null) {
					// The adapter is moved to App's current favourites, and then every row is
					// redrawn.
					adapter.animateTo(App.getFavorites());
					adapter.notifyDataSetChanged();
				}
			}
		});
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (recyclerView != null)
            outState.putInt(KEY_SCROLL_Y, recyclerView.computeVerticalScrollOffset());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_songs, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview_songs);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        final Activity activity = getActivity();
        // wait in the background until the songs are loaded
        new Thread(new Runnable() {
			@Override
			public void run() {
				// Waits on the full song list, not on the favourites, before reading getFavorites
				// below.
				while (App.getSongs() == null) {}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A shallow copy of the favourites is passed, so App's list and the
						// adapter's list are separate objects.
						adapter = new SongsRecyclerAdapter((ArrayList<Song>) App.getFavorites().clone(), R.layout.listitem_song);
						adapter.setOnSongClickListener(new OnSongClickListener() {
							@Override
							public void onSongClick(Context context, Song song) {
								// The tapped song starts first. The original queue is then set to
								// a copy of the full favourites at click time, not to the filtered
								// list on screen.
								App.playSong(context, song);
								App.setOriginalQueue((ArrayList<Song>)App.getFavorites().clone());
							}
						});
						recyclerView.setAdapter(adapter);
						RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(activity, LinearLayoutManager.VERTICAL);
						recyclerView.addItemDecoration(itemDecoration);
						if (null != savedInstanceState) {
						}
					}
				});
			}
		}).start();

        // Any change of App's integer index rebinds all rows, so the display follows the new
        // value.
        App.setIndexListener(new OnIntChangeListener() {
			@Override
			public void onChange(int newValue) {
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		});

        return view;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        if (adapter == null) return false; // still loading: no list to filter yet
        // Filtering starts from the full favourites rather than the subset on screen, so deleting
        // characters widens the results again.
        ArrayList<Song> filteredSongs = filter(App.getFavorites(), s);
        adapter.animateTo(filteredSongs);
        recyclerView.scrollToPosition(0);
        return false;
    }

    private ArrayList<Song> filter(ArrayList<Song> songs, String query) {
        query = query.toLowerCase();

        final ArrayList<Song> filteredSongs = new ArrayList<>();
        for (Song song : songs) {
            final String text = song.title.toLowerCase();
            // Matching is a case-insensitive substring test on the song title, and an empty query
            // keeps every song.
            if (text.contains(query) || query.isEmpty()) {
                filteredSongs.add(song);
            }
        }
        return filteredSongs;
    }

}
