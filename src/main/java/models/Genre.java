package models;

import java.util.ArrayList;

/**
 * A genre of the media store with its songs. Genres are equal when their ids are.
 */
public class Genre {
    public long id;
    public String name;
    public ArrayList<Song> songs = new ArrayList<>();

    public Genre(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getSongCount() {
        return songs.size();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Genre && ((Genre) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
