package unnamed;

/**
 * A registry of objects by name.
 */
public final class ObjectNames extends ObjectMap {
}
