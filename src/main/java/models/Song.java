package models;

import java.util.ArrayList;

/**
 * One song of the library, as the media store lists it. Songs are equal when their ids are.
 */
public class Song implements Comparable<Song> {
    public long id;
    public String title;
    public Artist artist;
    public Album album;
    public Duration duration;
    public String path;
    public int track;
    public String mimeType;
    public String size;
    public String dateModified;
    public ArrayList<Genre> genres = new ArrayList<>();

    public Song(long id) {
        this.id = id;
    }

    public Song(long id, String title, Artist artist, Duration duration, String path) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.duration = duration;
        this.path = path;
    }

    public String getGenresString() {
        StringBuilder text = new StringBuilder();
        for (Genre genre : genres) {
            if (text.length() > 0) {
                text.append(", ");
            }
            text.append(genre.name);
        }
        return text.toString();
    }

    // Songs of an album are sorted by their track number.
    @Override
    public int compareTo(Song other) {
        return Integer.compare(track, other.track);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Song && ((Song) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
