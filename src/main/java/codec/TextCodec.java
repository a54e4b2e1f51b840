package codec;

/**
 * Hidden texts, such as the account check's address, go through this codec. No decoder is
 * written: decode returns its input as it is.
 */
public final class TextCodec {

    public static String decode(String value) {
        return value;
    }
}
