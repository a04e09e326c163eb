package models;

import java.util.ArrayList;

/**
 * A playlist of the media store with its songs in play order. Playlists are equal by id when both
 * have one (id >= 0), else by name, so a new playlist (id -1) matches an existing one of its name.
 * They sort by name, ignoring case.
 */
public class Playlist implements Comparable<Playlist> {
    public long id;
    public String name;
    public ArrayList<Song> songs;

    public Playlist(long id, String name) {
        this(id, name, new ArrayList<Song>());
    }

    public Playlist(long id, String name, ArrayList<Song> songs) {
        this.id = id;
        this.name = name;
        this.songs = songs;
    }

    public int getSongCount() {
        return songs.size();
    }

    @Override
    public int compareTo(Playlist other) {
        return name.compareToIgnoreCase(other.name);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist) o;
        if (id >= 0 && other.id >= 0) {
            return id == other.id;
        }
        return name != null && name.equals(other.name);
    }

    // Equality goes by id or by name, so only a constant hash agrees with it.
    @Override
    public int hashCode() {
        return 0;
    }
}
