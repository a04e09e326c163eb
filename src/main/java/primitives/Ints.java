package primitives;

import checks.Checks;

public abstract class Ints {
    public static int toInt(long value) {
        boolean inRange = true;
        if (value >> 32 != 0) {
            inRange = false;
        }
        Checks.checkArgument(inRange, "out of range: %s", value);
        return (int) value;
    }
}
