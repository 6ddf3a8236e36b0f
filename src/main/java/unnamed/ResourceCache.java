package unnamed;

import java.util.Enumeration;

public final class ResourceCache {
    private ObjectMap entries;

    public ResourceCache() {
        this.entries = new ObjectMap();
    }

    public final Anchor open(final String s, final String s2, final boolean b) {
        return this.open(s, s2, b, false);
    }

    /**
     * Entries are cached by s2 alone. An entry is rebuilt when it is absent or its frames are null.
     */
    public final Anchor open(final String s, final String s2, final boolean b, final boolean b2) {
        Anchor anchor;
        if ((anchor = ((Anchor) this.entries.get(s2))) == null || anchor.frames == null) {
            anchor = new Anchor(KeyFactory.path(s, s2), b, b2);
            this.entries.put(s2, anchor);
        }
        return anchor;
    }

    /**
     * Each entry is closed before the map is emptied.
     */
    public final void clear() {
        final Enumeration elements = this.entries.elements();
        while (elements.hasMoreElements()) {
            final Anchor anchor;
            (anchor = (Anchor) elements.nextElement()).close();
        }
        this.entries.clear();
    }
}
