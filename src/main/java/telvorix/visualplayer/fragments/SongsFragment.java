/*
 * Shows the whole song library from App.getSongs() in a vertical list and narrows it by title as
 * the user types. onCreateView starts a background thread that waits until the library list
 * exists, then on the UI thread builds a SongsRecyclerAdapter over a clone of it. Tapping a song
 * plays it and replaces App's original queue with a fresh clone of the full library, the same list
 * PlayingNowFragment reads. A listener registered through App.setIndexListener redraws all rows
 * when App reports a new index value.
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
import telvorix.visualplayer.interfaces.OnIntChangeListener;
import telvorix.visualplayer.interfaces.OnSongClickListener;

public class SongsFragment extends Fragment implements SearchView.OnQueryTextListener{

    /**
     * Bundle key under which onSaveInstanceState stores the list's vertical scroll offset in
     * pixels.
     */
    private final String KEY_SCROLL_Y = "telvorix.visualplayer.KEY_SCORLL_Y";

    RecyclerView recyclerView;
    SongsRecyclerAdapter adapter;

    public SongsFragment() {
        // Required empty public constructor
    }


    public static SongsFragment newInstance() {
        SongsFragment fragment = new SongsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // recyclerView is only assigned in onCreateView, so state saved before a view exists skips
        // the offset.
        if(recyclerView != null)
            outState.putInt(KEY_SCROLL_Y, recyclerView.computeVerticalScrollOffset());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_songs, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview_songs);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        final Activity activity = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The wait loop has no stop flag, so this thread ends only once App.getSongs()
                // returns a list.
                while(App.getSongs() == null){
                }

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The adapter gets its own copy; onQueryTextChange filters App.getSongs()
                        // itself, not this copy.
                        adapter = new SongsRecyclerAdapter((ArrayList<Song>)App.getSongs().clone(), R.layout.listitem_song);
                        adapter.setOnSongClickListener(new OnSongClickListener() {
                            @Override
                            public void onSongClick(Context context, Song song) {
                                // The song is played first, then the queue becomes a clone of the
                                // full, unfiltered library, even when the tap came from a filtered
                                // list.
                                App.playSong(context, song);
                                App.setOriginalQueue((ArrayList<Song>) App.getSongs().clone());
                            }
                        });
                        recyclerView.setAdapter(adapter);
                        // Draws a divider line between the vertical rows.
                        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(activity, LinearLayoutManager.VERTICAL);
                        recyclerView.addItemDecoration(itemDecoration);
                        if(savedInstanceState != null) {
                        }
                    }
                });
            }
        }).start();
        // Redraws all rows when App reports a new index; the null check covers calls that arrive
        // before the loader thread has created the adapter.
        App.setIndexListener(new OnIntChangeListener() {
            @Override
            public void onChange(int newValue) {
                if(adapter != null)
                adapter.notifyDataSetChanged();
            }
        });

        return view;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Called on each change of the search text; returning false lets the SearchView keep its
     * default handling.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        if (adapter == null) return false; // still loading: no list to filter yet
        final ArrayList<Song> filteredModelList = filter(App.getSongs(), newText);
        // adapter is set here: the check above returns until songs have loaded.
        adapter.animateTo(filteredModelList);
        // Jumps to the top so the first match is visible after the list changes.
        recyclerView.scrollToPosition(0);
        return false;
    }

    /**
     * Case-insensitive substring match on song titles, in library order; an empty query keeps
     * every song. For example, "hey" matches "Hey Jude" and "They Say" but not "Help".
     */
    private ArrayList<Song> filter(ArrayList<Song> models, String query) {
        query = query.toLowerCase();

        final ArrayList<Song> filteredModelList = new ArrayList<>();
        for (Song model : models) {
            final String text = model.title.toLowerCase();
            if (text.contains(query) || query.isEmpty()) {
                filteredModelList.add(model);
            }
        }
        return filteredModelList;
    }

}
