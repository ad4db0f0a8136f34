/*
 * Recognizes every cell of a cols×rows grid inside a selection by sampling each cell's pixels into
 * a packed RGBA buffer, classifying the cells in batches with the CNN backend, and appending
 * per-cell records to a store. run loads or creates a checkpoint so a resumed run starts at its
 * saved cell count, then loops batch by batch; while one batch is classified, the next can be
 * sampled on a background Prefetch. Sampling picks row-band or per-cell decoding, serial or on a
 * thread pool, from the performance profile. When every cell is done the checkpoint is marked
 * completed, the records are grouped and the grouping is written as a JSON snapshot. The volatile
 * cancelled flag is polled by the loop and the serial per-cell sampler, and run closes the decoder
 * pool on every exit path.
 */
package com.elteren.patternimport;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 单批推理：采样 → 预处理 → backend.classifyBatch。
 * 支持 JPEG 行带复用、并发采样、双缓冲预取、checkpoint、逐批持久化。
 */
class PatternImportRecognitionPipeline {

    private static final String TAG = "PatternImport";
    /**
     * Fixed byte size of one preprocessed cell; every batch buffer is sized as cell count times
     * this, and cell n of a batch starts at n times this offset.
     */
    private static final int CELL_RGBA_BYTES = 25600;

    private final PatternImportCnnBackend backend;
    private final PatternImportCellSampler sampler;
    private final PatternImportRowBandSampler rowBandSampler;
    private final PatternImportRegionDecoderPool decoderPool;
    private final PatternImportWorkDirectory workDirectory;
    private final PatternImportRecognitionPerformance.Profile profile;
    /**
     * Volatile because cancel is called from another thread while run and sampling workers poll
     * it.
     */
    private volatile boolean cancelled;

    PatternImportRecognitionPipeline(
            PatternImportCnnBackend backend,
            PatternImportRegionDecoder decoder,
            PatternImportWorkDirectory workDirectory,
            PatternImportRecognitionPerformance.Profile profile,
            File sourceFile,
            int imageWidth,
            int imageHeight
    ) throws Exception {
        this.backend = backend;
        this.sampler = new PatternImportCellSampler(decoder);
        this.rowBandSampler = new PatternImportRowBandSampler(decoder);
        // The pool is sized to maxConcurrentSamples so parallel samplers can decode regions
        // without sharing one decoder.
        this.decoderPool = new PatternImportRegionDecoderPool(
                sourceFile,
                imageWidth,
                imageHeight,
                profile.maxConcurrentSamples
        );
        this.workDirectory = workDirectory;
        this.profile = profile;
    }

    void cancel() {
        cancelled = true;
    }

    PatternImportGroupingResult run(
            int cols,
            int rows,
            RectF selection,
            double confidenceFloor,
            PatternImportRecognitionProgressListener progressListener
    ) throws Exception {
        int totalCells = cols * rows;
        PatternImportRecognitionCheckpoint checkpoint;
        PatternImportCellRecordStore recordStore;
        // Setup runs in its own try because the main finally would touch a record store that does
        // not exist yet; on failure only the decoder pool is closed here before rethrowing.
        try {
            backend.ensureReady();
            checkpoint =
                    loadOrCreateCheckpoint(cols, rows, selection, confidenceFloor, totalCells);
            // Reported after the running checkpoint is saved; 4 is the last prep step.
            progressListener.onPrepStep(4);
            recordStore = new PatternImportCellRecordStore(workDirectory);
        } catch (Exception e) {
            decoderPool.close();
            throw e;
        }
        AtomicReference<Prefetch> prefetchRef = new AtomicReference<>();
        try {
            // A loaded checkpoint resumes from its saved cell count and batch index instead of
            // restarting at the first cell.
            int cellsDone = checkpoint.processedCells;
            int batchIndex = checkpoint.lastBatchIndex;
            int batchSize = profile.batchSize;
            float floor = (float) confidenceFloor;
            int inputSize = backend.manifest().inputSize;
            logRecognitionStart(cols, rows, selection, floor);
            while (cellsDone < totalCells) {
                throwIfCancelled();
                // The last batch is clipped: with 100 cells, batch size 32 and 96 done, batchEnd
                // is 100 and only 4 cells are classified.
                int batchEnd = Math.min(cellsDone + batchSize, totalCells);
                // Taking the prefetch out of the reference means the finally block only waits on a
                // prefetch that was never consumed.
                Prefetch prefetch = prefetchRef.getAndSet(null);
                byte[] rgba = resolveBatchRgba(
                        prefetch, cols, rows, selection, cellsDone, batchEnd, inputSize
                );
                throwIfCancelled();
                // The next batch starts sampling before this one is classified, so decoding
                // overlaps classifyBatch; makePrefetch yields null when pipelining is off, and the
                // next pass then samples inline.
                if (batchEnd < totalCells) {
                    int nextStart = batchEnd;
                    int nextEnd = Math.min(nextStart + batchSize, totalCells);
                    prefetchRef.set(makePrefetch(cols, rows, selection, nextStart, nextEnd, inputSize));
                }
                int batchCount = batchEnd - cellsDone;
                List<List<PatternImportCnnPrediction>> batchPredictions =
                        backend.classifyBatch(rgba, batchCount, PatternImportCnnConstants.TOP_K);
                // Records are appended before the checkpoint advances, so a saved processedCells
                // never counts cells whose records were not written.
                appendBatchRecords(
                        recordStore, cellsDone, cols, batchCount, batchPredictions, rgba, floor
                );
                logBatchDiagnostics(
                        batchIndex, cellsDone, batchCount, batchPredictions, floor
                );
                batchIndex++;
                cellsDone = batchEnd;
                checkpoint.processedCells = cellsDone;
                checkpoint.lastBatchIndex = batchIndex;
                // Saved only every few batches, so a resumed run redoes the batches after the last
                // save.
                saveCheckpointIfNeeded(checkpoint, batchIndex, false);
                progressListener.onProgress(new PatternImportRecognitionProgress(
                        cellsDone,
                        totalCells,
                        "识别中 " + cellsDone + "/" + totalCells
                ));
            }
            // Completion is saved unconditionally, outside the save interval.
            checkpoint.status = "completed";
            PatternImportRecognitionCheckpointIO.save(workDirectory, checkpoint);
            PatternImportGroupingResult grouping =
                    PatternImportRecognitionGrouping.summarize(recordStore.loadAll());
            saveGroupingSnapshot(grouping);
            logRecognitionSummary(grouping);
            return grouping;
        } finally {
            // Any in-flight prefetch is waited for before closing, so its worker is no longer
            // decoding when the pool is closed.
            Prefetch pending = prefetchRef.getAndSet(null);
            if (pending != null) {
                pending.awaitQuietly();
            }
            recordStore.close();
            decoderPool.close();
        }
    }

    private void logRecognitionStart(int cols, int rows, RectF selection, float confidenceFloor) {
        PatternImportModelManifest manifest = backend.manifest();
        Log.d(TAG, String.format(Locale.US,
                "[CNN] start cols=%d rows=%d total=%d threshold=%.3f input=%d backend=%s model=%s "
                        + "cnnSampleSize=%d resizeFilter=%s selection=(%.1f,%.1f %.1fx%.1f)",
                cols,
                rows,
                cols * rows,
                confidenceFloor,
                manifest.inputSize,
                manifest.backend,
                manifest.modelFile,
                1,
                "bilinear",
                selection.left,
                selection.top,
                selection.width(),
                selection.height()
        ));
    }

    /**
     * Logs one line per batch; the range is inclusive, so offset 96 with 4 cells prints 96-99.
     */
    private void logBatchDiagnostics(
            int batchIndex,
            int cellOffset,
            int batchCount,
            List<List<PatternImportCnnPrediction>> batchPredictions,
            float confidenceFloor
    ) {
        PredictionBatchStats stats = batchPredictionStats(batchPredictions, confidenceFloor);
        Log.d(TAG, String.format(Locale.US,
                "[CNN] batch=%d range=%d-%d count=%d belowThreshold=%d emptyTop1=%d "
                        + "min=%.4f max=%.4f avg=%.4f samples=%s",
                batchIndex,
                cellOffset,
                cellOffset + batchCount - 1,
                batchCount,
                stats.belowFloor,
                stats.emptyTop1,
                stats.minProb,
                stats.maxProb,
                stats.avgProb,
                stats.samples
        ));
    }

    private void logRecognitionSummary(PatternImportGroupingResult grouping) {
        StringBuilder topGroups = new StringBuilder();
        // At most eight groups are listed, in the order the grouping returned them, as code:count.
        int shown = Math.min(8, grouping.colorGroups.size());
        for (int i = 0; i < shown; i++) {
            PatternImportColorGroupSummary group = grouping.colorGroups.get(i);
            if (i > 0) {
                topGroups.append(",");
            }
            topGroups.append(group.code).append(":").append(group.cellCount);
        }
        Log.d(TAG, String.format(Locale.US,
                "[CNN] summary groups=%d pending=%d transparent=%d topGroups=%s",
                grouping.colorGroups.size(),
                grouping.recycleBinCount,
                grouping.transparentCount,
                topGroups
        ));
    }

    /**
     * Statistics use only each cell's top-1 prediction; cells with an empty prediction list are
     * skipped for the numbers but still appear among the samples.
     */
    private PredictionBatchStats batchPredictionStats(
            List<List<PatternImportCnnPrediction>> batchPredictions,
            float confidenceFloor
    ) {
        PredictionBatchStats stats = new PredictionBatchStats();
        // Starting at positive infinity lets the first top-1 probability become the minimum.
        stats.minProb = Float.POSITIVE_INFINITY;
        StringBuilder samples = new StringBuilder();
        for (int i = 0; i < batchPredictions.size(); i++) {
            List<PatternImportCnnPrediction> predictions = batchPredictions.get(i);
            PatternImportCnnPrediction top = predictions.isEmpty() ? null : predictions.get(0);
            if (top != null) {
                updateBatchStats(stats, top, confidenceFloor);
            }
            // Only the first three cells of the batch are written out in full.
            if (i < 3) {
                appendSample(samples, i, predictions);
            }
        }
        // With no top-1 seen, the infinite minimum is replaced by 0 so the log prints a number.
        if (stats.seen == 0) {
            stats.minProb = 0.f;
        }
        stats.avgProb = stats.seen == 0 ? 0.f : stats.sumProb / stats.seen;
        stats.samples = samples.toString();
        return stats;
    }

    private void updateBatchStats(
            PredictionBatchStats stats,
            PatternImportCnnPrediction top,
            float confidenceFloor
    ) {
        stats.seen++;
        stats.sumProb += top.prob;
        stats.minProb = Math.min(stats.minProb, top.prob);
        stats.maxProb = Math.max(stats.maxProb, top.prob);
        // The floor is exclusive: a probability exactly at the floor does not count as below it.
        if (top.prob < confidenceFloor) {
            stats.belowFloor++;
        }
        if (PatternImportClassLabels.isEmptyClassId(top.classId)) {
            stats.emptyTop1++;
        }
    }

    /**
     * Appends entries like "0:a=0.9000|b=0.0500", joining cells with ";" and each cell's
     * predictions with "|".
     */
    private void appendSample(
            StringBuilder samples,
            int index,
            List<PatternImportCnnPrediction> predictions
    ) {
        if (samples.length() > 0) {
            samples.append(";");
        }
        samples.append(index).append(":");
        for (int p = 0; p < predictions.size(); p++) {
            PatternImportCnnPrediction prediction = predictions.get(p);
            if (p > 0) {
                samples.append("|");
            }
            samples.append(prediction.classId).append("=");
            samples.append(String.format(Locale.US, "%.4f", prediction.prob));
        }
    }

    /**
     * Mutable accumulator for one batch; maxProb relies on its default 0, and minProb is set by
     * the caller.
     */
    private static class PredictionBatchStats {
        int seen;
        int belowFloor;
        int emptyTop1;
        float minProb;
        float maxProb;
        float sumProb;
        float avgProb;
        String samples = "";
    }

    private PatternImportRecognitionCheckpoint loadOrCreateCheckpoint(
            int cols,
            int rows,
            RectF selection,
            double confidenceFloor,
            int totalCells
    ) throws Exception {
        // A checkpoint that fails to load is treated the same as no checkpoint, and a new one is
        // created.
        PatternImportRecognitionCheckpoint checkpoint = null;
        try {
            checkpoint = PatternImportRecognitionCheckpointIO.load(workDirectory);
        } catch (Exception ignored) {
        }
        if (checkpoint == null) {
            checkpoint = PatternImportRecognitionCheckpoint.create(
                    cols, rows, selection, confidenceFloor, totalCells
            );
        }
        // The status is set to running and saved at once, before any batch is processed.
        checkpoint.status = "running";
        PatternImportRecognitionCheckpointIO.save(workDirectory, checkpoint);
        return checkpoint;
    }

    private void throwIfCancelled() throws PatternImportRecognitionException {
        if (cancelled) {
            throw new PatternImportRecognitionException("cancelled");
        }
    }

    private void saveCheckpointIfNeeded(
            PatternImportRecognitionCheckpoint checkpoint,
            int batchIndex,
            boolean force
    ) throws Exception {
        // The interval is clamped to at least 1 so the modulo never divides by zero.
        int interval = Math.max(1, profile.checkpointEveryNBatches);
        // batchIndex is already incremented, so with an interval of 5 and a fresh start the saves
        // follow batches 5, 10, 15 and so on.
        if (!force && (batchIndex % interval) != 0) {
            return;
        }
        PatternImportRecognitionCheckpointIO.save(workDirectory, checkpoint);
    }

    /**
     * Pairs each prediction list with its grid position and appends the built records for the
     * whole batch; the batch's RGBA buffer is passed along with them.
     */
    private void appendBatchRecords(
            PatternImportCellRecordStore recordStore,
            int batchStart,
            int cols,
            int batchCount,
            List<List<PatternImportCnnPrediction>> batchPredictions,
            byte[] rgba,
            float confidenceFloor
    ) throws Exception {
        List<PatternImportCnnCellResult> cellResults = new ArrayList<>(batchCount);
        for (int i = 0; i < batchCount; i++) {
            int cellIndex = batchStart + i;
            // Cells are numbered row-major: with 10 columns, cell 23 is row 2, column 3.
            int col = cellIndex % cols;
            int row = cellIndex / cols;
            cellResults.add(new PatternImportCnnCellResult(row, col, batchPredictions.get(i)));
        }
        recordStore.append(
                PatternImportRecognitionGrouping.buildRecords(cellResults, rgba, confidenceFloor)
        );
    }

    private byte[] resolveBatchRgba(
            Prefetch prefetch,
            int cols,
            int rows,
            RectF selection,
            int startCell,
            int endCellExclusive,
            int inputSize
    ) throws Exception {
        if (prefetch != null) {
            // Blocks until the background sample is done and rethrows any exception it hit.
            return prefetch.await();
        }
        return sampleBatchRgba(cols, rows, selection, startCell, endCellExclusive, inputSize);
    }

    private Prefetch makePrefetch(
            int cols,
            int rows,
            RectF selection,
            int startCell,
            int endCellExclusive,
            int inputSize
    ) {
        // A depth of 1 or less disables prefetching entirely.
        if (profile.inferencePipelineDepth <= 1) {
            return null;
        }
        return new Prefetch(() ->
                sampleBatchRgba(cols, rows, selection, startCell, endCellExclusive, inputSize));
    }

    private byte[] sampleBatchRgba(
            int cols,
            int rows,
            RectF selection,
            int startCell,
            int endCellExclusive,
            int inputSize
    ) throws Exception {
        // Row-band mode is chosen by the JPEG session reuse setting; either mode goes serial when
        // at most one concurrent sample is allowed.
        if (usesRowBandSampling()) {
            if (profile.maxConcurrentSamples <= 1) {
                return sampleBatchRgbaByRowBandSerial(
                        cols, rows, selection, startCell, endCellExclusive, inputSize);
            }
            return sampleBatchRgbaByRowBandParallel(
                    cols, rows, selection, startCell, endCellExclusive, inputSize);
        }
        if (profile.maxConcurrentSamples <= 1) {
            return sampleBatchRgbaSerial(cols, rows, selection, startCell, endCellExclusive, inputSize);
        }
        return sampleBatchRgbaParallel(cols, rows, selection, startCell, endCellExclusive, inputSize);
    }

    private boolean usesRowBandSampling() {
        return profile.jpegSessionReuse == PatternImportRecognitionPerformance.JpegSessionReuse.PER_ROW;
    }

    private byte[] sampleBatchRgbaByRowBandSerial(
            int cols,
            int rows,
            RectF selection,
            int startCell,
            int endCellExclusive,
            int inputSize
    ) {
        int bytesPerCell = CELL_RGBA_BYTES;
        int batchCount = endCellExclusive - startCell;
        byte[] rgba = new byte[batchCount * bytesPerCell];
        // The serial row-band path uses only decoder 0 and one sampler over the whole range,
        // writing from offset 0.
        PatternImportRegionDecoder decoder = decoderPool.decoderFor(0);
        PatternImportRowBandSampler rowBandSampler = new PatternImportRowBandSampler(decoder);
        rowBandSampler.sampleRange(selection, cols, rows, startCell, endCellExclusive, inputSize, rgba, 0);
        return rgba;
    }

    private byte[] sampleBatchRgbaByRowBandParallel(
            int cols,
            int rows,
            RectF selection,
            int startCell,
            int endCellExclusive,
            int inputSize
    ) throws InterruptedException {
        int bytesPerCell = CELL_RGBA_BYTES;
        int batchCount = endCellExclusive - startCell;
        byte[] rgba = new byte[batchCount * bytesPerCell];
        // One task per row chunk; chunks cover disjoint byte ranges of the output, so tasks write
        // without locking.
        List<int[]> chunks = splitRowChunks(cols, startCell, endCellExclusive);
        CountDownLatch latch = new CountDownLatch(chunks.size());
        AtomicReference<Exception> failure = new AtomicReference<>();
        // A fresh pool is created per batch and shut down after its tasks finish.
        ExecutorService executor = Executors.newFixedThreadPool(profile.maxConcurrentSamples);
        try {
            for (int i = 0; i < chunks.size(); i++) {
                int[] chunk = chunks.get(i);
                // The chunk index doubles as the decoder index.
                int decoderIndex = i;
                executor.execute(() -> {
                    try {
                        PatternImportRegionDecoder decoder = decoderPool.decoderFor(decoderIndex);
                        PatternImportRowBandSampler rowBandSampler = new PatternImportRowBandSampler(decoder);
                        int chunkStart = chunk[0];
                        int chunkEnd = chunk[1];
                        int byteOffset = chunk[2];
                        int chunkCount = chunkEnd - chunkStart;
                        byte[] chunkRgba = new byte[chunkCount * bytesPerCell];
                        rowBandSampler.sampleRange(
                                selection, cols, rows, chunkStart, chunkEnd, inputSize, chunkRgba, 0);
                        System.arraycopy(
                                chunkRgba, 0, rgba, byteOffset, chunkRgba.length);
                    } catch (Exception e) {
                        // Only the first failure is kept; later ones are dropped.
                        failure.compareAndSet(null, e);
                    } finally {
                        // Counting down in finally lets await return even when a task throws.
                        latch.countDown();
                    }
                });
            }
            latch.await();
        } finally {
            executor.shutdown();
        }
        if (failure.get() != null) {
            // Rethrown only after every task has finished, wrapped as an unchecked exception.
            throw new RuntimeException(failure.get());
        }
        return rgba;
    }

    /** 按行切块，每块为 {起始格, 结束格(不含), 输出字节偏移}。 */
    private List<int[]> splitRowChunks(int cols, int startCell, int endCellExclusive) {
        List<int[]> chunks = new ArrayList<>();
        int cellIndex = startCell;
        int byteOffset = 0;
        while (cellIndex < endCellExclusive) {
            int row = cellIndex / cols;
            // Chunks end at row boundaries: with 10 columns, cells 7 to 25 give {7,10,0},
            // {10,20,76800} and {20,25,332800}.
            int rowEnd = (row + 1) * cols;
            int chunkEnd = Math.min(endCellExclusive, rowEnd);
            chunks.add(new int[]{cellIndex, chunkEnd, byteOffset});
            byteOffset += (chunkEnd - cellIndex) * CELL_RGBA_BYTES;
            cellIndex = chunkEnd;
        }
        return chunks;
    }

    private byte[] sampleBatchRgbaSerial(
            int cols,
            int rows,
            RectF selection,
            int startCell,
            int endCellExclusive,
            int inputSize
    ) {
        int bytesPerCell = CELL_RGBA_BYTES;
        int batchCount = endCellExclusive - startCell;
        byte[] rgba = new byte[batchCount * bytesPerCell];
        PatternImportRegionDecoder decoder = decoderPool.decoderFor(0);
        PatternImportCellSampler sampler = new PatternImportCellSampler(decoder);
        int writePos = 0;
        for (int cellIndex = startCell; cellIndex < endCellExclusive; cellIndex++) {
            // On cancel the remaining cells stay zero-filled. The run loop checks cancellation
            // again before the batch is classified.
            if (cancelled) {
                break;
            }
            // writeCellToRgba returns the position just past the cell it wrote.
            writePos = writeCellToRgba(
                    sampler, cellIndex, cols, rows, selection, inputSize, rgba, writePos
            );
        }
        return rgba;
    }

    private byte[] sampleBatchRgbaParallel(
            int cols,
            int rows,
            RectF selection,
            int startCell,
            int endCellExclusive,
            int inputSize
    ) throws InterruptedException {
        // Each cell gets its own task and its own slot in cellBytes, so no two tasks write the
        // same slot.
        int batchCount = endCellExclusive - startCell;
        byte[][] cellBytes = new byte[batchCount][];
        CountDownLatch latch = new CountDownLatch(batchCount);
        AtomicReference<Exception> failure = new AtomicReference<>();
        ExecutorService executor = Executors.newFixedThreadPool(profile.maxConcurrentSamples);
        try {
            for (int localIndex = 0; localIndex < batchCount; localIndex++) {
                int cellIndex = startCell + localIndex;
                int slot = localIndex;
                executor.execute(() -> {
                    try {
                        // Tasks are spread across the pool's decoders by slot modulo the
                        // concurrency limit.
                        int decoderIndex = slot % profile.maxConcurrentSamples;
                        PatternImportRegionDecoder decoder = decoderPool.decoderFor(decoderIndex);
                        PatternImportCellSampler sampler = new PatternImportCellSampler(decoder);
                        byte[] cell = new byte[CELL_RGBA_BYTES];
                        writeCellToRgba(sampler, cellIndex, cols, rows, selection, inputSize, cell, 0);
                        cellBytes[slot] = cell;
                    } catch (Exception e) {
                        failure.compareAndSet(null, e);
                    } finally {
                        latch.countDown();
                    }
                });
            }
            // Waiting on the latch also makes the slot writes visible to this thread before they
            // are copied.
            latch.await();
        } finally {
            executor.shutdown();
        }
        if (failure.get() != null) {
            throw new RuntimeException(failure.get());
        }
        byte[] rgba = new byte[batchCount * CELL_RGBA_BYTES];
        int writePos = 0;
        for (byte[] cell : cellBytes) {
            // A slot left empty becomes zeros, keeping later cells at their expected offsets.
            if (cell == null) {
                cell = new byte[CELL_RGBA_BYTES];
            }
            System.arraycopy(cell, 0, rgba, writePos, cell.length);
            writePos += cell.length;
        }
        return rgba;
    }

    private int writeCellToRgba(
            PatternImportCellSampler sampler,
            int cellIndex,
            int cols,
            int rows,
            RectF selection,
            int inputSize,
            byte[] rgba,
            int writePos
    ) {
        int col = cellIndex % cols;
        int row = cellIndex / cols;
        Bitmap cellBitmap = sampler.sampleCell(
                selection, col, row, cols, rows, inputSize
        );
        // A null bitmap aborts the batch, with no retry at a coarser sample size.
        if (cellBitmap == null) {
            throw new IllegalStateException(
                    "CNN cell decode returned null col=" + col + " row=" + row
                            + " cnnSampleSize=" + 1 + " (no subsample retry)"
            );
        }
        byte[] cellRgba = PatternImportCnnPreprocess.rgbaBytes(cellBitmap, inputSize);
        // The bitmap is recycled as soon as its bytes are extracted, so only one cell bitmap per
        // thread is alive at a time.
        cellBitmap.recycle();
        System.arraycopy(cellRgba, 0, rgba, writePos, cellRgba.length);
        return writePos + cellRgba.length;
    }

    private void saveGroupingSnapshot(PatternImportGroupingResult grouping) throws Exception {
        workDirectory.ensureSessionReady();
        // The snapshot goes into the session directory and replaces any earlier file rather than
        // appending to it.
        File groupsFile = workDirectory.sessionFile("recognition_groups.json");
        if (groupsFile == null) {
            throw new PatternImportRecognitionException("checkpoint_unavailable");
        }
        PatternImportWorkDirectory.ensureParentDir(groupsFile);
        try (FileOutputStream output = new FileOutputStream(groupsFile, false)) {
            output.write(PatternImportRecognitionGrouping.toJson(grouping).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Sampling work that may throw checked exceptions, run by Prefetch on its own thread.
     */
    private interface SampleWork {
        byte[] run() throws Exception;
    }

    /**
     * Runs one sampling job on a dedicated thread as soon as it is built; the result or failure is
     * published before the latch opens.
     */
    private static class Prefetch {
        private final ExecutorService executor = Executors.newSingleThreadExecutor();
        private final AtomicReference<byte[]> result = new AtomicReference<>();
        private final AtomicReference<Exception> failure = new AtomicReference<>();
        private final java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);

        Prefetch(SampleWork work) {
            executor.execute(() -> {
                try {
                    result.set(work.run());
                } catch (Exception e) {
                    failure.set(e);
                } finally {
                    latch.countDown();
                    // The executor is shut down from inside its only task, so its thread ends once
                    // the job is done.
                    executor.shutdown();
                }
            });
        }

        byte[] await() throws Exception {
            latch.await();
            if (failure.get() != null) {
                throw failure.get();
            }
            // A job that returned null yields an empty array instead of null.
            return result.get() != null ? result.get() : new byte[0];
        }

        /**
         * Waits until the job finishes even through interrupts, then restores the interrupt flag,
         * so cleanup never proceeds while the worker still runs.
         */
        private void awaitQuietly() {
            boolean interrupted = false;
            while (latch.getCount() > 0) {
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
