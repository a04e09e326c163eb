package app.fragments;

import java.util.ArrayList;

import models.Song;

/**
 * Search rule of the song lists.
 */
class SongFilter {

    /**
     * Returns a new list of the songs whose title contains the query, ignoring case. A null or
     * empty query keeps all songs; the given list is left unchanged.
     */
    static ArrayList filter(ArrayList songs, String query) {
        if (query == null) {
            query = "";
        }
        query = query.toLowerCase();

        ArrayList newItems = new ArrayList();
        for (Object data : songs) {
            if (query.isEmpty() || ((Song) data).title.toLowerCase().contains(query))
                newItems.add((Song) data);
        }
        return newItems;
    }
}
