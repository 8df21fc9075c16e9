/* Stand-in for the maker's util library (not served): hex encoding. */
package my.com.elnefen.SSMobileUtilEngine.codec;

/**
 * Hex encoding.
 */
public class HexUtil {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private HexUtil() {}

    /**
     * @return two lower-case hex digits per byte, e.g. {0x0a, (byte) 0xff} gives "0aff"
     */
    public static String encodeToString(byte[] bytes) {
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            hex[i * 2] = DIGITS[(bytes[i] >> 4) & 0x0f];
            hex[i * 2 + 1] = DIGITS[bytes[i] & 0x0f];
        }
        return new String(hex);
    }
}
