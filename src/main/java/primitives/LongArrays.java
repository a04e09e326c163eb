/*
 * Static helpers for long arrays and values: concatenation with a size check, hashing, maximum,
 * and parsing a string to a Long that yields null rather than throwing on bad or overflowing
 * digits. The nested DigitLookup maps ASCII characters to digit values for tryParse.
 */
package primitives;

import com.google.common.base.Preconditions;

import java.util.Arrays;

public abstract class LongArrays {
    private static int checkedToInt(long value) {
        int result = (int) value;
        boolean fitsInt = value == result;
        Preconditions.checkArgument(fitsInt, "the total number of elements (%s) in the arrays must fit in an int", value);
        return result;
    }

    public static long[] concat(long[]... arrays) {
        // Summed as a long so many large arrays cannot wrap the total before checkedToInt rejects
        // it.
        long length = 0;
        for (long[] array : arrays) {
            length += array.length;
        }
        long[] result = new long[checkedToInt(length)];
        int pos = 0;
        for (long[] array : arrays) {
            System.arraycopy(array, 0, result, pos, array.length);
            pos += array.length;
        }
        return result;
    }

    public static int hash(long value) {
        // Folds the high 32 bits into the low ones, giving the same result as Long.hashCode.
        return (int) (value ^ (value >>> 32));
    }

    public static long max(long... values) {
        // An empty argument list throws IllegalArgumentException.
        Preconditions.checkArgument(values.length > 0);
        long max = values[0];
        for (int index = 1; index < values.length; index++) {
            long value = values[index];
            if (value > max) {
                max = value;
            }
        }
        return max;
    }

    public static Long tryParse(String string, int radix) {
        // A null string throws NullPointerException; an empty one returns null.
        if (Preconditions.checkNotNull(string).isEmpty()) {
            return null;
        }
        if (radix < Character.MIN_RADIX || radix > Character.MAX_RADIX) {
            throw new IllegalArgumentException("radix must be between MIN_RADIX and MAX_RADIX but was " + radix);
        }
        int index = 0;
        boolean negative = string.charAt(0) == '-';
        if (negative) {
            index = 1;
        }
        if (index == string.length()) {
            return null;
        }
        int index2 = index + 1;
        int digit = DigitLookup.digitOf(string.charAt(index));
        if (digit < 0 || digit >= radix) {
            return null;
        }
        // Digits accumulate as a negative number because Long.MIN_VALUE has no positive
        // counterpart; "-12" in radix 10 gives -1, then -1*10 - 2 = -12.
        long value = -digit;
        long minValue = Long.MIN_VALUE;
        long maxValueInc = minValue / radix;
        while (index2 < string.length()) {
            int digit2 = DigitLookup.digitOf(string.charAt(index2));
            // A value below MIN_VALUE / radix would overflow when multiplied, so parsing stops
            // with null.
            if (digit2 < 0 || digit2 >= radix || value < maxValueInc) {
                return null;
            }
            long next = value * radix;
            if (next < minValue + digit2) {
                return null;
            }
            value = next - digit2;
            index2++;
        }
        if (!negative) {
            // Positive input of magnitude 9223372036854775808 reaches MIN_VALUE, cannot be
            // negated, and returns null.
            if (value == minValue) {
                return null;
            }
            return -value;
        }
        return value;
    }

    abstract static class DigitLookup {
        private static final byte[] digits = new byte[128];

        static {
            // Characters '0'-'9' map to 0-9 and both letter cases to 10-35; everything else,
            // including '+', stays -1.
            Arrays.fill(digits, (byte) -1);
            for (int i = 0; i < 10; i++) {
                digits[i + 48] = (byte) i;
            }
            for (int i2 = 0; i2 < 26; i2++) {
                digits[i2 + 65] = (byte) (i2 + 10);
                digits[i2 + 97] = (byte) (i2 + 10);
            }
        }

        static int digitOf(char c) {
            if (c < 128) {
                return digits[c];
            }
            return -1;
        }
    }
}
