package unnamed;

import java.util.Hashtable;

/**
 * The hashtable that the stores and caches build on.
 */
public class ObjectMap extends Hashtable {
    public ObjectMap() {
        super();
    }

    public ObjectMap(int capacity) {
        super(capacity);
    }
}
