package utils;

import android.app.Dialog;
import android.view.WindowManager;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Random;

/**
 * Small shared helpers: blending and clamping numbers, looking up equal elements in the library's
 * lists, and showing the keyboard for a dialog's text field.
 */
public class MathUtils {
    private static final Random random = new Random();

    // Moves from toward to by the weight t (0 keeps from, 1 gives to).
    public static float lerp(float from, float to, float t) {
        return from + (to - from) * t;
    }

    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    // A random level in [0, amplitude); 0 when the amplitude is 0 or less.
    public static int levelOf(int amplitude) {
        return amplitude > 0 ? random.nextInt(amplitude) : 0;
    }

    // The element of the list equal to obj, or obj itself when there is none.
    public static <T> T findMatch(T obj, ArrayList<T> list) {
        int index = list.indexOf(obj);
        return index >= 0 ? list.get(index) : obj;
    }

    // The element of the list equal to obj; when there is none, obj is added and returned.
    public static <T> T findOrAdd(T obj, ArrayList<T> list) {
        int index = list.indexOf(obj);
        if (index >= 0) {
            return list.get(index);
        }
        list.add(obj);
        return obj;
    }

    public static void showSoftInput(Dialog dialog, EditText input) {
        input.requestFocus();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }
}
