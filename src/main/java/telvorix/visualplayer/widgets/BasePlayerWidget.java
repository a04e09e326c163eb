/*
 * Builds RemoteViews for the player home-screen widgets and pushes them to each widget id on
 * update. It shows the current song, or else the last played song found in MediaStore by the id
 * saved in preferences. The title, plus the artist and album art on the large layout, opens
 * PlayerActivity. The play, next and previous buttons send action intents to PlayerService.
 * Subclasses supply only the layout id, and the large layout is recognised by comparing that id
 * with widget_player_large.
 */
package telvorix.visualplayer.widgets;

import models.Song;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.RemoteViews;

import java.util.Random;

import telvorix.visualplayer.App;
import telvorix.visualplayer.R;
import telvorix.visualplayer.activities.PlayerActivity;
import telvorix.visualplayer.services.PlayerService;

import androidx.core.app.TaskStackBuilder;

public abstract class BasePlayerWidget extends AppWidgetProvider {

    /**
     * Layout for the RemoteViews; when it equals widget_player_large, updateWidget also fills the
     * artist and album art.
     */
    abstract int getLayoutId();

    /**
     * button indexes actions: 0 previous, 1 play/pause, 2 next, 3 stop. All four use request code
     * 0, but their actions differ, so each gets its own PendingIntent, and FLAG_UPDATE_CURRENT
     * refreshes its extras.
     */
    private PendingIntent createServicePendingIntent(Context context, int button) {
        String actions[] = {
                "telvorix.visualplayer.playerservice.PREV",
                "telvorix.visualplayer.playerservice.PLAY_PAUSE",
                "telvorix.visualplayer.playerservice.NEXT",
                "telvorix.visualplayer.playerservice.STOP"
        };
        Intent intent = new Intent(actions[button]);
        intent.setClass(context, PlayerService.class);
        intent.putExtra("telvorix.visualplayer.playerservice.FROM_WIDGET", true);

        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getService(context, 0, intent, flags);
    }

    /**
     * Static, so it is shared by every widget provider; the album art is loaded again only when
     * the art URI object is a different reference from the last one loaded.
     */
    private static Uri lastArtUri;

    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId());

        // Song to display
        Song song = App.getCurrentSong();

        // Fall back to the last played song stored in the preferences
        if (song == null) {
            // -1 means no song was saved, and the MediaStore query is skipped.
            long songId = context.getSharedPreferences("telvorix.visualplayer.PREFSKEY_PLAYER", Context.MODE_PRIVATE)
                    .getLong("telvorix.visualplayer.KEY_PLAYER_SONGID", -1);
            if (songId != -1) {
                Cursor cursor = context.getContentResolver().query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE },
                        MediaStore.Audio.Media._ID + "=" + songId,
                        null, null);

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        // Built from the title alone, so with a null artist and album the large
                        // layout shows "No artist" and loads no art.
                        song = new Song(songId, cursor.getString(1), null, null, null);
                    }
                    cursor.close();
                }
            }
        }

        // Text
        if (song != null) {
            remoteViews.setTextViewText(R.id.widgetText1, song.title);
        } else {
            remoteViews.setTextViewText(R.id.widgetText1, "No song selected");
        }

        // Launch app when the title is clicked
        Intent launchAppIntent = new Intent(context, PlayerActivity.class);
        TaskStackBuilder launchAppBuilder =
                TaskStackBuilder.create(context);
        // Puts PlayerActivity's declared parent activities under it, so Back after a widget launch
        // goes through them.
        launchAppBuilder.addParentStack(PlayerActivity.class);
        launchAppBuilder.addNextIntent(launchAppIntent);
        // The request code is a random number from 0 to 999.
        PendingIntent launchAppPendingIntent = launchAppBuilder.getPendingIntent(new Random().nextInt(1000), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.widgetText1, launchAppPendingIntent);

        // Large player only
        if (remoteViews.getLayoutId() == R.layout.widget_player_large) {
            // Set artist
            if (song != null && song.artist != null) {
                remoteViews.setTextViewText(R.id.widgetText2, song.artist.name);
            } else {
                remoteViews.setTextViewText(R.id.widgetText2, "No artist");
            }
            remoteViews.setOnClickPendingIntent(R.id.widgetText2, launchAppPendingIntent);

            // Launch app when the image is clicked
            remoteViews.setOnClickPendingIntent(R.id.widgetAlbumArt, launchAppPendingIntent);
            // Set album art
            if (song != null && song.album != null && lastArtUri != song.album.artUri) {
                song.album.loadArtwork(context, remoteViews,
                        R.id.widgetAlbumArt, new int[]{appWidgetId});
                lastArtUri = song.album.artUri;
            }
        }

        // Pause or play action?
        int pausePlayImage;
        // The pause icon shows only when the app is ready, the service exists, its source is ready
        // and it is playing; every other state shows play.
        if (App.isReady && App.playerService != null && (App.playerService.sourceReady && App.playerService.isPlaying())) {
            pausePlayImage = R.drawable.f_pause_32dp;
        } else {
            pausePlayImage = R.drawable.f_play_32dp;
        }

        remoteViews.setOnClickPendingIntent(R.id.widgetPlayButton, createServicePendingIntent(context, 1));
        remoteViews.setOnClickPendingIntent(R.id.widgetNextButton, createServicePendingIntent(context, 2));
        remoteViews.setOnClickPendingIntent(R.id.widgetPrevButton, createServicePendingIntent(context, 0));

        remoteViews.setImageViewResource(R.id.widgetPlayButton, pausePlayImage);

        // Replaces the whole widget content for this id with the views built above.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }
}
