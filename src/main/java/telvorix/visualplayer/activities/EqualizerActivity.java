/*
 * Edits the player service's Equalizer through one vertical slider per band, plus an enable switch
 * in the toolbar and a preset picker dialog. Each slider's 0–100 progress maps linearly onto the
 * equalizer's band level range. Moves by the user write the level and save the bands, while
 * syncBandSliders copies the levels back into the sliders, with the syncing flag keeping that copy
 * from being written again. The switch, the hint texts, the service and the enabled field are kept
 * in step by setEqualizerEnabled.
 */
package telvorix.visualplayer.activities;

import androidx.core.graphics.Insets;
import androidx.core.view.MenuItemCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import android.content.DialogInterface;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import telvorix.visualplayer.App;
import telvorix.visualplayer.R;
import telvorix.visualplayer.views.VerticalSeekBar;

public class EqualizerActivity extends AppCompatActivity {
    private VerticalSeekBar[] bandSliders;
    private SwitchCompat enableSwitch;
    private Equalizer equalizer;
    short bandCount;
    short minBandLevel;
    short maxBandLevel;
    /**
     * Span between the lowest and highest band level, for example 1500 - (-1500) = 3000; both
     * mapping directions divide or multiply by it.
     */
    short bandLevelRange;
    private boolean enabled;
    private boolean supported;
    // Set while syncBandSliders moves the sliders from code, so the levels are not written back.
    private boolean syncing;

    private WindowInsetsCompat applyInsets(View view, WindowInsetsCompat windowInsets) {
        int insetTypes = WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout();
        Insets bars = windowInsets.getInsets(insetTypes);
        findViewById(R.id.toolbar_default).setPadding(
                bars.left,
                bars.top,
                bars.right,
                0);
        findViewById(R.id.suitcase).setPadding(
                bars.left,
                0,
                bars.right,
                bars.bottom);
        return WindowInsetsCompat.CONSUMED;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowCompat.enableEdgeToEdge(getWindow());

        if (!App.deferUntilReady(this, this.getIntent())) return;

        equalizer = App.playerService.equalizer;
        // Band sliders are built only when an equalizer exists and reports at least one band;
        // otherwise bandSliders stays null and syncing does nothing.
        supported = equalizer != null && equalizer.getNumberOfBands() > 0;

        // buildBandSliders calls setContentView itself, so it must run before the toolbar lookup
        // below.
        buildBandSliders();

        syncBandSliders();

        Toolbar toolbar = findViewById(R.id.toolbar_default);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ViewCompat.setOnApplyWindowInsetsListener(
                findViewById(R.id.suitcase),
                (view, windowInsets) -> applyInsets(view, windowInsets)
        );

    }

    /**
     * Requires enableSwitch, which is only set in onCreateOptionsMenu. The call does nothing while
     * the player service is missing.
     */
    private void setEqualizerEnabled(boolean enable) {

        if(App.playerService == null) return;

        if(enable) {
            findViewById(R.id.text_equalizer_disabled).setVisibility(View.GONE);
            if(supported) {
                findViewById(R.id.text_equalizer_unsupported).setVisibility(View.GONE);
            } else {
                findViewById(R.id.text_equalizer_unsupported).setVisibility(View.VISIBLE);
            }
        } else {
            findViewById(R.id.text_equalizer_disabled).setVisibility(View.VISIBLE);
        }

        // CompoundButton fires its listener only when the checked state actually changes, so a
        // call that came from the switch's own listener does not start a second round.
        enableSwitch.setChecked(enable);

        App.playerService.setEqualizerEnabled(enable);
        this.enabled = enable;

        syncBandSliders();
    }

    // add vertical seek bars to view
    private void buildBandSliders() {
        // The layout is inflated by hand so the band views can be added to its container before it
        // becomes the content view at the end.
        LinearLayout root = (LinearLayout) View.inflate(this, R.layout.activity_equalizer, null);
        LinearLayout bandContainer = root.findViewById(R.id.band_container);

        if(supported) {
            bandCount = equalizer.getNumberOfBands();
            minBandLevel = equalizer.getBandLevelRange()[0];
            maxBandLevel = equalizer.getBandLevelRange()[1];
            bandLevelRange = (short)(maxBandLevel - minBandLevel);
            bandSliders = new VerticalSeekBar[bandCount];
            for (short i = 0; i < bandCount; i++) {
                // Inflating with the container as root attaches the new band and returns the
                // container, so child i is the band just added; this holds only while the
                // container starts empty.
                LinearLayout band = (LinearLayout) ((ViewGroup) View.inflate(this, R.layout.item_band, bandContainer)).getChildAt(i);

                // Equalizer reports centre frequencies in milliHertz, so dividing by 1000 gives
                // Hz; 14000 Hz then becomes "14k" and 1000 becomes "1k", while 60 or 230 stay as
                // they are because they are shorter than 4 characters or do not end in "000".
                String freq = "" + equalizer.getCenterFreq(i) / 1000;

                if(freq.length() >= 4 && freq.substring(freq.length() - 3, freq.length()).equals("000"))
                    freq = freq.substring(0, freq.length() - 3) + "k";

                ((TextView) band.findViewById(R.id.equalizer_bar_freq_text)).setText(freq);
                VerticalSeekBar bandBar = (VerticalSeekBar) band.getChildAt(0);
                bandSliders[i] = bandBar;
                // A final copy of the index lets the listener know which band it controls.
                final short bandIndex = i;
                bandBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Slider moves change the equalizer only while enabled and not synced from
                        // code. Progress 50 with min -1500 and range 3000 sets 0 mB.
                        if(!syncing && isEnabled(EqualizerActivity.this)) {
                            getEqualizer(EqualizerActivity.this).setBandLevel(bandIndex, (short)((progress / 100f * bandLevelRange) + minBandLevel));

                            // Each accepted move saves the bands through the service right away.
                            if(App.playerService != null) App.playerService.saveEqualizerBands();
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {  }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {  }
                });
            }
        }
        setContentView(root);
    }

    /**
     * Inverse of the slider mapping: a level of 750 with min -1500 and range 3000 gives (2250 /
     * 3000) * 100 = 75.
     */
    public void syncBandSliders() {
        if(((bandSliders != null))) {
            // Set around the loop because setProgress triggers onProgressChanged, which would
            // otherwise write the level back.
            syncing = true;
            for(short i = 0; i < bandSliders.length; i++) {
                bandSliders[i].setProgress((int)((((equalizer.getBandLevel(i) - minBandLevel) / (float)bandLevelRange) * 100)));
            }
            syncing = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_equalizer, menu);

        MenuItem enableToggle = menu.findItem(R.id.equalizer_enable_checkbox);
        View enabledLayout = MenuItemCompat.getActionView(enableToggle);
        enableSwitch = enabledLayout.findViewById(R.id.equalizer_enable_switch);
        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setEnabledFromSwitch(EqualizerActivity.this, isChecked);
            }
        });
        // Brings the switch, hint texts and service into line with the service's stored state once
        // the switch exists.
        setEqualizerEnabled(App.playerService.isEqualizerEnabled());

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch(item.getItemId()) {
            case android.R.id.home:
                // The up arrow closes this screen.
                finish();
            default:
                break;
        }
        return true;
    }

    public void showPresetsDialog(View v) {
        if(App.playerService == null) return;
        if(App.playerService.equalizer == null) return;

        short presetNum =
                App.playerService.equalizer.getNumberOfPresets();
        String[] presets = new String[presetNum];


        // The dialog's item positions match preset numbers, because the names are filled in preset
        // order.
        for(short i = 0; i < presetNum; i++) {
            presets[i] = App.playerService.equalizer.getPresetName(i);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Preset:");
        builder.setItems(presets, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // The service and equalizer are checked again at click time, because the dialog
                // stays open after this method returns.
                if(App.playerService == null) return;
                if(App.playerService.equalizer == null) return;

                App.playerService.equalizer.usePreset((short)(i));
                App.playerService.saveEqualizerBands();

                // Applying a preset changes the band levels in the equalizer, so the sliders are
                // refreshed to show them.
                syncBandSliders();
            }

        });
        builder.show();
    }

    /**
     * Static accessors through which the anonymous listeners read the enabled state, change the
     * enabled state and reach the equalizer of a given activity.
     */
    static boolean isEnabled(EqualizerActivity e) {
        return e.enabled;
    }

    static void setEnabledFromSwitch(EqualizerActivity e, boolean newEnabled) {
        e.setEqualizerEnabled(newEnabled);
    }

    static Equalizer getEqualizer(EqualizerActivity e) {
        return e.equalizer;
    }

}
