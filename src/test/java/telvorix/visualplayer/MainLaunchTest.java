/*
 * Covers the main screen's start paths under Robolectric: a song sent by another app through an
 * ACTION_VIEW intent, the runtime permission request and its answers, and the news and rate
 * dialogs over repeated launches. open builds a MainActivity for a URI and lets pending work run.
 * assertPlays then takes the next activity that activity started and the song App reports as
 * current, so each assertPlays must follow the open it checks. TestHost installs the music, starts
 * the service and waits for the library.
 */
package telvorix.visualplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import models.Song;
import telvorix.visualplayer.activities.MainActivity;
import telvorix.visualplayer.activities.PlayerActivity;

/** Opening a song from another app, the permissions, what each load shows. */
@RunWith(RobolectricTestRunner.class)
public class MainLaunchTest {

    /** Another app asks the program to open uri. */
    static MainActivity open(Uri uri) {
        // setup takes the activity through create, start and resume with the VIEW intent, as a
        // launch from another app would.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, uri))
                .setup().get();
        TestHost.idle();
        return activity;
    }

    static void assertPlays(MainActivity activity, String title) {
        // getNextStartedActivity takes the intent off the shadow's queue, so a later call sees
        // only activities started after it.
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(title, App.getCurrentSong().title);
    }

    @Test
    public void aSongOpenedFromAnotherAppPlays() throws IOException {
        TestHost.install(TestHost.music());
        TestHost.holdLoads();
        TestHost.startService();
        Application app = RuntimeEnvironment.getApplication();
        // Opens media store id 3 by content URI; the expected title is then looked up by that id.
        MainActivity activity = open(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 3));
        TestHost.waitForLibrary(); // the program was not running: the song plays once the library is in
        Song third = App.getSongs().stream().filter(s -> s.id == 3).findFirst().get();
        assertPlays(activity, third.title);

        File copy = new File(app.getCacheDir(), "sent.wav");
        // A file URI with Last Train's tags but outside the library: it is added as a fifth song,
        // last in the list, and becomes current.
        Files.copy(new File(TestHost.music(), "02_last_train.wav").toPath(), copy.toPath());
        activity = open(Uri.fromFile(copy));
        assertPlays(activity, "Last Train");
        assertEquals(5, App.getSongs().size());
        assertEquals(App.getSongs().get(4), App.getCurrentSong()); // the scanned file, new to the library
        File text = new File(app.getCacheDir(), "notes.wav");
        // Text bytes under a .wav name.
        Files.write(text.toPath(), "no song".getBytes());
        activity = open(Uri.fromFile(text)); // the scanner cannot index it: its callback gets no URI
        // No player screen starts and the current song stays the one opened before.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Last Train", App.getCurrentSong().title);

        // A media store id with no song gets a toast instead of playback.
        open(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 999));
        assertEquals("This player can't currently play the selected file. Please try later!",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void grantedPermissionsLoadTheLibraryAndRefusedOnesOfferOnlyExit() {
        TestHost.install(TestHost.music());
        Application app = RuntimeEnvironment.getApplication();
        // The two permissions the main screen asks for, in the order it asks for them.
        String[] asked = {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_AUDIO};
        shadowOf(app).denyPermissions(asked);
        TestHost.startService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.idle();
        // With both permissions denied, the library is not ready after start.
        assertFalse(App.isReady);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(asked, request.requestedPermissions);

        shadowOf(app).grantPermissions(asked);
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        // The answer is delivered by hand with the activity's own request code; the shadow grants
        // first so the app's state matches the answer.
        activity.onRequestPermissionsResult(request.requestCode, asked, granted);
        TestHost.waitForLibrary();
        assertEquals(4, App.getSongs().size());
        // All four songs load and the main screen then counts two rows.
        assertEquals(2, MainScreenTest.count(activity));

        // Refusing only the first permission is enough to bring up the refusal dialog.
        int[] refused = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED};
        activity.onRequestPermissionsResult(request.requestCode, asked, refused);
        AlertDialog dialog = TestHost.dialog();
        assertEquals("Exit", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Exit is the only choice: the positive button is not shown.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isShown());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestHost.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theNewsShowsOnceAndTheRatePromptComesAfterTenLaunchesAndADay() {
        TestHost.start();
        // The first start shows the news dialog.
        AlertDialog news = TestHost.dialog();
        assertTrue(news.isShowing());
        news.dismiss();
        SharedPreferences rate = RuntimeEnvironment.getApplication()
                .getSharedPreferences("telvorix.visualplayer.PREFS_APPRATE", 0);
        String lastShow = "telvorix.visualplayer.KEY_LAST_SHOW";
        // 25 × 60 × 60 × 1000 = 90,000,000 ms, an hour past a day, so the time since the last show
        // never holds the prompt back and only the launch count does.
        long dayAgo = System.currentTimeMillis() - 25 * 60 * 60 * 1000L;
        for (int launch = 2; launch < 10; launch++) {
            rate.edit().putLong(lastShow, dayAgo).apply(); // launches 2 to 9 a day after the first: no prompt
            Robolectric.buildActivity(MainActivity.class).setup();
        }
        // Still only the news dialog after eight more launches.
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // Launch 10 is the first to show the rate prompt.
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog prompt = TestHost.dialog();
        assertTrue(prompt.isShowing());
        assertEquals("Later", prompt.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TestHost.idle();
        Robolectric.buildActivity(MainActivity.class).setup(); // Later: not again the same day
        // Two dialogs so far: the news and one prompt.
        assertEquals(2, ShadowDialog.getShownDialogs().size());

        // Backdating the last show again lets the prompt return on the next launch.
        rate.edit().putLong(lastShow, dayAgo).apply();
        Robolectric.buildActivity(MainActivity.class).setup();
        TestHost.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // Never
        TestHost.idle();
        rate.edit().putLong(lastShow, dayAgo).apply();
        Robolectric.buildActivity(MainActivity.class).setup();
        // After Never no prompt shows even with the date backdated: three dialogs, the news and
        // two prompts.
        assertEquals(3, ShadowDialog.getShownDialogs().size());
    }
}
