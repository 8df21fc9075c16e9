package my.com.elnefen.SSMobileWalletKit.integration.internal.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import my.com.elnefen.SSMobileUtilEngine.codec.HexUtil;
import my.com.elnefen.SSMobileUtilEngine.codec.StringCodecUtil;
import my.com.elnefen.SSMobileUtilEngine.security.CryptoUtil;
import my.com.elnefen.SSMobileUtilEngine.security.HashUtil;
import my.com.elnefen.SSMobileWalletKit.util.CryptoException;
import my.com.elnefen.SSMobileWalletKit.util.InvalidInitException;
import my.com.elnefen.SSMobileWalletKit.util.KeystoreResetException;

import org.junit.Assert;

/**
 * Holds the storage key of the user data and encrypts the payloads exchanged with the wallet
 * server.
 * <p>
 * The storage key belongs to an application key and a device (udid); it is kept in shared
 * preferences under a name derived from the application key, together with the application key
 * loaded last. Before loadKey runs in this process, getKey goes on with the key loaded last on
 * this device, and a device that never loaded one gets a key of its own. getKey fails with
 * InvalidInitException while the kit has no context, and with KeystoreResetException while no key
 * is stored for the loaded application key.
 * <p>
 * Payloads use AES-256/CBC/PKCS5 with the SHA-256 of the application key (or of the given key) as
 * the key and a random IV. The message is the Base64 of IV and cipher text. The signature and
 * random id travel beside it in the envelope and are not part of the cipher.
 */
public class AppKeyStore {
    private static final String SHARED_PREF_KEYSTORE = "SSMOBILEWALLETKIT_KEYSTORE";
    private static final String KEY_LOADED_NAME = "KEY_LOADED_NAME";
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private static volatile AppKeyStore instance = null;

    private String applicationKey = null;
    /** Preference name of the loaded application key's storage key; null until loaded. */
    private String loadedName = null;
    private String key = null;

    public AppKeyStore() {
        Assert.assertTrue("Duplication of singleton instance", instance == null);
    }

    public static final AppKeyStore getInstance() {
        if (instance == null) {
            synchronized (AppKeyStore.class) {
                if (instance == null) {
                    instance = new AppKeyStore();
                }
            }
        }
        return instance;
    }

    public void setApplicationKey(String applicationKey) {
        this.applicationKey = applicationKey;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() throws InvalidInitException, KeystoreResetException {
        if (AndroidKitContext.getAppContext() == null) {
            throw new InvalidInitException();
        }
        if (loadedName == null) {
            String lastName = getPreferences().getString(KEY_LOADED_NAME, null);
            if (lastName != null) {
                load(lastName);
            } else {
                loadKey("");
                createKey("", HexUtil.encodeToString(CryptoUtil.generateRandomBytes(20)));
            }
        }
        if (key == null) {
            throw new KeystoreResetException();
        }
        return key;
    }

    /**
     * Reads the storage key kept for this application key; none stored leaves the key null.
     */
    public void loadKey(String applicationKey) {
        load(keyName(applicationKey));
    }

    private void load(String name) {
        key = getPreferences().getString(name, null);
        loadedName = name;
        getPreferences().edit().putString(KEY_LOADED_NAME, name).apply();
    }

    /**
     * Makes and keeps the storage key of the loaded application key and this device's udid. The
     * same pair gives the same key, so a new member on the same device keeps reading the settings.
     */
    public void createKey(String applicationKey, String udid) throws InvalidInitException, KeystoreResetException {
        if (!keyName(applicationKey).equals(loadedName)) {
            throw new InvalidInitException();
        }
        String newKey = HexUtil.encodeToString(HashUtil.sha256(StringCodecUtil.encodeUTF8(applicationKey + ":" + udid)));
        if (!getPreferences().edit().putString(loadedName, newKey).commit()) {
            throw new KeystoreResetException();
        }
        key = newKey;
    }

    public String encryptPayload(String plainJson, String hexDigest, String hexRandomKey) throws CryptoException {
        if (applicationKey == null) {
            throw new CryptoException();
        }
        return encrypt(plainJson, StringCodecUtil.encodeUTF8(applicationKey));
    }

    public String encryptPayloadWithKey(String plainJson, String externalKey) throws CryptoException {
        if (externalKey == null) {
            throw new CryptoException();
        }
        return encrypt(plainJson, StringCodecUtil.encodeUTF8(externalKey));
    }

    /**
     * Returns null when the message does not decrypt under the application key.
     */
    public String decryptPayload(String message, String signature, String randomId) {
        return applicationKey == null ? null : decrypt(message, StringCodecUtil.encodeUTF8(applicationKey));
    }

    public String decryptPayloadWithKeyBytes(String message, String signature, String randomId, byte[] keyBytes) {
        return decrypt(message, keyBytes);
    }

    private SharedPreferences getPreferences() {
        return AndroidKitContext.getAppContext().getSharedPreferences(SHARED_PREF_KEYSTORE, Context.MODE_PRIVATE);
    }

    private static String keyName(String applicationKey) {
        return HexUtil.encodeToString(HashUtil.sha256(StringCodecUtil.encodeUTF8(applicationKey)));
    }

    private static String encrypt(String plain, byte[] keySource) throws CryptoException {
        try {
            byte[] iv = CryptoUtil.generateRandomBytes(IV_LENGTH);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HashUtil.sha256(keySource), "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] message = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, message, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(message, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new CryptoException("Payload encryption failed", e);
        }
    }

    private static String decrypt(String message, byte[] keySource) {
        if (message == null) {
            return null;
        }
        try {
            byte[] data = Base64.decode(message, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(HashUtil.sha256(keySource), "AES"),
                    new IvParameterSpec(data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
