package unnamed;

import java.util.Vector;

import com.dorrenix.minifc.miniawt.Application;

/**
 * One shared array from which blocks of one type get their runs. The runs in use are kept as
 * their blocks, ordered by offset; a new run goes into the first gap that is large enough.
 */
public final class BlockPool {
    /**
     * Per type, the shift that turns a size in bytes into a count of elements.
     */
    public static final int[] shifts = {0, 1, 2, 3, 1, 2};

    public Object storage;
    private final int type;
    private final int size;
    private final Vector blocks = new Vector();

    public BlockPool(Application app, int type, int size) {
        this.type = type;
        this.size = size;
        this.storage = newArray(type, size);
    }

    public static Object newArray(int type, int count) {
        switch (type) {
            case 0:
                return new byte[count];
            case 1:
                return new short[count];
            case 2:
                return new int[count];
            case 3:
                return new long[count];
            case 4:
                return new char[count];
            default:
                return new Object[count];
        }
    }

    /**
     * Gives the block a free run of count elements, copying its content when asked, and frees its
     * old run. Where no run is free, the block gets a fresh array of its own.
     */
    public void resize(Block block, int count, boolean keepContent) {
        int pos = 0;
        int i = 0;
        for (; i < this.blocks.size(); i++) {
            Block b = (Block) this.blocks.elementAt(i);
            if (b.getOffset() - pos >= count) {
                break;
            }
            pos = b.getOffset() + b.getLength();
        }
        boolean found = i < this.blocks.size() || this.size - pos >= count;
        Object array = found ? this.storage : newArray(this.type, count);
        int offset = found ? pos : 0;
        if (keepContent && block.getArray() != null) {
            System.arraycopy(block.getArray(), block.getOffset(), array, offset, Math.min(count, block.getLength()));
        }
        this.release(block);
        block.setArray(array);
        block.setOffset(offset);
        block.setLength(count);
        if (found) {
            for (i = 0; i < this.blocks.size() && ((Block) this.blocks.elementAt(i)).getOffset() < offset; i++) {
            }
            this.blocks.insertElementAt(block, i);
        }
    }

    /**
     * Frees the block's run; the block keeps its array until it is given another.
     */
    public void release(Block block) {
        this.blocks.removeElement(block);
    }

    /**
     * Frees every run at once.
     */
    public void clear() {
        this.blocks.removeAllElements();
    }
}
