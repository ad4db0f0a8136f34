/*
 * Runs a TFLite classifier over a batch of fixed-size RGBA cells and keeps at most one
 * process-wide active backend in a static field. create closes any earlier backend, then the
 * constructor loads the manifest and labels, checks that the model's class count matches the
 * manifest, and warms the runner up. classifyBatch checks the buffer length and hands it to
 * classifyParallel, which gives each cell its own task in a fresh thread pool and waits on a
 * latch. runCell copies that cell's slice, classifies it and keeps the first error. collectResults
 * then returns the per-cell lists in cell order.
 */
package com.elteren.patternimport;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

/** 并行分块 + 线程池推理。 */
final class PatternImportRemoteTfliteBackend implements PatternImportCnnBackend {
    private static final String TAG = "PatternImport";
    /**
     * Byte length of one cell in the batched buffer; cell bi occupies bytes bi*CELL_RGBA_BYTES up
     * to (bi+1)*CELL_RGBA_BYTES.
     */
    private static final int CELL_RGBA_BYTES = 25600;

    /**
     * Instance installed by create; read by peekActive and getActive, and cleared by closeActive
     * or by close on that same instance.
     */
    private static PatternImportRemoteTfliteBackend active;

    private final PatternImportModelManifest manifest;
    private final PatternImportClassLabels labels;
    private final PatternImportTfliteRunner runner;
    /**
     * Thread count used both for the runner and for the pool built in each classifyParallel call.
     */
    private final int inferThreads;

    private PatternImportRemoteTfliteBackend(
            Context context,
            byte[] modelBytes,
            PatternImportBeadClassifierManifest registry) throws Exception {
        manifest = PatternImportModelManifest.load(context);
        labels = new PatternImportClassLabels(context);
        // Half the processor count, clamped to 2..4: 2 cores gives 2, 6 gives 3, 16 gives 4.
        inferThreads = Math.min(4, Math.max(2, Runtime.getRuntime().availableProcessors() / 2));
        runner = new PatternImportTfliteRunner(modelBytes, inferThreads);
        try {
            // A class-count mismatch is rejected before warmup, so a runner whose output does not
            // fit the manifest is never used.
            if (runner.numClasses() != manifest.numClasses) {
                throw new IllegalStateException(
                        "TFLite numClasses=" + runner.numClasses() + " manifest=" + manifest.numClasses);
            }
            runner.warmup(labels);
        } catch (Exception e) {
            // The half-built object is never returned, so its runner must be closed here or
            // nothing would close it.
            runner.close();
            throw e;
        }
        Log.i(TAG, "[CNN-OTA] backend ready version="
                + registry.version + " hash=" + registry.hashPrefix());
    }

    static PatternImportRemoteTfliteBackend create(
            Context context,
            byte[] modelBytes,
            PatternImportBeadClassifierManifest registry) throws Exception {
        // The previous backend is closed before the new one is built, so if the constructor
        // throws, active stays null.
        closeActive();
        active = new PatternImportRemoteTfliteBackend(context, modelBytes, registry);
        return active;
    }

    /**
     * Returns null when nothing is active, while getActive throws in that case.
     */
    static PatternImportRemoteTfliteBackend peekActive() {
        return active;
    }

    static PatternImportRemoteTfliteBackend getActive() {
        if (active == null) {
            throw new IllegalStateException("CNN backend not activated");
        }
        return active;
    }

    static void closeActive() {
        if (active != null) {
            active.close();
            active = null;
        }
    }

    boolean isOperational() {
        return runner != null && runner.isReady();
    }

    @Override
    public void ensureReady() {
        // 激活时已 warmup；分类路径不再二次 warmup。
    }

    @Override
    public PatternImportModelManifest manifest() {
        return manifest;
    }

    @Override
    public List<List<PatternImportCnnPrediction>> classifyBatch(
            byte[] batchedRgba,
            int cellCount,
            int topK) throws Exception {
        // The four-argument form always applies the inference prior.
        return classifyBatch(batchedRgba, cellCount, topK, true);
    }

    @Override
    public List<List<PatternImportCnnPrediction>> classifyBatch(
            byte[] batchedRgba,
            int cellCount,
            int topK,
            boolean applyInferencePrior) throws Exception {
        // The batch must be exactly cellCount cells of CELL_RGBA_BYTES each, so cellCount 3 needs
        // 76800 bytes. cellCount 0 with an empty array gives an empty result.
        if (batchedRgba.length != cellCount * CELL_RGBA_BYTES) {
            throw new PatternImportModelException("invalid_batch", "RGBA length mismatch");
        }
        return classifyParallel(batchedRgba, cellCount, topK, applyInferencePrior);
    }

    @Override
    public void close() {
        if (runner != null) {
            runner.close();
        }
        // Only clears the shared slot if it still points here, so closing a replaced instance
        // cannot drop a newer active backend.
        if (active == this) {
            active = null;
        }
    }

    private List<List<PatternImportCnnPrediction>> classifyParallel(
            byte[] batchedRgba,
            int cellCount,
            int topK,
            boolean applyInferencePrior) throws InterruptedException {
        @SuppressWarnings("unchecked")
        List<PatternImportCnnPrediction>[] results = new List[cellCount];
        // Every task counts down in a finally block, so await returns even when cells fail.
        CountDownLatch latch = new CountDownLatch(cellCount);
        AtomicReference<Exception> error = new AtomicReference<>();
        // A new pool for each batch; the finally block shuts it down even when await is
        // interrupted.
        ExecutorService pool = Executors.newFixedThreadPool(inferThreads);
        try {
            for (int bi = 0; bi < cellCount; bi++) {
                final int bix = bi;
                pool.execute(() ->
                        runCell(batchedRgba, CELL_RGBA_BYTES, bix, topK, applyInferencePrior, results, error, latch));
            }
            latch.await();
        } finally {
            pool.shutdown();
        }
        // Only the first failure is kept, and it is rethrown wrapped in a RuntimeException once
        // every cell has finished.
        if (error.get() != null) {
            throw new RuntimeException(error.get());
        }
        return collectResults(results, cellCount);
    }

    private void runCell(
            byte[] batchedRgba,
            int cellBytes,
            int bi,
            int topK,
            boolean applyInferencePrior,
            List<PatternImportCnnPrediction>[] results,
            AtomicReference<Exception> error,
            CountDownLatch latch) {
        try {
            int start = bi * cellBytes;
            int end = (bi + 1) * cellBytes;
            // Each task works on its own copy of the slice; for bi 2 that is bytes 51200 up to
            // 76800.
            byte[] rgba = Arrays.copyOfRange(batchedRgba, start, end);
            results[bi] = runner.classify(rgba, labels, topK, bi, applyInferencePrior);
        } catch (Exception e) {
            // compareAndSet keeps the earliest error and ignores later ones.
            error.compareAndSet(null, e);
        } finally {
            latch.countDown();
        }
    }

    private List<List<PatternImportCnnPrediction>> collectResults(
            List<PatternImportCnnPrediction>[] results,
            int cellCount) {
        List<List<PatternImportCnnPrediction>> out = new ArrayList<>(cellCount);
        for (int bi = 0; bi < cellCount; bi++) {
            // Any cell with null or empty predictions fails the batch. The output always has
            // cellCount non-empty lists in cell order.
            if (results[bi] == null || results[bi].isEmpty()) {
                throw new RuntimeException("CNN inference returned empty predictions for cell " + bi);
            }
            out.add(results[bi]);
        }
        return out;
    }
}
