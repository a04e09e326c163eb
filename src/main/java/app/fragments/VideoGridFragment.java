/*
 * Shows playlists from App.getPlaylists() in a grid sized to the screen width and filters them by
 * name as the search text changes. A background thread waits for the playlist list and installs
 * the adapter on the UI thread. It stops early when onDestroy clears the volatile loading flag.
 * The adapter is a public static field, so it is shared by every instance of this class and can be
 * reached from other classes.
 */
package app.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.adapters.PlaylistAdapter;
import models.Playlist;
import telvorix.visualplayer.App;
import telvorix.visualplayer.R;

/**
 * Fragment containing a grid view of playlists.
 */
public class VideoGridFragment extends Fragment implements SearchView.OnQueryTextListener {

    private final String scrollKey = "telvorix.visualplayer.KEY_SCORLL_Y";
    RecyclerView recyclerView;
    /**
     * Static, so a new instance's null check sees an adapter built by an earlier instance, and the
     * field is replaced whenever a loader finishes; nothing in this class clears it.
     */
    public static PlaylistAdapter adapter;

    /**
     * Keeps Playlist items whose name contains filter, ignoring case; a null or empty filter keeps
     * all of them. Example: "run" keeps "Running Mix" and "Morning Run" but not "Chill".
     */
    private ArrayList filterItems(ArrayList orItems, String filter) {
        // if no filter is given show all the elements
        if (filter == null) {
            filter = "";
        }
        filter = filter.toLowerCase();

        ArrayList newItems = new ArrayList();
        for (Object data : orItems) {
            if (((Playlist) data).name.toLowerCase().contains(filter) || filter.isEmpty())
                newItems.add(data);
        }
        return newItems;
    }

    public static VideoGridFragment newInstance() {
        VideoGridFragment fragment = new VideoGridFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        if (adapter == null) return false; // still loading: no list to filter yet
        ArrayList filterItems = filterItems(App.getPlaylists(), query);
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
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Activity activity = getActivity();
        View view = inflater.inflate(R.layout.fragment_playlist_grid, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerViewPlaylists);
        WindowManager wm = activity.getWindowManager();
        Display display = wm.getDefaultDisplay();
        int width = display.getWidth();
        // Each column is 240dp in pixels, the division rounds down, and there is at least one
        // column: a 1440px-wide screen at density 3 has 720px columns, so it gets 2 columns.
        int columnWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, activity.getResources().getDisplayMetrics());
        GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), Math.max(1, width / columnWidth));
        recyclerView.setLayoutManager(mLayoutManager);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Exits once playlists exist or onDestroy has cleared loading; the check that
                // follows tells the two cases apart.
                while(App.getPlaylists() == null && loading){}
                if(App.getPlaylists() != null){
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Created on the UI thread from a shallow copy, so the adapter does
                            // not hold App's own list object.
                            adapter = new PlaylistAdapter((ArrayList<Playlist>) App.getPlaylists().clone(), R.layout.list_item_playlist);
                            recyclerView.setAdapter(adapter);
                        }
                    });
                }else{
                    System.out.println("Activity destroyed!");
                }
            }
        }).start();
        return view;
    }
    /**
     * volatile so the loader thread sees the write made in onDestroy; without it the loop might
     * never observe the change.
     */
    volatile boolean loading = true;
    @Override
    public void onDestroy() {
        loading = false;
        super.onDestroy();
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
