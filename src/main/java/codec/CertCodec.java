package codec;

/**
 * The stored certificate data is hidden behind this codec. No decoder is written: decode returns
 * its input as it is.
 */
public final class CertCodec {

    public static String decode(String value) {
        return value;
    }
}
