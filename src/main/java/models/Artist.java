package models;

import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Objects;

/**
 * An artist and its albums; the first album is the all-songs album of the artist. Artists are
 * equal when their names are.
 */
public class Artist {
    public String name;
    public ArrayList<Album> albums = new ArrayList<>();

    public Artist(String name) {
        this.name = name;
        ArrayList<Artist> self = new ArrayList<>();
        self.add(this);
        Album allSongs = new Album(-1L, "All songs", null, self, 0);
        allSongs.allSongsAlbum = true;
        albums.add(allSongs);
    }

    // The media store's name for a song without an artist tag.
    public boolean isPlaceholder() {
        return name == null || MediaStore.UNKNOWN_STRING.equals(name);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Artist && Objects.equals(((Artist) o).name, name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }
}
