/*
 * Completes a two-step key exchange that unlocks the downloaded model weights.
 * prepareClientPublicKey creates a P-256 key pair held in the instance. decryptActivatedWeights
 * then derives a wrapping key by ECDH plus HKDF-SHA256 and opens the server envelope with AES-GCM.
 * From the envelope it checks the expiry, unseals the weights key and finally decrypts the weights
 * blob. Each key pair serves one decryption, because the finally block drops it.
 */
package com.elteren.patternimport;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Wire framing used by the activation flow:
 *
 *   wrapped_b64 = AES-GCM ciphertext + 16B tag, key from ECDH + HKDF
 *   iv_b64      = 12 bytes
 *   envelope    = key(32) | expires_at(8) | nonce(12) | sealed weights key + tag(48)
 *                 -> 100 bytes total, expires_at is u64 BE
 *
 *   weights_enc_b64 = [12B GCM nonce][ciphertext][16B tag]
 *
 * HKDF-SHA256 salt == iv (12B).
 */
final class PatternImportModelCrypto {
  private static final String TAG = "PatternImport";
  /**
   * Fixed HKDF info label; the server must use the same bytes to derive the same wrapping key.
   */
  private static final byte[] HKDF_INFO = "bead-model-wrap-v1".getBytes();
  private static final int ENVELOPE_LEN = 100;

  /**
   * Set by prepareClientPublicKey and cleared after each decrypt attempt, whether it succeeds or
   * fails, so each call to decryptActivatedWeights needs a fresh prepare on the same instance.
   */
  private KeyPair ephemeralPair;

  /**
   * Step 1: generate an ephemeral P-256 keypair and expose its 65-byte
   * uncompressed SEC1 public key for the activation request. Must be
   * called before {@link #decryptActivatedWeights} (the private key lives
   * in the instance).
   */
  byte[] prepareClientPublicKey() throws Exception {
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
    kpg.initialize(new ECGenParameterSpec("secp256r1"));
    ephemeralPair = kpg.generateKeyPair();
    return sec1Uncompressed(ephemeralPair.getPublic());
  }

  /**
   * Step 2: complete the ECDH handshake + decrypt the weights blob.
   * Returns raw (un-encrypted) tflite bytes ready for {@link
   * PatternImportRemoteTfliteBackend}.
   */
  byte[] decryptActivatedWeights(
    byte[] serverPublicKey,
    byte[] wrappedBytes,
    byte[] iv,
    byte[] encryptedBlob
  ) throws Exception {
    if (ephemeralPair == null) {
      throw new IllegalStateException("prepareClientPublicKey must be called first");
    }
    // Failures here, such as a bad key or a GCM tag mismatch, throw before the try block, so the
    // key pair is not cleared on this path.
    byte[] envelope = eciesUnwrap(serverPublicKey, wrappedBytes, iv);
    try {
      // Bytes 32 to 39 hold expires_at as a big-endian millisecond timestamp.
      long expiresAt = readU64Be(envelope, 32);
      long now = System.currentTimeMillis();
      // Up to five minutes of clock skew is tolerated: for example, with now = expiresAt + 240000
      // the check passes, and it fails only once now exceeds expiresAt + 300000.
      if (expiresAt + PatternImportModelConstants.CLOCK_SKEW_TOLERANCE_MS < now) {
        throw new IllegalStateException(
          "activation envelope expired at " + expiresAt + "; client clock may be wrong"
        );
      }
      // Slices follow the 100-byte layout: key 0 to 31, nonce 40 to 51, and sealed weights key
      // plus tag 52 to 99, which holds a 32-byte key and a 16-byte tag.
      byte[] envelopeKey = Arrays.copyOfRange(envelope, 0, 32);
      byte[] nonce = Arrays.copyOfRange(envelope, 40, 52);
      byte[] sealedWeightsKey = Arrays.copyOfRange(envelope, 52, 100);
      // The weights key is itself AES-GCM sealed under the envelope key, so a wrong envelope key
      // fails on the tag check rather than yielding wrong weights.
      byte[] weightsKey = aesGcmDecrypt(envelopeKey, nonce, sealedWeightsKey);
      return decryptWeightsBlob(weightsKey, encryptedBlob);
    } finally {
      // Best-effort scrub of the unwrapped envelope.
      Arrays.fill(envelope, (byte) 0);
      ephemeralPair = null;
    }
  }

  // -- internals ------------------------------------------------------------

  private byte[] eciesUnwrap(byte[] serverPublicKey, byte[] wrappedBytes, byte[] iv) throws Exception {
    // Parses the server point first, so a malformed key fails before any key agreement runs.
    PublicKey serverPk = sec1ToPublicKey(serverPublicKey);
    KeyAgreement ka = KeyAgreement.getInstance("ECDH");
    ka.init(ephemeralPair.getPrivate());
    ka.doPhase(serverPk, true);
    byte[] shared = ka.generateSecret();
    // The IV doubles as the HKDF salt and as the GCM nonce for the envelope, with a 32-byte
    // output, which gives an AES-256 key.
    byte[] wrappingKey = hkdfSha256(shared, iv, HKDF_INFO, 32);
    Arrays.fill(shared, (byte) 0);
    return aesGcmDecrypt(wrappingKey, iv, wrappedBytes);
  }

  private static byte[] decryptWeightsBlob(byte[] key, byte[] blob) throws Exception {
    // At least 28 bytes are needed: a 12-byte nonce and a 16-byte GCM tag, even for empty
    // plaintext.
    if (blob.length < 12 + 16) {
      throw new IllegalStateException("weights blob too short");
    }
    byte[] nonce = Arrays.copyOfRange(blob, 0, 12);
    byte[] body = Arrays.copyOfRange(blob, 12, blob.length);
    return aesGcmDecrypt(key, nonce, body);
  }

  private static byte[] aesGcmDecrypt(byte[] key, byte[] iv, byte[] ciphertextWithTag) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // A 128-bit tag length matches the 16-byte tags in the framing; doFinal throws if the tag does
    // not verify.
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
    return cipher.doFinal(ciphertextWithTag);
  }

  /**
   * Extract: PRK = HMAC(salt, secret). Expand: T(i) = HMAC(PRK, T(i-1) | info | i). For length 32
   * the loop runs once with counter 1 and copies all 32 bytes of T(1).
   */
  private static byte[] hkdfSha256(byte[] sharedSecret, byte[] salt, byte[] info, int length) throws Exception {
    // HKDF extract
    Mac hmac = Mac.getInstance("HmacSHA256");
    hmac.init(new SecretKeySpec(salt, "HmacSHA256"));
    byte[] prk = hmac.doFinal(sharedSecret);
    // HKDF expand (single loop — enough for length <= 255 * hashLen = 8160)
    byte[] out = new byte[length];
    byte[] previous = new byte[0];
    int offset = 0;
    int counter = 1;
    while (offset < length) {
      hmac.init(new SecretKeySpec(prk, "HmacSHA256"));
      hmac.update(previous);
      hmac.update(info);
      // The counter is cast to one byte, so it stays correct only up to 255 blocks.
      hmac.update((byte) counter);
      byte[] next = hmac.doFinal();
      int copy = Math.min(next.length, length - offset);
      System.arraycopy(next, 0, out, offset, copy);
      offset += copy;
      previous = next;
      counter++;
    }
    return out;
  }

  private static PublicKey sec1ToPublicKey(byte[] sec1) throws Exception {
    // Only uncompressed points are accepted: the 0x04 marker followed by 32-byte X and 32-byte Y.
    if (sec1.length != 65 || sec1[0] != 0x04) {
      throw new IllegalStateException("server pub must be 65B SEC1 uncompressed");
    }
    // Signum 1 reads the coordinate bytes as unsigned, so a high first byte does not become
    // negative.
    BigInteger x = new BigInteger(1, Arrays.copyOfRange(sec1, 1, 33));
    BigInteger y = new BigInteger(1, Arrays.copyOfRange(sec1, 33, 65));
    AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
    params.init(new ECGenParameterSpec("secp256r1"));
    ECParameterSpec ecSpec = params.getParameterSpec(ECParameterSpec.class);
    ECPublicKeySpec pubSpec = new ECPublicKeySpec(new ECPoint(x, y), ecSpec);
    KeyFactory kf = KeyFactory.getInstance("EC");
    return kf.generatePublic(pubSpec);
  }

  private static byte[] sec1Uncompressed(PublicKey publicKey) throws Exception {
    // Android's Java X509 EC encoding is DER; we need raw SEC1 65B.
    AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
    params.init(new ECGenParameterSpec("secp256r1"));
    ECParameterSpec ecSpec = params.getParameterSpec(ECParameterSpec.class);
    ECPublicKey epk = (ECPublicKey) publicKey;
    // The coordinates are written at a fixed 32-byte width, giving 1 + 32 + 32 = 65 bytes.
    byte[] x = toFixed32(epk.getW().getAffineX());
    byte[] y = toFixed32(epk.getW().getAffineY());
    byte[] out = new byte[65];
    out[0] = 0x04;
    System.arraycopy(x, 0, out, 1, 32);
    System.arraycopy(y, 0, out, 33, 32);
    return out;
  }

  /**
   * toByteArray may return 33 bytes with a leading sign byte, in which case the last 32 are kept,
   * or fewer than 32, in which case zeros pad the left; for example, a 31-byte value lands at
   * offset 1.
   */
  private static byte[] toFixed32(BigInteger v) {
    byte[] raw = v.toByteArray();
    byte[] out = new byte[32];
    if (raw.length >= 32) {
      System.arraycopy(raw, raw.length - 32, out, 0, 32);
    } else {
      System.arraycopy(raw, 0, out, 32 - raw.length, raw.length);
    }
    return out;
  }

  /**
   * Builds a big-endian value from eight bytes; masking with 0xFF stops sign extension of negative
   * bytes.
   */
  private static long readU64Be(byte[] buf, int offset) {
    long v = 0;
    for (int i = 0; i < 8; i++) {
      v = (v << 8) | (buf[offset + i] & 0xFFL);
    }
    return v;
  }

  /**
   * Returns 64 lowercase hex characters, two per digest byte.
   */
  static String sha256Hex(byte[] data) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    byte[] hash = digest.digest(data);
    StringBuilder sb = new StringBuilder(hash.length * 2);
    for (byte b : hash) sb.append(String.format("%02x", b));
    return sb.toString();
  }
}
