/*
 * Caches Anchor objects by name so that repeated open calls share one instance, and closes them
 * all on clear.
 */
package unnamed;

import java.util.Enumeration;

public final class ResourceCache {
    private ObjectMap entries;

    public ResourceCache() {
        this.entries = new ObjectMap();
    }

    /**
     * Same as the four-argument form with firstFrameOnly false.
     */
    public final Anchor open(final String base, final String name, final boolean powerOf2) {
        return this.open(base, name, powerOf2, false);
    }

    /**
     * Entries are cached by name alone. An entry is rebuilt when it is absent or its frames are null.
     */
    public final Anchor open(final String base, final String name, final boolean powerOf2, final boolean firstFrameOnly) {
        Anchor anchor;
        // Keyed by name only, so a later call with another base, powerOf2 or firstFrameOnly gets
        // the earlier object unchanged for as long as its frames are set.
        if ((anchor = ((Anchor) this.entries.get(name))) == null || anchor.frames == null) {
            anchor = new Anchor(KeyFactory.path(base, name), powerOf2, firstFrameOnly);
            this.entries.put(name, anchor);
        }
        return anchor;
    }

    /**
     * Closes each cached anchor before dropping the entries.
     */
    public final void clear() {
        final Enumeration elements = this.entries.elements();
        while (elements.hasMoreElements()) {
            ((Anchor) elements.nextElement()).close();
        }
        this.entries.clear();
    }
}
