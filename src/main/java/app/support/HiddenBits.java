package app.support;

import java.util.BitSet;

/**
 * Marks child positions that are hidden.
 */
public final class HiddenBits {
    private final BitSet bits = new BitSet();

    public void set(int index) {
        this.bits.set(index);
    }

    public void clear(int index) {
        this.bits.clear(index);
    }

    public boolean isSet(int index) {
        return this.bits.get(index);
    }

    /**
     * How many positions below index are set.
     */
    public int countBefore(int index) {
        return this.bits.get(0, index).cardinality();
    }

    @Override
    public String toString() {
        return this.bits.toString();
    }
}
