/*
 * Hashes the seed once, then fills the key with SHA-1 digests of that state followed by an 8-byte
 * counter, cutting the last block short.
 */
package kr.co.sysavan.sspatcher;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Derives key bytes from a seed the way a seeded SHA1PRNG produces them: the SHA-1 state is seeded
 * once, then each 20-byte block is SHA-1 over the state and a block counter. The same seed always
 * gives the same key, which legacy data encrypted with it needs. Not a secure key derivation.
 */
public class InsecureSHA1PRNGKeyDerivator {

    public static byte[] deriveInsecureKey(byte[] seed, int keySizeInBytes) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            // digest resets the MessageDigest, so every later block starts from an empty hash.
            byte[] state = sha1.digest(seed);
            byte[] key = new byte[keySizeInBytes];
            long counter = 0;
            for (int offset = 0; offset < keySizeInBytes; counter++) {
                sha1.update(state);
                // The counter goes in most significant byte first: counter 1 is seven zero bytes
                // and then 0x01.
                for (int shift = 56; shift >= 0; shift -= 8)
                    sha1.update((byte) (counter >>> shift));
                byte[] block = sha1.digest();
                // Example: a 32-byte key takes all 20 bytes of block 0 and the first 12 of block
                // 1; a size of 0 returns an empty array.
                int n = Math.min(block.length, keySizeInBytes - offset);
                System.arraycopy(block, 0, key, offset, n);
                offset += n;
            }
            return key;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
