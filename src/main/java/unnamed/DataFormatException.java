package unnamed;

/**
 * Thrown by the inflater when compressed data is malformed (CLDC has no java.util.zip).
 */
public class DataFormatException extends Exception {
    public DataFormatException() {
    }
}
