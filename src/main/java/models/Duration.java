package models;

import java.util.Locale;

/**
 * A length of time in milliseconds with its text, "m:ss" ("--:--" when unknown).
 */
public class Duration {
    public String text;

    public Duration(long millis) {
        if (millis < 0) {
            text = "--:--";
        } else {
            long seconds = millis / 1000;
            text = String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
        }
    }
}
