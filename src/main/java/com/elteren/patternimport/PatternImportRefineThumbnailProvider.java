/*
 * Keeps cell thumbnails in a byte-bounded `LruCache` keyed by
 * `PatternImportRefineGridStore.cellKey(row, col)` and decodes missing ones from preview strip
 * files on a small fixed thread pool. `load` serves one cell to a `BitmapListener`.
 * `prefetchGroup` splits cells by row, decodes each row as one task, and reports the decoded keys
 * to a `RowBatchListener`, merging rows that finish close together into one callback. Shared
 * `inflightKeys` and `waiters`, guarded by the instance monitor, ensure each key has at most one
 * decode in flight; later `load` callers wait on it instead. Every listener call and every
 * eviction recycle runs on the main thread. A volatile `shutDown` flag is checked at each stage so
 * work started before `shutdown` stops and releases its bitmaps.
 */
package com.elteren.patternimport;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntConsumer;

/**
 * Shared LRU thumbnail cache with single-flight loads from preview strip files.
 */
final class PatternImportRefineThumbnailProvider {

    private static final String TAG = "PatternImportRefineThumb";

    /**
     * Both the pool size and the modulus for worker indices, so indices stay in 0..N-1 while the
     * counter is non-negative.
     */
    private static final int PARALLEL_ROW_WORKERS = PatternImportRefineThumbnailConstants.PARALLEL_ROW_WORKERS;

    /**
     * `shutdown` first waits this long for queued row tasks, then forces `shutdownNow` and waits
     * `SHUTDOWN_FORCE_AWAIT_SEC` more.
     */
    private static final long SHUTDOWN_AWAIT_SEC = 60L;

    private static final long SHUTDOWN_FORCE_AWAIT_SEC = 10L;

    /**
     * Receives null when a decode fails or the row yields no bitmap for the requested key.
     */
    interface BitmapListener {
        void onReady(@Nullable Bitmap bitmap);
    }

    interface RowBatchListener {
        void onRowBatchReady(@NonNull Set<String> cellKeys);
    }

    /** Called on main thread before {@link LruCache#evictAll()} clears thumbnails. */
    interface EvictionListener {
        void onCacheClearing();

        /** Called on main thread before a thumbnail bitmap is recycled during eviction. */
        void onThumbnailEvicted(@NonNull String cellKey);
    }

    @NonNull
    private final ExecutorService rowPool = Executors.newFixedThreadPool(PARALLEL_ROW_WORKERS);

    @NonNull
    private final AtomicInteger nextWorker = new AtomicInteger(0);

    @NonNull
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @NonNull
    private final PatternImportRefinePreviewStripDecoderPool stripPool;

    @NonNull
    private final PatternImportRefineContext context;

    @NonNull
    private final LruCache<String, Bitmap> cache;

    /**
     * Keys with a decode queued or running; read and written only under `synchronized (this)`.
     */
    private final Set<String> inflightKeys = new HashSet<>();

    /**
     * `load` callers that arrived while their key was already in flight; they are released by
     * `finish` or `dispatchWaiters`.
     */
    private final Map<String, List<BitmapListener>> waiters = new HashMap<>();

    /**
     * Batch-ready keys not yet delivered; guarded by its own monitor, separate from `this`.
     */
    private final Set<String> pendingNotifyKeys = new HashSet<>();

    /**
     * Replaced on every schedule, so only the most recently scheduled listener receives the merged
     * key set.
     */
    private RowBatchListener pendingNotifyListener;

    /**
     * A single instance, so `removeCallbacks` can cancel a flush already queued.
     */
    private final Runnable flushNotifyRunnable = this::flushPendingNotify;

    @Nullable
    private EvictionListener evictionListener;

    /**
     * Volatile so worker threads see `shutdown` without taking a lock.
     */
    private volatile boolean shutDown;

    PatternImportRefineThumbnailProvider(
            @NonNull Context appContext,
            @NonNull PatternImportRefineContext refineContext) throws Exception {
        context = refineContext;
        // Fails fast when the preview directory is absent or not a directory, naming the path in
        // the message.
        if (context.thumbnailPreviewDir == null || !context.thumbnailPreviewDir.isDirectory()) {
            throw new IllegalStateException(
                    "step=refine-thumbnail preview dir missing path="
                            + (context.thumbnailPreviewDir == null
                            ? "null" : context.thumbnailPreviewDir.getAbsolutePath()));
        }
        int maxBytes = PatternImportRefineThumbnailConstants.cacheMaxBytes(appContext);
        cache = new LruCache<String, Bitmap>(maxBytes) {
            @Override
            protected int sizeOf(@NonNull String key, @NonNull Bitmap value) {
                // Sized by bitmap bytes, with a floor of 1 so every entry counts against the
                // budget.
                return Math.max(value.getByteCount(), 1);
            }

            @Override
            protected void entryRemoved(
                    boolean evicted,
                    @NonNull String key,
                    @NonNull Bitmap oldValue,
                    Bitmap newValue) {
                // `LruCache` calls this for size evictions, explicit removal and replacement by a
                // newer `put`, so in every case the old bitmap goes to `evictEntry` for recycling.
                evictEntry(key, oldValue);
            }
        };
        // One decoder pool is shared by every row task through the samplers created in
        // `decodeRowSafely`.
        stripPool = new PatternImportRefinePreviewStripDecoderPool(
                context.thumbnailPreviewDir,
                context.cols,
                context.rows,
                context.thumbnailStripRows,
                3);
    }

    void setEvictionListener(@Nullable EvictionListener listener) {
        evictionListener = listener;
    }

    /**
     * Stops background decode, drops pending notifications, closes pooled strip decoders,
     * and evicts (recycling) cached bitmaps.
     */
    void shutdown() {
        // Repeat calls return early; the flag is set first so running tasks and posted callbacks
        // start bailing out.
        if (shutDown) {
            return;
        }
        shutDown = true;
        mainHandler.removeCallbacks(flushNotifyRunnable);
        synchronized (this) {
            waiters.clear();
            inflightKeys.clear();
        }
        synchronized (pendingNotifyKeys) {
            pendingNotifyKeys.clear();
            pendingNotifyListener = null;
        }
        // Order matters: stop accepting tasks, wait for running decodes, and only then close the
        // strip decoders they use and evict the cache. The wait can block the caller for up to 70
        // seconds.
        rowPool.shutdown();
        awaitPoolTermination(false);
        stripPool.close();
        evictCacheSync();
    }

    private void evictCacheSync() {
        // Off the main thread the clearing callback is skipped, but `evictAll` still routes each
        // bitmap through `evictEntry`, which posts the recycle to the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.e(TAG, "shutdown cache evict off main thread");
            cache.evictAll();
            return;
        }
        if (evictionListener != null) {
            evictionListener.onCacheClearing();
        }
        cache.evictAll();
    }

    private void awaitPoolTermination(boolean afterForceShutdown) {
        // First call waits 60 s; if that times out it forces `shutdownNow` and recurses once with
        // the 10 s limit, which only logs if it also fails.
        long timeoutSec = afterForceShutdown ? SHUTDOWN_FORCE_AWAIT_SEC : SHUTDOWN_AWAIT_SEC;
        try {
            if (rowPool.awaitTermination(timeoutSec, TimeUnit.SECONDS)) {
                return;
            }
            if (afterForceShutdown) {
                Log.e(TAG, "rowPool failed to terminate after shutdownNow");
                return;
            }
            Log.w(TAG, "rowPool shutdown timed out after "
                    + SHUTDOWN_AWAIT_SEC + "s, forcing shutdownNow");
            rowPool.shutdownNow();
            awaitPoolTermination(true);
        } catch (InterruptedException exception) {
            // The interrupt status is restored and the pool forced down before logging.
            Thread.currentThread().interrupt();
            rowPool.shutdownNow();
            Log.e(TAG, "rowPool shutdown interrupted", exception);
        }
    }

    private static void recycleBitmap(@Nullable Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    private void evictEntry(@NonNull String key, @Nullable Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        // The listener is read when the runnable runs, so it sees whatever listener is set at that
        // time; it is told before the bitmap is recycled.
        Runnable recycleOnMain = () -> {
            if (evictionListener != null) {
                evictionListener.onThumbnailEvicted(key);
            }
            recycleBitmap(bitmap);
        };
        // On the main thread the recycle happens at once; from a worker, for example when a `put`
        // evicts, it is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            recycleOnMain.run();
            return;
        }
        mainHandler.post(recycleOnMain);
    }

    @Nullable
    Bitmap cached(@NonNull PatternImportRefineCell cell) {
        // Also marks the entry as recently used in the LRU order.
        return cache.get(PatternImportRefineGridStore.cellKey(cell.row, cell.col));
    }

    void prefetchGroup(
            @NonNull List<PatternImportRefineCell> cells,
            @Nullable RowBatchListener listener) {
        if (shutDown) {
            return;
        }
        // When every cell is cached, all of their keys are reported; otherwise only cells decoded
        // by this call's tasks are reported later.
        List<PatternImportRefineCell> missing = filterMissing(cells);
        if (missing.isEmpty()) {
            notifyCached(cells, listener);
            return;
        }
        decodeRows(missing, listener);
    }

    void load(@NonNull PatternImportRefineCell cell, @NonNull BitmapListener listener) {
        if (shutDown) {
            return;
        }
        String key = PatternImportRefineGridStore.cellKey(cell.row, cell.col);
        Bitmap cachedBitmap = cache.get(key);
        if (cachedBitmap != null) {
            if (!shutDown) {
                // The hit is delivered on the main thread. If eviction recycled the bitmap before
                // the post ran, the load starts again.
                mainHandler.post(() -> {
                    if (cachedBitmap.isRecycled()) {
                        load(cell, listener);
                        return;
                    }
                    listener.onReady(cachedBitmap);
                });
            }
            return;
        }
        synchronized (this) {
            if (shutDown) {
                return;
            }
            // Single-flight: a second request for an in-flight key queues its listener instead of
            // decoding again.
            if (inflightKeys.contains(key)) {
                waiters.computeIfAbsent(key, unusedKey -> new ArrayList<>()).add(listener);
                return;
            }
            inflightKeys.add(key);
        }
        List<PatternImportRefineCell> single = Collections.singletonList(cell);
        // Decodes the cell's row, limited to this one cell.
        executeRowTask(worker -> loadRow(worker, cell.row, single, key, listener));
    }

    private void executeRowTask(@NonNull IntConsumer rowTask) {
        if (shutDown) {
            return;
        }
        // Round-robin index, for example counter values 0, 1 and 2 map to workers 0, 1 and 0 with
        // two workers.
        int worker = nextWorker.getAndIncrement() % PARALLEL_ROW_WORKERS;
        rowPool.execute(() -> {
            // Tasks already queued when `shutdown` runs do nothing.
            if (shutDown) {
                return;
            }
            rowTask.accept(worker);
        });
    }

    @NonNull
    private List<PatternImportRefineCell> filterMissing(@NonNull List<PatternImportRefineCell> cells) {
        List<PatternImportRefineCell> missing = new ArrayList<>();
        for (PatternImportRefineCell cell : cells) {
            if (cached(cell) != null) {
                continue;
            }
            missing.add(cell);
        }
        return missing;
    }

    private void decodeRows(
            @NonNull List<PatternImportRefineCell> cells,
            @Nullable RowBatchListener listener) {
        if (shutDown) {
            return;
        }
        // Cells are grouped by row, rows are processed in ascending order, and columns are sorted
        // within each row. For example, (5,2), (3,7) and (5,1) become row 3: [7] and row 5: [1,
        // 2].
        Map<Integer, List<PatternImportRefineCell>> byRow = new LinkedHashMap<>();
        for (PatternImportRefineCell cell : cells) {
            byRow.computeIfAbsent(cell.row, unusedKey -> new ArrayList<>()).add(cell);
        }
        List<Integer> rowOrder = new ArrayList<>(byRow.keySet());
        Collections.sort(rowOrder);
        for (int row : rowOrder) {
            List<PatternImportRefineCell> rowCells = byRow.get(row);
            rowCells.sort((left, right) -> Integer.compare(left.col, right.col));
            // Cells that are cached or owned by another task are dropped, and this call's listener
            // is not told about them.
            List<PatternImportRefineCell> pending = markInflight(rowCells);
            if (pending.isEmpty()) {
                continue;
            }
            final List<PatternImportRefineCell> rowTask = pending;
            final int rowIndex = row;
            executeRowTask(worker -> decodeRowBatch(worker, rowIndex, rowTask, listener));
        }
    }

    @NonNull
    private List<PatternImportRefineCell> markInflight(
            @NonNull List<PatternImportRefineCell> rowCells) {
        List<PatternImportRefineCell> pending = new ArrayList<>();
        synchronized (this) {
            for (PatternImportRefineCell cell : rowCells) {
                String key = PatternImportRefineGridStore.cellKey(cell.row, cell.col);
                // Checked under the same lock as `load`, so a key cannot be claimed twice.
                if (cache.get(key) != null || inflightKeys.contains(key)) {
                    continue;
                }
                inflightKeys.add(key);
                pending.add(cell);
            }
        }
        return pending;
    }

    private void loadRow(
            int worker,
            int row,
            @NonNull List<PatternImportRefineCell> cells,
            @NonNull String targetKey,
            @NonNull BitmapListener listener) {
        if (shutDown) {
            clearUnresolvedInflight(cells);
            return;
        }
        try {
            Map<String, Bitmap> decoded = decodeRowSafely(worker, row, cells);
            // If `shutdown` happened during the decode, the bitmaps are recycled without being
            // cached or delivered.
            if (shutDown) {
                recycleThumbs(decoded);
                return;
            }
            Bitmap result = decoded.get(targetKey);
            finish(targetKey, result, listener);
        } catch (IllegalStateException exception) {
            // `finish` hands null to the caller and to the waiters it removes, so
            // `handleDecodeFailure` mostly logs.
            finish(targetKey, null, listener);
            handleDecodeFailure(exception, row, cells, "loadRow");
        } finally {
            // Keys that did not reach the cache leave in-flight state, so a later request can
            // retry them.
            clearUnresolvedInflight(cells);
        }
    }

    private void decodeRowBatch(
            int worker,
            int row,
            @NonNull List<PatternImportRefineCell> cells,
            @Nullable RowBatchListener listener) {
        if (shutDown) {
            clearUnresolvedInflight(cells);
            return;
        }
        try {
            Map<String, Bitmap> decoded = decodeRowSafely(worker, row, cells);
            if (shutDown) {
                recycleThumbs(decoded);
                return;
            }
            // The decoded bitmaps are cached first; requested cells missing from the result then
            // release their waiters with null.
            storeAndNotify(decoded, listener);
            for (PatternImportRefineCell cell : cells) {
                String key = PatternImportRefineGridStore.cellKey(cell.row, cell.col);
                if (!decoded.containsKey(key)) {
                    dispatchWaiters(key, null);
                }
            }
        } catch (IllegalStateException exception) {
            handleDecodeFailure(exception, row, cells, "decodeRowBatch");
        } finally {
            clearUnresolvedInflight(cells);
        }
    }

    @NonNull
    private Map<String, Bitmap> decodeRowSafely(
            int worker,
            int row,
            @NonNull List<PatternImportRefineCell> cells) {
        try {
            // A new sampler is built for each row, while the decoder pool is shared.
            return new PatternImportRefineThumbnailSampler(
                    stripPool,
                    context.cols,
                    context.rows,
                    context.thumbnailStripRows).thumbnailsForRow(row, cells);
        } catch (Exception exception) {
            // Any exception is wrapped in `IllegalStateException` with the row and worker, the one
            // type the row tasks catch.
            throw new IllegalStateException(
                    "step=refine-thumbnail decode failed row=" + row
                            + " worker=" + worker, exception);
        }
    }

    private void handleDecodeFailure(
            @NonNull IllegalStateException exception,
            int row,
            @NonNull List<PatternImportRefineCell> cells,
            @NonNull String source) {
        if (shutDown) {
            // After shutdown a failure is only logged.
            Log.w(TAG, source + " skipped after shutdown row=" + row, exception);
            return;
        }
        // Before shutdown the row's waiters get null, as for a cell without a result.
        Log.e(TAG, source + " failed row=" + row, exception);
        for (PatternImportRefineCell cell : cells) {
            dispatchWaiters(PatternImportRefineGridStore.cellKey(cell.row, cell.col), null);
        }
    }

    private static void recycleThumbs(@NonNull Map<String, Bitmap> decoded) {
        for (Bitmap bitmap : decoded.values()) {
            recycleBitmap(bitmap);
        }
    }

    private void clearUnresolvedInflight(@NonNull List<PatternImportRefineCell> cells) {
        synchronized (this) {
            for (PatternImportRefineCell cell : cells) {
                String key = PatternImportRefineGridStore.cellKey(cell.row, cell.col);
                // Keys whose bitmap is cached were already removed by `finish` or
                // `dispatchWaiters`; only unresolved keys are cleared here.
                if (cache.get(key) == null) {
                    inflightKeys.remove(key);
                }
            }
        }
    }

    private void storeAndNotify(
            @NonNull Map<String, Bitmap> decoded,
            @Nullable RowBatchListener listener) {
        if (decoded.isEmpty()) {
            return;
        }
        for (Map.Entry<String, Bitmap> entry : decoded.entrySet()) {
            String key = entry.getKey();
            Bitmap bitmap = entry.getValue();
            // A `put` can push older entries out, which reaches `evictEntry` from this worker
            // thread.
            cache.put(key, bitmap);
            dispatchWaiters(key, bitmap);
        }
        if (listener != null) {
            scheduleNotify(new HashSet<>(decoded.keySet()), listener);
        }
    }

    private void scheduleNotify(
            @NonNull Set<String> keys,
            @NonNull RowBatchListener listener) {
        synchronized (pendingNotifyKeys) {
            // Keys from several rows add up in the set until the next flush runs.
            pendingNotifyListener = listener;
            pendingNotifyKeys.addAll(keys);
        }
        // Re-posting a single runnable merges rows that finish before the main thread runs into
        // one `onRowBatchReady` call.
        mainHandler.removeCallbacks(flushNotifyRunnable);
        mainHandler.post(flushNotifyRunnable);
    }

    private void flushPendingNotify() {
        if (shutDown) {
            return;
        }
        Set<String> keys;
        RowBatchListener listener;
        synchronized (pendingNotifyKeys) {
            if (pendingNotifyKeys.isEmpty()) {
                return;
            }
            // The keys are copied and cleared under the lock, and the listener is called outside
            // it.
            keys = new HashSet<>(pendingNotifyKeys);
            pendingNotifyKeys.clear();
            listener = pendingNotifyListener;
        }
        if (listener != null) {
            listener.onRowBatchReady(keys);
        }
    }

    private void notifyCached(
            @NonNull List<PatternImportRefineCell> cells,
            @Nullable RowBatchListener listener) {
        Set<String> keys = new HashSet<>();
        for (PatternImportRefineCell cell : cells) {
            keys.add(PatternImportRefineGridStore.cellKey(cell.row, cell.col));
        }
        // An empty cell list or a null listener sends nothing.
        if (keys.isEmpty() || listener == null) {
            return;
        }
        scheduleNotify(keys, listener);
    }

    private void finish(
            @NonNull String key,
            @Nullable Bitmap bitmap,
            @NonNull BitmapListener listener) {
        // After `shutdown` the result is recycled and the key's state dropped without calling any
        // listener.
        if (shutDown) {
            recycleBitmap(bitmap);
            synchronized (this) {
                inflightKeys.remove(key);
                waiters.remove(key);
            }
            return;
        }
        if (bitmap != null) {
            cache.put(key, bitmap);
        }
        List<BitmapListener> pending;
        synchronized (this) {
            inflightKeys.remove(key);
            pending = waiters.remove(key);
        }
        // The caller is notified before the waiters, all on the main thread, unless `shutdown`
        // happens first.
        mainHandler.post(() -> {
            if (shutDown) {
                return;
            }
            listener.onReady(bitmap);
            if (pending != null) {
                for (BitmapListener waiter : pending) {
                    waiter.onReady(bitmap);
                }
            }
        });
    }

    private void dispatchWaiters(@NonNull String key, @Nullable Bitmap bitmap) {
        List<BitmapListener> pending;
        synchronized (this) {
            // The in-flight mark is cleared even when nobody is waiting, so the key becomes
            // requestable again.
            inflightKeys.remove(key);
            pending = waiters.remove(key);
        }
        if (pending == null || pending.isEmpty()) {
            return;
        }
        mainHandler.post(() -> {
            if (shutDown) {
                return;
            }
            for (BitmapListener waiter : pending) {
                waiter.onReady(bitmap);
            }
        });
    }
}
