/*
 * Narrows a long to int after checking its upper 32 bits.
 */
package primitives;

import com.google.common.base.Preconditions;

public abstract class Ints {
    public static int toInt(long value) {
        boolean inRange = true;
        // Only 0 to 4294967295 pass; negative longs are rejected.
        if (value >> 32 != 0) {
            inRange = false;
        }
        Preconditions.checkArgument(inRange, "out of range: %s", value);
        return (int) value;
    }
}
