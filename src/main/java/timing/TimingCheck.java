package timing;

/**
 * Pieces of hidden strings that TunnelThread joins. They hold no plain text here: each is empty.
 */
public final class TimingCheck {
    public static String emojiSetC = "";
    public static String emojiSetD = "";
    public static String emojiSetE = "";
}
