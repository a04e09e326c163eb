/*
 * Provides a base for spectrum visualizers and the small settings framework they share. The
 * constructor calls the subclass's getName and getSampleCount before the subclass's own fields are
 * initialised, so both must return values that don't depend on those fields; getName also prefixes
 * every preference key. draw turns an FFT byte array into magnitudes in the shared spectrum array
 * and hands them to drawBars. SettingsManager keeps Setting objects in insertion order, persists
 * them in App.prefs and builds a dialog from them. After each save it calls the listener, which
 * reloads the visualizer's fields.
 */
package app.visualizer.effects;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Iterator;

import telvorix.visualplayer.App;
import telvorix.visualplayer.R;
import telvorix.visualplayer.activities.ImageManagerActivity;
import telvorix.visualplayer.dialogs.HSVColorPicker;

public abstract class VisualizerBase {

  protected Context context;
  protected SettingsManager settings;
  protected float[] spectrum;
  protected final int sampleCount;

  public VisualizerBase(Context context) {
    this.context = context;

    settings = new SettingsManager(
        context,
        getName()
    );
    // Every savePreferences call, whether from the Done button, the defaults button or
    // cycleColors, ends in loadSettings through this listener.
    settings.setListener(
        new SettingsManager.SettingsChangeListener() {
          @Override
          public void onSettingsChanged() {
            loadSettings();
          }
        }
    );

    // Assigned before any subclass constructor body runs, so subclasses may size their arrays with
    // it there.
    sampleCount = getSampleCount();
    spectrum = new float[sampleCount];
  }

  // Number of magnitude bands this visualizer works with
  protected abstract int getSampleCount();

  /**
   * Reads fft as real/imaginary byte pairs, with band i using bytes 2i and 2i+1, so fft needs at
   * least 2·magnitudes.length bytes. The signed bytes are multiplied as ints: r=3, j=4 gives 5,
   * and the largest result is about 181.
   */
  protected void computeMagnitudes(float[] magnitudes, byte[] fft) {
    for (int i = 0; i < magnitudes.length; ++i) {
      byte r = fft[2*i];
      byte j = fft[2*i+1];

      magnitudes[i] = (float) Math.sqrt(r*r+j*j);
    }
  }

  // Implemented by subclasses
  public abstract String getName();
  public abstract void loadSettings();
  public abstract void drawBars(int viewX, int viewY, int viewW, int viewH, Canvas canvas, float[] magnitudes);

  // Core rendering pipeline
  public void draw(int x, int y, int w, int h, Canvas canvas, byte[] fft) {
    // spectrum is reused across frames, so drawBars must not keep the array expecting its values
    // to last past this call.
    computeMagnitudes(spectrum, fft);
    drawBars(x, y, w, h, canvas, spectrum);
  }

  public void openSettings() {
    settings.show();
  }

  // Each colour setting takes the next one's value and the last takes the first's; the result is
  // saved, which reloads the effect.
  public void cycleColors() {
    // With no colour settings get(0) throws IndexOutOfBoundsException; with one nothing changes;
    // with two, as in ArcBarsRenderer, fill and border swap.
    ArrayList colors = new ArrayList();
    for (Object s : settings.settingList) {
      if (s instanceof ColorSetting) {
        colors.add(s);
      }
    }
    int first = ((ColorSetting) colors.get(0)).value;
    for (int i = 0; i < colors.size() - 1; ++i) {
      ((ColorSetting) colors.get(i)).value = ((ColorSetting) colors.get(i + 1)).value;
    }
    ((ColorSetting) colors.get(colors.size() - 1)).value = first;
    settings.savePreferences();
  }

  // Types
  protected static class SettingsManager {
    /**
     * Used to inflate the dialog and its views; ButtonSetting also casts it to Activity.
     */
    private final Context context;
    /**
     * Holds Setting objects, whose order of addition is both the dialog order and the index
     * matched against dividerIndices.
     */
    private ArrayList settingList = new ArrayList();
    /**
     * Holds Integer positions in settingList; a -1 from an unknown key never matches a position.
     */
    private ArrayList dividerIndices = new ArrayList();
    private String prefix;
    private SettingsChangeListener listener;
    /**
     * Each added setting gets the next number as its id, which sliders and checkboxes use as their
     * View id so readFromView can find them.
     */
    private int nextIndex = 0;
    private DialogInterface.OnClickListener doneClickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dlg, int which) {
        // Views are read into the settings before saving; in the other order the old values would
        // be written and the listener would reload them.
        populateViews((AlertDialog) dlg);
        savePreferences();
        clearDialog();
      }
    };
    private DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dlg, int which) {
        // A picked colour is already in its setting, so the saved values are read back.
        loadPreferences();
        clearDialog();
      }
    };
    private AlertDialog dialog;

    public SettingsManager(Context context, String prefix) {
      this.context = context;
      this.prefix = prefix;
    }

    private int indexOf(String key) {
      for (int i = 0; i < settingList.size(); ++i) {
        if (((Setting) settingList.get(i)).key.equals(key)) {
          return i;
        }
      }

      return -1;
    }

    public void addSetting(Setting s) {
      // contains relies on Setting.equals, which compares keys only, so a second setting with the
      // same key throws even if its type differs.
      if (settingList.contains(s)) {
        throw new IllegalArgumentException("Setting with name " + s.key + " already exists in this Settings.");
      }

      s.owner = this;
      s.id = nextIndex++;
      settingList.add(s);
    }

    public void addSettings(Setting... settingsIn) {
      for (Setting settingIn : settingsIn) {
        addSetting(settingIn);
      }
    }

    public BooleanSetting findBooleanSetting(String key) {
      int i = indexOf(key);
      // Returns null for an unknown key; a key that belongs to another Setting type fails the cast
      // with ClassCastException.
      return i != -1 ? (BooleanSetting) settingList.get(i) : null;
    }

    public AlertDialog getDialog() {
      return dialog;
    }

    public FloatSetting findFloatSetting(String key) {
      int i = indexOf(key);
      return i != -1 ? (FloatSetting) settingList.get(i) : null;
    }

    public ColorSetting findIntSetting(String key) {
      int i = indexOf(key);
      return i != -1 ? (ColorSetting) settingList.get(i) : null;
    }

    public void loadPreferences() {
      for (Iterator i = settingList.iterator(); i.hasNext();) {
        ((Setting) i.next()).load(App.prefs);
      }
    }

    // The dialog shows a divider right after the setting with this key.
    public void addDividerAfter(String key) {
      // The index is looked up now, so the setting must already be added; an unknown key stores
      // -1, which show never matches.
      int index = indexOf(key);
      dividerIndices.add(index);
    }

    public void resetDefaults() {
      // The work happens in the update clause: each setting resets to its default, then a single
      // save persists them all and notifies the listener.
      for (Iterator i = settingList.iterator(); i.hasNext(); ((Setting) i.next()).reset()) {}

      savePreferences();
    }

    public void savePreferences() {
      SharedPreferences.Editor editor = App.prefs.edit();

      for (Iterator i = settingList.iterator(); i.hasNext(); ((Setting) i.next()).save(editor)) {}

      // apply updates the in-memory SharedPreferences at once and writes to disk later, so the
      // listener's loadPreferences already sees these values.
      editor.apply();

      if (listener != null) {
        listener.onSettingsChanged();
      }
    }

    public void setListener(SettingsChangeListener listener) {
      this.listener = listener;
    }

    public void show() {

      // A new dialog and new views are built on every call, each view set up from the setting's
      // current in-memory value.
      AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.VisualizerSettingsDialog);
      builder.setTitle("Visualizer Settings");
      builder.setPositiveButton("Done", doneClickListener);
      builder.setNegativeButton("Cancel", cancelClickListener);

      LayoutInflater inflater = LayoutInflater.from(context);

      ViewGroup dialogView = (ViewGroup) inflater.inflate(
          R.layout.dialog_plugin_settings,
          null
      );
      ViewGroup dialogViewGroup = (ViewGroup) dialogView.findViewById(R.id.dialog_group);
      int i = 0;

      for (Iterator it = settingList.iterator(); it.hasNext(); ++i) {
        Setting setting = (Setting) it.next();
        setting.addToGroup(dialogViewGroup);
        // i counts settings from 0 in list order, matching the indices stored by addDividerAfter.
        if (dividerIndices.contains(i)) {
          inflater.inflate(R.layout.dialog_plugin_settings_divider, dialogViewGroup);
        }
      }

      builder.setView(dialogView);

      dialog = builder.create();

      // Inflated without attaching it to the group, then added after the loop so it sits below
      // every setting.
      Button defaults = (Button) inflater.inflate(
          R.layout.component_plugin_settings_button,
          dialogViewGroup,
          false
      );
      defaults.setText("Back To Defaults");
      defaults.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              // resetDefaults saves and notifies; the dialog is dismissed without reading its
              // views, so any edits in them are dropped.
              resetDefaults();
              dialog.dismiss();
              clearDialog();
            }
          }
      );
      dialogViewGroup.addView(defaults);

      dialog.show();
    }

    private void clearDialog() {
      dialog = null;
    }

    private void populateViews(AlertDialog dialog) {
      // The group is looked up in the dialog passed in, because show keeps no reference to its
      // views.
      ViewGroup dialogViewGroup = (ViewGroup) dialog.findViewById(R.id.dialog_group);


      for (Iterator i = settingList.iterator(); i.hasNext();) {
        ((Setting) i.next()).readFromView(dialogViewGroup);
      }
    }

    protected interface SettingsChangeListener {

      void onSettingsChanged();
    }
  }

  protected static abstract class IntSetting extends Setting {

    public int value;
    protected final int defaultValue;

    public IntSetting(String key, String desc, int defaultValue) {
      super(key, desc);
      this.defaultValue = defaultValue;
    }

    @Override
    public void load(SharedPreferences prefs) {
      // Stored under getKey, such as ArcBars_KEY_FILL_COLOR; defaultValue applies when the key is
      // absent.
      value = prefs.getInt(getKey(), defaultValue);
    }

    @Override
    public void save(SharedPreferences.Editor editor) {
      editor.putInt(getKey(), value);
    }

    @Override
    public void reset() {
      value = defaultValue;
    }
  }

  protected static class FloatSetting extends Setting {

    private final float defaultValue;
    private final float minValue;
    private final float maxValue;
    public float value;
    /**
     * Gives slider steps of 0.01: Bar Width 1–8 gets max 700, and its default of 4 sits at
     * progress 300.
     */
    private final float multiplier = 100;

    public FloatSetting(String key, String desc, float defaultValue, float minValue, float maxValue) {
      super(key, desc);
      this.defaultValue = defaultValue;
      this.minValue = minValue;
      this.maxValue = maxValue;
    }

    @Override
    public void addToGroup(ViewGroup group) {
      LayoutInflater inflater = LayoutInflater.from(owner.context);
      View sliderTitle = inflater.inflate(
          R.layout.component_plugin_settings_slider_title,
          group,
          false
      );
      ((TextView) sliderTitle).setText(label);
      group.addView(sliderTitle);

      SeekBar slider = (SeekBar) inflater.inflate(
          R.layout.component_plugin_settings_slider,
          group,
          false
      );
      slider.setMax((int) ((maxValue - minValue) * multiplier));
      slider.setId(id);
      // Rounded, so that a value read back from the slider shows at the same progress again.
      slider.setProgress(Math.round((value - minValue) * multiplier));
      group.addView(slider);
    }

    @Override
    public void load(SharedPreferences prefs) {
      value = prefs.getFloat(getKey(), defaultValue);
    }

    @Override
    public void save(SharedPreferences.Editor editor) {
      editor.putFloat(getKey(), value);
    }

    @Override
    public void reset() {
      value = defaultValue;
    }

    @Override
    public void readFromView(ViewGroup group) {
      SeekBar slider = (SeekBar) group.findViewById(id);
      // Inverts the progress mapping: 300 / 100 + 1 = 4 for Bar Width.
      value = slider.getProgress() / multiplier + minValue;
    }
  }

  protected static class ColorSetting extends IntSetting {

    public ColorSetting(String key, String desc, int defaultValue) {
      super(key, desc, defaultValue);
    }

    @Override
    public void addToGroup(ViewGroup group) {
      LayoutInflater inflater = LayoutInflater.from(owner.context);
      Button pickerButton = (Button) inflater.inflate(
          R.layout.component_plugin_settings_button,
          group,
          false
      );
      pickerButton.setText(label);
      pickerButton.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              (new HSVColorPicker(owner.context, value))
                  .setOnColorSelectedListener(
                      new HSVColorPicker.OnColorSelectedListener() {
                        @Override
                        public void onColorSelected(int newColor) {
                          // The picker writes straight into value, so readFromView has nothing to
                          // read back.
                          value = newColor;
                        }
                      }
                  )
                  .show();
            }
          }
      );
      group.addView(pickerButton);
    }

    @Override
    public void readFromView(ViewGroup group) {
    }
  }

  protected static class BooleanSetting extends Setting {

    public boolean value;
    private final boolean defaultValue;

    public BooleanSetting(String key, String desc, boolean defaultValue) {
      super(key, desc);
      this.defaultValue = defaultValue;
    }

    @Override
    public void addToGroup(ViewGroup group) {
      LayoutInflater inflater = LayoutInflater.from(owner.context);
      CheckBox checkBox = (CheckBox) inflater.inflate(
          R.layout.component_plugin_settings_checkbox,
          group,
          false
      );
      checkBox.setChecked(value);
      checkBox.setId(id);
      checkBox.setText(label);
      group.addView(checkBox);
    }

    @Override
    public void load(SharedPreferences prefs) {
      value = prefs.getBoolean(getKey(), defaultValue);
    }

    @Override
    public void save(SharedPreferences.Editor editor) {
      editor.putBoolean(getKey(), value);
    }

    @Override
    public void reset() {
      value = defaultValue;
    }

    @Override
    public void readFromView(ViewGroup group) {
      CheckBox checkBox = (CheckBox) group.findViewById(id);
      value = checkBox.isChecked();
    }
  }

  protected static class ButtonSetting extends Setting {

    private final String path;
    private final ImageManagerActivity.ResultCallback source;

    public ButtonSetting(String key, String desc, String path, ImageManagerActivity.ResultCallback source) {
      super(key, desc);
      this.path = path;
      this.source = source;
    }

    @Override
    public void addToGroup(ViewGroup group) {
      LayoutInflater inflater = LayoutInflater.from(owner.context);
      Button pickerButton = (Button) inflater.inflate(
          R.layout.component_plugin_settings_button,
          group,
          false
      );
      pickerButton.setText(label);
      pickerButton.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              Display display = ((Activity) owner.context)
                  .getWindowManager()
                  .getDefaultDisplay();
              Point dispSize = new Point();
              display.getSize(dispSize);
              // The crop side is half the smaller screen dimension: a 1080×1920 display gives 540
              // by 540.
              int dimLen = Math.min(dispSize.x / 2, dispSize.y / 2);
              ImageManagerActivity.startCircleCrop(
                  owner.context,
                  path,
                  dimLen,
                  dimLen,
                  source
              );
            }
          }
      );
      group.addView(pickerButton);
    }

    /**
     * Nothing is persisted; the button only launches the crop activity with path and source.
     */
    @Override
    public void load(SharedPreferences prefs) {
    }

    @Override
    public void save(SharedPreferences.Editor editor) {
    }

    @Override
    public void reset() {
    }

    @Override
    public void readFromView(ViewGroup group) {
    }
  }

  protected static abstract class Setting {

    protected final String key;
    protected String label;
    protected SettingsManager owner;
    protected int id;

    public Setting(String key, String label) {
      this.key = key;
      this.label = label;
    }

    public String getKey() {
      // Prefix ArcBars and key SCALE give ArcBars_SCALE; before addSetting sets owner, the prefix
      // part is empty.
      return (owner != null ? owner.prefix : "") + "_" + key;
    }

    @Override
    public boolean equals(Object o) {
      // Keys alone decide equality, which is what the duplicate check in addSetting relies on.
      return o instanceof Setting && ((Setting) o).key.equals(key);
    }

    public abstract void addToGroup(ViewGroup group);

    public abstract void load(SharedPreferences prefs);

    public abstract void save(SharedPreferences.Editor editor);

    public abstract void reset();

    public abstract void readFromView(ViewGroup group);
  }
}
