/*
 * Shows the visualizer full screen with no title bar and with the system bars hidden. A long press
 * opens the renderer's settings, and a tutorial dialog explaining this appears until the user
 * confirms it. Rendering stops in onPause and restarts in onResume while the player service
 * exists.
 */
package telvorix.visualplayer.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import telvorix.visualplayer.App;
import telvorix.visualplayer.R;
import telvorix.visualplayer.views.VisualizerSurfaceView;

public class FullscreenActivity extends AppCompatActivity {
    VisualizerSurfaceView visualizer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!App.deferUntilReady(this, this.getIntent())) return;
        // Window features have to be requested before setContentView, so this step comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_fullscreen);

        // Uses the shared background routine of PlayerActivity with this activity.
        PlayerActivity.refreshBackground(this);

        visualizer = findViewById(R.id.visualizer_fullscreen);
        visualizer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {}
        });
        visualizer.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                visualizer.renderer.openSettings();
                return true;
            }
        });

        // display the tutorial until it is confirmed
        if(App.prefs.getBoolean("telvorix.visualplayer.KEY_SHOW_CUSTOMIZE_SHORTCUT_TUTORIAL", true)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Tutorial");
            builder.setMessage("Press long on the visualizer to open the customization dialog.");
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only "Ok" clears the flag; "Show Later" just closes the dialog, so the
                    // tutorial returns the next time the screen is created.
                    App.prefs.edit().putBoolean("telvorix.visualplayer.KEY_SHOW_CUSTOMIZE_SHORTCUT_TUTORIAL", false).apply();
                }
            });
            builder.setNeutralButton("Show Later", null);
            builder.show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        visualizer.stopVisualizer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rendering resumes only when the player service already exists.
        if(App.playerService != null) visualizer.startRendering();
    }

}
