/*
 * Connects an activity's player controls to a PlayerService and keeps them up to date. The
 * constructor looks up each control by id; every control is optional and a missing one is skipped.
 * The buttons call the service directly. A self-reposting runnable polls the position and
 * duration, falls back to values saved in App.prefs while no source is ready, and rewrites the
 * title only when App's current index changes. A seek is sent only when the user releases the bar
 * and a source is ready.
 */
package telvorix.visualplayer.controllers;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import telvorix.visualplayer.App;
import telvorix.visualplayer.R;
import models.Duration;
import models.Song;
import telvorix.visualplayer.services.PlayerService;

public class MusicController {

    Context context;
    PlayerService playerService;

    View containerView;
    ImageButton playBtn;
    ImageButton prevBtn;
    ImageButton nextBtn;
    TextView startTime;
    TextView endTime;
    TextView title;
    SeekBar seekBar;

    public MusicController(final Context context, final PlayerService playerService) {
        this.context = context;
        this.playerService = playerService;

        // The context must be an Activity whose layout is already set, or the cast throws and the
        // lookups return null.
        final Activity activity = (Activity) context;

        containerView = activity.findViewById(R.id.playercontrols_container);
        playBtn = activity.findViewById(R.id.playercontrols_play);
        prevBtn = activity.findViewById(R.id.playercontrols_prev);
        nextBtn = activity.findViewById(R.id.playercontrols_next);
        startTime = activity.findViewById(R.id.playercontrols_starttime);
        endTime = activity.findViewById(R.id.playercontrols_endtime);
        title = activity.findViewById(R.id.playercontrols_songtitle);
        seekBar = activity.findViewById(R.id.playercontrols_seekbar);

        // The listener is set only if the layout marks the title clickable. A click passes the
        // current song index to App.startPlayerActivity.
        if (title != null && title.isClickable()) {
            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    App.startPlayerActivity(activity, App.getCurrentIndex(), false);
                }
            });
        }

        if (playBtn != null) {
            playBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The icon is updated right after the call, not left for the next poll, and
                    // the poll only refreshes it while a source is ready.
                    if (playerService.isPlaying()) {
                        playerService.pause();
                    } else {
                        playerService.playSelectedSong();
                    }

                    updatePlayBtn();
                }
            });

            // Sets the first icon from the service state before any poll runs.
            updatePlayBtn();
        }

        if (prevBtn != null) {
            prevBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playerService.playPrevious();
                }
            });
        }

        if (nextBtn != null) {
            nextBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playerService.playNext();
                }
            });
        }

        // The handler is bound to the constructing thread's looper. The runnable reposts itself
        // every 250 ms, about four refreshes per second, until the activity is destroyed.
        final Handler handler = new Handler();
        // runOnUiThread runs the runnable at once when called on the UI thread and posts it
        // otherwise; later runs come from handler.postDelayed.
        activity.runOnUiThread(new Runnable() {
            // Starting at -1 makes the first tick set the title whenever the current index is not
            // -1. When the index is -1 the lookup is skipped, so get(-1) is never called.
            int lastSongIndex = -1;
            @Override
            public void run() {
                // Returning without reposting ends the chain, so the views of a destroyed activity
                // are no longer touched.
                if (activity.isDestroyed()) return;
                if (playerService.sourceReady) {
                    if (startTime != null) {
                        startTime.setText(new Duration(playerService.getPosition()).text);
                    }

                    if (seekBar != null) {
                        // The max is set before the progress so the progress is not clamped
                        // against an older max.
                        seekBar.setMax((int) playerService.getDuration());
                        seekBar.setProgress((int) playerService.getPosition());
                    }

                    if (endTime != null) {
                        endTime.setText(new Duration(playerService.getDuration()).text);
                    }
                    
                    updatePlayBtn();
                } else {
                    if (startTime != null) {
                        // Saved values default to 0, so with nothing saved the bar is empty and
                        // both times show Duration(0).
                        startTime.setText(new Duration(App.prefs.getInt("telvorix.visualplayer.KEY_PLAYER_POSITION", 0)).text);
                    }

                    if (seekBar != null) {
                        seekBar.setMax(App.prefs.getInt("telvorix.visualplayer.KEY_PLAYER_DURATION", 0));
                        seekBar.setProgress(App.prefs.getInt("telvorix.visualplayer.KEY_PLAYER_POSITION", 0));
                    }

                    if (endTime != null) {
                        endTime.setText(new Duration(App.prefs.getInt("telvorix.visualplayer.KEY_PLAYER_DURATION", 0)).text);
                    }
                }

                // The text is rewritten only on an index change, not on every 250 ms tick.
                if (App.getCurrentIndex() != lastSongIndex && title != null) {
                    lastSongIndex = App.getCurrentIndex();
                    title.setText(App.getSongs().get(App.getCurrentIndex()).title);
                }

                handler.postDelayed(this, 250);
            }
        });

        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The progress is in the same units as getDuration because the max was set
                    // from it on each ready tick.
                    if (playerService.sourceReady) {
                        playerService.seekTo(seekBar.getProgress());
                    }
                }
            });
        }
    }

    private void updatePlayBtn() {
        if (playBtn != null) {
            if (playerService.isPlaying()) {
                playBtn.setImageResource(R.drawable.ic_pause_white_36dp);
            } else {
                playBtn.setImageResource(R.drawable.ic_play_arrow_white_36dp);
            }
        }
    }
}
