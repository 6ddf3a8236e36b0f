package unnamed;

import com.dorrenix.minifc.miniawt.Application;

/**
 * A block of ints, used from offset.
 */
public final class IntBuffer implements Block {
    public int[] array;
    public int offset;
    private int length;

    /**
     * capacity: the number of ints first allocated.
     */
    public IntBuffer(int capacity) {
        this.ensureCapacity(capacity);
    }

    /**
     * Makes at least n ints available from offset; the content is not kept.
     */
    public void ensureCapacity(int n) {
        if (this.array == null || n > this.length) {
            Application._allocBlock(this, n, false);
        }
    }

    public void release() {
        Application._freeBlock(this);
        this.array = null;
        this.length = 0;
    }

    public int getType() {
        return 2;
    }

    public Object getArray() {
        return this.array;
    }

    public void setArray(Object array) {
        this.array = (int[]) array;
    }

    public int getOffset() {
        return this.offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getLength() {
        return this.length;
    }

    public void setLength(int length) {
        this.length = length;
    }
}
