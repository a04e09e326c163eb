/*
 * Holds one shared instance with prebuilt news dialogs keyed by an integer code, and shows each
 * dialog at most once unless forced. Shown state is stored as a boolean per code in a shared
 * preferences file, under NEWS_SHOWN followed by the code.
 */
package telvorix.visualplayer.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import androidx.appcompat.app.AlertDialog;
import android.view.LayoutInflater;

import java.util.HashMap;
import java.util.Map;

import telvorix.visualplayer.R;

/**
 * Singleton
 */
public class NewsDialogs {

    public static final String NEWS_SHOWN = "telvorix.visualplayer.NEWS_SHOWN_";

    private static NewsDialogs instance;
    private static Context context;
    private Map<Integer, AlertDialog> dialogMap;

    private NewsDialogs(Context context) {
        this.dialogMap = new HashMap<>();
        NewsDialogs.context = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        AlertDialog.Builder alert;

        alert = new AlertDialog.Builder(context);
        alert.setView(inflater.inflate(R.layout.alert_news_code, null));
        alert.setPositiveButton("OK", null);
        // Code 15 is the only entry, so hasNewsForCode is true for 15 alone.
        dialogMap.put(15, alert.create());

    }

    public boolean hasNewsForCode(int code) {
        return dialogMap.containsKey(code);
    }

    public boolean showDialogForCode(int code, boolean force) {
        boolean shown = false;
        SharedPreferences prefs = context.getSharedPreferences("telvorix.visualplayer.PREFSKEY_PLAYER", Context.MODE_PRIVATE);
        // Either force or an unset flag lets the dialog show, and the flag is set again even on
        // forced shows.
        if (hasNewsForCode(code) && (force || !prefs.getBoolean(NEWS_SHOWN + code, false))) {
            dialogMap.get(code).show();
            prefs.edit().putBoolean(NEWS_SHOWN + code, true).apply();
            shown = true;
        }
        return shown;
    }

    public boolean showDialogForCode(int code) {
        return showDialogForCode(code, false);
    }

    public static NewsDialogs getInstance(Context context) {
        // A different Context object, compared by reference, causes a rebuild, so the dialogs are
        // created with the latest caller's context.
        if (instance == null || NewsDialogs.context!=context)
            instance = new NewsDialogs(context);
        return instance;
    }

}
