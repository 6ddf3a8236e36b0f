package unnamed;

/**
 * A run of a typed array, from an offset, that Application._allocBlock can place in a BlockPool.
 * Types: 0 byte, 1 short, 2 int, 3 long, 4 char, 5 Object.
 */
public interface Block {
    int getType();

    Object getArray();

    void setArray(Object array);

    int getOffset();

    void setOffset(int offset);

    int getLength();

    void setLength(int length);
}
