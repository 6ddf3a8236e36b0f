package unnamed;

/**
 * One component of a JPEG scan, as SymbolTable reads it from SOS.
 */
final class CodeEntry {
    // component id
    int componentId;
    // DC and AC Huffman table numbers
    int dcTable;
    int acTable;

    CodeEntry(final BitStream source) {
    }
}
