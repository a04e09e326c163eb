/*
 * Helpers for char: checked narrowing from long, linear search, and assembling a char from two
 * bytes.
 */
package primitives;

import com.google.common.base.Preconditions;

public abstract class CharArrays {
    public static char toChar(long value) {
        char result = (char) value;
        boolean inRange = result == value;
        Preconditions.checkArgument(inRange, "Out of range: %s", value);
        return result;
    }

    public static boolean contains(char[] array, char target) {
        for (char value : array) {
            if (value == target) {
                return true;
            }
        }
        return false;
    }

    public static char fromBytes(byte high, byte low) {
        // Masking low stops sign extension: high 0x12 with low -1 yields 0x12FF.
        return (char) ((high << 8) | (low & 0xFF));
    }
}
