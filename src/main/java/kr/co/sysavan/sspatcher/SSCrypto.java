/*
 * Encrypts and decrypts text and bytes with AES in CBC mode, using keys derived by PBKDF2 from a
 * password and salt, and hands text in an older format to a legacy scheme. An instance either gets
 * a fixed IV and salt from its constructor or creates random ones on first use, then keeps them
 * for its lifetime. Derived keys are cached per password and salt. encryptText writes
 * ']'-separated Base64 fields holding ciphertext, IV and salt, which decryptText reads back; text
 * not starting with ']' goes to LegacySimpleCrypto.
 */
package kr.co.sysavan.sspatcher;

import android.text.TextUtils;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class SSCrypto {
    private static final String TAG = "SSCrypto";
    /**
     * KEY_SIZE is also the required salt length in bytes, and IV_SIZE matches the 16-byte AES
     * block.
     */
    private static final int KEY_SIZE = 32;
    private static final int IV_SIZE = 16;
    /**
     * mNewIV and mNewSalt are set once, by the constructor or by the first retrieve call, and are
     * then reused by every later call on this instance.
     */
    private byte[] mNewIV = null;
    private byte[] mNewSalt = null;
    /**
     * Maps the result of computeSimpleHash(pwd, salt) to the derived key; the shown code only ever
     * adds entries.
     */
    private HashMap<String, SecretKey> mPwdSalt2SecretKey = new HashMap<String, SecretKey>();

    public SSCrypto() {
    }

    /**
     * Both arrays are stored by reference. An IV that is not 16 bytes or a salt that is not 32
     * bytes is rejected with IllegalStateException.
     */
    public SSCrypto(byte[] simpleForm_IV, byte[] simpleForm_Salt) {
        if (simpleForm_IV == null || simpleForm_IV.length != IV_SIZE) {
            throw new IllegalStateException("SSCrypto invalid iv");
        }
        mNewIV = simpleForm_IV;

        if (simpleForm_Salt == null || simpleForm_Salt.length != KEY_SIZE) {
            throw new IllegalStateException("SSCrypto invalid salt");
        }
        mNewSalt = simpleForm_Salt;
    }

    public static byte[] generateRandom(int byteSize) {
        byte[] ret = new byte[byteSize];
        SecureRandom sr = new SecureRandom();
        sr.nextBytes(ret);

        return ret;
    }

    /**
     * After the first call this returns the same array every time, so encryptRawBytes and
     * encryptTextWithoutMeta use one IV across all their calls.
     */
    public synchronized byte[] retrieveIV() {
        byte[] ret;
        if(mNewIV != null) {
            ret = mNewIV;
        } else {
            // use random IV
            mNewIV = generateRandom(IV_SIZE);
            ret = mNewIV;
        }
        return ret;
    }

    public synchronized byte[] retrieveSalt() {
        byte[] ret;
        if(mNewSalt != null) {
            ret = mNewSalt;
        } else {
            mNewSalt = generateRandom(KEY_SIZE);
            ret = mNewSalt;
        }
        return ret;
    }

    /**
     * Builds the cache key from SHA-256 over the password bytes followed by the salt. If SHA-256
     * is unavailable, the password followed by the Base64 salt is used instead.
     */
    private static String computeSimpleHash(String pwd, byte[] salt) {
        String result;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(pwd.getBytes());
            messageDigest.update(salt);
            result = new String(messageDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            result = pwd + Base64.encode(salt);
        }
        return result;
    }

    /**
     * Derive a key from a password (using PBKDF2)
     */
    public synchronized SecretKey deriveSecureKey(String pwd, byte[] salt) {
        final String key = computeSimpleHash(pwd, salt);

        SecretKey ret = mPwdSalt2SecretKey.get(key);
        if (ret == null) {
            // PBKDF2 with HMAC-SHA1 over 100 iterations yields 256 bits, a 32-byte AES key.
            final KeySpec keySpec = new PBEKeySpec(pwd.toCharArray(), salt, 100, 256);
            try {
                SecretKeyFactory keyFactory;
                keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
                byte[] keyBytes = keyFactory.generateSecret(keySpec).getEncoded();
                ret = new SecretKeySpec(keyBytes, "AES");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // If derivation threw, the method returns null and caches nothing, so the next call
            // tries again.
            if (ret != null) {
                mPwdSalt2SecretKey.put(key, ret);
            }
        }
        return ret;
    }

    private static byte[] encryptOrDecrypt(byte[] data, SecretKey key, byte[] iv, boolean isEncrypt) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7PADDING");
            // Any GeneralSecurityException, including bad padding when decrypting with the wrong
            // key, comes out as an unchecked RuntimeException.
            cipher.init(isEncrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("This is unconceivable!", e);
        }
    }

    public synchronized String encryptText(String pwd, String data) throws Exception {
        String result;
        // Null or empty data gives null. Each call uses a fresh random IV but the instance's
        // shared salt, so repeated calls with one password reuse a single cached key.
        if(TextUtils.isEmpty(data)) {
            result = null;
        } else {
            byte[] bytedata = data.getBytes("UTF-8");
            byte[] salt = retrieveSalt();
            byte[] iv = generateRandom(IV_SIZE);

            SecretKey secretKey = deriveSecureKey(pwd, salt);
            byte[] encryptedData = encryptRawBytes(bytedata, secretKey, iv);

            // Example: with Base64 fields A, B and C the result is ]A]B]C. The leading ']' marks
            // the format for decryptText, where split yields an empty first field followed by A, B
            // and C.
            result = "]" + Base64.encode(encryptedData) + "]" + Base64.encode(iv) + "]" +  Base64.encode(salt);
        }

        return result;
    }

    /**
     * Encrypt a text without appending the IV and salt to the result
     */
    public synchronized String encryptTextWithoutMeta(String pwd, String data) throws Exception {
        String result;
        if(TextUtils.isEmpty(data)) {
            result = null;
        } else {
            byte[] bytedata = data.getBytes("UTF-8");
            byte[] salt = retrieveSalt();
            byte[] iv = retrieveIV();

            byte[] encryptedData = encryptRawBytes(bytedata, deriveSecureKey(pwd, salt), iv);

            // Only the ciphertext is kept, so decryptText can read this only on an instance
            // holding the same IV and salt, which it falls back to when those fields are absent.
            result = "]" + Base64.encode(encryptedData);
        }

        return result;
    }

    /**
     * Decrypt a text with auto-detecting encryption format
     */
    public synchronized String decryptText(String pwd, String simpleFormEncryptedTxt) throws Exception {
        String result;
        if(TextUtils.isEmpty(simpleFormEncryptedTxt)) {
            result = null;
        } else if(simpleFormEncryptedTxt.startsWith("]")) {
            // The leading ']' makes fields[0] empty, and fields[1] is the ciphertext. When present
            // and not empty, fields[2] and fields[3] replace the instance IV and salt.
            String[] fields = simpleFormEncryptedTxt.split("]");
            byte[] encryptedData = Base64.decode(fields[1]);
            // These fields are read directly rather than through retrieveIV and retrieveSalt, so
            // no random values are created here.
            byte[] iv = mNewIV;
            byte[] salt = mNewSalt;

            if(fields.length >= 3 && !TextUtils.isEmpty(fields[2])) {
                iv = Base64.decode(fields[2]);
            }
            if(fields.length >= 4 && !TextUtils.isEmpty(fields[3])) {
                salt = Base64.decode(fields[3]);
            }

            SecretKey key = deriveSecureKey(pwd, salt);
            byte[] dnData = decryptRawBytes(encryptedData, key, iv);
            result = new String(dnData, "UTF-8");
        } else {
            // Text without the leading ']' is treated as the legacy format.
            result = LegacySimpleCrypto.decrypt(pwd, simpleFormEncryptedTxt);
        }

        return result;
    }

    /**
     * Uses the instance salt and IV, creating random ones on first use, so the output decrypts
     * only with an instance holding the same pair.
     */
    public byte[] encryptRawBytes(String pwd, byte[] data) {
        SecretKey key = deriveSecureKey(pwd, retrieveSalt());
        return encryptRawBytes(data, key, retrieveIV());
    }

    public byte[] decryptRawBytes(String pwd, byte[] encryptedData) {
        SecretKey key = deriveSecureKey(pwd, retrieveSalt());
        return decryptRawBytes(encryptedData, key, retrieveIV());
    }

    public static byte[] encryptRawBytes(byte[] data, SecretKey key, byte[] iv) {
        return encryptOrDecrypt(data, key, iv, true);
    }

    public static byte[] decryptRawBytes(byte[] encryptedData, SecretKey key, byte[] iv) {
        return encryptOrDecrypt(encryptedData, key, iv, false);
    }

    /**
     * For check encryption for legacy data
     */
    public static class LegacySimpleCrypto {
        private final static byte[] key = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

        /**
         * Asks InsecureSHA1PRNGKeyDerivator for 32 bytes from the seed and uses them directly as
         * the AES key.
         */
        private static SecretKey getRawKey(byte[] seed) {
            byte[] derivedKey = InsecureSHA1PRNGKeyDerivator.deriveInsecureKey(seed, 32);
            return new SecretKeySpec(derivedKey, "AES");
        }

        /**
         * The result is Base64 of the uppercase hex text of the ciphertext, so a 16-byte
         * ciphertext becomes 32 hex characters before Base64. The seed and cleartext use the
         * platform default charset.
         */
        public static String encrypt(String seed, String cleartext) throws Exception {
            String result;
            if(TextUtils.isEmpty(cleartext)) {
                result = null;
            } else {
                final SecretKey rawKey = getRawKey(seed.getBytes());
                final byte[] encrypted = encrypt(rawKey, cleartext.getBytes());
                final String fromHex = toHex(encrypted);
                result = android.util.Base64.encodeToString(fromHex.getBytes(), android.util.Base64.DEFAULT);
            }
            return result;
        }

        public static String decrypt(String seed, String encrypted) throws Exception {
            String result;
            if(TextUtils.isEmpty(encrypted)) {
                result = null;
            } else {
                byte[] seedByte = seed.getBytes();
                // Undoes encrypt step by step: Base64 back to the hex text, hex to bytes, then AES
                // decryption.
                final String base64 = new String( android.util.Base64.decode(encrypted, android.util.Base64.DEFAULT) );
                final SecretKey rawKey = getRawKey(seedByte);
                final byte[] enc = toByte(base64);
                final byte[] decrypted = decrypt(rawKey, enc);
                result = new String(decrypted);
            }
            return result;
        }

        public static byte[] encryptBytes(String seed, byte[] cleartext) throws Exception {
            final SecretKey rawKey = getRawKey(seed.getBytes());
            return encrypt(rawKey, cleartext);
        }

        public static byte[] decryptBytes(String seed, byte[] encrypted) throws Exception {
            final SecretKey rawKey = getRawKey(seed.getBytes());
            return decrypt(rawKey, encrypted);
        }

        private static byte[] encrypt(SecretKey key, byte[] clear) throws Exception {
            // The transformation AES alone leaves mode and padding to the provider's defaults and
            // passes no IV, so this format relies on encrypt and decrypt getting the same
            // defaults.
            final Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(clear);
        }

        private static byte[] decrypt(SecretKey key, byte[] encrypted) throws Exception {
            final Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(encrypted);
        }

        static byte[] toByte(String hexString) {
            // Each pair of hex digits gives one byte, and an odd trailing character is dropped.
            // Example: 7F gives 127, while FF parses to 255 and byteValue wraps it to -1.
            final int len = hexString.length() / 2;
            final byte[] result = new byte[len];
            for (int i = 0; i < len; i++)
                result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2), 16).byteValue();
            return result;
        }

        static String toHex(byte[] buf) {
            String result;
            // A null buffer gives an empty string instead of throwing.
            if (buf == null) {
                result = "";
            } else {
                final StringBuffer sb = new StringBuffer(buf.length * 2);
                for (int i = 0; i < buf.length; i++) {
                    appendHex(sb, buf[i]);
                }
                result = sb.toString();
            }
            return result;
        }

        private final static String HEX = "0123456789ABCDEF";

        static void appendHex(StringBuffer sb, byte b) {
            // Example: for b = -1 (0xFF), b >> 4 sign-extends to -1 and the mask turns it into 15,
            // giving F. The low nibble is also F, so the result is FF.
            sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
        }
    }

}
