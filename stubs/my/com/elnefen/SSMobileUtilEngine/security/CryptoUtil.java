/* Stand-in for the maker's util library (not served): random bytes. */
package my.com.elnefen.SSMobileUtilEngine.security;

import java.security.SecureRandom;

/**
 * Cryptographic helpers.
 */
public class CryptoUtil {

    private static final SecureRandom RANDOM = new SecureRandom();

    private CryptoUtil() {}

    /**
     * @return count bytes from a SecureRandom
     */
    public static byte[] generateRandomBytes(int count) {
        byte[] bytes = new byte[count];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
