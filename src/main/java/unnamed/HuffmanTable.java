/*
 * Reads a table header through the shared BitStream: two leading fields are read and discarded,
 * then height, width and an entry count, followed by that many entries, each holding an id, a
 * sampling byte and a quant table index. The result is always 1.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

final class HuffmanTable
{
  int height;
  int width;
  private int count;
  HuffmanNode nodes[];
  private final BitStream reader;

  HuffmanTable(BitStream source)
  {
    this.reader = source;
  }

  public final int readTable(InputStream input, int column)
      throws IOException
  {
    BitStream.readValue(this.reader, input);
    BitStream.readCode(this.reader, input);
    this.height = BitStream.readValue(this.reader, input);
    this.width = BitStream.readValue(this.reader, input);
    this.count = BitStream.readCode(this.reader, input);
    // Slots run from 0 to count and each slot gets a node, so entries are stored directly at the
    // id read from the stream.
    this.nodes = new HuffmanNode[this.count + 1];
    for (int i = 0; i <= this.count; i++) {
      this.nodes[i] = new HuffmanNode(this.reader);
    }
    for (int i = 1; i <= this.count; i++)
    {
      int componentId = BitStream.readCode(this.reader, input);
      int sampling = BitStream.readCode(this.reader, input);
      // The high nibble is horizontal and the low nibble vertical sampling; for example 0x21 gives
      // hSampling 2 and vSampling 1.
      this.nodes[componentId].hSampling = (sampling >> 4);
      this.nodes[componentId].vSampling = (sampling & 0xF);
      this.nodes[componentId].quantTable = BitStream.readCode(this.reader, input);
    }
    return 1;
  }
}
