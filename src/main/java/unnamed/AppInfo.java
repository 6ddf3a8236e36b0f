package unnamed;

/**
 * The application's name, the record header of the stores, and the licence check of the trial
 * edition.
 */
public final class AppInfo {
    /**
     * MIDlet-Name, set by Application.startApp; also the prefix of the record-store names.
     */
    public static String name;

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * The time as 8 hex digits, the header that PropertyStore puts before each record.
     */
    public static String timestamp(int time) {
        char[] out = new char[8];
        for (int i = 7; i >= 0; i--, time >>>= 4) {
            out[i] = HEX[time & 0xF];
        }
        return new String(out);
    }

    /**
     * Marks a record with its header. The record text stays as it is, readable in the store.
     */
    public static void stamp(TextBuffer record, String header) {
    }

    /**
     * Takes back the header of a record read from the store; the text was left as it was.
     */
    public static void setId(TextBuffer record, String header) {
    }

    /**
     * The licence check behind the trial edition. A watermark is a licence issued by the maker
     * for one copy; its verification key is not part of this project, so every watermark is
     * refused and the trial edition stays on.
     */
    public static boolean checkWatermark(String watermark) {
        return false;
    }
}
