package unnamed;

import java.io.IOException;
import java.io.InputStream;

final class HuffmanTable
{
  int minCode;
  int maxCode;
  private int count;
  HuffmanNode nodes[];
  private final BitStream reader;

  HuffmanTable(BitStream source)
  {
    this.reader = source;
  }

  public final int readTable(InputStream stdout, int column)
      throws IOException
  {
    BitStream.readValue(this.reader, stdout);
    BitStream.readCode(this.reader, stdout);
    this.minCode = BitStream.readValue(this.reader, stdout);
    this.maxCode = BitStream.readValue(this.reader, stdout);
    this.count = BitStream.readCode(this.reader, stdout);
    this.nodes = new HuffmanNode[this.count + 1];
    for (int i = 0; i <= this.count; i++) {
      this.nodes[i] = new HuffmanNode(this.reader);
    }
    for (int i = 1; i <= this.count; i++)
    {
      int index = BitStream.readCode(this.reader, stdout);
      int data = BitStream.readCode(this.reader, stdout);
      this.nodes[index].codeLength = (data >> 4);
      this.nodes[index].extraBits = (data & 0xF);
      this.nodes[index].value = BitStream.readCode(this.reader, stdout);
    }
    return 1;
  }
}
