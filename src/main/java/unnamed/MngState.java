package unnamed;

/**
 * The MNG header, frame and termination values that MngReader reads from MHDR, FRAM and TERM.
 */
final class MngState {
    int width;
    int height;
    int ticksPerSecond;
    int layerCount;
    int frameCount;
    int playTime;
    int simplicity;
    int frameMode;
    int previousFrameMode;
    byte[] frameName;
    int hasInterval;
    int hasTimeout;
    int hasClipping;
    int hasSyncIds;
    int interval;
    int timeout;
    int clipLeft;
    int clipWidth;
    int clipTop;
    int clipHeight;
    int[] syncIds;
    int termAction;
    int termMode;
    int termDelay;
    int termTimeout;

    final MngResult toResult() {
        final MngResult result = new MngResult();
        result.width = this.width;
        result.height = this.height;
        return result;
    }
}
