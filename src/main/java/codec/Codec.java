package codec;

/**
 * The code hides some of its strings behind this codec. Those strings stay hidden here: no decoder
 * is written, and each method returns its input as it is.
 */
public final class Codec {

    public static String decodeLiteral(String value) {
        return value;
    }

    public static String decodeStored(String value) {
        return value;
    }
}
