/*
 * Lists the songs from App.getFavorites(), plays one when it is tapped, and filters the list as
 * the search text changes. onCreate registers a change listener with App that reloads the adapter
 * from the favourites, and onCreateView registers an index listener that redraws all rows. Both
 * listeners read the adapter field and do nothing while it is null. The adapter is built on the UI
 * thread by a background thread once App.getSongs() is non-null. Tapping a song plays it and then
 * sets a copy of the favourites as the original queue.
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
import app.adapters.MutableListAdapter;
import app.adapters.SongAdapter;
import models.Song;
import telvorix.visualplayer.interfaces.OnChangeListener;
import telvorix.visualplayer.interfaces.OnIntChangeListener;
import telvorix.visualplayer.interfaces.OnSongClickListener;
import telvorix.visualplayer.App;
import telvorix.visualplayer.R;

/**
 * Fragment containing a list of songs.
 */
public class SongListFragment extends Fragment implements SearchView.OnQueryTextListener {

    private final String scrollKey = "telvorix.visualplayer.KEY_SCORLL_Y";
    RecyclerView recyclerView;
    /**
     * Written only on the UI thread by the loader runnable; listeners and query callbacks treat
     * null as still loading.
     */
    SongAdapter adapter;

    /**
     * Public no-argument constructor that Android uses to recreate the fragment.
     */
    public SongListFragment() {
    }

    public static SongListFragment newInstance() {
        SongListFragment fragment = new SongListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        if (adapter == null) return false; // still loading: no list to filter yet
        // Filters the full favourites list each time through SongFilter.filter, so widening the
        // query brings items back.
        ArrayList filterItems = SongFilter.filter(App.getFavorites(), query);
        adapter.updateItems(filterItems);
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
        // Registered in onCreate, before the view and adapter exist, so the null check inside is
        // needed for changes that arrive early.
        App.setChangeListener(new OnChangeListener() {
            @Override
            public void onChange() {
                // Reading the field once into a local keeps the null check and the update on the
                // same object.
                MutableListAdapter mutableAdapter = adapter;
                if(mutableAdapter != null){
                    mutableAdapter.updateItems(App.getFavorites());
                    // notifyDataSetChanged makes the RecyclerView rebind every row after the items
                    // are replaced.
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_song_list, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerViewSongs);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        final Activity activity = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The wait checks App.getSongs(); the adapter below is then built from a clone of
                // App.getFavorites().
                while(App.getSongs() == null){}
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter = new SongAdapter((ArrayList<Song>) App.getFavorites().clone(), R.layout.list_item_song);
                        adapter.setClickListener(new OnSongClickListener() {
                            @Override
                            public void onSongClick(Context context, Song data) {
                                // Plays first, then sets the original queue to a shallow copy of
                                // the favourites, so the queue is a separate list object from the
                                // favourites.
                                App.playSong(context, data);
                                App.setOriginalQueue((ArrayList<Song>) App.getFavorites().clone());
                            }
                        });
                        recyclerView.setAdapter(adapter);
                        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activity, LinearLayoutManager.VERTICAL);
                        recyclerView.addItemDecoration(dividerItemDecoration);
                    }
                });
            }
        }).start();
        // Any index change redraws every row rather than only the affected ones; the listener is
        // registered again each time the view is created.
        App.setIndexListener(new OnIntChangeListener() {
            @Override
            public void onChange(int index) {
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
