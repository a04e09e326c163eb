/*
 * Shows the app's genres in a grid and narrows them by name as the user types in a search view.
 * onCreateView picks a column count from the screen width, then starts a background thread that
 * waits for App.getGenres() to return a list and, on the UI thread, installs a
 * GenresRecyclerAdapter over a clone of it. The isRunning flag, cleared in onDestroy, lets that
 * thread stop waiting once the fragment is gone. Search reads the live App.getGenres() list and
 * hands the matches to the adapter's animateTo.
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
import telvorix.visualplayer.adapters.GenresRecyclerAdapter;
import models.Genre;

public class GenresFragment extends Fragment implements SearchView.OnQueryTextListener{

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
    GenresRecyclerAdapter adapter;

    public GenresFragment() {
        // Required empty public constructor
    }

    public static GenresFragment newInstance() {
        GenresFragment fragment = new GenresFragment();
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
        final View view = inflater.inflate(R.layout.fragment_genres, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview_genres);




        // Columns are the screen width divided by 240dp in pixels, never fewer than 1. Example:
        // 1080px wide at density 2 gives viewSize 480 and 1080 / 480 = 2 columns; a screen
        // narrower than viewSize gives 0, which Math.max raises to 1.
        Display display = activity.getWindowManager().getDefaultDisplay();
        int displayWidth = display.getWidth(); //deprecated
        final int viewSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, activity.getResources().getDisplayMetrics());
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), Math.max(1, displayWidth / viewSize)));


        // Waits off the UI thread because the genre list may still be loading; the loop re-reads
        // App.getGenres() until it is non-null or isRunning turns false.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while(App.getGenres() == null && isRunning){
                }
                // Checked again because the loop also ends when the fragment is destroyed before
                // any genres arrive.
                if(App.getGenres() != null) {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Runs on the UI thread since it touches the RecyclerView; the adapter
                            // gets its own copy, while filtering works from App.getGenres()
                            // itself.
                            adapter = new GenresRecyclerAdapter((ArrayList<Genre>)App.getGenres().clone(), R.layout.listitem_genre);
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
        final ArrayList<Genre> filteredModelList = filter(App.getGenres(), newText);
        // adapter is set here: the check above returns until genres have loaded.
        adapter.animateTo(filteredModelList);
        // Jumps to the top so the first match is visible after the list changes.
        recyclerView.scrollToPosition(0);
        return false;
    }

    /**
     * Case-insensitive substring match on the name, keeping input order; an empty query keeps
     * every genre. For example, "ro" matches "Rock" and "Metro" but not "Jazz".
     */
    private ArrayList<Genre> filter(ArrayList<Genre> models, String query) {
        query = query.toLowerCase();

        final ArrayList<Genre> filteredModelList = new ArrayList<>();
        for (Genre model : models) {
            final String text = model.name.toLowerCase();
            if (text.contains(query) || query.isEmpty()) {
                filteredModelList.add(model);
            }
        }
        return filteredModelList;
    }
}
