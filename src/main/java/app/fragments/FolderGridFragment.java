/*
 * Shows the Genre items from App.getGenres() in a grid sized to the screen width and filters them
 * by name while the user types. A background thread started in onCreateView waits for the list and
 * then installs the adapter on the UI thread. The volatile loading flag lets onDestroy end that
 * wait; in that case no adapter is created and a message is printed. Query callbacks do nothing
 * until the adapter exists.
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

import app.adapters.GenreAdapter;
import models.Genre;
import telvorix.visualplayer.App;
import telvorix.visualplayer.R;

/**
 * Fragment containing a grid view of folders
 */
public class FolderGridFragment extends Fragment implements SearchView.OnQueryTextListener {

    private final String scrollKey = "telvorix.visualplayer.KEY_SCORLL_Y";
    RecyclerView recyclerView;
    /**
     * Null until the loader posts its runnable, and stays null if the fragment is destroyed before
     * App.getGenres() is available.
     */
    GenreAdapter adapter;

    /**
     * Keeps Genre items whose name contains filter, ignoring case; a null or empty filter keeps
     * all of them. Example: "pop" keeps "Pop" and "Synth Pop" but not "Rock".
     */
    private ArrayList filterItems(ArrayList orItems, String filter) {
        // if no filter is given show all the elements
        if (filter == null) {
            filter = "";
        }
        filter = filter.toLowerCase();

        ArrayList newItems = new ArrayList();
        for (Object data : orItems) {
            if (((Genre) data).name.toLowerCase().contains(filter) || filter.isEmpty())
                newItems.add(data);
        }
        return newItems;
    }

    public static FolderGridFragment newInstance() {
        FolderGridFragment fragment = new FolderGridFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Filters the complete App.getGenres() list each time, so results never narrow cumulatively.
     * Returns false.
     */
    @Override
    public boolean onQueryTextChange(String query) {
        if (adapter == null) return false; // still loading: no list to filter yet
        ArrayList filterItems = filterItems(App.getGenres(), query);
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
        View view = inflater.inflate(R.layout.fragment_folder_grid, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerViewFolders);
        WindowManager wm = activity.getWindowManager();
        Display display = wm.getDefaultDisplay();
        int width = display.getWidth();
        // Each column is 240dp in pixels, the division rounds down, and there is at least one
        // column: a 720px-wide screen at density 2 has 480px columns, so 720 / 480 gives 1.
        int columnWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, activity.getResources().getDisplayMetrics());
        GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), Math.max(1, width / columnWidth));
        recyclerView.setLayoutManager(mLayoutManager);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Waits while the list is missing and the fragment is still alive; the non-null
                // check below tells which condition ended the loop.
                while(App.getGenres() == null && loading){}
                if(App.getGenres() != null){
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Created on the UI thread; the clone keeps App's own list object out
                            // of the adapter.
                            adapter = new GenreAdapter((ArrayList<Genre>) App.getGenres().clone(), R.layout.list_item_folder);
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
     * volatile so the write from onDestroy on the UI thread is seen by the waiting thread; with a
     * plain field the loop could keep reading the old true value.
     */
    volatile boolean loading = true;
    @Override
    public void onDestroy() {
        // Clearing the flag ends the loader's wait, so no adapter is installed for a destroyed
        // fragment.
        loading = false;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (recyclerView != null) {
            // Saves the offset in pixels when a view exists.
            outState.putInt(scrollKey, recyclerView.computeVerticalScrollOffset());
        }
    }
}
