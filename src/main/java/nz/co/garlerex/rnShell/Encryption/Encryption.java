package nz.co.garlerex.rnShell.Encryption;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.annotation.RequiresApi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * The Encryption class provides the ability to encrypt and decrypt data (AES) while keeping the
 * AES key and IV protected by an RSA key pair held in the AndroidKeyStore.
 * <p>
 * Below API 23 the RSA cipher uses the AndroidOpenSSL provider, otherwise it uses the
 * AndroidKeyStoreBCWorkaround provider.
 */
public class Encryption {

  private static final String ANDROID_OPEN_SSL = "AndroidOpenSSL";
  private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
  private static final String ANDROID_KEY_STORE_BC_WORKAROUND = "AndroidKeyStoreBCWorkaround";
  private static final String PRIVATE_SHARED_PREFERENCES = "rn-shell-private";
  private static final String SHARED_PREFERENCES_ENCRYPTED_KEY = "rn-shell-key";
  private static final String SHARED_PREFERENCES_ENCRYPTED_IV = "rn-shell-iv";

  private static final String ENCRYPTION_CERTIFICATE_ALIAS = "rn-shell-encryption";

  private static final String RSA_ENCRYPTION = "RSA/ECB/PKCS1Padding";
  private static final String AES_ENCRYPTION = "AES/GCM/NoPadding";
  private static final int GCM_IV_LENGTH = 12;

  /**
   * Provider for the RSA cipher that wraps the AES key and IV. It is chosen once per instance by
   * API level.
   */
  private String cipherStore;
  private KeyStore keyStore;

  public Encryption() throws CertificateException, NoSuchAlgorithmException, IOException, KeyStoreException {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      cipherStore = ANDROID_OPEN_SSL;
    } else {
      cipherStore = ANDROID_KEY_STORE_BC_WORKAROUND;
    }

    keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
    // load(null) is required before the AndroidKeyStore can be queried. It reads no stream.
    keyStore.load(null);
  }

  /**
   * Encrypt plaintext, as a base64 string.
   *
   * @param context   the application context.
   * @param plaintext plaintext data.
   * @return ciphertext.
   */
  @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
  public String encrypt(Context context, String plaintext) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, KeyStoreException, UnrecoverableEntryException, NoSuchProviderException, InvalidAlgorithmParameterException, IOException, BadPaddingException, IllegalBlockSizeException {
    // The output is base64 of the 12 IV bytes followed by the GCM ciphertext and tag.
    // Base64.DEFAULT inserts line breaks, and decoding with DEFAULT accepts them.
    return Base64.encodeToString(encryptOrDecryptData(context, plaintext.getBytes("UTF-8"), true), Base64.DEFAULT);
  }

  /**
   * Decrypt ciphertext, provided as a base64 string.
   *
   * @param context    the application context.
   * @param ciphertext ciphertext.
   * @return plaintext data.
   */
  @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
  public String decrypt(Context context, String ciphertext) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, KeyStoreException, UnrecoverableEntryException, NoSuchProviderException, InvalidAlgorithmParameterException, IOException, BadPaddingException, IllegalBlockSizeException {
    byte[] data = Base64.decode(ciphertext, Base64.DEFAULT);
    data = encryptOrDecryptData(context, data, false);
    // UTF-8 is used on both sides so non-ASCII text round-trips.
    return new String(data, "UTF-8");
  }

  /**
   * Uses AES to encrypt or decrypt a byte array. Each encryption uses a newly generated IV which
   * is prepended to the ciphertext. Ciphertext produced with the IV stored in shared preferences
   * can still be decrypted.
   *
   * @param context   the application context.
   * @param data      data to encrypt or decrypt.
   * @param encryptor true if data should be encrypted, otherwise false if decrypted.
   * @return ciphertext or plaintext data.
   */
  @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
  private byte[] encryptOrDecryptData(Context context, byte[] data, boolean encryptor) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, KeyStoreException, UnrecoverableEntryException, NoSuchProviderException, InvalidAlgorithmParameterException, IOException, BadPaddingException, IllegalBlockSizeException {
    KeyStore.PrivateKeyEntry keyPair = getEncryptionCertificate(context);

    // 16 bytes gives an AES-128 key. The same length is used for the stored IV.
    int keyLength = 16;
    // The key is generated on first use and reused after that. Losing the preference or the key
    // store alias leaves earlier ciphertext undecryptable.
    byte[] key = getDecryptedValue(context, SHARED_PREFERENCES_ENCRYPTED_KEY, keyLength, keyPair);
    SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");

    if (encryptor) {
      byte[] iv = new byte[GCM_IV_LENGTH];
      // A fresh random IV per call makes the same plaintext encrypt differently each time. GCM
      // must never reuse an IV under one key.
      new SecureRandom().nextBytes(iv);
      Cipher cipher = Cipher.getInstance(AES_ENCRYPTION);
      cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));
      byte[] encrypted = cipher.doFinal(data);
      byte[] result = new byte[iv.length + encrypted.length];
      System.arraycopy(iv, 0, result, 0, iv.length);
      System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
      return result;
    }

    // Input of 12 bytes or less cannot hold a prefixed IV and goes straight to the stored-IV path.
    // For example, 33 bytes are tried as a 12-byte IV plus 21 bytes of ciphertext. A GCM tag
    // mismatch throws AEADBadTagException, a BadPaddingException, so it falls through.
    if (data.length > GCM_IV_LENGTH) {
      try {
        Cipher cipher = Cipher.getInstance(AES_ENCRYPTION);
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(data, 0, GCM_IV_LENGTH));
        return cipher.doFinal(data, GCM_IV_LENGTH, data.length - GCM_IV_LENGTH);
      } catch (BadPaddingException exception) {
        // Not in the prefixed IV format; try the stored IV below.
      }
    }

    // Older format: the whole input is ciphertext under one IV kept RSA-wrapped in preferences. If
    // no IV exists yet, one is generated and stored here. A failure on this path reaches the
    // caller.
    byte[] iv = getDecryptedValue(context, SHARED_PREFERENCES_ENCRYPTED_IV, keyLength, keyPair);
    IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

    Cipher cipher = Cipher.getInstance(AES_ENCRYPTION);
    cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
    return cipher.doFinal(data);
  }

  /**
   * Retrieve the AndroidKeyStore PrivateKeyEntry. If the AndroidKeyStore does not yet hold it
   * (such as when the application is first run) then generate a new PrivateKeyEntry.
   *
   * @param context the application context.
   * @return an instance of PrivateKeyEntry.
   */
  @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
  private KeyStore.PrivateKeyEntry getEncryptionCertificate(Context context) throws NoSuchProviderException, NoSuchAlgorithmException, KeyStoreException, InvalidAlgorithmParameterException, UnrecoverableEntryException {
    // The key pair is generated once per alias. Later calls and instances reuse it.
    if (!keyStore.containsAlias(ENCRYPTION_CERTIFICATE_ALIAS)) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        initJellyBeanEncryptionCertificate(context);
      } else {
        initMarshmallowEncryptionCertificate();
      }
    }
    // The protection parameter is null because AndroidKeyStore entries carry no password.
    return (KeyStore.PrivateKeyEntry) keyStore.getEntry(ENCRYPTION_CERTIFICATE_ALIAS, null);
  }

  /**
   * Generate a PrivateKeyEntry when the device is running an Android API below 23.
   *
   * @param context the application context.
   */
  @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
  private void initJellyBeanEncryptionCertificate(Context context) throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    Calendar start = Calendar.getInstance();
    Calendar end = Calendar.getInstance();
    // The self-signed certificate is valid for 50 years from generation.
    end.add(Calendar.YEAR, 50);
    KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
        .setAlias(ENCRYPTION_CERTIFICATE_ALIAS)
        .setSubject(new X500Principal("CN=" + ENCRYPTION_CERTIFICATE_ALIAS))
        .setSerialNumber(BigInteger.TEN)
        .setStartDate(start.getTime())
        .setEndDate(end.getTime())
        .build();

    KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", ANDROID_KEY_STORE);
    keyPairGenerator.initialize(spec);
    keyPairGenerator.generateKeyPair();
  }

  /**
   * Generate a PrivateKeyEntry when the device is running Android API 23 or higher.
   */
  @RequiresApi(api = Build.VERSION_CODES.M)
  private void initMarshmallowEncryptionCertificate() throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    // The padding must match RSA_ENCRYPTION (PKCS1), because the key store refuses ciphers with a
    // padding the key was not generated for.
    KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(ENCRYPTION_CERTIFICATE_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
        .setRandomizedEncryptionRequired(false)
        .build();
    KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", ANDROID_KEY_STORE);
    keyPairGenerator.initialize(keyGenParameterSpec);
    keyPairGenerator.generateKeyPair();
  }

  /**
   * Returns a random value used to encrypt or decrypt other data (AES), stored RSA-encrypted in
   * shared preferences. If a value has previously been generated then it is reused, otherwise a
   * new value is generated and stored.
   *
   * @param context       the application context.
   * @param keyIdentifier name to store the value under.
   * @param keyLength     the length of the desired value in bytes.
   * @param keyPair       the AndroidKeyStore PrivateKeyEntry for encryption or decryption.
   */
  private byte[] getDecryptedValue(Context context, String keyIdentifier, int keyLength, KeyStore.PrivateKeyEntry keyPair) throws NoSuchProviderException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IOException {
    byte[] bytes;
    SharedPreferences preferences = context.getSharedPreferences(PRIVATE_SHARED_PREFERENCES, Context.MODE_PRIVATE);
    String encryptedKeyBase64 = preferences.getString(keyIdentifier, null);
    // An empty stored string is treated like a missing one and replaced with a new random value.
    if (encryptedKeyBase64 != null && !encryptedKeyBase64.isEmpty()) {
      byte[] encrypted = Base64.decode(encryptedKeyBase64, Base64.DEFAULT);
      bytes = rsaDecrypt(encrypted, keyPair);
    } else {
      bytes = new byte[keyLength];
      new SecureRandom().nextBytes(bytes);
      // The value is stored wrapped with the RSA public key, so the raw bytes never reach
      // preferences.
      String encryptedKey = Base64.encodeToString(rsaEncrypt(bytes, keyPair), Base64.DEFAULT);
      SharedPreferences.Editor editor = preferences.edit();
      editor.putString(keyIdentifier, encryptedKey);
      // commit() writes synchronously, so the value is persisted before anything is encrypted with
      // it.
      editor.commit();
    }
    return bytes;
  }

  /**
   * Encrypt a provided byte[] using RSA with the public key of the given entry, using the
   * cipher provider selected for this device.
   *
   * @param data    data to encrypt.
   * @param keyPair the AndroidKeyStore PrivateKeyEntry for encryption or decryption.
   * @return cipher text.
   */
  private byte[] rsaEncrypt(byte[] data, KeyStore.PrivateKeyEntry keyPair) throws IOException, InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException {
    Cipher inputCipher = Cipher.getInstance(RSA_ENCRYPTION, cipherStore);
    // Wrapping needs only the public key. Unwrapping in rsaDecrypt needs the private key held by
    // the key store.
    inputCipher.init(Cipher.ENCRYPT_MODE, keyPair.getCertificate().getPublicKey());
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, inputCipher);
    cipherOutputStream.write(data);
    // close() finishes the cipher. RSA emits output only at that point, so without it the result
    // would be empty.
    cipherOutputStream.close();
    return outputStream.toByteArray();
  }

  /**
   * Decrypt a provided byte[] using RSA with the private key of the given entry, using the
   * cipher provider selected for this device.
   *
   * @param data    data to decrypt.
   * @param keyPair the AndroidKeyStore PrivateKeyEntry for encryption or decryption.
   * @return plain text.
   */
  private byte[] rsaDecrypt(byte[] data, KeyStore.PrivateKeyEntry keyPair) throws NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, IOException {
    Cipher output = Cipher.getInstance(RSA_ENCRYPTION, cipherStore);
    output.init(Cipher.DECRYPT_MODE, keyPair.getPrivateKey());
    CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(data), output);
    ArrayList<Byte> values = new ArrayList<>();
    int nextByte;
    // Reads one byte at a time until end of stream. A 16-byte wrapped value comes back as 16
    // reads.
    while ((nextByte = cipherInputStream.read()) != -1) {
      values.add((byte) nextByte);
    }
    byte[] bytes = new byte[values.size()];
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = values.get(i);
    }
    return bytes;
  }
}
