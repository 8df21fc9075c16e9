/* Stand-in for the maker's Android util library (not served): encrypted SharedPreferences storage. */
package my.com.elnefen.SSMobileAndroidUtilEngine.common;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import my.com.elnefen.SSMobileAndroidUtilEngine.AndroidUtilAPI;
import my.com.elnefen.SSMobileUtilEngine.codec.StringCodecUtil;
import my.com.elnefen.SSMobileUtilEngine.exception.SSError;
import my.com.elnefen.SSMobileUtilEngine.exception.SSErrorType;
import my.com.elnefen.SSMobileUtilEngine.security.CryptoUtil;
import my.com.elnefen.SSMobileUtilEngine.security.HashUtil;

/**
 * Local storage.
 */
public class StorageUtil {

    private StorageUtil() {}

    /**
     * Values kept in the private SharedPreferences file named by pref, of the context given to
     * AndroidUtilAPI.init. Each value is encrypted under the storage key: AES/CBC/PKCS5Padding with
     * the key SHA-256(UTF-8(storageKey)), a random 16-byte IV put before the ciphertext, all in
     * Base64. A stored value that does not decrypt under the given key throws SSError 9001.
     */
    public static class SharedPreferences {

        private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
        private static final int IV_LENGTH = 16;

        private SharedPreferences() {}

        /**
         * Stores value encrypted under storageKey; a null value removes the key.
         */
        public static void setString(String pref, String key, String value, String storageKey) throws SSError {
            if (value == null) {
                remove(pref, key, storageKey);
                return;
            }
            preferences(pref).edit().putString(key, encrypt(value, storageKey)).apply();
        }

        /**
         * @return the decrypted value, or null when none is stored
         * @throws SSError 9001 when the stored value does not decrypt under storageKey
         */
        public static String getString(String pref, String key, String storageKey) throws SSError {
            String stored = preferences(pref).getString(key, null);
            if (stored == null) {
                return null;
            }
            return decrypt(stored, storageKey);
        }

        /**
         * Removes the key; the storage key is not needed for that and is unused.
         */
        public static void remove(String pref, String key, String storageKey) {
            preferences(pref).edit().remove(key).apply();
        }

        /**
         * Removes every key of the pref file.
         */
        public static void clearAll(String pref) {
            preferences(pref).edit().clear().apply();
        }

        /**
         * Stores the list as a Gson JSON array, encrypted as by setString.
         */
        public static void setArrayObject(String pref, String key, List<?> list, String storageKey) throws SSError {
            setString(pref, key, new Gson().toJson(list), storageKey);
        }

        /**
         * Rebuilds a list stored by setArrayObject, each element as an object of the class named
         * (found with Class.forName).
         *
         * @return the list, or null when none is stored
         * @throws IllegalArgumentException when no class has that name
         */
        public static List<Object> getArrayObject(String pref, String key, String className, String storageKey) throws SSError {
            String json = getString(pref, key, storageKey);
            if (json == null) {
                return null;
            }
            Class<?> elementClass;
            try {
                elementClass = Class.forName(className);
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(className, e);
            }
            Gson gson = new Gson();
            List<Object> list = new ArrayList<Object>();
            for (JsonElement element : JsonParser.parseString(json).getAsJsonArray()) {
                list.add(gson.fromJson(element, elementClass));
            }
            return list;
        }

        private static android.content.SharedPreferences preferences(String pref) {
            return AndroidUtilAPI.getAppContext().getSharedPreferences(pref, Context.MODE_PRIVATE);
        }

        private static SecretKeySpec secretKey(String storageKey) {
            return new SecretKeySpec(HashUtil.sha256(StringCodecUtil.encodeUTF8(storageKey)), "AES");
        }

        private static String encrypt(String value, String storageKey) throws SSError {
            try {
                byte[] iv = CryptoUtil.generateRandomBytes(IV_LENGTH);
                Cipher cipher = Cipher.getInstance(TRANSFORMATION);
                cipher.init(Cipher.ENCRYPT_MODE, secretKey(storageKey), new IvParameterSpec(iv));
                byte[] encrypted = cipher.doFinal(StringCodecUtil.encodeUTF8(value));
                byte[] stored = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
                System.arraycopy(encrypted, 0, stored, IV_LENGTH, encrypted.length);
                return Base64.getEncoder().encodeToString(stored);
            } catch (GeneralSecurityException e) {
                throw storageError(e);
            }
        }

        /**
         * Besides a bad padding, text that is not valid UTF-8 also counts as a wrong key.
         */
        private static String decrypt(String stored, String storageKey) throws SSError {
            try {
                byte[] data = Base64.getDecoder().decode(stored);
                Cipher cipher = Cipher.getInstance(TRANSFORMATION);
                cipher.init(Cipher.DECRYPT_MODE, secretKey(storageKey), new IvParameterSpec(data, 0, IV_LENGTH));
                byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
                return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(plain)).toString();
            } catch (GeneralSecurityException | IllegalArgumentException | CharacterCodingException e) {
                throw storageError(e);
            }
        }

        private static SSError storageError(Exception cause) {
            return new SSError("SSMobileWalletKitErrorDomain", SSErrorType.SSErrorTypeApplication, "9001",
                    null, null, cause, null);
        }
    }
}
