/*
 * Shows artists from App.getArtists() in a vertical list with dividers and filters them by name as
 * the search text changes. onCreateView returns the view at once, and a background thread later
 * builds the adapter from a copy of the artist list. Until then adapter stays null and query
 * callbacks return early. Each query replaces the adapter's items and scrolls back to the top.
 */
package app.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.adapters.ArtistAdapter;
import app.adapters.DividerItemDecoration;
import models.Artist;
import telvorix.visualplayer.App;
import telvorix.visualplayer.R;

/**
 * Fragment containing a list of artists.
 */
public class ArtistListFragment extends Fragment implements SearchView.OnQueryTextListener {

    /**
     * Bundle key for the saved scroll offset, spelled the same as in the other fragments here.
     */
    private final String scrollKey = "telvorix.visualplayer.KEY_SCORLL_Y";
    RecyclerView recyclerView;
    ArtistAdapter adapter;

    /**
     * Case-insensitive substring match on Artist.name that keeps input order; a null or empty
     * filter returns a new list with all items. Example: "BL" becomes "bl" and keeps "Blue Sky"
     * and "Able Band" but not "Skyline".
     */
    private ArrayList filterItems(ArrayList orItems, String filter) {
        // if no filter is given show all the elements
        if (filter == null) {
            filter = "";
        }
        filter = filter.toLowerCase();

        ArrayList newItems = new ArrayList();
        for (Object data : orItems) {
            if (((Artist) data).name.toLowerCase().contains(filter) || filter.isEmpty())
                newItems.add(data);
        }
        return newItems;
    }

    public static ArtistListFragment newInstance() {
        ArtistListFragment fragment = new ArtistListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Always filters the complete App.getArtists() list, so narrowing and widening a query
     * both work. Returns false.
     */
    @Override
    public boolean onQueryTextChange(String query) {
        if (adapter == null) return false; // still loading: no list to filter yet
        ArrayList filterItems = filterItems(App.getArtists(), query);
        adapter.updateItems(filterItems);
        // Resets to the first row so a shorter result list is not shown from an old scroll
        // position.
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
        View view = inflater.inflate(R.layout.fragment_artist_list, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerViewArtists);
        // The layout manager is set before any adapter exists, so the list lays out empty while
        // loading.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        final Activity activity = getActivity();
        // A background thread waits until App.getArtists() is non-null, then creates the
        // adapter on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while(App.getArtists() == null){}
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The clone keeps App's own list object out of the adapter; the divider is
                        // added here once, together with the adapter.
                        adapter = new ArtistAdapter((ArrayList<Artist>) App.getArtists().clone(), R.layout.list_item_artist);
                        recyclerView.setAdapter(adapter);
                        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activity, LinearLayoutManager.VERTICAL);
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
            // Saves the offset in pixels, and skips it when no view has been created yet.
            outState.putInt(scrollKey, recyclerView.computeVerticalScrollOffset());
        }
    }
}
