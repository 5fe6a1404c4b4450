package app.support;

public class Tally {
    public int type;

    public int direction;

    public float duration = 0;

    public String content;

    /** direction of a received message */
    static public final int LEFT = 0;

    /**
     * The direction of a received message, and the event_type of a chat message on the socket.
     */
    static public int receivedDirection = 0;

    static public int messageEventType = 0;
}
