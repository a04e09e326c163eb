/*
 * Builds the static about screen: onCreateView inflates the layout, writes the current year and
 * App.versionName into text views, turns on link handling for several text items, and wires three
 * buttons. One button shows the news dialog for App.versionCode through NewsDialogs, one sends a
 * plain-text share intent through a chooser, and one opens DocViewActivity on a bundled licence
 * text. Nothing is kept in fields, so the year and version are read again each time the view is
 * created.
 */
package app.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.Calendar;

import telvorix.visualplayer.dialogs.NewsDialogs;
import telvorix.visualplayer.App;
import telvorix.visualplayer.R;
import telvorix.visualplayer.activities.DocViewActivity;

/**
 * Fragment for showing about page.
 */
public class AboutFragment extends Fragment {
    /**
     * Android recreates fragments through a public no-argument constructor, so this must stay even
     * though it is empty.
     */
    public AboutFragment() {
    }

    /**
     * Returns a fragment with an empty argument Bundle; nothing in this class reads arguments
     * back.
     */
    public static AboutFragment newInstance() {
        AboutFragment fragment = new AboutFragment();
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
        // attachToRoot is false because the fragment framework adds the returned view to container
        // itself.
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        ((TextView)view.findViewById(R.id.textYear)).setText("© " + Calendar.getInstance().get(Calendar.YEAR));
        ((TextView)view.findViewById(R.id.textVersion)).setText("Version " + App.versionName);
        ((Button)view.findViewById(R.id.buttonLicences)).setMovementMethod(LinkMovementMethod.getInstance());
        ((Button)view.findViewById(R.id.buttonDeveloper)).setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView)view.findViewById(R.id.buttonGithub)).setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView)view.findViewById(R.id.textFlaticonC)).setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView)view.findViewById(R.id.textFlaticonO)).setMovementMethod(LinkMovementMethod.getInstance());
        // The close button is wired only when hasNewsForCode reports true for the current
        // versionCode. Otherwise it is set to GONE, so it takes no space in the layout.
        if(NewsDialogs.getInstance(getActivity()).hasNewsForCode(App.versionCode)){
            // NewsDialogs is looked up again at click time, using the activity the fragment is
            // attached to at that moment.
            view.findViewById(R.id.buttonCloseUpdates).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NewsDialogs.getInstance(getActivity()).showDialogForCode(App.versionCode, true);
                }
            });
        }else{
            view.findViewById(R.id.buttonCloseUpdates).setVisibility(View.GONE);
        }
        view.findViewById(R.id.buttonShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SEND with type text/plain lets any app that accepts plain text receive
                // the subject and body; createChooser makes the system show the app picker each
                // time instead of reusing a default app.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "AudioVision Music Player");
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Using AudioVision Music Player to visualize music! Try it too: https://audiovision.example/ !");
                startActivity(Intent.createChooser(sendIntent,"Share via"));

            }
        });
        view.findViewById(R.id.licenceButt2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two extra keys are plain strings, so they must match whatever
                // DocViewActivity reads; the resource id names the raw Apache licence file and the
                // title labels it.
                Intent intent = new Intent(getActivity(), DocViewActivity.class);
                intent.putExtra("telvorix.visualplayer.KEY_RESOURCE_ID", R.raw.apache_2);
                intent.putExtra("telvorix.visualplayer.KEY_TITLE", "Apache Licence v2");
                startActivity(intent);
            }
        });
        return view;
    }
}
