/*
 * Tests the Encryption module: round trips of any text, and decryption of an older ciphertext
 * format. The module keeps an RSA pair in AndroidKeyStore under rn-shell-encryption. It stores an
 * RSA-wrapped AES key, Base64-encoded, under rn-shell-key in the rn-shell-private preferences. The
 * older-format test unwraps that key, wraps a fresh 16-byte IV under rn-shell-iv, and encrypts
 * with AES/GCM using that IV. It expects decrypt to recognise the bare ciphertext and apply the
 * stored IV. Input matching neither format must reject the promise.
 */
package nz.co.garlerex.rnShell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import nz.co.garlerex.intouch.App;

@RunWith(RobolectricTestRunner.class)
public class EncryptionTest {

    private final App app = new App();

    @After
    public void close() {
        app.close();
    }

    private String encrypt(String plaintext) throws Exception {
        return (String) app.call("Encryption", "encrypt", plaintext);
    }

    private Object decrypt(String ciphertext) throws Exception {
        return app.call("Encryption", "decrypt", ciphertext);
    }

    @Test
    public void encryptedTextDecrypts() throws Exception {
        String first = encrypt("text");
        assertEquals("text", decrypt(first));
        // Non-ASCII text has to survive, so the module must encode and decode the same way, as
        // UTF-8 or equivalent.
        assertEquals("Grüße, 世界", decrypt(encrypt("Grüße, 世界")));
        // Encrypting the same text twice gives different output, so each call must use fresh
        // randomness.
        assertNotEquals(first, encrypt("text"));
    }

    @Test
    public void olderFormatUnderTheStoredIvDecrypts() throws Exception {
        // The first encrypt creates the key pair and the wrapped AES key that the steps below read
        // back.
        encrypt("creates the key pair and the AES key");
        SharedPreferences preferences = app.application.getSharedPreferences("rn-shell-private", Context.MODE_PRIVATE);
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("rn-shell-encryption", null);

        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidKeyStoreBCWorkaround");
        rsa.init(Cipher.DECRYPT_MODE, entry.getPrivateKey());
        // Unwraps the AES key the module stored, using the keystore's private key.
        byte[] key = rsa.doFinal(Base64.decode(preferences.getString("rn-shell-key", null), Base64.DEFAULT));
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        rsa.init(Cipher.ENCRYPT_MODE, entry.getCertificate().getPublicKey());
        // The IV is wrapped with the public key and committed, so the module can unwrap it the way
        // it does the key.
        preferences.edit().putString("rn-shell-iv", Base64.encodeToString(rsa.doFinal(iv), Base64.DEFAULT)).commit();

        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        // Only GCM ciphertext and tag, Base64-encoded, with no IV inside: the IV has to come from
        // preferences.
        String older = Base64.encodeToString(aes.doFinal("older text".getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);
        assertEquals("older text", decrypt(older));
    }

    @Test
    public void textInNeitherFormatRejects() throws Exception {
        App.JsPromise promise = new App.JsPromise();
        ((EncryptionModule) app.module("Encryption")).decrypt(Base64.encodeToString(new byte[40], Base64.DEFAULT), promise);
        promise.error();
    }
}
