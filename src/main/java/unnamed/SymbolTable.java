package unnamed;

import java.io.IOException;
import java.io.InputStream;

final class SymbolTable {
    CodeEntry[] entries;
    int count;
    private final BitStream decoder;

    SymbolTable(final BitStream decoder) {
        this.decoder = decoder;
    }

    /**
     * Layout is signature, entry count, then per entry a component id and a packed varint, then three
     * ignored varints. For the packed varint, 0x35 gives DC table 3 and AC table 5. A negative count is
     * rejected.
     */
    final int readHeader(InputStream inputstream) throws IOException {
        BitStream.readValue(decoder, inputstream);
        count = BitStream.readCode(decoder, inputstream);
        if (count < 0) {
            throw new IOException();
        }
        entries = new CodeEntry[count];
        for (int i = 0; i < count; i++) {
            entries[i] = new CodeEntry(decoder);
            entries[i].componentId = BitStream.readCode(decoder, inputstream);
            final int packed;
            entries[i].dcTable = (packed = BitStream.readCode(decoder, inputstream)) >> 4;
            entries[i].acTable = (packed & 0xf);
        }

        BitStream.readCode(decoder, inputstream);
        BitStream.readCode(decoder, inputstream);
        BitStream.readCode(decoder, inputstream);
        return 1;
    }
}
