/*
 * Holds the music player's process-wide state in static fields: the library lists, the playback
 * queue, the current song index, favourites, play history and listener hooks. On startup it seeds
 * default preferences, opens the song database, creates the playback notification channel and
 * starts the player service. loadLibrary chains media loaders so each finishes before the next
 * starts: artists, albums, songs, then playlists and genres. Once songs are in, it restores the
 * saved current song, loads the saved queue and favourites from the database and signals
 * readiness. The library and queue helpers keep the in-memory lists in step with the song database
 * or the media store playlists, then notify the registered listeners.
 */
package telvorix.visualplayer;

import models.Song;
import models.Album;
import models.Artist;
import models.Genre;
import models.Playlist;

import telvorix.visualplayer.interfaces.OnChangeListener;
import telvorix.visualplayer.interfaces.OnIntChangeListener;
import telvorix.visualplayer.interfaces.OnLoaderFinishListener;
import telvorix.visualplayer.interfaces.OnPlaylistChangeListener;

import app.loaders.AlbumLoader;
import app.loaders.ArtistLoader;
import app.loaders.GenreLoader;
import app.loaders.GenreSongLoader;
import app.loaders.LoaderBase;
import app.loaders.PlaylistLoader;
import app.loaders.PlaylistSongLoader;
import app.loaders.SongLoader;

import app.adapters.PlaylistAdapter;

import app.database.MediaStorePlaylists;
import app.database.SongDatabase;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicBoolean;

import telvorix.visualplayer.activities.MainActivity;
import telvorix.visualplayer.activities.PlayerActivity;
import telvorix.visualplayer.services.PlayerService;

/**
 * Every member is static, so any class can read and change this state without a reference to the
 * instance.
 */
public class App extends Application {


    // General app info/state
    public static SharedPreferences prefs;
    public static SongDatabase database;
    /**
     * Set in the constructor rather than in onCreate, so it is already available when the
     * application object exists.
     */
    private static Context appContext;
    public static Intent pendingIntent;
    public static String versionName = "";
    public static int versionCode = -1;
    /**
     * The value is only ever read or changed from outside this class.
     */
    public static boolean isServiceBound = false;
    public static boolean loadStarted = false;
    public static boolean isReady = false;


    // Library and playback data
    private static volatile ArrayList<Song> songs;
    private static ArrayList<Song> favorites = new ArrayList<>();
    public static Bitmap defaultArtwork;
    private static volatile ArrayList<Artist> artists = null;
    private static volatile ArrayList<Album> albums = null;
    private static volatile ArrayList<Genre> genres = null;
    private static volatile ArrayList<Playlist> playlists = null;
    /**
     * The queue as it was set; queue is a shallow copy of it that removals shrink and that is
     * refilled from it when empty.
     */
    private static volatile ArrayList<Song> originalQueue = new ArrayList<>();
    private static ArrayList<Song> playHistory = new ArrayList<>();
    public static boolean currentPrepared = false;


    // Drawable resource ids
    public static int defaultCoverResId = R.drawable.logo;
    public static int fallbackIconResId = R.drawable.icon_sound2;


    // Live playback state
    private static ArrayList<Song> queue = new ArrayList<>();
    /**
     * An index into songs, the full library, not into queue; -1 means there is no current song.
     */
    private static volatile int currentIndex = -1;
    public static volatile PlayerService playerService = null;


    // Service binding
    public static ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to the service's own binder type, so any other binder handed to
            // this connection would throw here.
            playerService = ((PlayerService.PlayerBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playerService = null;
        }
    };


    // Deferred activity handling
    public static boolean hasPendingIntent = false;


    // Change/ready listeners
    private static OnChangeListener changeListener;
    private static OnLoaderFinishListener readyCallback;


    // Playlist listeners
    private static ArrayList listeners = new ArrayList();

    public App() {
        appContext = this;
    }

    public static int currentOriginalIndex() {
        // Returns -1 when there is no current song or when the current song is not in the original
        // queue.
        return originalQueue.indexOf(getCurrentSong());
    }

    public static ArrayList<Song> getSongs() {
        return songs;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences("telvorix.visualplayer.PREFSKEY_PLAYER", Context.MODE_PRIVATE);
        // First-run marker: a missing key (-1) becomes 1 on the first launch and 1 becomes 0 on
        // the second, so 1 means this is the first launch.
        int run = prefs.getInt("telvorix.visualplayer.KEY_FIRSTRUN", -1);
        if (run == -1) {
            prefs.edit().putInt("telvorix.visualplayer.KEY_FIRSTRUN", 1).apply();
        } else if (run == 1) {
            prefs.edit().putInt("telvorix.visualplayer.KEY_FIRSTRUN", 0).apply();
        }
        // Random order and repeat default to 0 only when the key has never been written, so a
        // saved user choice is kept.
        if (prefs.getInt("telvorix.visualplayer.KEY_PLAYER_RANDOMORDER", -1) == -1) {
            prefs.edit().putInt("telvorix.visualplayer.KEY_PLAYER_RANDOMORDER", 0).apply();
        }
        if (prefs.getInt("telvorix.visualplayer.KEY_PLAYER_REPEAT", -1) == -1) {
            prefs.edit().putInt("telvorix.visualplayer.KEY_PLAYER_REPEAT", 0).apply();
        }
        database = new SongDatabase(this);
        createNotificationChannel();
        startService(new Intent(this, PlayerService.class));
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pi.versionName;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Newer platforms expose a long version code; it is narrowed to int to fit
                // versionCode.
                versionCode = Math.toIntExact(pi.getLongVersionCode());
            } else {
                versionCode = pi.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Launches the intent saved by deferUntilReady at most once, clearing both the flag and the
     * intent so a second call does nothing.
     */
    public static void startPendingIntent(Context context) {
        if (hasPendingIntent && pendingIntent != null) {
            hasPendingIntent = false;
            context.startActivity(pendingIntent);
            pendingIntent = null;
        }
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26 (O) onward; on older versions this method
        // does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("telvorix.visualplayer.PLAYER_SERVICE_NOTIFICATION_CHANNEL",
                    "Playback", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Provides way to control the music playback.");
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    /**
     * Runs when no artists are loaded and no load has started, or when force is set; loadStarted
     * stops a second caller from starting another chain while artists is still null.
     */
    public static void loadLibrary(final Context context, boolean force) {
        if ((artists == null && !loadStarted) || force) {
            loadStarted = true;
            // Cleared so that callers checking isReady wait for the new load until notifyReady
            // runs again.
            isReady = false;
            final LoaderBase artistLoader = new ArtistLoader(context);
            final AlbumLoader albumLoader = new AlbumLoader(context);
            final SongLoader songLoader = new SongLoader(context);
            final PlaylistLoader playlistLoader = new PlaylistLoader(context);
            final GenreLoader genreLoader = new GenreLoader(context);
            defaultArtwork = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_app_default_artwork);
            // Set when the genre song chain is done; nothing in this class reads it.
            final AtomicBoolean genreLoadFinished = new AtomicBoolean(false);
            // Each callback queues the next loader, so albums load only after artists, and songs
            // only after albums.
            artistLoader.setCallback(new OnLoaderFinishListener() {
                @Override
                public void onLoaded() {
                    albumLoader.setCallback(new OnLoaderFinishListener() {
                        @Override
                        public void onLoaded() {
                            songLoader.setCallback(new OnLoaderFinishListener() {
                                @Override
                                public void onLoaded() {

                                    // Each album's song list is sorted by the Song type's natural
                                    // order once all songs are known.
                                    ArrayList albums = App.getAlbumsForSorting();
                                    int n = albums.size();
                                    for (int i = 0; i < n; i++) {
                                        Collections.sort(((Album) albums.get(i)).songs);
                                    }

                                    playlistLoader.setCallback(new OnLoaderFinishListener() {
                                        @Override
                                        public void onLoaded() {
                                            // Every playlist's song loader is started in this
                                            // loop, one per playlist, without waiting for the
                                            // others.
                                            for (int i = 0; i < App.getPlaylistsForLoad().size(); i++) {
                                                App.queueLoader(new PlaylistSongLoader(
                                                        context,
                                                        ((Playlist) App.getPlaylistsForLoad().get(i)).id));
                                            }

                                            genreLoader.setCallback(new OnLoaderFinishListener() {
                                                @Override
                                                public void onLoaded() {

                                                    // Genre song loaders are chained one per genre. With
                                                    // three genres, genre 0's callback starts genre 1,
                                                    // and genre 1's starts genre 2 and sets
                                                    // genreLoadFinished.
                                                    if (!App.getGenresForLoad().isEmpty()) {

                                                        int i = 0;

                                                        final GenreSongLoader firstLoader =
                                                                new GenreSongLoader(context,
                                                                        ((Genre) App.getGenresForLoad().get(0)).id);

                                                        GenreSongLoader current = firstLoader;

                                                        // Each loader starts the next one when it finishes
                                                        while (i + 1 < App.getGenresForLoad().size()) {

                                                            final GenreSongLoader next =
                                                                    new GenreSongLoader(context,
                                                                            ((Genre) App.getGenresForLoad().get(i + 1)).id);

                                                            // Only the callback of the next-to-last loader sets
                                                            // the flag; earlier callbacks just start their
                                                            // successor.
                                                            if (i + 2 < App.getGenresForLoad().size()) {
                                                                current.setCallback(new OnLoaderFinishListener() {
                                                                    @Override
                                                                    public void onLoaded() {
                                                                        App.queueLoader(next);
                                                                    }
                                                                });
                                                            } else {
                                                                current.setCallback(new OnLoaderFinishListener() {
                                                                    @Override
                                                                    public void onLoaded() {
                                                                        App.queueLoader(next);
                                                                        genreLoadFinished.set(true);
                                                                    }
                                                                });
                                                            }

                                                            current = next;
                                                            i++;
                                                        }

                                                        App.queueLoader(firstLoader);

                                                    } else {
                                                        // No genres means no chain to run, so the flag is
                                                        // set at once.
                                                        genreLoadFinished.set(true);
                                                    }
                                                }
                                            });

                                            App.queueLoader(genreLoader);
                                        }
                                    });

                                    // Playlist loading is only started here, and readiness below
                                    // is signalled without waiting for playlists or genres.
                                    App.queueLoader(playlistLoader);
                                    // Fallback song id when no song id was saved: the first
                                    // library song's id, or -1 if the library is empty.
                                    long defaultSongId = App.getSongsForLoad().isEmpty() ?
                                            -1 :
                                            ((Song) App.getSongsForLoad().get(0)).id;
                                    // A Song holding only the saved id is looked up with indexOf,
                                    // so it matches through the Song type's equality; if nothing
                                    // matches, the index becomes -1 and there is no current song.
                                    App.setCurrentSong(new Song(prefs.getLong("telvorix.visualplayer.KEY_PLAYER_SONGID", defaultSongId)));
                                    // Set after setCurrentSong, because changing the index clears
                                    // currentPrepared.
                                    currentPrepared = true;
                                    database.loadCurrentSongs();
                                    database.loadFavourites();
                                    App.finishLoading();
                                }
                            });
                            App.queueLoader(songLoader);
                        }
                    });
                    App.queueLoader(albumLoader);
                }
            });
            // Only the artist loader is started directly; every later stage starts from a
            // callback.
            startLoader(artistLoader);
        }
    }

    private static void notifyReady() {
        // Set before the callback runs, so the callback already sees the app as ready.
        isReady = true;
        if (readyCallback != null) {
            readyCallback.onLoaded();
        }
    }

    public static boolean startPlayerActivity(Context context, int startIndex, boolean startPlaying) {
        // The index is set before the activity starts, so the player activity finds the chosen
        // song already current.
        setCurrentIndex(startIndex);
        Intent intent = new Intent(context, PlayerActivity.class);
        intent.putExtra("telvorix.visualplayer.KEY_START_PLAYING", startPlaying);
        context.startActivity(intent);
        return true;
    }

    public static int indexOfSong(Song song) {
        return songs.indexOf(song);
    }

    public static boolean playSong(Context context, Song song) {
        // A song that is not in the library gives index -1, which leaves no current song and adds
        // nothing to the history.
        return startPlayerActivity(context, indexOfSong(song), true);
    }

    public static void addListener(OnPlaylistChangeListener listener) {
        // Removing first and then appending moves an existing listener to the end and never leaves
        // duplicates.
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
        listeners.add(listener);
    }

    public static boolean removeFromFavorites(Song song) {
        if (song == null) return false;
        // The database removal runs even when the song is not in the in-memory list; the return
        // value only reflects whether the list held it.
        database.removeFavourite(song);
        boolean res = favorites.remove(song);
        if (changeListener != null) {
            changeListener.onChange();
        }
        return res;
    }

    public static void removeFromPlaylist(Context context, Playlist playlist, Song song) {
        // The media store and the in-memory list change only if the song is a member. Listeners
        // are told SONG_REMOVED in either case.
        if (playlist.songs.contains(song)) {
            MediaStorePlaylists.removeMember(context.getContentResolver(), playlist.id, song);
            playlist.songs.remove(song);
        }
        ArrayList list = listeners;
        int size = list.size();
        for (int i = 0; i < size; i++) {
            ((OnPlaylistChangeListener) list.get(i)).onPlaylistChanged(playlist, song, OnPlaylistChangeListener.SONG_REMOVED);
        }
    }

    public static void removeFromQueue(Song song) {
        queue.remove(song);
        if (queue.isEmpty()) {
            // An emptied queue is refilled with a shallow copy of the original queue, so playback
            // always has songs to continue with when the original queue is not empty.
            queue = (ArrayList) App.getOriginalQueue().clone();
        }
    }

    public static boolean renamePlaylist(Context context, Playlist playlist, String name, PlaylistAdapter adapter) {
        // The probe Playlist carries only the new name, so this finds a clash only if the Playlist
        // type's equality compares names. On a clash, nothing is renamed and false is returned.
        if (getPlaylists().contains(new Playlist(-1L, name))) {
            return false;
        }
        MediaStorePlaylists.renamePlaylist(context, playlist, name);
        playlist.name = name;
        // The list is re-sorted with the Playlist type's natural order because the name changed.
        // The adapter then gets the new list and refreshes the renamed row at its new position.
        Collections.sort(getPlaylists());
        if (adapter != null) {
            adapter.updateItems(getPlaylists());
            adapter.notifyItemChanged(adapter.getItems().indexOf(playlist));
        }
        return true;
    }

    public static void movePlaylistSong(Context context, Playlist playlist, int from, int to) {
        // The in-memory list swaps the two positions while the media store is asked to move the
        // member from one position to the other.
        Collections.swap(playlist.songs, from, to);
        MediaStorePlaylists.moveMember(context.getContentResolver(), playlist.id, from, to);
    }

    public static void setAlbums(ArrayList newAlbums) {
        albums = newAlbums;
    }

    public static void setArtists(ArrayList artists) {
        App.artists = artists;
    }

    public static void setOriginalQueue(ArrayList songs) {
        originalQueue = songs;
        // The queue gets its own shallow copy, so removals from the queue leave originalQueue
        // intact; both are then saved through the database.
        queue = (ArrayList) originalQueue.clone();
        database.saveCurrentSongs();
    }

    public static void setFavorites(ArrayList newFavorites) {
        favorites = newFavorites;
        // The new list replaces the old one by reference and is then persisted and reported to the
        // change listener.
        database.saveFavourites();
        if (changeListener != null) {
            changeListener.onChange();
        }
    }

    public static void setGenres(ArrayList genres) {
        App.genres = genres;
    }

    public static void setChangeListener(OnChangeListener listener) {
        changeListener = listener;
    }

    public static void setReadyCallback(OnLoaderFinishListener callback) {
        readyCallback = callback;
    }

    private static OnIntChangeListener indexListener;

    public static void setIndexListener(OnIntChangeListener listener) {
        indexListener = listener;
    }

    private static OnIntChangeListener secondIndexListener;

    public static void setSecondIndexListener(OnIntChangeListener listener) {
        secondIndexListener = listener;
    }

    public static void setPlaylists(ArrayList playlists) {
        App.playlists = playlists;
    }

    public static void setCurrentSong(Song song) {
        // Goes through setCurrentIndex, so the song is always added to the play history.
        setCurrentIndex(indexOfSong(song));
    }

    public static void setCurrentSongUpdatingHistory(Song song, boolean updatePlayHistory) {
        updateCurrentIndex(indexOfSong(song), updatePlayHistory);
    }

    static ArrayList getAlbumsForSorting() {
        return albums;
    }

    static ArrayList getGenresForLoad() {
        return genres;
    }

    public static void setCurrentIndex(int newIndex) {
        updateCurrentIndex(newIndex, true);
    }

    static ArrayList getPlaylistsForLoad() {
        return playlists;
    }

    public static void updateCurrentIndex(int newIndex, boolean updatePlayHistory) {
        // Moving to a different index marks the new song as not prepared; setting the same index
        // keeps the flag.
        if (newIndex != currentIndex) {
            currentPrepared = false;
        }
        currentIndex = newIndex;
        // History is updated only for a real index, since -1 has no song. Both index listeners are
        // called even when the index did not change.
        if (updatePlayHistory && newIndex >= 0) {
            addToHistory(songs.get(newIndex));
        }
        if (indexListener != null) {
            indexListener.onChange(newIndex);
        }
        if (secondIndexListener != null) {
            secondIndexListener.onChange(newIndex);
        }
    }

    static ArrayList getSongsForLoad() {
        return songs;
    }

    public static void setSongs(ArrayList songs) {
        App.songs = songs;
    }

    static void finishLoading() {
        notifyReady();
    }

    private static void startLoader(LoaderBase loader) {
        // The LoaderBase builds the platform Loader with id 0 and no arguments; the listener
        // registered below hands each finished cursor back to that LoaderBase through
        // deliverResult.
        Loader<Cursor> androidLoader = loader.onCreateLoader(0, null);
        androidLoader.registerListener(
                0,
                new Loader.OnLoadCompleteListener<Cursor>() {
                    public void deliverResult(Loader<Cursor> loaderFromAndroid, Cursor data) {
                        loader.deliverResult(loaderFromAndroid, data);
                    }

                    @Override
                    public void onLoadComplete(Loader<Cursor> loaderFromAndroid, Cursor data) {
                        deliverResult(loaderFromAndroid, data);
                    }
                }
        );
        androidLoader.startLoading();
    }

    /**
     * Starts the loader at once; there is no waiting queue behind this name.
     */
    static void queueLoader(LoaderBase loader) {
        startLoader(loader);
    }

    public static void removeListenerByTag(String tag) {
        // Removal works only if the listener type's equality treats this throwaway instance, built
        // with the same tag, as equal to the registered one.
        listeners.remove(
                new OnPlaylistChangeListener(tag) {
                    @Override
                    public void onPlaylistChanged(Playlist list, Song song, int state) {
                    }
                }
        );
    }

    public static void addToFavorites(Song song) {
        // Null songs and songs already in favourites are ignored; otherwise the song is added, the
        // list re-sorted, persisted and the listener told.
        if (song != null && !favorites.contains(song)) {
            favorites.add(song);
            Collections.sort(
                    favorites,
                    new Comparator() {
                        @Override
                        public int compare(Object lhs, Object rhs) {
                            return compareSongs((Song) lhs, (Song) rhs);
                        }

                        public int compareSongs(Song lhs, Song rhs) {
                            // Titles are compared with String.compareTo, which is case-sensitive:
                            // "Zebra" sorts before "apple" because uppercase letters have lower
                            // code points.
                            return lhs.title.compareTo(rhs.title);
                        }
                    }
            );
            database.addFavourite(song);
            if (changeListener != null) {
                changeListener.onChange();
            }
        }
    }

    public static void addToHistory(Song song) {
        // Uses reference inequality, so playing the same Song object twice in a row records it
        // once, while an equal but distinct object is added again.
        if (playHistory.isEmpty() || playHistory.get(playHistory.size() - 1) != song) {
            playHistory.add(song);
        }
    }

    public static boolean addPlaylist(Context context, Playlist playlist, PlaylistAdapter adapter) {
        if (getPlaylists().contains(playlist)) {
            return false;
        }
        // The id returned by the media store is stored on the playlist before it joins the list
        // and the list is re-sorted.
        playlist.id = MediaStorePlaylists.createPlaylist(context, playlist);
        getPlaylists().add(playlist);
        Collections.sort(getPlaylists());
        if (adapter != null) {
            adapter.updateItems(getPlaylists());
        }
        return true;
    }

    public static void addSongToPlaylist(Context context, Playlist playlist, Song song, boolean showToast) {
        // Wraps the single song in a new list so the shared path below can remove it in place
        // without touching the caller's data.
        ArrayList songs = new ArrayList();
        songs.add(song);
        addSongsToPlaylist(context, playlist, songs, showToast);
    }

    public static void addSongsToPlaylist(Context context, Playlist playlist, ArrayList songs, boolean showToast) {
        // Songs already in the playlist are removed from the passed list in place. i-- keeps the
        // next element, which shifts into slot i, from being skipped: with [A, B] and A present, A
        // goes, i becomes -1, then 0, and B is checked.
        for (int i = 0; i < songs.size(); i++) {
            if (playlist.songs.contains(songs.get(i))) {
                songs.remove(i);
                i--;
            }
        }
        MediaStorePlaylists.addMembers(context.getContentResolver(), playlist.id, songs);
        playlist.songs.addAll(songs);
        ArrayList list = listeners;
        int size = list.size();
        // Listeners get SONG_ADDED with a null song, even when every song was already present and
        // nothing was added.
        for (int i = 0; i < size; i++) {
            ((OnPlaylistChangeListener) list.get(i)).onPlaylistChanged(playlist, null, OnPlaylistChangeListener.SONG_ADDED);
        }
        // The toast counts only the songs actually added, so there is no toast if all were
        // duplicates.
        if (showToast && songs.size() > 0) {
            if (songs.size() == 1) {
                Toast.makeText(context, "Song was added to playlist \"" + playlist.name + "\".", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, songs.size() + " songs were added to playlist \"" + playlist.name + "\".", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * When not ready, the intent is saved, this activity closes and MainActivity opens;
     * startPendingIntent launches the saved intent later. A false return tells the caller to stop
     * its own setup.
     */
    public static boolean deferUntilReady(Activity activity, Intent pending) {
        if (isReady) {
            return true;
        }
        hasPendingIntent = true;
        pendingIntent = pending;
        activity.finish();
        activity.startActivity(new Intent(activity, MainActivity.class));
        return false;
    }

    public static void deletePlaylist(Context context, Playlist playlist, PlaylistAdapter adapter) {
        // Deleted from the media store first, then from the shared list and from the adapter's
        // items before a full refresh.
        MediaStorePlaylists.deletePlaylist(context, playlist);
        getPlaylists().remove(playlist);
        if (adapter != null) {
            adapter.getItems().remove(playlist);
            adapter.notifyDataSetChanged();
        }
    }

    public static Album findAlbumById(long id) {
        // Negative ids never match; other ids are found through a probe Album built from the id
        // alone.
        if (id < 0L) {
            return null;
        }
        int index = albums.indexOf(new Album(id));
        if (index >= 0) {
            return albums.get(index);
        }
        return null;
    }

    public static ArrayList<Album> getAlbums() {
        return albums;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static ArrayList<Artist> getArtists() {
        return artists;
    }

    public static Song getCurrentSong() {
        // Returns null when the index is -1; otherwise the song comes from the full library, not
        // from the queue.
        if (getCurrentIndex() < 0) {
            return null;
        }
        return songs.get(getCurrentIndex());
    }

    public static ArrayList<Song> getOriginalQueue() {
        return originalQueue;
    }

    public static ArrayList<Song> getFavorites() {
        return favorites;
    }

    public static ArrayList<Genre> getGenres() {
        return genres;
    }

    public static ArrayList<Song> getPlayHistory() {
        return playHistory;
    }

    public static Playlist findPlaylistById(long id) {
        if (id < 0L) {
            return null;
        }
        // The probe Playlist carries only the id and a null name, so the lookup depends on the
        // Playlist type's equality matching by id.
        int index = playlists.indexOf(new Playlist(id, null));
        if (index >= 0) {
            return playlists.get(index);
        }
        return null;
    }

    public static ArrayList<Playlist> getPlaylists() {
        return playlists;
    }

    public static ArrayList<Song> getQueue() {
        return queue;
    }

    public static int getCurrentIndex() {
        return currentIndex;
    }
}
