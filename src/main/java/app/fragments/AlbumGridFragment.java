/*
 * Shows all albums from App.getAlbums() in a grid whose column count follows the screen width, and
 * narrows them by name as the search text changes. onCreateView sets the layout manager at once
 * but starts a thread that waits until App has an album list, then builds the adapter on the UI
 * thread from a copy of it. Until then adapter is null and search changes are ignored; after that
 * each query re-filters the full album list, not the previous result.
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

import app.adapters.AlbumAdapter;
import app.adapters.SpacingItemDecoration;
import models.Album;
import telvorix.visualplayer.App;
import telvorix.visualplayer.R;

/**
 * Fragment containing a grid view of albums.
 */
public class AlbumGridFragment extends Fragment implements SearchView.OnQueryTextListener {

    /**
     * Bundle key for the saved vertical scroll offset; every fragment here that saves its scroll
     * uses this same string.
     */
    private final String scrollKey = "telvorix.visualplayer.KEY_SCORLL_Y";
    RecyclerView recyclerView;
    /**
     * Null until the loader thread's UI runnable has run; the query callback checks it first.
     */
    AlbumAdapter adapter;

    /**
     * Keeps items whose name contains filter, ignoring case, in their original order; a null or
     * empty filter keeps every item. Example: filter "Ro" becomes "ro" and keeps "Rock Hits" and
     * "Baroque" but not "Jazz". Items are cast to Album, so orItems must hold only albums.
     */
    private ArrayList filterItems(ArrayList orItems, String filter) {
        // if no filter is given show all the elements
        if (filter == null) {
            filter = "";
        }
        filter = filter.toLowerCase();

        ArrayList newItems = new ArrayList();
        for (Object data : orItems) {
            if (((Album) data).name.toLowerCase().contains(filter) || filter.isEmpty())
                newItems.add(data);
        }
        return newItems;
    }

    public static AlbumGridFragment newInstance() {
        AlbumGridFragment fragment = new AlbumGridFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        if (adapter == null) return false; // still loading: no list to filter yet
        ArrayList filterItems = filterItems(App.getAlbums(), query);
        adapter.updateItems(filterItems);
        // Jumps to the top so the new, possibly shorter, result list is shown from its first item.
        recyclerView.scrollToPosition(0);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String newText) {
        // Returning false leaves submit handling to SearchView's default behaviour; filtering has
        // already happened in onQueryTextChange.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Activity activity = getActivity();
        View view = inflater.inflate(R.layout.fragment_album_grid, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerViewAlbums);
        WindowManager wm = activity.getWindowManager();
        Display display = wm.getDefaultDisplay();
        int width = display.getWidth();
        // One column is 240dp converted to pixels; width / columnWidth rounds down, and Math.max
        // keeps at least one column. Example: a 1080px screen at density 3 gives 720px columns and
        // 1 column; a 2560px screen at density 2 gives 480px columns and 5 columns.
        int columnWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, activity.getResources().getDisplayMetrics());
        GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), Math.max(1, width / columnWidth));
        recyclerView.setLayoutManager(mLayoutManager);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Spins until App.getAlbums() returns non-null.
                while(App.getAlbums() == null){}
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the UI thread because RecyclerView must be changed there; clone
                        // gives the adapter its own shallow list instead of App's list object.
                        adapter = new AlbumAdapter((ArrayList<Album>) App.getAlbums().clone(), R.layout.list_item_album);
                        recyclerView.setAdapter(adapter);
                        SpacingItemDecoration dividerItemDecoration = new SpacingItemDecoration(
                                activity.getResources().getDimensionPixelSize(R.dimen.spacing));
                        recyclerView.addItemDecoration(dividerItemDecoration);
                    }
                });
            }
        }).start();
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (recyclerView != null) {
            // Stores the vertical scroll offset in pixels; the null check covers a save before
            // onCreateView has run.
            outState.putInt(scrollKey, recyclerView.computeVerticalScrollOffset());
        }
    }
}
