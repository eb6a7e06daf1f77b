/*
 * Builds a single SHA-256 digest from text and stream contents, taken in the order the calls and
 * reads happen, and returns it through build.
 */
package oracle.dbtools.common.util;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 digests built up from text and streams.
 */
public final class Digests {
    private Digests() {
    }

    public static Builder builder() {
        try {
            return new Builder(MessageDigest.getInstance("SHA-256"));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support SHA-256, so this line is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    public static final class Builder {
        private Builder(MessageDigest digest) {
            this.digest = digest;
        }

        public Builder digest(CharSequence text) {
            // Text is hashed as UTF-8 bytes, so the same characters give the same digest.
            digest.update(text.toString().getBytes(StandardCharsets.UTF_8));
            return this;
        }

        /**
         * The bytes read through the returned stream are added to the digest.
         */
        public InputStream stream(InputStream in) {
            // Bytes count only once they are read through the wrapper; any part of the stream left
            // unread is not digested.
            return new DigestInputStream(in, digest);
        }

        public byte[] build() {
            // digest() also resets the MessageDigest, so a second build with no new input gives
            // the hash of nothing.
            return digest.digest();
        }

        private final MessageDigest digest;
    }
}
