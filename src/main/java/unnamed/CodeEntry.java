package unnamed;

/**
 * One component of a JPEG scan, as SymbolTable reads it from SOS.
 */
final class CodeEntry {
    // component id
    int length;
    // DC and AC Huffman table numbers
    int flags;
    int level;

    CodeEntry(final BitStream source) {
    }
}
