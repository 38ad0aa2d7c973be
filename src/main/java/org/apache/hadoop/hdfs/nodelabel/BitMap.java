package org.apache.hadoop.hdfs.nodelabel;

import java.util.BitSet;
import java.util.stream.IntStream;

/**
 * A set of datanode indexes. The capacity grows when a bit is set beyond it; complements are
 * taken over the capacity.
 */
public class BitMap {

    private static final int DEFAULT_CAPACITY = 64;

    private final BitSet bits;

    private int capacity;

    public BitMap() {
        this(DEFAULT_CAPACITY);
    }

    public BitMap(int capacity) {
        this(new BitSet(capacity), capacity);
    }

    private BitMap(BitSet bits, int capacity) {
        this.bits = bits;
        this.capacity = capacity;
    }

    public void set(int index) {
        bits.set(index);
        if (index >= capacity) {
            capacity = Math.max(index + 1, capacity * 2);
        }
    }

    /**
     * @return the old bit, 0 or 1
     */
    public int unset(int index) {
        int old = get(index);
        bits.clear(index);
        return old;
    }

    public int get(int index) {
        return bits.get(index) ? 1 : 0;
    }

    public int capacity() {
        return capacity;
    }

    /**
     * @return one past the highest set index
     */
    public int size() {
        return bits.length();
    }

    /**
     * @return how many bits below the capacity equal v
     */
    public int count(int v) {
        return v == 1 ? bits.cardinality() : capacity - bits.cardinality();
    }

    /**
     * @return a copy, complemented over the capacity when isNot
     */
    public BitMap logic(boolean isNot) {
        BitSet copy = (BitSet) bits.clone();
        if (isNot) {
            copy.flip(0, capacity);
        }
        return new BitMap(copy, capacity);
    }

    public BitMap not() {
        return logic(true);
    }

    public BitMap and(BitMap other) {
        BitSet result = (BitSet) bits.clone();
        result.and(other.bits);
        return new BitMap(result, Math.max(capacity, other.capacity));
    }

    public BitMap or(BitMap other) {
        BitSet result = (BitSet) bits.clone();
        result.or(other.bits);
        return new BitMap(result, Math.max(capacity, other.capacity));
    }

    /**
     * @return the ascending indexes below size whose bit equals v
     */
    public int[] getTargetIndexes(int v, int size) {
        return IntStream.range(0, size).filter(i -> get(i) == v).toArray();
    }
}
