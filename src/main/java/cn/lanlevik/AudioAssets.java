/*
 * Loads encrypted audio assets and returns their plain bytes. Each logical name is hashed to an
 * asset entry. The entry's leading nonce and its ciphertext are read, then AES-GCM decryption is
 * applied with the same name bound as authenticated data. The mixer path turns any failure into
 * null. The media path can swap stereo channels in the WAVE data and then serves the bytes from
 * memory through a MediaDataSource.
 */
package cn.lanlevik;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaDataSource;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class AudioAssets {
    private final AssetManager assets;
    /**
     * The key is built once per instance from AudioKey and shared by every read.
     */
    private final SecretKeySpec key = new SecretKeySpec(AudioKey.bytes(), "AES");

    AudioAssets(AssetManager assets) { this.assets = assets; }

    static String wave(String sound) { return "audio/" + sound + ".wav"; }

    /**
     * asset picks the hashed entry and is also the authenticated data, so an entry stored under
     * another logical name fails the tag check.
     */
    byte[] read(String asset) throws IOException {
        try (AssetFileDescriptor descriptor = assets.openFd(AudioEncryption.entryName(asset));
             DataInputStream input = new DataInputStream(descriptor.createInputStream())) {
            // An entry is the nonce followed by the ciphertext, whose last 16 bytes are the tag;
            // for example, a 1,000-byte entry gives 988 cipher bytes. At most 16 leaves no
            // payload, and above Integer.MAX_VALUE the bytes cannot fit in an array.
            long cipherLength = descriptor.getLength() - AudioEncryption.NONCE_BYTES;
            if (cipherLength <= AudioEncryption.TAG_BYTES || cipherLength > Integer.MAX_VALUE)
                throw new IOException("Invalid audio asset length");
            byte[] nonce = new byte[AudioEncryption.NONCE_BYTES];
            byte[] cipher = new byte[(int) cipherLength];
            input.readFully(nonce);
            input.readFully(cipher);
            return AudioEncryption.cipher(Cipher.DECRYPT_MODE, key, nonce, asset).doFinal(cipher);
        } catch (GeneralSecurityException exception) {
            throw new IOException("Unable to authenticate audio asset", exception);
        }
    }

    /**
     * Adds the audio/ prefix and .wav suffix to the sound name. Returns null on any read or
     * authentication failure, so callers must check for it.
     */
    byte[] readForMixer(String sound) {
        try {
            return read(wave(sound));
        } catch (IOException exception) {
            return null;
        }
    }

    /**
     * Unlike readForMixer, sound is used as the full asset name with no path added, and errors
     * propagate.
     */
    MediaDataSource mediaSource(String sound, boolean swapChannels) throws IOException {
        byte[] bytes = read(sound);
        if (swapChannels) swapStereo(bytes);
        return new MemorySource(bytes);
    }

    // Swaps the left and right samples of 16-bit PCM stereo RIFF/WAVE data in place.
    static void swapStereo(byte[] wave) {
        ByteBuffer data = ByteBuffer.wrap(wave).order(ByteOrder.LITTLE_ENDIAN);
        // Little-endian order matches the RIFF layout. Data shorter than 12 bytes, or without the
        // two expected header tags, is left untouched.
        if (wave.length < 12 || data.getInt(0) != 0x46464952 || data.getInt(8) != 0x45564157)
            return;
        boolean stereo16 = false;
        for (int offset = 12; offset <= wave.length - 8;) {
            int id = data.getInt(offset);
            int size = data.getInt(offset + 4);
            offset += 8;
            // A negative size, or one that runs past the array, ends the walk and leaves every
            // byte not yet reached unchanged.
            if (size < 0 || size > wave.length - offset) return;
            if (id == 0x20746d66 && size >= 16) {
                // stereo16 is set only when the values at offsets 0, 2 and 14 are 1, 2 and 16. A
                // later chunk of the same kind can reset it.
                stereo16 = data.getShort(offset) == 1 && data.getShort(offset + 2) == 2
                        && data.getShort(offset + 14) == 16;
            } else if (id == 0x61746164 && stereo16) {
                // Trades the two 16-bit samples of each 4-byte frame. A trailing partial frame is
                // skipped, and only the first qualifying data chunk is changed.
                for (int at = offset; at <= offset + size - 4; at += 4) {
                    short upper = data.getShort(at);
                    data.putShort(at, data.getShort(at + 2));
                    data.putShort(at + 2, upper);
                }
                return;
            }
            // Chunks are padded to an even length, so size 5 advances 6 bytes.
            offset += size + (size & 1);
        }
    }

    /**
     * Serves the whole decoded array. After close() drops it, readAt() returns -1 and getSize()
     * reports -1.
     */
    private static final class MemorySource extends MediaDataSource {
        private byte[] bytes;
        MemorySource(byte[] bytes) { this.bytes = bytes; }

        @Override
        public synchronized int readAt(long position, byte[] buffer, int offset,
                int requested) {
            if (requested == 0) return 0;
            if (bytes == null || position < 0 || position >= bytes.length) return -1;
            // Clamps to the bytes left: with 100 bytes, position 96 and 10 requested, 4 bytes are
            // copied.
            int count = Math.min(requested, bytes.length - (int) position);
            System.arraycopy(bytes, (int) position, buffer, offset, count);
            return count;
        }

        @Override public synchronized long getSize() {
            return bytes == null ? -1 : bytes.length;
        }
        @Override public synchronized void close() { bytes = null; }
    }
}
