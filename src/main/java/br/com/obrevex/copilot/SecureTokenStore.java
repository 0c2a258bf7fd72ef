/*
 * Keeps one access token encrypted at rest. save() encrypts it with an AES-GCM key held in the
 * Android Keystore and stores the Base64 ciphertext and IV in a private SharedPreferences file,
 * and read() reverses the process. Blank input and any decryption failure clear the entry, so
 * read() returns either the token or an empty string. Keys are reached through KeyAccess, and a
 * failed encryption deletes and regenerates the key once before giving up.
 */
package br.com.obrevex.copilot;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class SecureTokenStore {
    private static final String PREFS = "obrevex_secure_session";
    private static final String TOKEN = "access_token";
    private static final String IV = "access_token_iv";
    /**
     * A different alias means a different key, and tokens stored under the old one then fail to
     * decrypt and are cleared by read().
     */
    private static final String KEY_ALIAS = "obrevex_overfly_session_v1";
    private static final String TRANSFORMATION =
            KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_GCM + "/"
                    + KeyProperties.ENCRYPTION_PADDING_NONE;
    private static final String KEYSTORE = "AndroidKeyStore";

    /**
     * encryptWithKeyRecovery takes this as a parameter, so its retry path works with any
     * implementation.
     */
    interface KeyAccess {
        SecretKey getOrCreate() throws GeneralSecurityException;

        void delete() throws GeneralSecurityException;
    }

    private final SharedPreferences prefs;
    private final KeyAccess keyAccess = new AndroidKeyAccess();

    SecureTokenStore(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    synchronized void save(String token) {
        String value = token == null ? "" : token.trim();
        if (value.isEmpty()) {
            // A null or blank token removes the stored entry instead of encrypting an empty
            // string.
            clear();
            return;
        }
        EncryptedToken encrypted;
        try {
            encrypted = encryptWithKeyRecovery(value, keyAccess);
        } catch (GeneralSecurityException error) {
            // Clears the stored token before throwing, so nothing remains stored after a failure.
            clear();
            throw new IllegalStateException(
                    "Não foi possível proteger a sessão do ObreVex.", error);
        }
        // Token and IV go into one edit so they are applied together; this exact ciphertext can
        // only be decrypted with this IV.
        prefs.edit()
                .putString(TOKEN, Base64.encodeToString(
                        encrypted.ciphertext, Base64.NO_WRAP))
                .putString(IV, Base64.encodeToString(
                        encrypted.iv, Base64.NO_WRAP))
                .apply();
    }

    synchronized String read() {
        String encodedToken = prefs.getString(TOKEN, "");
        String encodedIv = prefs.getString(IV, "");
        // Both values must be present; a partial entry reads as no session.
        if (encodedToken == null || encodedToken.isEmpty()
                || encodedIv == null || encodedIv.isEmpty()) {
            return "";
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // If the key is missing, getOrCreate generates a new one; decryption then fails the
            // GCM tag check and the entry is cleared below.
            cipher.init(Cipher.DECRYPT_MODE, keyAccess.getOrCreate(),
                    new GCMParameterSpec(128, Base64.decode(encodedIv, Base64.NO_WRAP)));
            byte[] plain = cipher.doFinal(Base64.decode(encodedToken, Base64.NO_WRAP));
            return new String(plain, StandardCharsets.UTF_8).trim();
        } catch (GeneralSecurityException | IllegalArgumentException error) {
            clear();
            return "";
        }
    }

    synchronized void clear() {
        prefs.edit().remove(TOKEN).remove(IV).apply();
    }

    static final class EncryptedToken {
        final byte[] ciphertext;
        final byte[] iv;

        EncryptedToken(byte[] ciphertext, byte[] iv) {
            this.ciphertext = ciphertext;
            this.iv = iv;
        }
    }

    /** Retries encryption once with a freshly generated key if the first attempt fails. */
    static EncryptedToken encryptWithKeyRecovery(
            String value, KeyAccess keyAccess) throws GeneralSecurityException {
        GeneralSecurityException first;
        try {
            return encryptOnce(value, keyAccess.getOrCreate());
        } catch (GeneralSecurityException error) {
            first = error;
        }
        try {
            // Deleting the key makes any token already saved under it unreadable; a successful
            // save() then overwrites both stored values.
            keyAccess.delete();
        } catch (GeneralSecurityException deleteError) {
            first.addSuppressed(deleteError);
            // If the key cannot be deleted, the first error is rethrown with the delete error
            // attached as suppressed.
            throw first;
        }
        try {
            return encryptOnce(value, keyAccess.getOrCreate());
        } catch (GeneralSecurityException error) {
            // On a second failure the newer error is thrown, with the first one attached as
            // suppressed.
            error.addSuppressed(first);
            throw error;
        }
    }

    private static EncryptedToken encryptOnce(
            String value, SecretKey key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // No IV is passed in, so the provider generates one and getIV() returns it for storage.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        return new EncryptedToken(encrypted, cipher.getIV());
    }

    private static final class AndroidKeyAccess implements KeyAccess {
        @Override
        public SecretKey getOrCreate() throws GeneralSecurityException {
            KeyStore keyStore = loadKeyStore();
            Key key = keyStore.getKey(KEY_ALIAS, null);
            if (key instanceof SecretKey) return (SecretKey) key;
            // An alias that holds a non-secret key, or an entry with no readable key, is deleted
            // so a fresh AES key can take its place.
            if (key != null || keyStore.containsAlias(KEY_ALIAS)) {
                keyStore.deleteEntry(KEY_ALIAS);
            }
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
            // The key is limited to GCM without padding for both encrypting and decrypting,
            // matching TRANSFORMATION.
            generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            return generator.generateKey();
        }

        @Override
        public void delete() throws GeneralSecurityException {
            KeyStore keyStore = loadKeyStore();
            if (keyStore.containsAlias(KEY_ALIAS)) keyStore.deleteEntry(KEY_ALIAS);
        }

        private KeyStore loadKeyStore() throws GeneralSecurityException {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
            try {
                // The Android Keystore is opened by loading with null parameters; IOException is
                // rewrapped so callers handle a single exception type.
                keyStore.load(null);
            } catch (IOException error) {
                throw new GeneralSecurityException("Android Keystore indisponível.", error);
            }
            return keyStore;
        }
    }
}
