package unnamed;

import com.dorrenix.minifc.miniawt.Application;

/**
 * An ordered list of objects, kept as a Block of Objects that grows through
 * Application._allocBlock. As PropertyStore's listener it collects each new key in file order.
 */
public final class ChangeListener implements Block {
    // Names the list; Application._allocBlock never pools a list whose path holds "XBufHeap."
    public String path;
    public int size;
    private Object[] array;
    private int offset;
    private int length;
    private final int increment;

    public ChangeListener(int capacity, int increment, String path) {
        this.array = new Object[capacity];
        this.length = capacity;
        this.increment = increment;
        this.path = path;
    }

    /**
     * The list grows by its initial capacity.
     */
    public ChangeListener(int capacity, String path) {
        this(capacity, capacity, path);
    }

    public void add(Object o) {
        if (this.size == this.length) {
            Application._allocBlock(this, this.length + this.increment, true);
        }
        this.array[this.offset + this.size++] = o;
    }

    public Object elementAt(int i) {
        return this.array[this.offset + i];
    }

    public int indexOf(Object o) {
        for (int i = 0; i < this.size; i++) {
            if (this.array[this.offset + i] == o) {
                return i;
            }
        }
        return -1;
    }

    public boolean contains(Object o) {
        return this.indexOf(o) != -1;
    }

    /**
     * The Scene whose name equals name, or null.
     */
    public Object find(String name) {
        for (int i = 0; i < this.size; i++) {
            Scene s = (Scene) this.array[this.offset + i];
            if (s.name.equalsString(name)) {
                return s;
            }
        }
        return null;
    }

    public void removeAll() {
        for (int i = 0; i < this.size; i++) {
            this.array[this.offset + i] = null;
        }
        this.size = 0;
    }

    public void dispose() {
        this.removeAll();
        Application._freeBlock(this);
        this.array = null;
        this.length = 0;
    }

    public void onAdded(Object o) {
        this.add(o);
    }

    public int getType() {
        return 5;
    }

    public Object getArray() {
        return this.array;
    }

    public void setArray(Object array) {
        this.array = (Object[]) array;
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
