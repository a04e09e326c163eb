/*
 * Builds the tools screen, with a button that reloads the library and a switch for the visualizer
 * mode. The button calls App.loadLibrary with true as its second argument. The switch reads its
 * starting state from an int preference in App.prefs, writes the new mode back when toggled and
 * then calls App.playerService.enableVisualizer.
 */
package telvorix.visualplayer.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import androidx.appcompat.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import telvorix.visualplayer.App;
import telvorix.visualplayer.R;

public class ToolsFragment extends Fragment {

    public ToolsFragment() {
        // Required empty public constructor
    }


    public static ToolsFragment newInstance() {
        ToolsFragment fragment = new ToolsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_tools, container, false);

        // The activity is captured once when the view is built and reused by the click listener.
        final Context context = getActivity();
        view.findViewById(R.id.fragment_tools_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                App.loadLibrary(context, true);
            }
        });

        // Visualizer mode: 0 when the switch is checked, 1 otherwise
        final SwitchCompat globalVisualizer = (SwitchCompat) view.findViewById(R.id.fragment_tools_globalviz);
        // A default of 1 means the switch starts unchecked when no mode has been saved yet.
        globalVisualizer.setChecked(App.prefs.getInt("telvorix.visualplayer.KEY_VISUALIZER_MODE", 1) == 0);
        globalVisualizer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The mode is stored only while App.playerService is non-null; with no service,
                // toggling moves the switch but saves nothing.
                if(App.playerService != null) {
                    App.prefs.edit().putInt("telvorix.visualplayer.KEY_VISUALIZER_MODE", isChecked ? 0 : 1).apply();
                    // apply() updates the in-memory preferences at once, so any read of the mode
                    // from here on sees the new value.
                    App.playerService.enableVisualizer();
                }
            }
        });

        return view;
    }


}
