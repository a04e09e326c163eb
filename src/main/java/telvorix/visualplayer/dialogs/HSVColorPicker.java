/*
 * Shows a dialog that picks a color with three sliders for hue, saturation and value, and reports
 * the result to an optional listener. Each show() builds a fresh HSVColor from defaultColor and
 * binds each slider's changes to one of its fields. After every change it repaints the preview
 * view from getColor(). Only "Done" hands the edited color to the listener, while "Cancel" drops
 * it. The listener is read when "Done" is clicked, so it may be set before or after show().
 */
package telvorix.visualplayer.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import androidx.appcompat.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import telvorix.visualplayer.R;
import telvorix.visualplayer.data.HSVColor;

public class HSVColorPicker {

    public interface OnColorSelectedListener {
        public void onColorSelected(int color);
    }

    private OnColorSelectedListener onColorSelectedListener;
    private Context context;
    private int defaultColor;

    /**
     * defaultColor is only read, never updated by the dialog, so every show() starts from the same
     * color whatever was picked before.
     */
    public HSVColorPicker(final Context context, final int defaultColor) {
        this.context = context;
        this.defaultColor = defaultColor;
    }

    public HSVColorPicker(final Context context) {
        // Falls back to a fixed ARGB default color.
        this(context, 0xffff0000);
    }

    public void show() {
        final AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle("Choose Color:");

        final HSVColor currentColor = new HSVColor(defaultColor);
        final View view = LayoutInflater.from(context).inflate(R.layout.dialog_hsvcolorpicker, null);
        final View colorPreview = view.findViewById(R.id.dialog_hsvpicker_preview);
        colorPreview.setBackgroundColor(currentColor.getColor());

        final SeekBar hueSeekBar = view.findViewById(R.id.dialog_hsvpicker_hue);
        // Each slider's progress is set before its listener is attached. That way this initial set
        // never runs the listener and overwrites the color with a truncated whole number.
        hueSeekBar.setProgress((int) currentColor.hue);
        hueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Hue is stored as the raw progress, unlike the other two channels, which are
                // scaled.
                currentColor.hue = progress;
                colorPreview.setBackgroundColor(currentColor.getColor());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        final SeekBar satSeekBar = view.findViewById(R.id.dialog_hsvpicker_saturation);
        // Saturation and value are fractions mapped to whole-number progress. For example, 0.756
        // becomes 75 after the cast truncates it, and dragging to 40 stores 0.4f.
        satSeekBar.setProgress((int) (currentColor.saturation * 100));
        satSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                currentColor.saturation = progress / 100.f;
                colorPreview.setBackgroundColor(currentColor.getColor());
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        final SeekBar valSeekBar = view.findViewById(R.id.dialog_hsvpicker_value);
        valSeekBar.setProgress((int) (currentColor.value * 100));
        valSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                currentColor.value = progress / 100.f;
                colorPreview.setBackgroundColor(currentColor.getColor());
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        alert.setView(view);
        // A null listener on "Cancel" just closes the dialog, leaving currentColor unreported.
        alert.setNegativeButton("Cancel", null);
        alert.setPositiveButton("Done", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (onColorSelectedListener != null) {
                    onColorSelectedListener.onColorSelected(currentColor.getColor());
                }
            }
        });
        alert.show();
    }

    /**
     * Returns this so the setter can be chained onto the constructor before show().
     */
    public HSVColorPicker setOnColorSelectedListener(OnColorSelectedListener onColorSelectedListener) {
        this.onColorSelectedListener = onColorSelectedListener;
        return this;
    }
}
