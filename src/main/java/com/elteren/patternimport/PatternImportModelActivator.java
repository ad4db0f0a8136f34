/*
 * Turns a model manifest into a ready TFLite backend: download the encrypted model, create a
 * client key, call the activation API, reject an expired reply, decrypt the weights, then build
 * the backend. The version and hash prefix of the last success live in static fields, and every
 * read or write of them happens under one shared lock. A repeat call with the same manifest
 * returns the already open backend. When that backend is gone or not operational, the cache is
 * cleared and the full activation runs again.
 */
package com.elteren.patternimport;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

/**
 * Guards the activation flow:
 *  - At most one activation in flight at a time (synchronized).
 *  - Re-activation of the same manifest is idempotent and short-circuits
 *    when a prior backend with the same hash prefix is still open.
 *  - Shared across OSS download + activate API + decrypt + backend init.
 */
final class PatternImportModelActivator {
  private static final String TAG = "PatternImport";
  private static final Object LOCK = new Object();
  /**
   * Static, so the cache is shared by all instances; set only after a backend is created, and
   * reset by clearActivationLocked.
   */
  private static String activatedVersion;
  private static String activatedHashPrefix;

  private final Context context;
  private final PatternImportModelArtifactLoader artifactLoader;
  private final PatternImportModelCrypto crypto;

  PatternImportModelActivator(Context context) {
    this.context = context;
    this.artifactLoader = new PatternImportModelArtifactLoader(context);
    this.crypto = new PatternImportModelCrypto();
  }

  PatternImportRemoteTfliteBackend ensureActivated(PatternImportBeadClassifierManifest manifest)
      throws Exception {
    synchronized (LOCK) {
      String hashPrefix = manifest.hashPrefix();
      // A cache hit needs both the version and the hash prefix to match; a changed hash under the
      // same version forces a fresh activation.
      if (
        activatedVersion != null &&
        activatedVersion.equals(manifest.version) &&
        hashPrefix.equals(activatedHashPrefix)
      ) {
        PatternImportRemoteTfliteBackend peek = PatternImportRemoteTfliteBackend.peekActive();
        if (peek != null && peek.isOperational()) {
          Log.i(TAG, "[CNN-OTA] reuse activated version=" + activatedVersion);
          return peek;
        }
        Log.w(
          TAG,
          "[CNN-OTA] activation cache stale version=" +
            manifest.version +
            " hash=" +
            hashPrefix +
            ", re-activating"
        );
        // Closes whatever backend is still registered before activating again, so two backends are
        // never open for one manifest.
        clearActivationLocked();
      }
      return activateLocked(manifest);
    }
  }

  private PatternImportRemoteTfliteBackend activateLocked(PatternImportBeadClassifierManifest manifest)
      throws Exception {
    // Clearing first means a failure further down leaves no cached version pointing at a closed
    // backend.
    clearActivationLocked();
    byte[] encrypted = artifactLoader.loadEncryptedAndroid(manifest);
    // The key pair must be made before the API call, because the same crypto instance later needs
    // its private half to unwrap the reply.
    byte[] clientPublicKey = crypto.prepareClientPublicKey();
    PatternImportModelActivateApi.ActivateResponse response =
      PatternImportModelActivateApi.activate(manifest.version, clientPublicKey);
    // Quick check on the server's expiry without clock-skew tolerance; an expiry of 0 skips it,
    // and the crypto layer checks the expiry inside the envelope again.
    if (
      response.expiresAtMs > 0 &&
      response.expiresAtMs < System.currentTimeMillis()
    ) {
      throw new IllegalStateException(
        "activation envelope already expired at " + response.expiresAtMs
      );
    }
    byte[] serverPublicKey = Base64.decode(response.serverPublicKeyB64, Base64.DEFAULT);
    byte[] wrapped = Base64.decode(response.wrappedB64, Base64.DEFAULT);
    byte[] iv = Base64.decode(response.ivB64, Base64.DEFAULT);
    byte[] decryptedTflite = crypto.decryptActivatedWeights(
      serverPublicKey,
      wrapped,
      iv,
      encrypted
    );
    PatternImportRemoteTfliteBackend backend =
      PatternImportRemoteTfliteBackend.create(context, decryptedTflite, manifest);
    // The cache is written only after create returns, so an exception anywhere above leaves the
    // activation cleared.
    activatedVersion = response.version;
    activatedHashPrefix = manifest.hashPrefix();
    Log.i(
      TAG,
      "[CNN-OTA] activated version=" + activatedVersion + " hash=" + activatedHashPrefix
    );
    return backend;
  }

  /** Closes the active backend and forgets the cached activation. */
  static void clearActivation() {
    synchronized (LOCK) {
      clearActivationLocked();
    }
  }

  /**
   * The caller must hold LOCK; this closes the active backend and resets both cache fields
   * together.
   */
  private static void clearActivationLocked() {
    PatternImportRemoteTfliteBackend.closeActive();
    activatedVersion = null;
    activatedHashPrefix = null;
  }
}
