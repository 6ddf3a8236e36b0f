package unnamed;

/**
 * One image component of a JPEG frame, as HuffmanTable reads it from SOF0, and its decoded
 * samples.
 */
final class HuffmanNode {
    // horizontal and vertical sampling factors
    int hSampling;
    int vSampling;
    // quantisation table number
    int quantTable;
    // decoded samples in whole blocks, stride bytes a row
    byte[] samples;
    int stride;
    // DC value of the previous block
    int predictor;

    HuffmanNode(final BitStream source) {
    }
}
