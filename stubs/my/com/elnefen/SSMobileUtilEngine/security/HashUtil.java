/* Stand-in for the maker's util library (not served): hashing. */
package my.com.elnefen.SSMobileUtilEngine.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Message digests.
 */
public class HashUtil {

    private HashUtil() {}

    /**
     * @return the 32-byte SHA-256 digest of data
     */
    public static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256.
            throw new IllegalStateException(e);
        }
    }
}
