/*
 * Tests PatternImportModelActivator against ModelServer. With a manifest whose encrypted sha256
 * matches the download, activation returns a PatternImportRemoteTfliteBackend that classifies a
 * cell, and a second activation returns the same backend. An expired activation, a wrong sha256
 * and a model whose class count differs from the manifest each make activation throw and leave no
 * active backend. The server switches and the stored activation are reset after every test.
 */
package com.elteren.patternimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.privalix.stubs.ModelServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModelActivationTest {

    private PatternImportModelActivator activator;

    @Before
    public void startServer() throws Exception {
        ModelServer.start();
        activator = new PatternImportModelActivator(RuntimeEnvironment.getApplication());
    }

    @After
    public void reset() throws Exception {
        ModelServer.setExpired(false);
        ModelServer.setClassCountMismatch(false);
        PatternImportModelActivator.clearActivation();
    }

    /**
     * Only the encrypted-model sha256 varies between tests; the version and the other hash are
     * fixed.
     */
    private static PatternImportBeadClassifierManifest manifest(String encSha256) {
        return new PatternImportBeadClassifierManifest("1.0.0", "0123456789abcdef0123", encSha256, "");
    }

    /**
     * The null check on peekActive shows that a failed activation does not leave a backend in
     * place.
     */
    private void assertActivationFails(String encSha256, String message) {
        Exception error = assertThrows(Exception.class, () -> activator.ensureActivated(manifest(encSha256)));
        assertTrue(error.getMessage(), error.getMessage().contains(message));
        assertNull(PatternImportRemoteTfliteBackend.peekActive());
    }

    @Test
    public void activatesDecryptsAndClassifiesACellByItsColourThenReusesTheBackend() throws Exception {
        PatternImportRemoteTfliteBackend backend = activator.ensureActivated(manifest(ModelServer.encSha256()));
        // An 80x80 cell of 4-byte RGBA pixels, 80*80*4 = 25,600 bytes, all filled with one colour.
        byte[] cell = new byte[80 * 80 * 4];
        for (int i = 0; i < cell.length; i += 4) {
            // #E53935, the reference colour of class F5
            cell[i] = (byte) 0xE5;
            cell[i + 1] = 0x39;
            cell[i + 2] = 0x35;
            cell[i + 3] = (byte) 0xFF;
        }
        // get(0).get(0) takes the first result for the single cell in the batch.
        assertEquals("F5", backend.classifyBatch(cell, 1, 3).get(0).get(0).classId);
        // assertSame shows that a second activation with the same manifest reuses the active
        // backend instead of building a new one.
        assertSame(backend, activator.ensureActivated(manifest(ModelServer.encSha256())));
    }

    @Test
    public void refusesAnExpiredActivation() throws Exception {
        ModelServer.setExpired(true);
        assertActivationFails(ModelServer.encSha256(), "already expired");
    }

    @Test
    public void refusesADownloadWhoseSha256DiffersFromTheManifest() {
        // 32 repetitions of "00" give a 64-character hex string shaped like a sha256 but different
        // from the download's digest.
        assertActivationFails("00".repeat(32), "sha256 mismatch");
    }

    @Test
    public void refusesAModelWhoseClassCountDiffersFromTheManifest() throws Exception {
        ModelServer.setClassCountMismatch(true);
        // The message reports the model's 12 classes against the manifest's 13.
        assertActivationFails(ModelServer.encSha256(), "numClasses=12 manifest=13");
    }
}
