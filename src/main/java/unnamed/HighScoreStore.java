package unnamed;

/**
 * The high-score table. It lives in the score board page's own entries: sprites score0, score1, ...
 * whose text is the line shown and whose "score" attribute is the score (absent on an empty line).
 * Changes are saved to that page's record store, so loading the page shows the table.
 */
public final class HighScoreStore {

    /**
     * Puts the name and score in the table, highest first; an equal score goes below the older
     * one, and the last line drops off. page and base name the board page and its folder; null
     * means "ScoreBoard.txt" in "GUI/".
     */
    public static void addScore(String name, int score, String page, String base) {
        PropertyStore board = new PropertyStore();
        board.loadResource((base != null) ? base : "GUI/", (page != null) ? page : "ScoreBoard.txt");
        KeyValueMap line = new KeyValueMap();
        int count = 0;
        while (board.getEntry("score" + count) != null) {
            count++;
        }
        String[] texts = new String[count];
        int[] scores = new int[count];
        int at = count;
        for (int i = 0; i < count; i++) {
            line.load(board.getEntry("score" + i));
            scores[i] = line.getInt("score", -1);
            TextBuffer text = line.get("text");
            texts[i] = (text != null) ? text.toString() : "";
            line.clear();
            if (at == count && score > scores[i]) {
                at = i;
            }
        }
        for (int i = at; i < count; i++) {
            boolean first = (i == at);
            board.setEntryValue("score" + i, "text", first ? name + "  " + score : texts[i - 1]);
            board.setEntryValue("score" + i, "score", String.valueOf(first ? score : scores[i - 1]));
        }
        board.save();
        board.clear();
    }
}
