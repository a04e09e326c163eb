/*
 * Decides on each app launch whether to ask the user for a store rating, keeping all of its state
 * in one private preferences file. appLaunch counts launches and measures the days since the
 * stored last-show time. It calls showRatePrompt once there have been at least ten launches, at
 * least one day has passed, and the user has not opted out. The prompt's buttons write back to the
 * same file: two set the opt-out flag, and "Later" restarts the one-day wait.
 */
package telvorix.visualplayer.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import androidx.appcompat.app.AlertDialog;

public class AppRateDialog {

    private static final String PREFS_APPRATE = "telvorix.visualplayer.PREFS_APPRATE";
    private static final String KEY_LAUNCHES = "telvorix.visualplayer.KEY_LAUNCHES";
    private static final String KEY_LAST_SHOW = "telvorix.visualplayer.KEY_LAST_SHOW";
    private static final String KEY_DONT_SHOW_AGAIN = "telvorix.visualplayer.KEY_DONT_SHOW_AGAIN";
    private static final int LAUNCHES_UNTIL_PROMPT = 10;
    private static final float GAPDAYS_UNTIL_PROMPT = 1;

    public static void appLaunch(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_APPRATE, Context.MODE_PRIVATE);

        int launches = prefs.getInt(KEY_LAUNCHES, 0);

        // notice initial date of first launch
        launches++;
        // The count is written on every call and never reset, so after ten launches only the day
        // gap and the opt-out flag decide.
        prefs.edit().putInt(KEY_LAUNCHES, launches).apply();
        if (launches == 1) {
            prefs.edit().putLong(KEY_LAST_SHOW, System.currentTimeMillis()).apply();
        }

        // count days since last show
        long lastShow = prefs.getLong(KEY_LAST_SHOW, System.currentTimeMillis());
        // Dividing by a float keeps fractions of a day. For example, a last show 36 hours ago
        // gives 129600000 ms, then 129600 s, then 1.5 days, which passes the one-day check.
        float diff = (System.currentTimeMillis() - lastShow) / 1000.f;
        diff = diff / 60 / 60 / 24;

        // show prompt
        if (launches >= LAUNCHES_UNTIL_PROMPT &&
                diff >= GAPDAYS_UNTIL_PROMPT &&
                !prefs.getBoolean(KEY_DONT_SHOW_AGAIN, false)) {
            // Showing the prompt does not touch the last-show time. Closing it without a button
            // leaves the preferences unchanged, so the next qualifying launch prompts again.
            showRatePrompt(context);
        }
    }

    private static void showRatePrompt(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_APPRATE, Context.MODE_PRIVATE);
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle("Rate This App")
                .setMessage("If you enjoy this app, please take a moment to rate it. " +
                        "It won't take more than a minute. Thanks!");
        alert.setPositiveButton("Rate Now", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                prefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).apply();
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=telvorix.visualplayer")));
            }
        });
        alert.setNegativeButton("Never", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                prefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).apply();
            }
        });
        alert.setNeutralButton("Later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Resetting the last-show time means another full day must pass before the prompt
                // can return.
                prefs.edit().putLong(KEY_LAST_SHOW, System.currentTimeMillis()).apply();
            }
        });
        alert.show();
    }

}
