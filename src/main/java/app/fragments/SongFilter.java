package app.fragments;

import java.util.ArrayList;

/**
 * Search rule of the song lists: the songs whose title contains the query, ignoring case (the
 * queue's rule, TrackListFragment.filterItems). A null or empty query keeps all songs.
 */
class SongFilter {

    static ArrayList filter(ArrayList songs, String query) {
        return TrackListFragment.filterItems(songs, query);
    }
}
