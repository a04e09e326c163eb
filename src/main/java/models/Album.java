package models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.RemoteViews;

import java.io.InputStream;
import java.util.ArrayList;

import telvorix.visualplayer.App;

/**
 * An album with its artists and songs. Albums are equal when their ids are. Each artist's first
 * album is its all-songs album (id -1), which holds all of that artist's songs.
 */
public class Album {
    public long id;
    public String name;
    public Uri artUri;
    public ArrayList<Artist> artists;
    public ArrayList<Song> songs = new ArrayList<>();
    public int songCount;
    public boolean allSongsAlbum = false;

    public Album(long id) {
        this.id = id;
    }

    public Album(long id, String name, Uri artUri, ArrayList<Artist> artists, int songCount) {
        this.id = id;
        this.name = name;
        this.artUri = artUri;
        this.artists = artists;
        this.songCount = songCount;
    }

    public Artist getArtist() {
        if (artists == null || artists.isEmpty()) {
            return new Artist(MediaStore.UNKNOWN_STRING);
        }
        return artists.get(0);
    }

    public void addSong(Song song) {
        if (!songs.contains(song)) {
            songs.add(song);
        }
        songCount = songs.size();
    }

    // The album art, or the app's default artwork when there is none.
    private Bitmap loadBitmap(Context context) {
        if (artUri != null) {
            try (InputStream in = context.getContentResolver().openInputStream(artUri)) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap != null) {
                    return bitmap;
                }
            } catch (Exception e) {
                // unreadable art: the default artwork is shown
            }
        }
        return App.defaultArtwork;
    }

    public void loadCover(Context context, ImageView view) {
        view.setImageBitmap(loadBitmap(context));
    }

    // The widgets' update that follows shows the views.
    public void loadArtwork(Context context, RemoteViews views, int viewId, int[] appWidgetIds) {
        views.setImageViewBitmap(viewId, loadBitmap(context));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Album && ((Album) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
