package telvorix.visualplayer.interfaces;

import models.Playlist;
import models.Song;

public abstract class OnPlaylistChangeListener {

    private String tag;

    /**
     * Flag values passed to onPlaylistChanged to say whether the song was added or removed.
     */
    public static final int SONG_ADDED = 0;
    public static final int SONG_REMOVED = 1;

    public OnPlaylistChangeListener(String tag) {
        this.tag = tag;
    }

    public abstract void onPlaylistChanged(Playlist playlist, Song song, int flag);

    /**
     * Equality is by tag alone, so another listener with the same tag counts as equal.
     */
    public boolean equals(Object object) {
        return object instanceof OnPlaylistChangeListener && tag.equals(((OnPlaylistChangeListener) object).tag);
    }

}
