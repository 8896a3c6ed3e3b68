/*
 * Defines the shared layout of encrypted audio entries: a 12-byte nonce followed by ciphertext
 * ending in a 16-byte GCM tag. It also maps each logical asset name to the hashed entry it is
 * stored under, and builds an AES-GCM cipher that binds that name as authenticated data.
 */
package cn.lanlevik;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class AudioEncryption {
    static final int NONCE_BYTES = 12;
    static final int TAG_BYTES = 16;

    /**
     * The 32-byte digest is encoded URL-safe without padding, giving 43 characters, so every asset
     * name maps to an entry name of fixed length.
     */
    static String entryName(String asset) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(asset.getBytes(StandardCharsets.UTF_8));
        return "data/media/" + Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
                + ".bin";
    }

    static Cipher cipher(int mode, SecretKeySpec key, byte[] nonce, String asset)
            throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, key, new GCMParameterSpec(TAG_BYTES * 8, nonce));
        // The authenticated data must be added before any payload is processed; AudioAssets
        // decrypts in one doFinal call after this.
        cipher.updateAAD(asset.getBytes(StandardCharsets.UTF_8));
        return cipher;
    }
}
