/*
 * Inflates a fixed help layout and enables link clicks on its import button text; it keeps no
 * state.
 */
package app.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import telvorix.visualplayer.R;

/**
 * Fragment containing help content for the app
 */
public class HelpFragment extends Fragment {

    /**
     * Public no-argument constructor, which Android needs to recreate the fragment.
     */
    public HelpFragment() {
    }

    public static HelpFragment newInstance() {
        HelpFragment fragment = new HelpFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_help, container, false);
        ((Button)view.findViewById(R.id.buttonImportDoc)).setMovementMethod(LinkMovementMethod.getInstance());
        return view;
    }
}
