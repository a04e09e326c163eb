/*
 * Hashes a float as Float.hashCode does, from its bit pattern.
 */
package primitives;

public abstract class Floats extends FloatsBase {
    public static int hash(float value) {
        return Float.valueOf(value).hashCode();
    }
}
