package app.support;

public class Tally {
    public int offset;

    public int index;

    public float ratio = 0;

    public String label;

    /** index of a received message */
    static public final int LEFT = 0;

    /**
     * Static, so every Tally shares this count and doneCount.
     */
    static public int totalCount = 0;

    static public int doneCount = 0;
}
