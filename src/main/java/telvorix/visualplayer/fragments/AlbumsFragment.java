/*
 * Shows all albums in a grid and filters them by name as the search text changes. The view is
 * returned at once, while a background thread waits for App to have an album list and then
 * installs the adapter on the UI thread. Search input is ignored until that adapter exists, and
 * each filter starts again from App's full list.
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
import telvorix.visualplayer.adapters.AlbumsRecyclerAdapter;
import app.adapters.SpacingItemDecoration;
import models.Album;

public class AlbumsFragment extends Fragment implements SearchView.OnQueryTextListener {
    /**
     * Key under which the grid's vertical scroll offset is saved with the instance state.
     */
    private final String KEY_SCROLL_Y = "telvorix.visualplayer.KEY_SCORLL_Y";
    AlbumsRecyclerAdapter adapter;
    RecyclerView recyclerView;

    public static AlbumsFragment newInstance() {
        AlbumsFragment fragment = new AlbumsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public AlbumsFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // recyclerView stays null until onCreateView has run, so the offset is saved only once a
        // view exists.
        if (recyclerView != null)
            outState.putInt(KEY_SCROLL_Y, recyclerView.computeVerticalScrollOffset());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final Activity activity = getActivity();

        final View view = inflater.inflate(R.layout.fragment_albums, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview_albums);
        Display display = activity.getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int columnWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, activity.getResources().getDisplayMetrics());
        // The column count is the screen width divided by 240dp converted to pixels, with a
        // minimum of 1. For example, 1080 px at density 3 gives 1080 / 720 = 1 column, and 1600 px
        // at density 2 gives 1600 / 480 = 3. The max stops a narrow screen from getting 0 columns.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), Math.max(1,width / columnWidth)));

        // wait in the background until the albums are loaded
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Loops without sleeping until App returns a non-null list, so the UI work below
                // never sees a null list.
                while (App.getAlbums() == null) {}
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A shallow copy is passed, so the adapter's list and App's list are
                        // separate list objects.
                        adapter = new AlbumsRecyclerAdapter((ArrayList)App.getAlbums().clone(), R.layout.listitem_album);
                        recyclerView.setAdapter(adapter);
                        SpacingItemDecoration spacingDecoration = new SpacingItemDecoration(
                                activity.getResources().getDimensionPixelSize(R.dimen.listitem_album_spacing)
                        );
                        recyclerView.addItemDecoration(spacingDecoration);
                    }
                });
            }
        }).start();

        return view;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        if (adapter == null) return false; // still loading: no list to filter yet
        // Filtering starts from the full album list rather than the subset on screen, so deleting
        // characters widens the results again.
        ArrayList<Album> filtered = filter(App.getAlbums(), s);
        adapter.animateTo(filtered);
        recyclerView.scrollToPosition(0);
        // Returning false leaves the search view's own handling of the text change in place.
        return false;
    }

    private ArrayList<Album> filter(ArrayList<Album> items, String query) {
        query = query.toLowerCase();

        final ArrayList<Album> filtered = new ArrayList<>();
        for (Album item : items) {
            final String text = item.name.toLowerCase();
            // Matching is a case-insensitive substring test on the album name, and an empty query
            // keeps every album.
            if (text.contains(query) || query.isEmpty()) {
                filtered.add(item);
            }
        }
        return filtered;
    }
}
