/*
 * Turns viewport requests into batches of tile decodes and hands the results back on the main
 * thread. load keeps only the latest request, and a single coordinator thread drains requests one
 * at a time. Each job decodes its prioritized tiles in batches across a fixed pool sized to the
 * navigator's decoder count. A generation counter, bumped by every load, cancelPending and
 * shutdown, marks older jobs stale; each stage checks it, so superseded work stops early and its
 * callbacks are dropped.
 */
package com.elteren.patternimport;

import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

final class PatternImportTileViewportLoader {
    interface Callback {
        void onTilesReady(List<PatternImportTileNavigator.TileSlice> slices, boolean complete);
    }

    private static final class PendingLoad {
        final RectF viewport;
        final Callback callback;
        final int generation;

        PendingLoad(RectF viewport, Callback callback, int generation) {
            // The viewport is copied so the caller can keep changing its own RectF.
            this.viewport = new RectF(viewport);
            this.callback = callback;
            this.generation = generation;
        }
    }

    private final PatternImportTileNavigator navigator;
    private final PatternImportTileIndex tileIndex;
    private final ExecutorService decodePool;
    private final ExecutorService coordinator;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AtomicInteger generation = new AtomicInteger(0);
    private final Object pendingLock = new Object();
    /**
     * pending and workerRunning are only read or written while holding pendingLock.
     */
    private PendingLoad pending;
    private boolean workerRunning;

    PatternImportTileViewportLoader(PatternImportTileNavigator navigator, PatternImportTileIndex tileIndex) {
        this.navigator = navigator;
        this.tileIndex = tileIndex;
        this.decodePool = Executors.newFixedThreadPool(PatternImportTileConstants.MAX_CONCURRENT_TILE_DECODES);
        this.coordinator = Executors.newSingleThreadExecutor();
    }

    void cancelPending() {
        generation.incrementAndGet();
        synchronized (pendingLock) {
            pending = null;
        }
    }

    void load(RectF imageViewport, Callback callback) {
        // Bumping the generation before publishing the request makes any job already decoding
        // treat itself as stale at its next check.
        int nextGeneration = generation.incrementAndGet();
        synchronized (pendingLock) {
            pending = new PendingLoad(imageViewport, callback, nextGeneration);
        }
        kickWorker();
    }

    void shutdown() {
        generation.incrementAndGet();
        synchronized (pendingLock) {
            pending = null;
            workerRunning = false;
        }
        // load must not be called after shutdown: kickWorker would find workerRunning false and
        // submit to a shut-down executor, which throws RejectedExecutionException.
        coordinator.shutdownNow();
        decodePool.shutdownNow();
    }

    private void kickWorker() {
        synchronized (pendingLock) {
            if (workerRunning) {
                return;
            }
            workerRunning = true;
        }
        coordinator.execute(this::drainPendingLoads);
    }

    private void drainPendingLoads() {
        for (;;) {
            PendingLoad job = takePendingLoad();
            if (job == null) {
                // A load can arrive after takePendingLoad returned null but before this block; its
                // kickWorker saw workerRunning still true and submitted nothing. The loop
                // therefore rechecks pending under the lock and carries on instead of exiting.
                synchronized (pendingLock) {
                    workerRunning = false;
                    if (pending == null) {
                        return;
                    }
                    workerRunning = true;
                }
                continue;
            }
            decodeViewport(job);
        }
    }

    private void decodeViewport(PendingLoad job) {
        List<int[]> tilesToLoad = PatternImportTileViewportPlanner.prioritize(
                job.viewport,
                tileIndex,
                PatternImportTileConstants.MAX_TILES_PER_VIEWPORT);
        // An empty plan or an already superseded job returns without invoking the callback at all.
        if (tilesToLoad.isEmpty() || generation.get() != job.generation) {
            return;
        }
        List<PatternImportTileNavigator.TileSlice> ready = Collections.synchronizedList(
                new java.util.ArrayList<>());
        int failCount = 0;
        int batchSize = PatternImportTileConstants.MAX_CONCURRENT_TILE_DECODES;
        // Tiles are decoded four at a time. After each batch the callback gets a copy of every
        // slice ready so far with complete false, so the lists grow cumulatively, and the last
        // call repeats the full list with complete true.
        for (int batchStart = 0; batchStart < tilesToLoad.size(); batchStart += batchSize) {
            if (generation.get() != job.generation) {
                return;
            }
            failCount += decodeBatch(tilesToLoad, batchStart, batchSize, job.generation, ready);
            if (generation.get() != job.generation) {
                return;
            }
            deliverPartial(job, new java.util.ArrayList<>(ready), false);
        }
        if (generation.get() != job.generation) {
            return;
        }
        PatternImportTileViewportLogger.info(String.format(
                java.util.Locale.US,
                "decode-done gen=%d requested=%d ok=%d failed=%d",
                job.generation,
                tilesToLoad.size(),
                ready.size(),
                failCount));
        deliverPartial(job, new java.util.ArrayList<>(ready), true);
    }

    private PendingLoad takePendingLoad() {
        synchronized (pendingLock) {
            PendingLoad job = pending;
            pending = null;
            return job;
        }
    }

    private void deliverPartial(
            PendingLoad job,
            List<PatternImportTileNavigator.TileSlice> ready,
            boolean complete
    ) {
        mainHandler.post(() -> {
            // Checked again on the main thread because a newer load may have started after this
            // post was queued.
            if (generation.get() != job.generation) {
                return;
            }
            job.callback.onTilesReady(ready, complete);
        });
    }

    private int decodeBatch(
            List<int[]> tilesToLoad,
            int batchStart,
            int batchSize,
            int jobGeneration,
            List<PatternImportTileNavigator.TileSlice> ready
    ) {
        int batchEnd = Math.min(batchStart + batchSize, tilesToLoad.size());
        List<Future<PatternImportTileNavigator.TileSlice>> futures = new java.util.ArrayList<>();
        for (int index = batchStart; index < batchEnd; index++) {
            if (generation.get() != jobGeneration) {
                break;
            }
            int[] coord = tilesToLoad.get(index);
            // batchStart is a multiple of batchSize, so the tiles in one batch get distinct slots
            // 0 to 3, one per navigator decoder.
            int decodeSlot = index % batchSize;
            futures.add(decodePool.submit(decodeTile(coord, jobGeneration, decodeSlot)));
        }
        return collectFutures(futures, jobGeneration, ready);
    }

    private Callable<PatternImportTileNavigator.TileSlice> decodeTile(
            int[] coord,
            int jobGeneration,
            int decodeSlot
    ) {
        return () -> {
            // Returning null for a stale job is not counted as a failure; collectFutures skips
            // null slices.
            if (generation.get() != jobGeneration) {
                return null;
            }
            try {
                return navigator.decodeTileSlice(coord[0], coord[1], decodeSlot);
            } catch (Exception error) {
                PatternImportTileViewportLogger.error(
                        "tile-decode",
                        "col=" + coord[0] + " row=" + coord[1] + " " + error.getMessage());
                // Rethrowing makes future.get throw ExecutionException, which collectFutures
                // counts as a failed tile.
                throw error;
            }
        };
    }

    private int collectFutures(
            List<Future<PatternImportTileNavigator.TileSlice>> futures,
            int jobGeneration,
            List<PatternImportTileNavigator.TileSlice> ready
    ) {
        int failCount = 0;
        for (Future<PatternImportTileNavigator.TileSlice> future : futures) {
            if (generation.get() != jobGeneration) {
                // Once the job is stale, the remaining futures are not read and their slices are
                // not added.
                break;
            }
            try {
                PatternImportTileNavigator.TileSlice slice = future.get();
                if (slice != null) {
                    ready.add(slice);
                }
            } catch (Exception error) {
                failCount++;
                PatternImportTileViewportLogger.error("tile-decode", error.getMessage());
            }
        }
        return failCount;
    }
}
