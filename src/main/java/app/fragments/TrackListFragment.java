/*
 * Shows the playback queue from App.getOriginalQueue() as a song list, filters it by title while
 * the user types, and plays a song when it is tapped. A background thread waits for the queue to
 * exist and then builds the adapter on the UI thread from a copy of it. An index listener
 * registered with App redraws all rows when the index changes. Unlike the favourites list, a tap
 * here only plays the song and does not set a new queue.
 */
package app.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.adapters.DividerItemDecoration;
import app.adapters.SongAdapter;
import models.Song;
import telvorix.visualplayer.interfaces.OnIntChangeListener;
import telvorix.visualplayer.interfaces.OnSongClickListener;
import telvorix.visualplayer.App;
import telvorix.visualplayer.R;

/**
 * Fragment showing the queue.
 */
public class TrackListFragment extends Fragment implements SearchView.OnQueryTextListener {


    private final String scrollKey = "telvorix.visualplayer.KEY_SCORLL_Y";
    RecyclerView recyclerView;
    /**
     * Null until the loader runnable runs; query callbacks and the index listener check it.
     */
    SongAdapter adapter;

    /**
     * Public no-argument constructor for fragment recreation.
     */
    public TrackListFragment() {

    }

    /**
     * Static and package-private, so other classes in app.fragments can call it. Matches
     * Song.title ignoring case and keeps input order; a null or empty filter keeps all songs.
     * Example: "love" keeps "Lovely Day" and "Endless Love" but not "Rain".
     */
    static ArrayList filterItems(ArrayList orItems, String filter) {
        // if no filter is given show all the elements
        if (filter == null) {
            filter = "";
        }
        filter = filter.toLowerCase();

        ArrayList newItems = new ArrayList();
        for (Object data : orItems) {
            if (((Song) data).title.toLowerCase().contains(filter) || filter.isEmpty())
                newItems.add(data);
        }
        return newItems;
    }

    public static TrackListFragment newInstance() {
        TrackListFragment fragment = new TrackListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        if (adapter == null) return false; // still loading: no list to filter yet
        // Always filters the full original queue, so deleting characters widens the result again.
        ArrayList filterItems = filterItems(App.getOriginalQueue(), query);
        adapter.updateItems(filterItems);
        // Scrolls to the top so the new results start at their first row.
        recyclerView.scrollToPosition(0);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String newText) {
        // False leaves submit to SearchView's default handling.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // Reuses the song list layout and its recyclerViewSongs id.
        View view = inflater.inflate(R.layout.fragment_song_list, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerViewSongs);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        final Activity activity = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Spins until App has an original queue.
                while(App.getOriginalQueue() == null){}
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Built on the UI thread; the clone gives the adapter a list object
                        // separate from App's queue.
                        adapter = new SongAdapter((ArrayList<Song>) App.getOriginalQueue().clone(), R.layout.list_item_song);
                        adapter.setClickListener(new OnSongClickListener() {
                            @Override
                            public void onSongClick(Context context, Song data) {
                                // Only plays the song; the original queue is not replaced here.
                                App.playSong(context, data);
                            }
                        });
                        recyclerView.setAdapter(adapter);
                        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activity, LinearLayoutManager.VERTICAL);
                        recyclerView.addItemDecoration(dividerItemDecoration);
                    }
                });
            }
        }).start();
        App.setIndexListener(new OnIntChangeListener() {
            @Override
            public void onChange(int index) {
                // The local copy of the field keeps the null check and the call on the same
                // adapter.
                RecyclerView.Adapter adapter2 = adapter;
                if (adapter2 != null) {
                    adapter2.notifyDataSetChanged();
                }
            }
        });
        return view;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (recyclerView != null) {
            // Saves the offset in pixels when the view exists.
            outState.putInt(scrollKey, recyclerView.computeVerticalScrollOffset());
        }
    }
}
