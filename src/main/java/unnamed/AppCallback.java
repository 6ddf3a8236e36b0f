package unnamed;

/**
 * Told when a text editor opened through AppRegistry.showEditor closes.
 */
public interface AppCallback {
    /**
     * ok is true for OK and false for Cancel, where resultText is empty.
     */
    public void onClose(PaintableLabel sender, String resultText, boolean ok, String actionData);
}
