/*
 * Builds the player home-screen widget for each widget id and pushes it to the widget manager. The
 * song shown comes from the app's in-memory current song or, failing that, from the saved song id
 * looked up in the media store. Taps on the name, artist and art open the player activity, and the
 * buttons send prev, play/pause and next intents to the player service. Subclasses only pick the
 * layout, and the large layout also gets artist and album art.
 */
package telvorix.visualplayer.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.TaskStackBuilder;
import android.widget.RemoteViews;

import java.util.Random;

import telvorix.visualplayer.App;
import telvorix.visualplayer.R;
import telvorix.visualplayer.activities.PlayerActivity;
import telvorix.visualplayer.data.Song;
import telvorix.visualplayer.services.PlayerService;

public abstract class PlayerControlsWidgetBase extends AppWidgetProvider {
    private static Uri lastAlbumArtUri;

    abstract int getLayoutResource();

    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                         int appWidgetId) {
        RemoteViews widgetView = new RemoteViews(context.getPackageName(),
                getLayoutResource());

        Song currentSong = null;

        if (App.getCurrentSong() != null) {
            currentSong = App.getCurrentSong();
        } else {
            // Fallback when the app holds no current song: the last played song id is read from
            // preferences, and -1 means none was saved.
            SharedPreferences playerPrefs = context.getSharedPreferences("telvorix.visualplayer.PREFSKEY_PLAYER", Context.MODE_PRIVATE);
            long songId = playerPrefs.getLong("telvorix.visualplayer.KEY_PLAYER_SONGID", -1);

            if (songId != -1) {
                ContentResolver contentResolver = context.getContentResolver();
                Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                Cursor cr = contentResolver.query(uri,
                        new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE},
                        MediaStore.Audio.Media._ID + "=" + songId, null, null);
                if (cr.moveToFirst()) {
                    // Only id and title are known here, so artist and album stay null and the
                    // large layout's artist and art steps are skipped for this song.
                    currentSong = new Song(songId, cr.getString(1), null, null, null);
                }
                cr.close();
            }
        }

        if (currentSong != null) widgetView.setTextViewText(R.id.widget_controls_name, currentSong.name);

        Intent widgetPlayerIntent = new Intent(context, PlayerActivity.class);
        TaskStackBuilder tsb = TaskStackBuilder.create(context);
        tsb.addParentStack(PlayerActivity.class);
        tsb.addNextIntent(widgetPlayerIntent);
        // A random request code from 0 to 999 usually gives each update its own PendingIntent; if
        // codes collide, FLAG_UPDATE_CURRENT replaces the older one's extras.
        PendingIntent widgetPlayerPendingIntent = tsb.getPendingIntent(new Random().nextInt(1000), PendingIntent.FLAG_UPDATE_CURRENT);

        widgetView.setOnClickPendingIntent(R.id.widget_controls_name, widgetPlayerPendingIntent);

        if (widgetView.getLayoutId() == R.layout.player_controls_widget_large) {
            if (currentSong != null && currentSong.artist != null) widgetView.setTextViewText(R.id.widget_controls_artist, currentSong.artist.name);
            widgetView.setOnClickPendingIntent(R.id.widget_controls_artist, widgetPlayerPendingIntent);
            widgetView.setOnClickPendingIntent(R.id.widget_controls_albumart, widgetPlayerPendingIntent);
            if (currentSong != null && currentSong.album != null && lastAlbumArtUri != currentSong.album.artUri) {
                currentSong.album.loadArtIntoWidget(context, widgetView, R.id.widget_controls_albumart, new int[]{appWidgetId});
                lastAlbumArtUri = currentSong.album.artUri;
            }
        }

        int playButtonIcon = R.drawable.ic_play_arrow_white_36dp;
        // The pause icon is shown only when loading is finished, the service exists and is
        // prepared, and it reports playing; in every other case play is shown.
        if (App.finishedLoading && App.playerService != null && App.playerService.isPrepared) {
            if (App.playerService.isPlaying()) {
                playButtonIcon = R.drawable.ic_pause_white_36dp;
            }
        }

        // The numbers are indexes into the action array in getWidgetActionIntent: 1 is play/pause,
        // 2 is next, 0 is prev.
        widgetView.setOnClickPendingIntent(R.id.widget_controls_play_pause, getWidgetActionIntent(context, 1));
        widgetView.setOnClickPendingIntent(R.id.widget_controls_next, getWidgetActionIntent(context, 2));
        widgetView.setOnClickPendingIntent(R.id.widget_controls_prev, getWidgetActionIntent(context, 0));
        widgetView.setImageViewResource(R.id.widget_controls_play_pause, playButtonIcon);

        appWidgetManager.updateAppWidget(appWidgetId, widgetView);
    }

    private PendingIntent getWidgetActionIntent(Context context, int actionId) {
        // Indexed by action id: 0 = prev, 1 = play/pause, 2 = next, 3 = stop
        String[] actions = {"telvorix.visualplayer.playerservice.PREV", "telvorix.visualplayer.playerservice.PLAY_PAUSE",
                "telvorix.visualplayer.playerservice.NEXT", "telvorix.visualplayer.playerservice.STOP"};
        // actionId must be 0 to 3 or the array lookup throws.
        String action = actions[actionId];
        Intent actionIntent = new Intent(action);
        actionIntent.setClass(context, PlayerService.class);
        actionIntent.putExtra("telvorix.visualplayer.playerservice.FROM_WIDGET", true);
        // Request code 0 is shared by all actions, but the differing action strings keep their
        // PendingIntents apart.
        return PendingIntent.getService(context, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        // Each id is rebuilt on its own, so the song lookup is repeated once per widget.
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }
}
