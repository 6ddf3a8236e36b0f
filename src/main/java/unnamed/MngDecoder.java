package unnamed;

import java.io.InputStream;
import java.util.Vector;

/**
 * Reads the images of an MNG stream through MngReader, each one an embedded PNG decoded by
 * ImageFrame at the frame size of MHDR.
 */
public final class MngDecoder {
    private static final Vector frames = new Vector();

    /**
     * With a target only the first image is read into it; with none every image is kept for
     * getFrames.
     */
    public static void decode(final InputStream input, final ImageBuffer target) {
        frames.removeAllElements();
        try {
            final MngReader reader = new MngReader(input);
            reader.verifySignature();
            if (reader.readSignature()) {
                final MngResult header = reader.getResult();
                ImageFrame frame;
                while ((frame = (ImageFrame) reader.nextImage()) != null) {
                    frame.readNext();
                    final ImageBuffer image = (target != null) ? target : new ImageBuffer();
                    frame.toImage(image, header.width, header.height);
                    if (target != null) {
                        break;
                    }
                    frames.addElement(image);
                }
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static ImageBuffer[] getFrames() {
        final ImageBuffer[] result = new ImageBuffer[frames.size()];
        frames.copyInto(result);
        frames.removeAllElements();
        return result;
    }
}
