package unnamed;

/**
 * What MngDecoder takes from an MNG's header: the frame size from MHDR.
 */
final class MngResult {
    int width;
    int height;
}
