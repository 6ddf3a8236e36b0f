package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Adds mark and reset to a stream: after mark, the bytes read are kept, up to the mark limit, so
 * that reset can hand them out again.
 */
public final class MarkableStream extends InputStream {
    private final InputStream in;
    private byte[] saved;
    private int savedCount;
    private int pos;

    public MarkableStream(InputStream in) {
        this.in = in;
    }

    public int read() throws IOException {
        if (this.pos < this.savedCount) {
            return this.saved[this.pos++] & 0xFF;
        }
        int b = this.in.read();
        if (this.saved != null && b != -1) {
            if (this.savedCount < this.saved.length) {
                this.saved[this.savedCount++] = (byte) b;
                this.pos = this.savedCount;
            } else {
                // Past the mark limit: the mark is lost.
                this.saved = null;
                this.savedCount = this.pos = 0;
            }
        }
        return b;
    }

    public boolean markSupported() {
        return true;
    }

    public synchronized void mark(int limit) {
        this.saved = new byte[limit];
        this.savedCount = this.pos = 0;
    }

    public synchronized void reset() throws IOException {
        if (this.saved == null) {
            throw new IOException("mark lost");
        }
        this.pos = 0;
    }

    public void close() throws IOException {
        this.in.close();
    }
}
