/*
 * Linear scan for a boolean value; an empty array never contains anything.
 */
package primitives;

public abstract class BoolArrays {
    public static boolean contains(boolean[] array, boolean target) {
        for (boolean value : array) {
            if (value == target) {
                return true;
            }
        }
        return false;
    }
}
