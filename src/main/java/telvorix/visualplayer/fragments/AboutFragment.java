package telvorix.visualplayer.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.Calendar;

import telvorix.visualplayer.App;
import telvorix.visualplayer.R;
import telvorix.visualplayer.activities.DocViewActivity;
import telvorix.visualplayer.dialogs.NewsDialogs;

public class AboutFragment extends Fragment {

    /**
     * Attaches an empty arguments bundle, because this fragment reads no arguments.
     */
    public static AboutFragment newInstance() {
        AboutFragment fragment = new AboutFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public AboutFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);

        TextView copyright = (TextView) view.findViewById(R.id.fragment_about_copyright);
        copyright.setText("\u00a9 "+ Calendar.getInstance().get(Calendar.YEAR));

        TextView version = (TextView) view.findViewById(R.id.fragment_about_version);
        version.setText("Version "+ App.versionName);

        Button applink = (Button) view.findViewById(R.id.fragment_about_applink);
        // LinkMovementMethod makes links inside each view's text respond to taps. Without it the
        // text still renders but tapping does nothing.
        applink.setMovementMethod(LinkMovementMethod.getInstance());

        Button gpluslink = (Button) view.findViewById(R.id.fragment_about_gpluslink);
        gpluslink.setMovementMethod(LinkMovementMethod.getInstance());

        TextView cropimage = (TextView) view.findViewById(R.id.fragment_about_cropimage_link);
        cropimage.setMovementMethod(LinkMovementMethod.getInstance());

        TextView materialicons = (TextView) view.findViewById(R.id.fragment_about_materialicons_link);
        materialicons.setMovementMethod(LinkMovementMethod.getInstance());

        TextView picasso = (TextView) view.findViewById(R.id.fragment_about_picasso_link);
        picasso.setMovementMethod(LinkMovementMethod.getInstance());

        // The news row appears only when NewsDialogs has a dialog for the current version code.
        // Otherwise it is set to GONE, so it takes no space in the layout.
        if (NewsDialogs.getInstance(getActivity()).hasNewsForCode(App.versionCode)) {
            view.findViewById(R.id.fragment_about_whatsnew).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passing force as true shows the dialog even if it was already seen.
                    NewsDialogs.getInstance(getActivity()).showDialogForCode(App.versionCode, true);
                }
            });
        }
        else {
            view.findViewById(R.id.fragment_about_whatsnew).setVisibility(View.GONE);
        }

        view.findViewById(R.id.fragment_about_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A plain-text ACTION_SEND intent wrapped in a chooser lets the user pick any app
                // that accepts shared text.
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                String shareBody = "Using AudioVision Music Player to visualize music! " +
                        "Try it too: https://play.google.com/store/apps/details?id=telvorix.visualplayer !";
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "AudioVision Music Player");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, "Share via"));
            }
        });

        view.findViewById(R.id.fragment_about_showlicence).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent showLicenceIntent = new Intent(getActivity(), DocViewActivity.class);
                // The licence is passed to DocViewActivity as a raw resource ID under this string
                // key, not as text.
                showLicenceIntent.putExtra("telvorix.visualplayer.KEY_RESOURCE_ID", R.raw.apache_license_v2);
                startActivity(showLicenceIntent);
            }
        });

        TextView fragment_about_faq = (TextView) view.findViewById(R.id.fragment_about_faq);
        // The FAQ string resource holds HTML markup, which Html.fromHtml turns into styled text
        // before display.
        fragment_about_faq.setText(Html.fromHtml(getResources().getString(R.string.faq)));

        return view;
    }

}
