/*
 * Hosts the player's main screen: a navigation drawer that swaps a fragment into one container, an
 * options menu rebuilt to match the chosen section, and the start-up flow. onCreate requests media
 * permissions, shows a splash screen until the App library is loaded, selects an initial section
 * and starts a thread that creates the MusicController once the player service exists. Static
 * helpers take a VIEW intent or URI, resolve it to a Song that matches or is added to the App
 * library, and start playback. selectedItemId and currentFragment are set together by
 * onNavigationItemSelected and read by updateMenu, which casts the fragment to the section's
 * listener type.
 */
package telvorix.visualplayer.activities;

import models.Album;
import models.Artist;
import models.Duration;
import models.Playlist;
import models.Song;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import utils.MathUtils;
import telvorix.visualplayer.controllers.MusicController;
import telvorix.visualplayer.dialogs.AppRateDialog;
import telvorix.visualplayer.dialogs.NewsDialogs;
import telvorix.visualplayer.interfaces.OnLoaderFinishListener;

import app.fragments.AboutFragment;
import app.fragments.AlbumGridFragment;
import app.fragments.ArtistListFragment;
import app.fragments.FolderGridFragment;
import telvorix.visualplayer.fragments.ToolsFragment;
import app.fragments.SongListFragment;
import app.fragments.TrackListFragment;
import app.fragments.VideoGridFragment;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import telvorix.visualplayer.App;
import telvorix.visualplayer.R;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener{

    /**
     * Package-level entry point for playing the data URI of an intent; it delegates to the same
     * path onCreate uses for ACTION_VIEW intents.
     */
    static void startFromIntent(Context context, Intent intent){
        handleIntent(context, intent);
    }

    /**
     * Package-level entry point for playing a single URI. The media scanner callback re-enters
     * here with the content URI it produced.
     */
    static void handleUri(Context context, Uri uri){
        loadUriData(context, uri);
    }

    /**
     * Uses the intent's data string as the URI to resolve; the action and extras are not read
     * here.
     */
    private static void handleIntent(Context context, Intent intent){
        loadUriData(context, Uri.parse(intent.getDataString()));
    }

    /**
     * Branches on the URI scheme prefix: "content" URIs are queried and played, "file" URIs are
     * scanned first, and any other scheme does nothing.
     */
    private static void loadUriData(Context context, Uri uri){
        String data = uri.toString();
        System.out.println("Print: data = " + data);
        if(data.startsWith("content")){
            // Column order fixes the cursor indices read below: 0 is id, 1 is title, 2 is album id
            // and 3 is artist.
            String[] keys = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.TITLE,
                    MediaStore.Audio.Media.ALBUM_ID, MediaStore.MediaColumns.ARTIST};
            Cursor cursor;
            try {
                cursor = context.getContentResolver().query(uri, keys, null, null, null);
            } catch (Exception e) {
                // Retry without the artist column
                keys = new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.TITLE,
                        MediaStore.Audio.Media.ALBUM_ID};
                cursor = context.getContentResolver().query(uri, keys, null, null, null);
                e.printStackTrace();
            }
            // Only the first row is used; a null or empty cursor falls through to the error toast.
            if(cursor != null && cursor.moveToFirst()){
                String artistName = null;
                // keys.length tells which query succeeded: 4 columns for the first query, 3 for
                // the retry.
                if(keys.length > 3)
                    artistName = cursor.getString(3);
                // Without the artist column the Artist gets a null name and is not matched against
                // loaded artists.
                Artist artist = new Artist(artistName);
                if(keys.length > 3)
                    artist = MathUtils.findMatch(
                            artist, App.getArtists());
                // Duration is set to 0 and the data path is the URI string itself, so the song is
                // played from the content URI rather than a file path.
                Song song = new Song(cursor.getLong(0), cursor.getString(1), artist, new Duration(0),
                        uri.toString());
                Album album = new Album(cursor.getLong(2));
                // The album is looked up by id only, so an unknown id keeps the bare Album built
                // from the cursor.
                album = MathUtils.findMatch(album, App.getAlbums());
                song.album = album;
                Song match = MathUtils.findMatch(song, App.getSongs());
                // The code treats findMatch returning the very same instance as "no match": the
                // new Song is appended to the library list. Otherwise the library entry takes the
                // id from this query, e.g. an entry with id 12 found again under id 40 becomes 40.
                if(match == song){
                    App.getSongs().add(song);
                } else {
                    if(match.id != song.id)
                        match.id = song.id;
                }
                // The cursor is closed after playback has been started; an empty one below.
                App.playSong(context, song);
                cursor.close();
            } else {
                if(cursor != null) cursor.close();
                Toast.makeText(context, "This player can't currently play the selected file. " +
                        "Please try later!", Toast.LENGTH_SHORT).show();
            }
        } else if(data.startsWith("file")){
            // Builds the absolute path from the URI path so the media scanner can index it and
            // return a content URI.
            String[] files = new String[]{new File(uri.getPath()).getAbsolutePath()};
            MediaScannerConnection.scanFile(App.getAppContext(), files, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri scanUri) {
                            // Re-enters loadUriData with the scanned URI, which is expected to
                            // take the content branch. A file the scanner could not index comes
                            // back as null and is not played.
                            if(scanUri != null) handleUri(context, scanUri);
                        }
                    });
        }
    }

    /**
     * Splits the system bar and display cutout insets across three views: the toolbar takes the
     * top and sides, the drawer takes left and top, and the content takes the sides and bottom.
     * Returning CONSUMED stops child views from applying the same insets a second time.
     */
    private WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat windowInsets) {
        Insets insets = windowInsets.getInsets(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
        );
        findViewById(R.id.toolbar).setPadding(insets.left, insets.top, insets.right, 0);
        findViewById(R.id.nav_view).setPadding(insets.left, insets.top, 0, 0);
        findViewById(R.id.contentLayout).setPadding(insets.left, 0, insets.right, insets.bottom);
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Signature matches a dialog click listener so it can be used as the permission dialog's Exit
     * action; it only finishes this activity.
     */
    private void exitApp(DialogInterface dialog, int id){
        finish();
    }

    /**
     * Shared set-up for each section's search field. IME_FLAG_NO_EXTRACT_UI keeps the full-screen
     * landscape editor from replacing the screen while typing.
     */
    private void configureSearchView(SearchView searchView) {
        searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        searchView.setQueryHint("Search...");
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Collapses the field when it loses focus with no query, so an empty search does
                // not stay expanded; a non-empty query is kept open.
                if (!hasFocus && searchView.getQuery().toString().isEmpty())
                    searchView.onActionViewCollapsed();
                searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            }
        });
    }

    /**
     * Id of the drawer item last chosen; it drives updateMenu, is saved by onSaveInstanceState and
     * restored in onCreate.
     */
    int selectedItemId;
    final int containerId = R.id.fragContainer;
    /**
     * Fragment created for the selected section. updateMenu casts it to that section's query
     * listener, so it must always be set for the same selectedItemId first.
     */
    Fragment currentFragment;
    NavigationView navigationView;

    /**
     * Replaces the container's content with the given fragment through the platform fragment
     * manager. With null an empty transaction is committed and the visible fragment stays.
     */
    void showFragment(Fragment fragment){
        final FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if(fragment != null){
            transaction.replace(containerId, fragment);
        }
        transaction.commit();
    }

    /**
     * Menu handed over by onCreateOptionsMenu; until then it is null and updateMenu does nothing.
     */
    private Menu optionsMenu;

    /**
     * Clears the options menu and inflates the one for the current section, wiring the search
     * field to the current fragment as its query listener. Sections without a case, such as
     * settings and about, end up with an empty menu.
     */
    public void updateMenu(){
        MenuInflater inflater = getMenuInflater();
        if(inflater != null && optionsMenu != null){
            optionsMenu.clear();
            switch (selectedItemId){
                case R.id.nav_queue:
                    inflater.inflate(R.menu.queue_menu, optionsMenu);
                    break;
                case R.id.nav_music_lib:
                    inflater.inflate(R.menu.track_list_menu, optionsMenu);
                    SearchView trackSearchView = (SearchView)MenuItemCompat.getActionView(
                                optionsMenu.findItem(R.id.action_search));
                    configureSearchView(trackSearchView);
                    // The casts in these cases hold because onNavigationItemSelected creates
                    // exactly these fragment types for the same ids before calling updateMenu.
                    trackSearchView.setOnQueryTextListener((TrackListFragment) currentFragment);
                    break;
                case R.id.nav_play_lists:
                    inflater.inflate(R.menu.play_list_menu, optionsMenu);
                    SearchView playListSearchView = (SearchView)MenuItemCompat.getActionView(
                                optionsMenu.findItem(R.id.action_search));
                    playListSearchView.setOnQueryTextListener((VideoGridFragment) currentFragment);
                    configureSearchView(playListSearchView);
                    break;
                case R.id.nav_artists:
                    inflater.inflate(R.menu.artist_list_menu, optionsMenu);
                    SearchView artistSearchView = (SearchView)MenuItemCompat.getActionView(
                                optionsMenu.findItem(R.id.action_search));
                    configureSearchView(artistSearchView);
                    artistSearchView.setOnQueryTextListener((ArtistListFragment) currentFragment);
                    break;
                case R.id.nav_songs:
                    inflater.inflate(R.menu.song_list_menu, optionsMenu);
                    SearchView songSearchView = (SearchView)MenuItemCompat.getActionView(
                                optionsMenu.findItem(R.id.action_search));
                    configureSearchView(songSearchView);
                    songSearchView.setOnQueryTextListener((SongListFragment) currentFragment);
                    break;
                case R.id.nav_albums:
                    inflater.inflate(R.menu.album_grid_menu, optionsMenu);
                    SearchView albumSearchView = (SearchView)MenuItemCompat.getActionView(
                            optionsMenu.findItem(R.id.action_search));
                    albumSearchView.setOnQueryTextListener((AlbumGridFragment) currentFragment);
                    configureSearchView(albumSearchView);
                    break;
                case R.id.nav_folders:
                    // Folders reuse the album grid menu; only the listener differs.
                    inflater.inflate(R.menu.album_grid_menu, optionsMenu);
                    SearchView folderSearchView = (SearchView)MenuItemCompat.getActionView(
                                optionsMenu.findItem(R.id.action_search));
                    folderSearchView.setOnQueryTextListener((FolderGridFragment) currentFragment);
                    configureSearchView(folderSearchView);
                    break;
                case R.id.nav_video:
                    inflater.inflate(R.menu.video_grid_menu, optionsMenu);
                    SearchView videoSearchView = (SearchView)MenuItemCompat.getActionView(
                                optionsMenu.findItem(R.id.action_search));
                    configureSearchView(videoSearchView);
                    videoSearchView.setOnQueryTextListener((VideoGridFragment) currentFragment);
                    break;
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Marks the chosen item checked and uses its title as the action bar title before the
        // fragment is swapped.
        selectedItemId = item.getItemId();
        navigationView.setCheckedItem(selectedItemId);
        getSupportActionBar().setTitle(item.getTitle());

        // Reset first so an id with no case leaves currentFragment null; showFragment then keeps
        // the old content and updateMenu only clears the menu.
        currentFragment = null;
        switch (selectedItemId){
            case R.id.nav_queue:
                currentFragment = TrackListFragment.newInstance();
                break;
            case R.id.nav_music_lib:
                currentFragment = TrackListFragment.newInstance();
                break;
            case R.id.nav_play_lists:
               currentFragment = VideoGridFragment.newInstance();
                break;
            case R.id.nav_artists:
                currentFragment = ArtistListFragment.newInstance();
                break;
            case R.id.nav_albums:
                currentFragment = AlbumGridFragment.newInstance();
                break;
            case R.id.nav_songs:
                currentFragment = SongListFragment.newInstance();
                break;
            case R.id.nav_folders:
                currentFragment = FolderGridFragment.newInstance();
                break;
            case R.id.nav_video:
                currentFragment = VideoGridFragment.newInstance();
                break;
            case R.id.nav_settings:
                currentFragment = ToolsFragment.newInstance();
                break;
            case R.id.nav_about:
                currentFragment = AboutFragment.newInstance();
                break;
        }
        // Order matters: the fragment is shown and currentFragment set before updateMenu binds the
        // search listener to it.
        showFragment(currentFragment);
        navigationView.invalidate();
        updateMenu();
        ((DrawerLayout)findViewById(R.id.drawer_layout))
                .closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Back first closes an open drawer; only with the drawer closed does the default back handling
     * run.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_bar_general);
        WindowCompat.enableEdgeToEdge(getWindow());

        // Android 13 and later use the granular READ_MEDIA_AUDIO permission instead of
        // READ_EXTERNAL_STORAGE. Both arrays hold two entries, which onRequestPermissionsResult
        // relies on when it checks indices 0 and 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions = new String[]{
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_MEDIA_AUDIO};
        }
        else{
            permissions = new String[]{
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };
        }
        // One denied permission is enough to request the whole array again.
        boolean permissionRequestNeeded = false;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission)
                    == PackageManager.PERMISSION_DENIED) {
                permissionRequestNeeded = true;
                break;
            }
        }
        boolean showPermissionRationale = false;
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showPermissionRationale = true;
                break;
            }
        }
        if (permissionRequestNeeded) {
            // When the system advises a rationale for any permission, the request is deferred
            // until the user confirms the explanation dialog; otherwise it is made at once.
            if (showPermissionRationale) {
                final AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);
                builder.setMessage("The app needs for correct visualization of music, to have " +
                        "granted permissions to record audio and access storage.");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        ActivityCompat.requestPermissions(
                                MainActivity.this, permissions, permissionRequestCode);
                    }
                });
                builder.show();
            } else {
                ActivityCompat.requestPermissions(this, permissions, permissionRequestCode);
            }
        }

        final AtomicBoolean shouldStartFromIntent = new AtomicBoolean(false);

        // A VIEW intent resets the stored player position to 0. If the App library is already
        // ready the intent is played now; otherwise the flag defers it to the load listener below.
        if(getIntent().getAction() != null &&
                getIntent().getAction().equals(Intent.ACTION_VIEW)){
            App.prefs.edit().
                    putInt("telvorix.visualplayer.KEY_PLAYER_POSITION", 0).apply();
            if(App.isReady)
                handleIntent(MainActivity.this, getIntent());
            else
                shouldStartFromIntent.set(true);
        }

        // The splash screen is hidden once the app is loaded and at least one second has passed
        final View splashView = findViewById(R.id.splashscreen);
        final View progressBar = findViewById(R.id.progressBar);
        // Two flags hide the splash only after both events. For example, a load finished at 400 ms
        // hides the progress bar only, and the 1000 ms runnable then hides the splash; a load
        // finished at 1500 ms finds the time flag set and hides the splash itself.
        final AtomicBoolean startTimeLapses = new AtomicBoolean(false);
        final AtomicBoolean isAppLoaded = new AtomicBoolean(false);
        final Activity host = this;
        // AtomicBoolean holders give these anonymous classes mutable state while the locals stay
        // final.
        final OnLoaderFinishListener loadListener = new OnLoaderFinishListener() {
            @Override
            public void onLoaded() {
                isAppLoaded.set(true);
                if(startTimeLapses.get())
                    splashView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                // Runs any intent App has queued for this activity before the VIEW intent or the
                // dialogs below.
                App.startPendingIntent(host);
                // A pending VIEW intent replaces the news and rate checks for this load.
                if(shouldStartFromIntent.get())
                    startFromIntent(host, getIntent());
                else{
                    NewsDialogs.getInstance(host).showDialogForCode(App.versionCode);
                    AppRateDialog.appLaunch(host);
                }
            }
        };
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startTimeLapses.set(true);
                if(isAppLoaded.get())
                    splashView.setVisibility(View.GONE);
            }
        }, 1000);

        // The callback is registered before the isReady check below, and both can run it, which
        // covers either order of load finishing.
        App.setReadyCallback(loadListener);
        // While App.isServiceBound is true from an earlier onCreate, the splash is skipped at
        // once.
        if(App.isServiceBound)
            splashView.setVisibility(View.GONE);

        if(App.isReady)
            loadListener.onLoaded();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Subclassed only to hide the soft keyboard when the drawer closes, for example after
        // typing in a search field.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (getWindow().getCurrentFocus() != null) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                            Activity.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
                }
            }
        };
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // The header view at index 0 shows the version name from App.
        final View header = navigationView.getHeaderView(0);
        ((TextView)header.findViewById(R.id.versionNumber))
                .setText("Version " + App.versionName);

        // With App.isServiceBound false or an empty queue the albums section opens. Otherwise the
        // saved section is restored first, then a KEY_NAV_ITEM_ID intent extra (-1 means absent),
        // and otherwise the music library.
        if(!App.isServiceBound || App.getOriginalQueue().isEmpty()){
            onNavigationItemSelected(navigationView.getMenu().findItem(R.id.nav_albums));
        } else {
            if(savedInstanceState != null){
                onNavigationItemSelected(navigationView.getMenu().findItem(
                        savedInstanceState.getInt("telvorix.visualplayer.KEY_NAV_ITEM_ID")));
            } else if(getIntent().getIntExtra("telvorix.visualplayer.KEY_NAV_ITEM_ID", -1) != -1){
                onNavigationItemSelected(navigationView.getMenu().findItem(
                        getIntent().getIntExtra("telvorix.visualplayer.KEY_NAV_ITEM_ID", -1)));
            } else {
                onNavigationItemSelected(navigationView.getMenu().findItem(R.id.nav_music_lib));
            }
        }

        // Polls App.playerService off the UI thread and never sleeps. MusicController is then
        // created on the UI thread.
        Thread serviceConnThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Wait until the player service is available
                while (App.playerService == null){ }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new MusicController(MainActivity.this, App.playerService);
                    }
                });
            }
        });
        serviceConnThread.start();

        View contentView = findViewById(R.id.main_content_view);
        // Insets are handled on the main content view and spread to the toolbar, drawer and
        // content by applyWindowInsets.
        ViewCompat.setOnApplyWindowInsetsListener(contentView, (view, windowInsets) -> {
            return applyWindowInsets(view, windowInsets);
        });

        // Set last, so the checks earlier in this onCreate still saw the value from before this
        // call.
        App.isServiceBound = true;
    }


    /**
     * Request code matched in onRequestPermissionsResult to recognise this activity's permission
     * request.
     */
    private final int permissionRequestCode  = 22;
    /**
     * Filled in onCreate according to the platform version before any request is made.
     */
    String[] permissions;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Stores the menu and builds its contents at once; onNavigationItemSelected during
        // onCreate ran before the menu existed and could not build it.
        optionsMenu = menu;
        updateMenu();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){
            // Creates an empty playlist with id -1L from the typed name. When App.addPlaylist
            // accepts it, the id the playlist then carries is passed to PlaylistAddSongsActivity;
            // a false result is reported as a duplicate name.
            case R.id.action_create_pl: {
                AlertDialog.Builder dialogBuilder =
                        new AlertDialog.Builder(this);
                dialogBuilder.setTitle("New Playlist");
                final EditText input = new EditText(this);
                input.setHint("Playlist Name");
                final Context host = this;
                // The four numbers are the left, top, right and bottom spacing around the name
                // field inside the dialog.
                dialogBuilder.setView(input, 30, 30, 30, 0);
                dialogBuilder.setPositiveButton("Create", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final Playlist playlist = new Playlist(
                                -1L,
                                input.getText().toString());

                        if (App.addPlaylist(host, playlist, VideoGridFragment.adapter)) {
                            Toast.makeText(host, "Playlist \"" + playlist.name +
                                            "\" was created.",
                                    Toast.LENGTH_SHORT).show();

                            Intent addIntent = new Intent(host, PlaylistAddSongsActivity.class);
                            addIntent.putExtra("telvorix.visualplayer.KEY_PLAYLIST_ID", playlist.id);
                            startActivity(addIntent);
                        } else {
                            Toast.makeText(host, "Playlist with same name already exists.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                dialogBuilder.setNegativeButton("Cancel", null);
                AlertDialog dialog = dialogBuilder.show();
                // Opens the keyboard on the name field as soon as the dialog is shown.
                MathUtils.showSoftInput(dialog, input);
                break;
            }

            case R.id.action_save_as_pl:
                // Saving needs a non-empty queue; the new playlist gets a shallow clone of the
                // queue list, so later queue changes do not alter its list, while the Song objects
                // are shared.
                if (!App.getOriginalQueue().isEmpty()) {
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                            dialogBuilder.setTitle("Save as Playlist");
                            final EditText input = new EditText(this);
                            input.setHint("Playlist Name");
                            final Context host = this;

                            dialogBuilder.setView(input, 30, 30, 30, 0);
                            dialogBuilder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    final Playlist playlist = new Playlist(
                                            -1L,
                                            input.getText().toString(),
                                            (ArrayList<Song>)App.getOriginalQueue().clone());

                                    // No adapter is passed here, unlike playlist creation from the
                                    // menu.
                                    if (App.addPlaylist(host, playlist, null)) {
                                        Toast.makeText(host, "Playlist \"" + playlist.name +
                                                        "\" was created.",
                                                Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(host, "Playlist with same name already exists.",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                            dialogBuilder.setNegativeButton("Cancel", null);
                            AlertDialog dialog = dialogBuilder.show();
                            MathUtils.showSoftInput(dialog, input);
                        } else {
                            Toast.makeText(this, "Currently no songs are playing!", Toast.LENGTH_SHORT).show();
                        }
                break;
            case R.id.action_shuffle_all:
                // Replaces the queue with the favorites before playing. With
                // KEY_PLAYER_RANDOMORDER at 0 a random start is picked, e.g. for 5 songs
                // nextInt(5) yields an index from 0 to 4; any other value starts at index 0. An
                // empty favorites list plays nothing.
                App.setOriginalQueue(App.getFavorites());
                if (!App.getOriginalQueue().isEmpty()) {
                    if(App.prefs.getInt("telvorix.visualplayer.KEY_PLAYER_RANDOMORDER", 0) == 0)
                        App.playSong(this, App.getOriginalQueue().get(
                                new Random().nextInt(App.getOriginalQueue().size())
                        ));
                    else App.playSong(this, App.getOriginalQueue().get(0));
                }
                break;
        }
        // The superclass result is returned for every item, including those handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == permissionRequestCode){
            // Both entries must be granted to load the library; a grant array shorter than two,
            // such as an empty one from a cancelled request, counts as refused.
            if(grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED){
                App.loadLibrary(this, true);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Please enable permissions for this app in settings. " +
                        "Until disabled the app cannot work properly.");
                // The refusal dialog offers only Exit, which finishes the activity through
                // exitApp.
                builder.setNegativeButton("Exit", (dialog, id) -> exitApp(dialog, id));
                builder.show();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the selected section so onCreate can restore it when the service is bound and the
        // queue is not empty.
        outState.putInt("telvorix.visualplayer.KEY_NAV_ITEM_ID", selectedItemId);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
