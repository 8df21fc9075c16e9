/* Stand-in for the maker's util library (not served): string to bytes. */
package my.com.elnefen.SSMobileUtilEngine.codec;

import java.nio.charset.StandardCharsets;

/**
 * String encoding.
 */
public class StringCodecUtil {

    private StringCodecUtil() {}

    /**
     * @return the UTF-8 bytes of the string
     */
    public static byte[] encodeUTF8(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }
}
