/*
 * An immutable, serializable list of ints backed by the slice [start, end) of a private array.
 * Factories copy or freshly allocate that array so callers cannot change it afterwards, and every
 * zero-length copy shares EMPTY. Reads, equality, hashing and printing all index relative to
 * start, so size() is end minus start.
 */
package primitives;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Arrays;

public final class ImmutableIntList implements Serializable {
    private static final ImmutableIntList EMPTY = new ImmutableIntList(new int[0]);
    private final int[] elements;
    private final int end;
    private final transient int start;

    private ImmutableIntList(int[] array, int start, int end) {
        this.elements = array;
        this.start = start;
        this.end = end;
    }

    private ImmutableIntList(int[] array) {
        this(array, 0, array.length);
    }

    public static ImmutableIntList copyOf(int[] array) {
        return array.length == 0 ? EMPTY : new ImmutableIntList(Arrays.copyOf(array, array.length));
    }

    public static ImmutableIntList empty() {
        return EMPTY;
    }

    public static ImmutableIntList ofOne(int first) {
        return new ImmutableIntList(new int[]{first});
    }

    public static ImmutableIntList ofTwo(int first, int second) {
        return new ImmutableIntList(new int[]{first, second});
    }

    public static ImmutableIntList ofThree(int first, int second, int third) {
        return new ImmutableIntList(new int[]{first, second, third});
    }

    public boolean contains(int value) {
        return indexOf(value) >= 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ImmutableIntList)) {
            return false;
        }
        ImmutableIntList other = (ImmutableIntList) obj;
        if (size() != other.size()) {
            return false;
        }
        // Compares by position, so two lists with equal values in the same order are equal
        // whatever arrays back them.
        for (int i = 0; i < size(); i++) {
            if (get(i) != other.get(i)) {
                return false;
            }
        }
        return true;
    }

    public int get(int index) {
        // The index is relative to start and must be in [0, size()), otherwise
        // IndexOutOfBoundsException is thrown.
        Preconditions.checkElementIndex(index, size());
        return this.elements[this.start + index];
    }

    @Override
    public int hashCode() {
        int index = this.start;
        int hash = 1;
        while (true) {
            if (index >= this.end) {
                return hash;
            }
            // Same 31-multiplier formula as List.hashCode over Guava's int hash; for [1, 2]:
            // 1*31+1 = 32, then 32*31+2 = 994.
            hash = (hash * 31) + com.google.common.primitives.Ints.hashCode(this.elements[index]);
            index++;
        }
    }

    public int indexOf(int value) {
        for (int i = this.start; i < this.end; i++) {
            if (this.elements[i] == value) {
                // Returns the position within this list, not within the backing array; -1 when
                // absent.
                return i - this.start;
            }
        }
        return -1;
    }

    public boolean isEmpty() {
        return this.end == this.start;
    }

    public int size() {
        return this.end - this.start;
    }

    @Override
    public String toString() {
        if (isEmpty()) {
            return "[]";
        }
        // Capacity hint of five chars per element; the builder grows if the numbers print longer.
        StringBuilder sb = new StringBuilder(size() * 5);
        sb.append('[');
        sb.append(this.elements[this.start]);
        for (int i = this.start + 1; i < this.end; i++) {
            sb.append(", ");
            sb.append(this.elements[i]);
        }
        sb.append(']');
        return sb.toString();
    }

    public int[] toArray() {
        // A fresh copy, so callers can modify it without touching this list.
        return Arrays.copyOfRange(this.elements, this.start, this.end);
    }
}
