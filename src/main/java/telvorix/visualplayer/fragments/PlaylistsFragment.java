/*
 * Shows the app's playlists in a grid and narrows them by name as the user types in a search view.
 * onCreateView picks a column count from the screen width and starts a background thread that
 * waits for App.getPlaylists() to return a list, or for onDestroy to clear isRunning, before
 * installing a PlaylistsRecyclerAdapter over a clone of it on the UI thread. The adapter field is
 * static, so one adapter is shared by every instance of the class. Filtering reads the live
 * App.getPlaylists() list and hands the matches to animateTo.
 */
package telvorix.visualplayer.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.SearchView;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import telvorix.visualplayer.App;
import telvorix.visualplayer.R;
import telvorix.visualplayer.adapters.PlaylistsRecyclerAdapter;
import models.Playlist;

public class PlaylistsFragment extends Fragment implements SearchView.OnQueryTextListener{


    /**
     * Bundle key under which onSaveInstanceState stores the list's vertical scroll offset in
     * pixels.
     */
    private final String KEY_SCROLL_Y = "telvorix.visualplayer.KEY_SCORLL_Y";
    /**
     * Volatile so the loader thread sees the false written on the UI thread in onDestroy and
     * leaves its wait loop.
     */
    volatile boolean isRunning = true;

    RecyclerView recyclerView;
    /**
     * Shared by all instances; each completed load in onCreateView overwrites it, and
     * onQueryTextChange checks this shared value.
     */
    public static PlaylistsRecyclerAdapter adapter;

    public PlaylistsFragment() {
        // Required empty public constructor
    }


    public static PlaylistsFragment newInstance() {
        PlaylistsFragment fragment = new PlaylistsFragment();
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
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final Activity activity = getActivity();
        final View view = inflater.inflate(R.layout.fragment_playlists, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview_playlists);




        // Columns are the screen width divided by 240dp in pixels, never fewer than 1. Example:
        // 1440px wide at density 2 gives viewSize 480 and 3 columns; a width below viewSize gives
        // 0, which Math.max raises to 1.
        Display display = activity.getWindowManager().getDefaultDisplay();
        int displayWidth = display.getWidth(); //deprecated
        final int viewSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, activity.getResources().getDisplayMetrics());
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), Math.max(1, displayWidth / viewSize)));


        new Thread(new Runnable() {
            @Override
            public void run() {
                // Re-reads App.getPlaylists() off the UI thread until it is non-null or the
                // fragment is destroyed.
                while(App.getPlaylists() == null && isRunning){
                }
                // Checked again because the loop also ends on destruction with no playlists
                // loaded.
                if(App.getPlaylists() != null) {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Runs on the UI thread since it touches the RecyclerView; the adapter
                            // gets its own copy, while filtering works from App.getPlaylists()
                            // itself.
                            adapter = new PlaylistsRecyclerAdapter((ArrayList<Playlist>) App.getPlaylists().clone(), R.layout.listitem_playlist);
                            recyclerView.setAdapter(adapter);

                        }
                    });
                }else
                    System.out.println("Activity destroyed!");
            }
        }).start();

        return view;
    }

    @Override
    public void onDestroy() {
        isRunning = false;
        super.onDestroy();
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
        final ArrayList<Playlist> filteredModelList = filter(App.getPlaylists(), newText);
        // adapter is set here: the check above returns until playlists have loaded.
        adapter.animateTo(filteredModelList);
        // Jumps to the top so the first match is visible after the list changes.
        recyclerView.scrollToPosition(0);
        return false;
    }

    /**
     * Case-insensitive substring match on playlist names, in list order; an empty query keeps all
     * of them. For example, "mix" matches "Road Mix" and "Mixtape" but not "Chill".
     */
    private ArrayList<Playlist> filter(ArrayList<Playlist> models, String query) {
        query = query.toLowerCase();

        final ArrayList<Playlist> filteredModelList = new ArrayList<>();
        for (Playlist model : models) {
            final String text = model.name.toLowerCase();
            if (text.contains(query) || query.isEmpty()) {
                filteredModelList.add(model);
            }
        }
        return filteredModelList;
    }
}
