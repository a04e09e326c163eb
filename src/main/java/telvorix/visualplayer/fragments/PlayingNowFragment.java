/*
 * Shows the songs from App.getOriginalQueue() in a vertical list and narrows them by title as the
 * user types. onCreateView starts a background thread that waits until that list exists, then on
 * the UI thread builds a SongsRecyclerAdapter over a clone of it, with taps sent to App.playSong.
 * It also registers a listener through App.setIndexListener that redraws all rows whenever App
 * reports a new index value. Search always filters App.getOriginalQueue() and passes the matches
 * to the adapter's animateTo.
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

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link PlayingNowFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PlayingNowFragment extends Fragment implements SearchView.OnQueryTextListener{

    /**
     * Bundle key under which onSaveInstanceState stores the list's vertical scroll offset in
     * pixels.
     */
    private final String KEY_SCROLL_Y = "telvorix.visualplayer.KEY_SCORLL_Y";

    RecyclerView recyclerView;
    SongsRecyclerAdapter adapter;

    public PlayingNowFragment() {
        // Required empty public constructor
    }


    public static PlayingNowFragment newInstance() {
        PlayingNowFragment fragment = new PlayingNowFragment();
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
        // A single-column vertical list, unlike the grids used for genres and playlists.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        final Activity activity = getActivity();
        // The wait loop has no stop flag, so this thread ends only once App.getOriginalQueue()
        // returns a list.
        new Thread(new Runnable() {
            @Override
            public void run() {

                while(App.getOriginalQueue() == null){
                }
                // activity was captured before the thread started, so the result is posted to the
                // activity that built this view.
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The adapter gets a copy of the current list. Search filters
                        // App.getOriginalQueue(), not this copy.
                        adapter = new SongsRecyclerAdapter((ArrayList<Song>)App.getOriginalQueue().clone(), R.layout.listitem_song);
                        // A tap plays the chosen song through App, passing on the Context the
                        // adapter supplies.
                        adapter.setOnSongClickListener(new OnSongClickListener() {
                            @Override
                            public void onSongClick(Context context, Song song) {
                                App.playSong(context, song);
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
        final ArrayList<Song> filteredModelList = filter(App.getOriginalQueue(), newText);
        // adapter is set here: the check above returns until the current song list has loaded.
        adapter.animateTo(filteredModelList);
        // Jumps to the top so the first match is visible after the list changes.
        recyclerView.scrollToPosition(0);
        return false;
    }

    /**
     * Case-insensitive substring match on song titles, in queue order; an empty query keeps every
     * song. For example, "love" matches "Lovely Day" and "Glove" but not "Hello".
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
