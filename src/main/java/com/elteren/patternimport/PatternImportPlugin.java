/*
 * Connects a Capacitor web layer to a native flow that imports a bead-pattern image, either picked
 * fresh by startImport or reopened by continueDraft. Each entry point validates and installs
 * palette, model, threshold and UI options, then drives full-screen views in order: image pick,
 * grid alignment, CNN recognition and refine. The held PluginCall is resolved with a created,
 * postponed, cancelled or failed payload. Copying, indexing, boundary detection, recognition and
 * draft loading run on background threads and return through runOnUiThread, where the view fields
 * are read and replaced. A generation counter and in-flight flags stop a stale draft load from
 * mounting over newer state, and clearSession tears down session, palette, theme and billing state
 * after a terminal outcome.
 */
package com.elteren.patternimport;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

@CapacitorPlugin(name = "PatternImport")
public class PatternImportPlugin extends Plugin implements PatternImportFlowView.Listener {

    /**
     * The call from startImport or continueDraft, held open across the whole flow. Terminal paths
     * resolve it and then set it to null, so any later outcome skips resolving it because of the
     * null checks.
     */
    private PluginCall activeCall;
    /**
     * Read by showFlow: "grid-fitting" builds the grid-fitting view, and any other value builds
     * the default flow view. Each entry call resets it, defaulting to "semi-auto".
     */
    private String alignMode = "semi-auto";
    /**
     * A value of -1 means no mode is saved. applySoftInputAdjustResize stores the window's mode
     * only while this is -1, and restoreSoftInputMode writes it back and returns it to -1. Stacked
     * flow and refine views therefore restore the mode that was in place before the first of them.
     */
    private int savedSoftInputMode = -1;
    /**
     * At most one of the two align views is set at a time, because showFlow calls removeFlow
     * before it creates either one. Helper methods update whichever view is non-null.
     */
    private PatternImportFlowView flowView;
    private PatternImportGridFittingFlowView gridFittingFlowView;
    /**
     * Non-null while the refine step is mounted. Together with activeRefineProjectId, it lets
     * continueDraft and openDraft ignore a second open of the same project.
     */
    private PatternImportRefineView refineView;

    /**
     * Holds the current project id, image file, grid size, selection and draft-written flag. It is
     * read on both the UI thread and the background threads started below.
     */
    private final PatternImportSessionCoordinator session = new PatternImportSessionCoordinator();

    /**
     * Created in load. beginWorkSession and the recognition path treat a null value as an
     * unavailable store.
     */
    private PatternImportWorkDirectory workDirectory;
    /**
     * The navigator and decoder are closed resources owned by the plugin, and replaceNavigators
     * swaps them by closing the old pair. mountRefineView drops the navigator, while the decoder
     * stays alive because refine previews still use it.
     */
    private PatternImportTileNavigator tileNavigator;
    private PatternImportRegionDecoder regionDecoder;
    /**
     * Kept so handleOnDestroy can unregister the same instance that load registered.
     */
    private ComponentCallbacks2 memoryCallbacks;
    /**
     * Set by the model activator during recognition and passed into every refine context.
     * continueDraft resets it, so a draft reopened straight into refine gets whatever it holds at
     * that moment.
     */
    private PatternImportCnnBackend cnnBackend;
    private PatternImportRecognitionPipeline recognitionPipeline;
    private PatternImportBeadClassifierManifest beadClassifierManifest;
    /**
     * A validated value in the range 0 to 1 that recognitionPipeline.run receives. It is also
     * stored in the session when an image is picked.
     */
    private double confidenceThreshold = 0.3;
    /**
     * The default is 10 MiB (10 × 1048576). Calls may set it between 1 MiB and 50 MiB inclusive,
     * and it flows into each refine context.
     */
    private int legendCropMaxPayloadBytes = 10485760;
    private int refinePreviewStripRows = PatternImportDraftConstants.REFINE_PREVIEW_STRIP_ROWS_DEFAULT;
    private float gridFittingCrosshairOffsetNudgePx =
            PatternImportGridFittingGeometry.ALIGN_CROSSHAIR_OFFSET_NUDGE_PX;
    private float gridFittingCrosshairSizeNudgePx =
            PatternImportGridFittingGeometry.ALIGN_CROSSHAIR_SIZE_NUDGE_PX;
    /**
     * Set from the call's "defaultBrand" before the catalog is parsed. It is the palette session
     * key and the fallback active brand.
     */
    private String paletteKey = "mard";
    private boolean developerMode;
    /**
     * Replaced wholesale on each palette install. It feeds dialog text through uiString and is
     * passed to the refine view and the prep-step messages.
     */
    private final Map<String, String> uiStrings = new HashMap<>();
    /**
     * Incremented by openDraft and clearSession. finishOpenDraftRefine compares the value it
     * captured against the current one, so a draft load finishing after either event is discarded.
     */
    private int openDraftGeneration;
    /**
     * Volatile because the UI thread writes it while continueDraft reads it on the plugin-call
     * thread, before the UI hop.
     */
    private volatile boolean openDraftRefineInFlight;
    /**
     * The project whose refine load is in flight. Paired with the flag above for deduplication,
     * and cleared on every exit path from that load.
     */
    private String openDraftRefineProjectId;
    /**
     * Set by mountRefineView and cleared by removeRefine and clearSession.
     */
    private String activeRefineProjectId;
    /**
     * The pending billing fields are written by saveRefineDraft before a settlement starts, and
     * finishRefineResolve clears them once the flow resolves.
     */
    private String pendingBillingProjectId;
    private String pendingBillingFilePath;
    private PatternImportDeferredChargesSnapshot pendingBillingSnapshot;
    /**
     * Set while a settlement round-trip is open. handleRefineCompleteRequest and
     * settleDeferredBillingAfterSave both return early while it is true, so repeated taps cannot
     * start a second charge.
     */
    private boolean billingSettleInFlight;
    /**
     * Null hides or disables the feed. Each flow view receives it in showFlow, so changes only
     * take effect for views created afterwards.
     */
    private String recognitionFeedAdUnitId;

    /**
     * Hands the web side's answer to a payment-check request to the shared legend bridge
     * singleton, passing the call object itself.
     */
    @PluginMethod
    public void resolveLegendPaymentCheck(com.getcapacitor.PluginCall call) {
        PatternImportLegendBridge.getInstance().resolvePaymentCheck(call);
    }

    /**
     * Same hand-off as above for the legend-analysis answer.
     */
    @PluginMethod
    public void resolveLegendAnalysis(com.getcapacitor.PluginCall call) {
        PatternImportLegendBridge.getInstance().resolveAnalysis(call);
    }

    /**
     * Passes the refreshed billing session to the same billing bridge whose requestRefresh
     * callbacks drive the completion and settlement flows below, then resolves the call here.
     */
    @PluginMethod
    public void resolveBillingSessionRefresh(com.getcapacitor.PluginCall call) {
        PatternImportBillingBridge.getInstance().resolveRefresh(call);
        call.resolve();
    }

    /**
     * Package-private so the bridge singletons attached in load can push named events to the
     * JavaScript listeners through this plugin.
     */
    void emitBridgeEvent(String eventName, JSObject data) {
        notifyListeners(eventName, data);
    }

    /**
     * Runs once when the plugin is created. It attaches both bridge singletons to this instance,
     * creates the work directory, and registers memory callbacks that drop the tile navigator's
     * cache under memory pressure.
     */
    @Override
    public void load() {
        PatternImportLegendBridge.getInstance().attach(this);
        PatternImportBillingBridge.getInstance().attach(this);
        workDirectory = new PatternImportWorkDirectory(getContext());
        memoryCallbacks = new ComponentCallbacks2() {
            @Override
            public void onTrimMemory(int level) {
                // Trim levels are ordered numerically, so this check skips only
                // TRIM_MEMORY_RUNNING_MODERATE. RUNNING_LOW, RUNNING_CRITICAL and the background
                // levels all clear the cache.
                if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW && tileNavigator != null) {
                    tileNavigator.clearCache();
                }
            }

            @Override
            public void onLowMemory() {
                if (tileNavigator != null) {
                    tileNavigator.clearCache();
                }
            }

            @Override
            public void onConfigurationChanged(Configuration newConfig) {
            }
        };
        // Registered on the context returned by getContext(); handleOnDestroy unregisters it from
        // that same context.
        getContext().registerComponentCallbacks(memoryCallbacks);
    }

    /**
     * Lets the web layer update runtime tuning without starting a flow. Both nudge values are
     * required here, even though the shared installer would otherwise fall back to defaults. Each
     * installer resolves the call itself on a validation failure, so this method only returns.
     * Example: an offset nudge of 0.005 fails the 0.01 lower bound and resolves invalid_options.
     */
    @PluginMethod
    public void syncRuntimeConfig(PluginCall call) {
        if (call.getDouble("gridFittingCrosshairOffsetNudgePx") == null
                || call.getDouble("gridFittingCrosshairSizeNudgePx") == null) {
            call.resolve(failed("invalid_options", "gridFittingCrosshairOffsetNudgePx and gridFittingCrosshairSizeNudgePx are required", null));
            return;
        }
        if (!installGridFittingCrosshairNudgeFromCall(call)) {
            return;
        }
        // The nudges above are already installed by this point, so a rejected prior leaves the new
        // nudge values in effect.
        if (!installInferencePriorFromCall(call)) {
            return;
        }
        call.resolve();
    }

    /**
     * Reopens a saved project. The options are installed first, with palette-session reuse
     * allowed. The call is deduplicated against an open or loading refine, the work session and
     * backend are reset, and the actual load is posted to the UI thread.
     */
    @PluginMethod
    public void continueDraft(PluginCall call) {
        String projectId = call.getString("projectId");
        if (projectId == null || projectId.trim().isEmpty()) {
            call.resolve(failed("invalid_options", "projectId is required", null));
            return;
        }
        if (!installPaletteFromCall(call, true)) {
            return;
        }
        if (!installModelManifestFromCall(call)) {
            return;
        }
        alignMode = call.getString("alignMode", "semi-auto");
        Log.i("PatternImport", "continueDraft alignMode=" + alignMode + " projectId=" + projectId.trim());
        String trimmedProjectId = projectId.trim();
        // Deduplication runs after the options are installed, so even a deduplicated call
        // refreshes the palette, thresholds and UI strings. It resolves as cancelled rather than
        // failed.
        if (shouldDedupeContinueDraft(trimmedProjectId, call)) {
            return;
        }
        if (!beginWorkSession()) {
            call.resolve(failed("store_unavailable", "Cannot create pattern import work directory.", null));
            return;
        }
        session.clear();
        resetCnnBackend();
        Activity activity = getActivity();
        if (activity == null) {
            Log.e("PatternImport", "continueDraft failed: activity is null");
            call.resolve(failed("draft_save_failed", "Activity unavailable; cannot open draft.", null));
            return;
        }
        // The call is held only after the activity check passes, so a failure here is resolved
        // without staying active.
        activeCall = call;
        // openDraft repeats the deduplication check on the UI thread, because the refine state can
        // change between this line and the posted task running.
        activity.runOnUiThread(() -> openDraft(trimmedProjectId));
    }

    /**
     * Returns true and resolves the call as cancelled when the same project is already shown in
     * refine, or is still being loaded by openDraftRefine.
     */
    private boolean shouldDedupeContinueDraft(String projectId, PluginCall call) {
        if (refineView != null && projectId.equals(activeRefineProjectId)) {
            Log.i("PatternImport", "continueDraft deduped: refine already open projectId=" + projectId);
            call.resolve(cancelled());
            return true;
        }
        if (openDraftRefineInFlight && projectId.equals(openDraftRefineProjectId)) {
            Log.i("PatternImport", "continueDraft deduped: refine load in flight projectId=" + projectId);
            call.resolve(cancelled());
            return true;
        }
        return false;
    }

    /**
     * Any exception from the manifest parser becomes an invalid_options failure carrying the
     * exception's message. The previous manifest is kept when parsing fails.
     */
    private boolean installModelManifestFromCall(PluginCall call) {
        try {
            beadClassifierManifest = PatternImportBeadClassifierManifest.fromCall(call.getData());
            return true;
        } catch (Exception error) {
            call.resolve(failed("invalid_options", error.getMessage(), null));
            return false;
        }
    }

    private boolean installPaletteFromCall(PluginCall call) {
        return installPaletteFromCall(call, false);
    }

    /**
     * Validators run in a fixed order: legend crop limit, strip rows, crosshair nudges, then
     * threshold. Each one resolves the call itself on failure, and values installed by earlier
     * steps stay in place. The palette comes from either the call's colors or the catalog's active
     * brand. A missing catalog is allowed only when allowSessionReuse is set and both a palette
     * session for this brand and a stored catalog already exist.
     */
    private boolean installPaletteFromCall(PluginCall call, boolean allowSessionReuse) {
        if (!installLegendCropLimitsFromCall(call)) {
            return false;
        }
        if (!installRefinePreviewStripRowsFromCall(call)) {
            return false;
        }
        if (!installGridFittingCrosshairNudgeFromCall(call)) {
            return false;
        }
        // A missing key yields the 0.3 default. Only an explicit value outside 0 to 1 is rejected;
        // for example, 1.2 fails and 1.0 passes.
        Double threshold = call.getDouble("cnnConfidenceThreshold", 0.3);
        if (threshold == null || threshold < 0 || threshold > 1) {
            call.resolve(failed("invalid_options", "cnnConfidenceThreshold must be between 0 and 1", null));
            return false;
        }
        confidenceThreshold = threshold;
        paletteKey = call.getString("defaultBrand", "mard");
        // Boolean.TRUE.equals treats a null result as false.
        developerMode = Boolean.TRUE.equals(call.getBoolean("developerMode", false));
        // Cleared first so keys from an earlier call cannot survive. A non-string or missing value
        // is stored as an empty string, which uiString then treats as absent.
        uiStrings.clear();
        JSObject uiStringsJson = call.getObject("uiStrings");
        if (uiStringsJson != null) {
            Iterator<String> keys = uiStringsJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                uiStrings.put(key, uiStringsJson.optString(key, ""));
            }
        }
        List<PatternImportPaletteLookup.ColorEntry> paletteColors = parsePaletteColors(call);
        PatternImportPaletteCatalogStore.Catalog catalog = parsePaletteCatalog(call);
        if (catalog == null) {
            // This reuse branch keeps the palette already installed but still reinstalls the
            // theme, recognition feed and billing session from the current call.
            if (allowSessionReuse
                    && PatternImportPaletteLookup.hasSession(paletteKey)
                    && PatternImportPaletteCatalogStore.hasCatalog()) {
                PatternImportThemeSession.install(getContext(), call);
                Log.i("PatternImport", "palette.session reused brand=" + paletteKey);
                installRecognitionFeedFromCall(call);
                PatternImportBillingSessionHolder.install(call);
                return true;
            }
            call.resolve(failed("invalid_options", "paletteCatalog is required", null));
            return false;
        }
        // When the call carries no usable colors, the catalog entry for its active brand is used.
        // Catalog brand keys are stored lowercased by parsePaletteCatalog.
        if (paletteColors.isEmpty()) {
            List<PatternImportPaletteLookup.ColorEntry> brandColors = catalog.brands.get(catalog.activeBrand);
            if (brandColors != null && !brandColors.isEmpty()) {
                paletteColors = brandColors;
            }
        }
        // Reached when neither the call nor the catalog's active brand yields a color. Example: an
        // empty "paletteColors" array together with an activeBrand missing from brands.
        if (paletteColors.isEmpty()) {
            call.resolve(failed("invalid_options", "paletteColors is required when native palette cache is empty", null));
            return false;
        }
        // The catalog is installed before the palette session, and only after every check above
        // has passed, so a rejected call does not half-replace either store.
        PatternImportPaletteCatalogStore.install(catalog);
        PatternImportPaletteLookup.installSession(paletteKey, paletteColors);
        Log.i("PatternImport", "palette.session installed brand=" + paletteKey + " count=" + paletteColors.size());
        PatternImportThemeSession.install(getContext(), call);
        installRecognitionFeedFromCall(call);
        PatternImportBillingSessionHolder.install(call);
        return true;
    }

    /**
     * An explicit JSON null clears the id. Otherwise the string value is taken, which getString
     * also returns as null when the key is absent.
     */
    private void installRecognitionFeedFromCall(PluginCall call) {
        if (call.getData().has("recognitionFeedAdUnitId") && call.getData().isNull("recognitionFeedAdUnitId")) {
            recognitionFeedAdUnitId = null;
            return;
        }
        recognitionFeedAdUnitId = call.getString("recognitionFeedAdUnitId");
    }

    /**
     * When the key is absent, the limit resets to the 10 MiB default instead of keeping a previous
     * call's value. Example: 524288 is below the 1048576 minimum and is rejected, while 20971520
     * is accepted.
     */
    private boolean installLegendCropLimitsFromCall(PluginCall call) {
        Integer maxPayload = call.getInt("legendCropMaxPayloadBytes");
        if (maxPayload == null) {
            legendCropMaxPayloadBytes = 10485760;
            return true;
        }
        if (maxPayload < 1048576 || maxPayload > 52428800) {
            call.resolve(failed("invalid_options", "legendCropMaxPayloadBytes must be between 1048576 and 52428800", null));
            return false;
        }
        legendCropMaxPayloadBytes = maxPayload;
        Log.i("PatternImport", "legendCropMaxPayloadBytes=" + legendCropMaxPayloadBytes);
        return true;
    }

    /**
     * When the key is absent, the value resets to the default, matching the legend crop limit
     * above. Bounds come from the draft constants.
     */
    private boolean installRefinePreviewStripRowsFromCall(PluginCall call) {
        Integer stripRows = call.getInt("refinePreviewStripRows");
        if (stripRows == null) {
            refinePreviewStripRows = PatternImportDraftConstants.REFINE_PREVIEW_STRIP_ROWS_DEFAULT;
            return true;
        }
        if (stripRows < PatternImportDraftConstants.REFINE_PREVIEW_STRIP_ROWS_MIN
                || stripRows > PatternImportDraftConstants.REFINE_PREVIEW_STRIP_ROWS_MAX) {
            call.resolve(failed("invalid_options", "refinePreviewStripRows must be between 1 and 64", null));
            return false;
        }
        refinePreviewStripRows = stripRows;
        Log.i("PatternImport", "refinePreviewStripRows=" + refinePreviewStripRows);
        return true;
    }

    /**
     * Each nudge is handled independently: if absent, it resets to the geometry default; if
     * present, it must lie within 0.01 to 50. If the offset passes and the size fails, the new
     * offset is already installed when the call is rejected.
     */
    private boolean installGridFittingCrosshairNudgeFromCall(PluginCall call) {
        Double nudge = call.getDouble("gridFittingCrosshairOffsetNudgePx");
        if (nudge == null) {
            gridFittingCrosshairOffsetNudgePx = PatternImportGridFittingGeometry.ALIGN_CROSSHAIR_OFFSET_NUDGE_PX;
        } else {
            if (nudge < 0.01 || nudge > 50) {
                call.resolve(failed("invalid_options", "gridFittingCrosshairOffsetNudgePx must be between 0.01 and 50", null));
                return false;
            }
            gridFittingCrosshairOffsetNudgePx = nudge.floatValue();
        }
        Double sizeNudge = call.getDouble("gridFittingCrosshairSizeNudgePx");
        if (sizeNudge == null) {
            gridFittingCrosshairSizeNudgePx = PatternImportGridFittingGeometry.ALIGN_CROSSHAIR_SIZE_NUDGE_PX;
        } else {
            if (sizeNudge < 0.01 || sizeNudge > 50) {
                call.resolve(failed("invalid_options", "gridFittingCrosshairSizeNudgePx must be between 0.01 and 50", null));
                return false;
            }
            gridFittingCrosshairSizeNudgePx = sizeNudge.floatValue();
        }
        Log.i("PatternImport", "gridFittingCrosshairOffsetNudgePx=" + gridFittingCrosshairOffsetNudgePx
                + " gridFittingCrosshairSizeNudgePx=" + gridFittingCrosshairSizeNudgePx);
        return true;
    }

    /**
     * Raw, possibly null values are passed straight through to the prior installer. Only
     * IllegalArgumentException is converted into invalid_options; any other exception propagates
     * to the caller.
     */
    private boolean installInferencePriorFromCall(PluginCall call) {
        try {
            PatternImportInferencePrior.install(
                    call.getBoolean("cnnInferencePriorEnabled"),
                    call.getDouble("cnnInferencePriorAlpha"),
                    call.getArray("cnnInferencePriorWeights")
            );
            Log.i("PatternImport", "cnnInferencePrior enabled=" + PatternImportInferencePrior.enabled
                    + " alpha=" + PatternImportInferencePrior.alpha);
            return true;
        } catch (IllegalArgumentException error) {
            call.resolve(failed("invalid_options", error.getMessage(), null));
            return false;
        }
    }

    /**
     * Runs on the UI thread and loads the draft synchronously. The generation is bumped before
     * loading so any earlier refine load still in flight becomes superseded. A draft marked
     * resumeRefine continues on a background thread, while any other draft returns to the align
     * step.
     */
    private void openDraft(String projectId) {
        if (shouldSkipOpenDraft(projectId)) {
            return;
        }
        openDraftGeneration++;
        try {
            PatternImportLoadedDraft draft = PatternImportDraftLoader.load(getContext(), projectId);
            session.restoreDraftSession(getContext(), draft);
            if (draft.resumeRefine) {
                openDraftRefine(draft, openDraftGeneration);
                return;
            }
            // The align path has no background load, so the in-flight markers are cleared here.
            openDraftRefineInFlight = false;
            openDraftRefineProjectId = null;
            openDraftAlign(draft);
        } catch (Exception error) {
            // Any load or restore error clears the in-flight markers, so a later continueDraft for
            // the same project is not deduplicated, and then fails the flow without a rollback.
            openDraftRefineInFlight = false;
            openDraftRefineProjectId = null;
            finishFailed("draft_save_failed", error.getMessage(), false);
        }
    }

    /**
     * The UI-thread copy of the continueDraft deduplication check. It only logs, because that
     * check has already resolved a duplicate call.
     */
    private boolean shouldSkipOpenDraft(String projectId) {
        if (refineView != null && projectId.equals(activeRefineProjectId)) {
            Log.i("PatternImport", "openDraft skipped: refine already open projectId=" + projectId);
            return true;
        }
        if (openDraftRefineInFlight && projectId.equals(openDraftRefineProjectId)) {
            Log.i("PatternImport", "openDraft skipped: refine load in flight projectId=" + projectId);
            return true;
        }
        return false;
    }

    /**
     * The flow view is created first so that progress messages and the unreadable-image error have
     * a view to appear in. A saved grid counts as a preset boundary only when both cols and rows
     * are positive; otherwise boundary detection runs.
     */
    private void openDraftAlign(PatternImportLoadedDraft draft) {
        showFlow();
        PatternImportImageInfo info = PatternImportImageInfo.load(getContext(), Uri.fromFile(draft.imageFile));
        if (info == null) {
            postPickError("Unable to read draft image.");
            return;
        }
        PatternImportGridBoundaryResult draftBoundary =
                draft.cols > 0 && draft.rows > 0
                        ? new PatternImportGridBoundaryResult(draft.selection, draft.cols, draft.rows)
                        : null;
        prepareImageAssets(info, draftBoundary);
    }

    /**
     * The in-flight markers are set on the UI thread before the worker starts, so a duplicate
     * continueDraft arriving during the load is deduplicated. The worker reads the image info,
     * opens a decoder, builds the grid store with saved CNN results, and ensures the refine
     * preview exists. It then hands all of this to finishOpenDraftRefine on the UI thread.
     */
    private void openDraftRefine(PatternImportLoadedDraft draft, int generation) {
        openDraftRefineInFlight = true;
        openDraftRefineProjectId = draft.projectId;
        PatternImportRefinePresentTiming.begin(
                draft.projectId,
                "continueDraft",
                draft.cols,
                draft.rows);
        PatternImportRefinePresentTiming.mark("load-bg-start");
        new Thread(() -> {
            PatternImportRegionDecoder decoder = null;
            try {
                PatternImportImageInfo info = PatternImportImageInfo.load(getContext(), Uri.fromFile(draft.imageFile));
                if (info == null) {
                    throw new IllegalStateException("Unable to read draft image.");
                }
                PatternImportRefinePresentTiming.mark("image-info-loaded");
                decoder = new PatternImportRegionDecoder(draft.imageFile, info.width, info.height);
                PatternImportRefinePresentTiming.mark("decoder-open");
                PatternImportRefineGridStore store = PatternImportRefineGridStoreFactory.fromDraftGrid(
                        draft.cols,
                        draft.rows,
                        draft.grid,
                        draft.paletteKey,
                        PatternImportCnnResultsIO.load(getContext(), draft.projectId, developerMode));
                PatternImportRefinePresentTiming.mark("fromDraftGrid-done");
                PatternImportRefinePreviewWriter.ensure(
                        getContext(),
                        draft.projectId,
                        decoder,
                        draft.selection,
                        draft.cols,
                        draft.rows,
                        refinePreviewStripRows);
                PatternImportRefinePresentTiming.mark("preview-ensure-done");
                // An effectively final copy for the lambda. From here on, finishOpenDraftRefine
                // owns the decoder and must either keep it or close it.
                PatternImportRegionDecoder presentDecoder = decoder;
                getActivity().runOnUiThread(() ->
                        finishOpenDraftRefine(draft, generation, presentDecoder, store));
            } catch (Exception error) {
                // On failure, the decoder has not been handed to anyone yet, so it is closed here
                // to avoid leaking it.
                if (decoder != null) {
                    decoder.close();
                }
                PatternImportRefinePresentTiming.cancel();
                getActivity().runOnUiThread(() -> {
                    openDraftRefineInFlight = false;
                    openDraftRefineProjectId = null;
                    finishFailed("draft_save_failed", error.getMessage(), false);
                });
            }
        }).start();
    }

    /**
     * Receives ownership of the decoder. If the generation moved on during the load, the decoder
     * is closed and nothing is shown. Otherwise, any existing refine view is removed and the new
     * decoder replaces the current navigator and decoder, which are closed, before the refine view
     * is mounted.
     */
    private void finishOpenDraftRefine(
            PatternImportLoadedDraft draft,
            int generation,
            PatternImportRegionDecoder decoder,
            PatternImportRefineGridStore store) {
        openDraftRefineInFlight = false;
        // A newer open or a session reset happened while this draft was loading.
        if (generation != openDraftGeneration) {
            Log.i("PatternImport", "openDraftRefine superseded projectId=" + draft.projectId);
            PatternImportRefinePresentTiming.cancel();
            decoder.close();
            return;
        }
        removeRefine();
        replaceNavigators(null, decoder);
        PatternImportRefinePresentTiming.mark("main-handoff");
        presentRefineDirect(store, draft);
    }

    /**
     * Starts a fresh import. Palette-session reuse is not allowed here, so a paletteCatalog is
     * required. The picker opens on the UI thread once the work session is ready.
     */
    @PluginMethod
    public void startImport(PluginCall call) {
        if (!installPaletteFromCall(call)) {
            return;
        }
        if (!installModelManifestFromCall(call)) {
            return;
        }
        alignMode = call.getString("alignMode", "semi-auto");
        if (!beginWorkSession()) {
            call.resolve(failed("store_unavailable", "Cannot create pattern import work directory.", null));
            return;
        }
        session.clear();
        resetCnnBackend();
        // The call is held before the activity check, so the failure branch below both resolves it
        // and clears it.
        activeCall = call;
        Activity activity = getActivity();
        if (activity == null) {
            Log.e("PatternImport", "startImport failed: activity is null");
            call.resolve(failed("picker_unavailable", "Activity unavailable; cannot open image picker.", null));
            activeCall = null;
            return;
        }
        activity.runOnUiThread(this::onPickImage);
    }

    /**
     * Reads the call's flat color list. Entries missing any of id, code or hex after trimming are
     * dropped. Any parse error yields an empty list, which installPaletteFromCall treats as "use
     * the catalog's active brand".
     */
    private List<PatternImportPaletteLookup.ColorEntry> parsePaletteColors(PluginCall call) {
        try {
            JSObject options = call.getData();
            if (!options.has("paletteColors")) {
                return new ArrayList<>();
            }
            JSONArray array = options.getJSONArray("paletteColors");
            if (array == null || array.length() == 0) {
                return new ArrayList<>();
            }
            List<PatternImportPaletteLookup.ColorEntry> colors = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSObject item = JSObject.fromJSONObject(array.getJSONObject(i));
                String id = stringField(item, "id");
                String code = stringField(item, "code");
                String hex = stringField(item, "hex");
                if (!id.isEmpty() && !code.isEmpty() && !hex.isEmpty()) {
                    colors.add(new PatternImportPaletteLookup.ColorEntry(id, code, hex));
                }
            }
            if (colors.isEmpty()) {
                return new ArrayList<>();
            }
            return colors;
        } catch (Exception ignored) {
            return new ArrayList<>();
        }
    }

    /**
     * Builds the palette catalog from the call. Brands are keyed lowercased with Locale.US, and a
     * brand with no valid colors is left out. If no brand survives, null is returned, just as for
     * a missing or unparsable catalog, and installPaletteFromCall then either reuses the session
     * or rejects the call.
     */
    private PatternImportPaletteCatalogStore.Catalog parsePaletteCatalog(PluginCall call) {
        try {
            JSObject options = call.getData();
            if (!options.has("paletteCatalog")) {
                return null;
            }
            JSObject catalogJson = options.getJSObject("paletteCatalog");
            if (catalogJson == null) {
                return null;
            }
            // paletteKey has already been set from "defaultBrand" by this point, so a catalog
            // without an activeBrand falls back to that brand.
            String activeBrand = catalogJson.optString("activeBrand", paletteKey);
            JSONArray recentArray = catalogJson.optJSONArray("recentColorIds");
            List<String> recentColorIds = new ArrayList<>();
            if (recentArray != null) {
                for (int i = 0; i < recentArray.length(); i++) {
                    String id = recentArray.optString(i, "").trim();
                    if (!id.isEmpty()) {
                        recentColorIds.add(id);
                    }
                }
            }
            Map<String, List<PatternImportPaletteLookup.ColorEntry>> brands = new HashMap<>();
            JSObject brandsJson = catalogJson.getJSObject("brands");
            if (brandsJson != null) {
                Iterator<String> brandKeys = brandsJson.keys();
                while (brandKeys.hasNext()) {
                    String brandId = brandKeys.next();
                    JSONArray colorsArray = brandsJson.optJSONArray(brandId);
                    if (colorsArray == null) {
                        continue;
                    }
                    List<PatternImportPaletteLookup.ColorEntry> colors = new ArrayList<>();
                    for (int i = 0; i < colorsArray.length(); i++) {
                        JSObject item = JSObject.fromJSONObject(colorsArray.getJSONObject(i));
                        String id = stringField(item, "id");
                        String code = stringField(item, "code");
                        String hex = stringField(item, "hex");
                        if (!id.isEmpty() && !code.isEmpty() && !hex.isEmpty()) {
                            colors.add(new PatternImportPaletteLookup.ColorEntry(id, code, hex));
                        }
                    }
                    if (!colors.isEmpty()) {
                        brands.put(brandId.toLowerCase(Locale.US), colors);
                    }
                }
            }
            if (brands.isEmpty()) {
                return null;
            }
            List<PatternImportPaletteCatalogStore.OfficialPreset> officialPresets = new ArrayList<>();
            JSONArray presetsArray = catalogJson.optJSONArray("officialPresets");
            if (presetsArray != null) {
                for (int i = 0; i < presetsArray.length(); i++) {
                    JSObject presetJson = JSObject.fromJSONObject(presetsArray.getJSONObject(i));
                    String presetId = presetJson.optString("id", "");
                    String presetName = presetJson.optString("name", "");
                    String baseBrand = presetJson.optString("baseBrand", "");
                    JSONArray colorIdsArray = presetJson.optJSONArray("colorIds");
                    List<String> colorIds = new ArrayList<>();
                    if (colorIdsArray != null) {
                        for (int j = 0; j < colorIdsArray.length(); j++) {
                            String id = colorIdsArray.optString(j, "").trim();
                            if (!id.isEmpty()) {
                                colorIds.add(id);
                            }
                        }
                    }
                    // A preset needs a non-empty id and base brand. Its name may be empty, and its
                    // colorIds list may be empty once blank ids are dropped.
                    if (!presetId.isEmpty() && !baseBrand.isEmpty()) {
                        officialPresets.add(new PatternImportPaletteCatalogStore.OfficialPreset(
                                presetId, presetName, baseBrand, colorIds
                        ));
                    }
                }
            }
            return new PatternImportPaletteCatalogStore.Catalog(activeBrand, recentColorIds, brands, officialPresets);
        } catch (Exception error) {
            Log.e("PatternImport", "parsePaletteCatalog failed", error);
            return null;
        }
    }

    /**
     * Normalises a field to a trimmed string, with a missing value giving "". Numbers go through
     * longValue, so 12 and 12.0 both give "12" and 12.7 gives "12".
     */
    private static String stringField(JSObject item, String key) {
        Object value = item.opt(key);
        if (value == null) {
            return "";
        }
        if (value instanceof String) {
            return ((String) value).trim();
        }
        if (value instanceof Number) {
            return String.valueOf(((Number) value).longValue());
        }
        return String.valueOf(value).trim();
    }

    @Override
    public void onPickImage() {
        if (activeCall == null) {
            Log.e("PatternImport", "onPickImage skipped: activeCall is null");
            return;
        }
        AppCompatActivity activity = getActivity();
        if (activity == null) {
            Log.e("PatternImport", "onPickImage failed: activity is null");
            activeCall.resolve(failed("picker_unavailable", "Activity unavailable; cannot open image picker.", null));
            activeCall = null;
            return;
        }
        try {
            Intent intent = new ActivityResultContracts.PickVisualMedia()
                    .createIntent(
                            activity,
                            new PickVisualMediaRequest.Builder()
                                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                                    .build()
                    );
            Log.i("PatternImport", "onPickImage step=launch-photo-picker");
            startActivityForResult(activeCall, intent, "handleImagePicked");
        } catch (ActivityNotFoundException error) {
            Log.e("PatternImport", "onPickImage failed: Photo Picker unavailable", error);
            reportPickerUnavailable("无法打开系统相册选图，请确认设备支持相册选择器后重试。");
        }
    }

    /**
     * parseResult yields null when the user backs out or no image is returned. Otherwise, the flow
     * view is shown at 5% progress and copying runs on a named worker thread, keeping file I/O off
     * the UI thread.
     */
    @ActivityCallback
    private void handleImagePicked(PluginCall call, ActivityResult result) {
        Uri uri = new ActivityResultContracts.PickVisualMedia()
                .parseResult(result.getResultCode(), result.getData());
        if (uri == null) {
            resolvePickCancelled();
            return;
        }
        Log.i("PatternImport", "handleImagePicked step=uri-ok scheme=" + uri.getScheme());

        showFlow();
        postIndexBuildProgress(5, "正在读取图纸…");
        new Thread(() -> ingestPickedImage(uri), "PatternImport-Pick").start();
    }

    /**
     * If a flow view is already shown, as on a re-pick, the error appears there and the call stays
     * open. Only a failed first pick resolves the call as picker_unavailable.
     */
    private void reportPickerUnavailable(String message) {
        if (flowView != null || gridFittingFlowView != null) {
            postPickError(message);
            return;
        }
        PluginCall call = activeCall;
        if (call != null) {
            call.resolve(failed("picker_unavailable", message, null));
            activeCall = null;
        }
    }

    /**
     * Runs on the pick worker thread. It reads the image size, starts the image session, copies
     * the image into the session file and checks the copy is non-empty. It then builds assets with
     * a null boundary so detection runs. OutOfMemoryError is caught separately because it is an
     * Error, not an Exception.
     */
    private void ingestPickedImage(Uri uri) {
        try {
            PatternImportImageInfo info = PatternImportImageInfo.load(getContext(), uri);
            if (info == null) {
                postPickError("无法读取所选图片。");
                return;
            }
            session.beginImageSession(
                    getContext(),
                    uri,
                    info.width,
                    info.height,
                    paletteKey,
                    confidenceThreshold,
                    uri.getLastPathSegment()
            );
            postIndexBuildProgress(12, "正在复制图纸…");
            copyUriToSessionFile(uri);
            if (session.imageFile == null || !session.imageFile.exists() || session.imageFile.length() <= 0) {
                throw new IllegalStateException("图纸复制失败，请重试。");
            }
            prepareImageAssets(info, null);
        } catch (OutOfMemoryError error) {
            Log.e("PatternImport", "ingestPickedImage OOM uri=" + uri, error);
            postPickError("图纸过大，设备内存不足。请关闭其他应用后重试。");
        } catch (Exception error) {
            Log.e("PatternImport", "ingestPickedImage failed uri=" + uri, error);
            postPickError(error.getMessage() != null ? error.getMessage() : "读取图纸失败。");
        }
    }

    /**
     * The preset flag is set on the flow view right away and again on the UI thread after assets
     * are built. A non-null boundary means the grid came from a draft or from the refine step.
     */
    private void prepareImageAssets(PatternImportImageInfo info, PatternImportGridBoundaryResult importedBoundary) {
        if (flowView != null) {
            flowView.setUsePresetGridSize(importedBoundary != null);
        }
        new Thread(() -> runPrepareImageAssets(info, importedBoundary), "PatternImport-Assets").start();
    }

    /**
     * Progress moves from 20% to 35% to 45% as the tile index, preview pyramid, navigator and
     * decoder are built. Boundary detection runs only when no boundary was supplied. If detection
     * throws, the new navigator and decoder are closed here, since nothing owns them yet. A null
     * detection result is still passed on to the view.
     */
    private void runPrepareImageAssets(PatternImportImageInfo info, PatternImportGridBoundaryResult importedBoundary) {
        try {
            if (session.imageFile == null) {
                throw new IllegalStateException("session image unavailable");
            }

            postIndexBuildProgress(20, "正在构建瓦片索引…");
            PatternImportTileIndex index = PatternImportTileIndex.build(info.width, info.height);
            // The index is saved into the work directory's current session, which is why
            // continueDraft and startImport require beginWorkSession to succeed.
            PatternImportTileIndex.save(index, workDirectory);

            postIndexBuildProgress(35, "正在构建预览金字塔…");
            PatternImportPreviewPyramid pyramid =
                    PatternImportPreviewPyramid.build(session.imageFile, info.width, info.height);
            PatternImportTileNavigator navigator =
                    new PatternImportTileNavigator(session.imageFile, index, pyramid);
            PatternImportRegionDecoder decoder =
                    new PatternImportRegionDecoder(session.imageFile, info.width, info.height);
            postIndexBuildProgress(45, "正在分析图纸范围…");
            PatternImportGridBoundaryResult resolvedBoundary = importedBoundary;
            if (resolvedBoundary == null) {
                try {
                    resolvedBoundary = PatternImportGridBoundaryDetector.detect(
                            session.imageFile,
                            info.width,
                            info.height,
                            info.preview
                    );
                } catch (Exception | OutOfMemoryError error) {
                    navigator.close();
                    decoder.close();
                    throw error;
                }
                if (resolvedBoundary != null) {
                    android.util.Log.i(
                            "PatternImport",
                            String.format(
                                    java.util.Locale.US,
                                    "grid boundary applied tl=(%.1f,%.1f) br=(%.1f,%.1f) cols=%d rows=%d",
                                    resolvedBoundary.selection.left,
                                    resolvedBoundary.selection.top,
                                    resolvedBoundary.selection.right,
                                    resolvedBoundary.selection.bottom,
                                    resolvedBoundary.cols,
                                    resolvedBoundary.rows));
                } else {
                    android.util.Log.e(
                            "PatternImport",
                            "grid boundary auto-detect FAILED — see PatternImportGridBoundary logs");
                }
            }

            final PatternImportGridBoundaryResult boundary = resolvedBoundary;
            final boolean presetGrid = importedBoundary != null;
            // The hand-off to the UI thread is where the new navigator and decoder become owned:
            // replaceNavigators closes the previous pair. If both align views exist, the
            // grid-fitting view is preferred.
            getActivity().runOnUiThread(() -> {
                replaceNavigators(navigator, decoder);
                if (flowView != null) {
                    flowView.setUsePresetGridSize(presetGrid);
                }
                if (gridFittingFlowView != null) {
                    gridFittingFlowView.setImageInfo(info, navigator, boundary);
                } else if (flowView != null) {
                    flowView.setImageInfo(info, navigator, boundary);
                }
            });
        } catch (OutOfMemoryError error) {
            Log.e("PatternImport", "prepareImageAssets OOM size=" + info.width + "x" + info.height, error);
            postPickError("图纸过大，分析范围时内存不足。请关闭其他应用后重试。");
        } catch (Exception error) {
            Log.e("PatternImport", "prepareImageAssets failed size=" + info.width + "x" + info.height, error);
            postPickError(error.getMessage() != null ? error.getMessage() : "构建图纸索引失败。");
        }
    }

    /**
     * Does nothing without an activity. Otherwise it updates whichever align view is present on
     * the UI thread. The percentages used in this class are 5, 12, 20, 35 and 45.
     */
    private void postIndexBuildProgress(int percent, String status) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (flowView != null) {
                flowView.setIndexBuildProgress(percent, status);
            }
            if (gridFittingFlowView != null) {
                gridFittingFlowView.setIndexBuildProgress(percent, status);
            }
        });
    }

    /**
     * Shows the message on whichever align view exists, keeping the call open so the user can pick
     * again.
     */
    private void postPickError(String message) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (flowView != null) {
                flowView.setPickError(message);
            }
            if (gridFittingFlowView != null) {
                gridFittingFlowView.setPickError(message);
            }
        });
    }

    /**
     * Only signals the pipeline to stop. runRecognition then sees the "cancelled" message and
     * calls finishRecognitionCancelled, which keeps the align view so recognition can be retried.
     */
    @Override
    public void onCancelDuringRecognition() {
        if (recognitionPipeline != null) {
            recognitionPipeline.cancel();
        }
    }

    /**
     * Full teardown used by the align views and the refine view. It rolls back the draft only if
     * none was written, clears the work directory and model activation, and resolves the call as
     * cancelled. Unlike clearSession, it leaves the palette, catalog, theme and billing holders
     * and the generation counter untouched.
     */
    @Override
    public void onCancel() {
        if (recognitionPipeline != null) {
            recognitionPipeline.cancel();
        }
        removeRefine();
        removeFlow();
        replaceNavigators(null, null);
        if (!session.draftWritten) {
            session.rollbackDraftIfNeeded(getContext());
        }
        if (workDirectory != null) {
            workDirectory.clearSession();
        }
        PatternImportModelActivator.clearActivation();
        cnnBackend = null;
        recognitionPipeline = null;
        session.clear();
        if (activeCall != null) {
            activeCall.resolve(cancelled());
        }
        activeCall = null;
    }

    /**
     * The grid is stored in the session before the checks, so returnToAlignStep and presentRefine
     * see the chosen cols, rows and selection. The worker writes the refine preview, then
     * activates the model and recognises. A preview-write failure is only logged, because refine
     * can regenerate it through ensure.
     */
    @Override
    public void onContinue(int cols, int rows, RectF selection, int batchSizeTier) {
        session.updateGrid(cols, rows, selection);
        if (beadClassifierManifest == null || regionDecoder == null || session.imageFile == null) {
            finishFailed("backend_unavailable", "CNN manifest or region decoder is unavailable.", false);
            return;
        }
        if (flowView != null) {
            flowView.setRecognitionRunning(true);
        }
        if (gridFittingFlowView != null) {
            gridFittingFlowView.setRecognitionRunning(true);
        }
        reportRecognitionPrepStep(1);
        new Thread(() -> {
            try {
                PatternImportRefinePreviewWriter.write(
                        getContext(),
                        session.projectId,
                        regionDecoder,
                        selection,
                        cols,
                        rows,
                        refinePreviewStripRows);
            } catch (Exception error) {
                Log.e("PatternImport", "step=refine-preview-write failed projectId=" + session.projectId, error);
            }
            reportRecognitionPrepStep(2);
            runRecognitionWithActivation(cols, rows, selection, batchSizeTier);
        }).start();
    }

    /**
     * Prep steps 1 to 3 are reported from this class. The pipeline's onPrepStep may report further
     * steps, and each step's text comes from uiStrings.
     */
    private void reportRecognitionPrepStep(int step) {
        postRecognitionStatus(PatternImportRecognitionPrepProgress.message(uiStrings, step));
    }

    /**
     * Sends a status line with zero completed and zero total, used while a prep step has no
     * countable progress.
     */
    private void postRecognitionStatus(String status) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (flowView != null) {
                flowView.updateRecognitionProgress(0, 0, status);
            }
            if (gridFittingFlowView != null) {
                gridFittingFlowView.updateRecognitionProgress(0, 0, status);
            }
        });
    }

    /**
     * Marshals pipeline progress onto the UI thread for whichever align view is present.
     */
    private void postRecognitionProgress(PatternImportRecognitionProgress progress) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (flowView != null) {
                flowView.updateRecognitionProgress(progress.completed, progress.total, progress.statusText);
            }
            if (gridFittingFlowView != null) {
                gridFittingFlowView.updateRecognitionProgress(
                        progress.completed,
                        progress.total,
                        progress.statusText);
            }
        });
    }

    /**
     * Runs on the recognition worker thread. It activates the model from the manifest, readies the
     * work session, maps the slider tier to a performance profile, then builds the pipeline and
     * runs it. Any exception ends in a recognition_failed result, and finishFailed then keeps the
     * work session.
     */
    private void runRecognitionWithActivation(int cols, int rows, RectF selection, int batchSizeTier) {
        try {
            PatternImportModelActivator activator = new PatternImportModelActivator(getContext());
            cnnBackend = activator.ensureActivated(beadClassifierManifest);
            reportRecognitionPrepStep(3);

            if (workDirectory == null) {
                throw new PatternImportRecognitionException("store_unavailable");
            }
            workDirectory.ensureSessionReady();
            PatternImportRecognitionPerformance.Profile profile =
                    PatternImportRecognitionPerformance.tierToProfile(batchSizeTier);
            // The tier is clamped to 0 to 100 for the log line only; tierToProfile receives the
            // raw tier. Example: a tier of 130 logs as 100.
            Log.i(
                    "PatternImport",
                    String.format(
                            Locale.US,
                            "recognition tier=%d batchSize=%d (slider authoritative, no memory clamp)",
                            Math.max(0, Math.min(100, batchSizeTier)),
                            profile.batchSize
                    )
            );
            recognitionPipeline = new PatternImportRecognitionPipeline(
                    cnnBackend,
                    regionDecoder,
                    workDirectory,
                    profile,
                    session.imageFile,
                    session.imageWidth,
                    session.imageHeight
            );
            runRecognition(cols, rows, selection);
        } catch (Exception error) {
            Log.e("PatternImport", "runRecognitionWithActivation failed cols=" + cols + " rows=" + rows, error);
            getActivity().runOnUiThread(() ->
                    finishFailed("recognition_failed", error.getMessage(), false));
        }
    }

    /**
     * After the pipeline finishes, every cell record is loaded from the work directory and written
     * as project CNN results (a write failure is only logged). The records are then wrapped in a
     * refine grid store off the UI thread. A recognition exception whose message is "cancelled" is
     * treated as a user cancel, not a failure.
     */
    private void runRecognition(int cols, int rows, RectF selection) {
        try {
            recognitionPipeline.run(cols, rows, selection, confidenceThreshold, new PatternImportRecognitionProgressListener() {
                @Override
                public void onProgress(PatternImportRecognitionProgress progress) {
                    postRecognitionProgress(progress);
                }

                @Override
                public void onPrepStep(int step) {
                    reportRecognitionPrepStep(step);
                }
            });
            PatternImportCellRecordStore store = new PatternImportCellRecordStore(workDirectory);
            List<PatternImportCellRecord> allRecords = store.loadAll();
            // The record store is closed before the UI hand-off; the refine grid store works from
            // the loaded list.
            store.close();
            try {
                PatternImportCnnResultsIO.write(
                        getContext(),
                        session.projectId,
                        cols,
                        rows,
                        allRecords,
                        developerMode);
            } catch (Exception error) {
                Log.e("PatternImport", "cnnResults.write failed projectId=" + session.projectId, error);
            }
            PatternImportRefinePresentTiming.begin(
                    session.projectId,
                    "recognition",
                    cols,
                    rows);
            PatternImportRefinePresentTiming.mark("cnn-results-written");
            PatternImportRefineGridStore refineStore = new PatternImportRefineGridStore(cols, rows, allRecords);
            getActivity().runOnUiThread(() -> presentRefine(refineStore));
        } catch (PatternImportRecognitionException error) {
            if ("cancelled".equals(error.getMessage())) {
                getActivity().runOnUiThread(this::finishRecognitionCancelled);
                return;
            }
            getActivity().runOnUiThread(() ->
                    finishFailed("recognition_failed", error.getMessage(), false));
        } catch (Exception error) {
            getActivity().runOnUiThread(() ->
                    finishFailed("recognition_failed", error.getMessage(), false));
        }
    }

    /**
     * Draft path into refine. It relies on finishOpenDraftRefine having just installed the
     * decoder, and it carries the draft's legend unlock, custom legend and both deferred charges
     * into the context.
     */
    private void presentRefineDirect(PatternImportRefineGridStore refineStore, PatternImportLoadedDraft draft) {
        PatternImportRefinePresentTiming.mark("presentRefineDirect-enter");
        if (regionDecoder == null) {
            PatternImportRefinePresentTiming.cancel();
            finishFailed("refine_unavailable", "Missing region decoder for refine step.", false);
            return;
        }
        try {
            PatternImportRefinePresentTiming.mark("buildRefineContext-start");
            PatternImportRefineContext context = buildRefineContext(
                    draft.projectId,
                    draft.selection,
                    draft.cols,
                    draft.rows,
                    regionDecoder,
                    draft.imageFile,
                    draft.paletteKey,
                    draft.imageWidth,
                    draft.imageHeight,
                    draft.legendUnlocked,
                    draft.customLegend,
                    draft.deferredAiLegendCharge,
                    draft.deferredXhsImport);
            PatternImportRefinePresentTiming.mark("buildRefineContext-done");
            mountRefineView(refineStore, context);
        } catch (Exception error) {
            PatternImportRefinePresentTiming.cancel();
            Log.e("PatternImport", "buildRefineContext failed projectId=" + draft.projectId, error);
            finishFailed("refine_unavailable", error.getMessage(), false);
        }
    }

    /**
     * Recognition path into refine. It stops the views' running state, removes the align flow,
     * then builds a context from the session. A fresh recognition has no legend unlock, custom
     * legend or AI-legend charge, but it does carry the session's deferred import charge.
     */
    private void presentRefine(PatternImportRefineGridStore refineStore) {
        PatternImportRefinePresentTiming.mark("presentRefine-enter");
        if (flowView != null) {
            flowView.setRecognitionRunning(false);
        }
        if (gridFittingFlowView != null) {
            gridFittingFlowView.setRecognitionRunning(false);
        }
        removeFlow();
        PatternImportRefinePresentTiming.mark("align-flow-removed");
        if (regionDecoder == null) {
            PatternImportRefinePresentTiming.cancel();
            finishFailed("refine_unavailable", "Missing region decoder for refine step.", false);
            return;
        }
        try {
            PatternImportRefinePresentTiming.mark("buildRefineContext-start");
            PatternImportRefineContext context = buildRefineContext(
                    session.projectId,
                    session.selection,
                    session.cols,
                    session.rows,
                    regionDecoder,
                    session.imageFile,
                    session.paletteKey,
                    session.imageWidth,
                    session.imageHeight,
                    false,
                    null,
                    null,
                    session.deferredXhsImport);
            PatternImportRefinePresentTiming.mark("buildRefineContext-done");
            mountRefineView(refineStore, context);
        } catch (Exception error) {
            PatternImportRefinePresentTiming.cancel();
            Log.e("PatternImport", "buildRefineContext failed projectId=" + session.projectId, error);
            finishFailed("refine_unavailable", error.getMessage(), false);
        }
    }

    /**
     * Ensures the refine preview file exists for this selection and grid, reads its dimensions,
     * and bundles everything the refine view needs, including the current cnnBackend, uiStrings
     * and the limits installed from the call. Exceptions propagate to the two presenters, which
     * fail the flow with refine_unavailable.
     */
    private PatternImportRefineContext buildRefineContext(
            String projectId,
            RectF selection,
            int cols,
            int rows,
            PatternImportRegionDecoder decoder,
            File imageFile,
            String paletteKey,
            int imageWidth,
            int imageHeight,
            boolean legendUnlocked,
            java.util.List<PatternImportCustomLegendEntry> customLegend,
            PatternImportLegendDeferredCharge deferredAiLegendCharge,
            PatternImportXhsDeferredCharge deferredXhsImport) throws Exception {
        java.io.File previewFile = PatternImportRefinePreviewWriter.ensure(
                getContext(),
                projectId,
                decoder,
                selection,
                cols,
                rows,
                refinePreviewStripRows);
        int[] previewDims = PatternImportRefinePreviewWriter.loadPreviewDimensions(previewFile);
        return new PatternImportRefineContext(
                projectId,
                selection,
                cols,
                rows,
                decoder,
                imageFile,
                cnnBackend,
                paletteKey,
                imageWidth,
                imageHeight,
                developerMode,
                uiStrings,
                legendUnlocked,
                customLegend,
                deferredAiLegendCharge,
                deferredXhsImport,
                legendCropMaxPayloadBytes,
                previewFile,
                refinePreviewStripRows,
                PatternImportRefinePreviewWriter.previewSelection(cols, rows),
                previewDims[0],
                previewDims[1]);
    }

    /**
     * The tile navigator is closed first, since refine only needs the region decoder. The project
     * id recorded here is what the continueDraft deduplication compares against. Each listener
     * callback maps to one plugin action: back, postpone, complete with billing, cancel, or a
     * quiet save.
     */
    private void mountRefineView(PatternImportRefineGridStore refineStore, PatternImportRefineContext context) {
        releaseTileNavigatorForRefine();
        removeRefine();
        applySoftInputAdjustResize();
        activeRefineProjectId = context.projectId;
        PatternImportRefinePresentTiming.mark("refine-view-init-start");
        refineView = new PatternImportRefineView(
                getActivity(),
                refineStore,
                context,
                new PatternImportRefineView.Listener() {
                    @Override
                    public void onBackToAlign() {
                        returnToAlignStep();
                    }

                    @Override
                    public void onPostpone() {
                        saveRefineDraft(true);
                    }

                    @Override
                    public void onComplete() {
                        handleRefineCompleteRequest();
                    }

                    @Override
                    public void onCancel() {
                        PatternImportPlugin.this.onCancel();
                    }

                    @Override
                    public void onPersistDraft() {
                        persistRefineDraftQuiet();
                    }
                });
        PatternImportRefinePresentTiming.mark("refine-view-init-done");
        getActivity().addContentView(refineView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        PatternImportRefinePresentTiming.mark("refine-view-added");
    }

    /**
     * Cancels any pipeline, drops the refine view, and restarts the work-directory session, so
     * recognition artifacts from the last run are cleared. The align step is rebuilt with the
     * session's grid as a preset boundary. If a navigator still exists it is reused; otherwise the
     * image info is reloaded and the assets are rebuilt. mountRefineView leaves the navigator
     * closed and null.
     */
    private void returnToAlignStep() {
        if (recognitionPipeline != null) {
            recognitionPipeline.cancel();
            recognitionPipeline = null;
        }
        removeRefine();
        if (workDirectory != null) {
            workDirectory.clearSession();
            beginWorkSession();
        }
        PatternImportGridBoundaryResult boundary =
                new PatternImportGridBoundaryResult(session.selection, session.cols, session.rows);
        if (session.imageFile == null) {
            finishFailed("refine_unavailable", "Missing session image for align step.", false);
            return;
        }
        if (tileNavigator != null) {
            restoreAlignWithNavigator(boundary);
            return;
        }
        PatternImportImageInfo info = PatternImportImageInfo.load(getContext(), Uri.fromFile(session.imageFile));
        if (info == null) {
            finishFailed("draft_save_failed", "Unable to read draft image.", false);
            return;
        }
        showFlow();
        prepareImageAssets(info, boundary);
    }

    /**
     * Reuses the live navigator instead of rebuilding the index and pyramid. The preset flag tells
     * the flow view to keep the given grid size.
     */
    private void restoreAlignWithNavigator(PatternImportGridBoundaryResult boundary) {
        PatternImportImageInfo info = PatternImportImageInfo.load(getContext(), Uri.fromFile(session.imageFile));
        showFlow();
        if (flowView != null) {
            flowView.setUsePresetGridSize(true);
        }
        if (info == null) {
            flowView.setPickError("Unable to read image.");
            return;
        }
        flowView.setImageInfo(info, tileNavigator, boundary);
    }

    /**
     * An empty translation counts as missing, so the built-in fallback text is shown instead.
     */
    private String uiString(String key, String fallback) {
        String value = uiStrings.get(key);
        return value != null && !value.isEmpty() ? value : fallback;
    }

    /**
     * Only a positive total deferred cost triggers the billing dialog; zero takes the plain
     * confirm path.
     */
    private boolean shouldShowDeferredBillingDialog(PatternImportDeferredChargesSnapshot deferred) {
        return deferred.totalCost() > 0;
    }

    /**
     * Entry point for the refine view's complete action, ignored while a settlement is running.
     * With no deferred cost, it shows a simple confirm and saves. Otherwise it requires a billing
     * session, refreshes the balance, and checks coverage. It then shows the bill, and saving uses
     * the deferred snapshot, so settlement runs after the draft is written.
     */
    private void handleRefineCompleteRequest() {
        if (refineView == null || billingSettleInFlight) {
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        PatternImportDeferredChargesSnapshot deferred = refineView.deferredChargesSnapshot();
        if (!shouldShowDeferredBillingDialog(deferred)) {
            PatternImportErrorDialog.presentConfirm(
                    activity,
                    uiString("finishConfirmTitle", "确认完成"),
                    uiString("finishConfirmMsg", "确认完成微调？"),
                    uiString("finishConfirmOk", "确认"),
                    uiString("payCancel", "取消"),
                    false,
                    () -> saveRefineDraft(false, false, null));
            return;
        }
        if (PatternImportBillingSessionHolder.current() == null) {
            PatternImportErrorDialog.present(
                    activity,
                    uiString("billingFailedTitle", "积分结算失败"),
                    uiString("loginRequired", "请先登录"));
            return;
        }
        PatternImportBillingBridge.getInstance().requestRefresh((token, balance, loggedIn, error) -> activity.runOnUiThread(() -> {
            if (error != null) {
                PatternImportErrorDialog.present(
                        activity,
                        uiString("billingFailedTitle", "积分结算失败"),
                        error);
                return;
            }
            PatternImportDeferredBillingCoverage coverage =
                    PatternImportDeferredBillingCoverage.build(deferred, loggedIn);
            // Example: billableTotal 30 with balance 20 fills the template as need=30, balance=20
            // and stops before any save.
            if (coverage.hasBillable && balance < coverage.billableTotal) {
                String title = uiString("insufficientPoints", "积分不足");
                String message = uiString("deferredBillInsufficient", "积分不足")
                        .replace("{{need}}", String.valueOf(coverage.billableTotal))
                        .replace("{{balance}}", String.valueOf(balance));
                PatternImportErrorDialog.present(activity, title, message);
                return;
            }
            String message = PatternImportDeferredBillingMessageBuilder.billMessage(
                    deferred, coverage, uiStrings, balance);
            // The confirm label reads as payment only when something is billable; a fully covered
            // bill just confirms.
            String okLabel = coverage.hasBillable
                    ? uiString("payConfirm", "确认支付")
                    : uiString("finishConfirmOk", "确认");
            PatternImportErrorDialog.presentConfirm(
                    activity,
                    uiString("deferredBillTitle", "确认扣除积分"),
                    message,
                    okLabel,
                    uiString("payCancel", "取消"),
                    coverage.hasBillable,
                    () -> saveRefineDraft(false, false, deferred));
        }));
    }

    private void saveRefineDraft(boolean postpone) {
        saveRefineDraft(postpone, false, null);
    }

    /**
     * Everything is copied out of the refine view before releaseMemoryBeforeDraftIngest disposes
     * it and closes the decoder and navigator. A postponed save resolves "postponed" and clears
     * state. A save with an unsettled deferred snapshot records the pending fields and starts
     * settlement, so the draft already exists if charging fails. Otherwise the flow finishes
     * directly. Any exception rolls back the draft and fails with rollback.
     */
    private void saveRefineDraft(
            boolean postpone,
            boolean billingSettled,
            PatternImportDeferredChargesSnapshot deferred) {
        if (refineView == null) {
            return;
        }
        try {
            PatternImportLegendDeferredCharge pendingCharge =
                    refineView.deferredCharge();
            List<List<String>> gridCopy = refineView.currentGrid(postpone);
            List<PatternImportCellRecord> cellRecordsCopy = refineView.exportRecords();
            boolean legendUnlocked = refineView.isLegendUnlocked();
            List<PatternImportCustomLegendEntry> customLegend = refineView.customLegend();
            releaseMemoryBeforeDraftIngest();
            PatternImportDraftWriteResult result = session.saveDraft(
                    getContext(),
                    gridCopy,
                    cellRecordsCopy,
                    postpone,
                    legendUnlocked,
                    customLegend,
                    pendingCharge,
                    developerMode);
            if (postpone) {
                removeRefine();
                replaceNavigators(null, null);
                if (activeCall != null) {
                    activeCall.resolve(buildDraftResolvePayload(true, result.projectId, result.filePath, false, null));
                }
                clearSession(false);
                return;
            }
            if (deferred != null && !billingSettled) {
                pendingBillingSnapshot = deferred;
                pendingBillingProjectId = result.projectId;
                pendingBillingFilePath = result.filePath;
                settleDeferredBillingAfterSave(deferred, result.projectId, result.filePath);
                return;
            }
            finishRefineResolve(result.projectId, result.filePath, billingSettled, deferred);
        } catch (Exception error) {
            session.rollbackDraftIfNeeded(getContext());
            finishFailed("draft_save_failed", error.getMessage(), true);
        }
    }

    /**
     * Guarded so only one settlement runs at a time. It shows a settling overlay, refreshes the
     * billing session, rebuilds coverage from the logged-in state, and calls the billing client
     * with a localised reason. Every callback path clears the guard and hides the overlay on the
     * UI thread. Success finishes with billingSettled set, while a failure offers a retry dialog.
     */
    private void settleDeferredBillingAfterSave(
            PatternImportDeferredChargesSnapshot deferred,
            String projectId,
            String filePath) {
        if (billingSettleInFlight) {
            return;
        }
        billingSettleInFlight = true;
        Activity activity = getActivity();
        if (activity != null && refineView != null) {
            activity.runOnUiThread(() -> refineView.showBillingSettling(
                    uiString("billingSettling", "正在结算积分…")));
        }
        PatternImportBillingBridge.getInstance().requestRefresh((token, balance, loggedIn, refreshError) -> {
            // Without an activity there is no UI thread to finish on, so the guard is released and
            // the flow stays as it is.
            if (activity == null) {
                billingSettleInFlight = false;
                return;
            }
            activity.runOnUiThread(() -> {
                if (refreshError != null) {
                    billingSettleInFlight = false;
                    if (refineView != null) {
                        refineView.hideBillingSettling();
                    }
                    showBillingFailure(refreshError, projectId, filePath, deferred);
                    return;
                }
                PatternImportDeferredBillingCoverage coverage =
                        PatternImportDeferredBillingCoverage.build(deferred, loggedIn);
                PatternImportDeferredBillingClient.settle(
                        deferred,
                        coverage,
                        projectId,
                        uiString("legendRecognitionReason", "图例识别"),
                        (settleError) -> {
                            activity.runOnUiThread(() -> {
                                billingSettleInFlight = false;
                                if (refineView != null) {
                                    refineView.hideBillingSettling();
                                }
                                if (settleError == null) {
                                    finishRefineResolve(projectId, filePath, true, null);
                                    return;
                                }
                                showBillingFailure(settleError, projectId, filePath, deferred);
                            });
                        });
            });
        });
    }

    /**
     * The retry action calls settleDeferredBillingAfterSave again with the same snapshot, project
     * and file. The draft was saved before settlement, so retrying only repeats the charge step.
     */
    private void showBillingFailure(
            String message,
            String projectId,
            String filePath,
            PatternImportDeferredChargesSnapshot deferred) {
        AppCompatActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        PatternImportErrorDialog.presentConfirm(
                activity,
                uiString("billingFailedTitle", "积分结算失败"),
                message,
                uiString("billingRetry", "重试扣费"),
                uiString("payCancel", "取消"),
                true,
                () -> settleDeferredBillingAfterSave(deferred, projectId, filePath));
    }

    /**
     * Shared terminal step for a completed draft. It removes the refine view and the resources,
     * resolves "created", clears the pending-billing fields, and clears the session, including the
     * work directory.
     */
    private void finishRefineResolve(
            String projectId,
            String filePath,
            boolean billingSettled,
            PatternImportDeferredChargesSnapshot deferred) {
        removeRefine();
        replaceNavigators(null, null);
        if (activeCall != null) {
            activeCall.resolve(buildDraftResolvePayload(false, projectId, filePath, billingSettled, deferred));
        }
        pendingBillingSnapshot = null;
        pendingBillingProjectId = null;
        pendingBillingFilePath = null;
        clearSession(false);
    }

    /**
     * A settled result reports only billingSettled and no charges. An unsettled, non-postponed
     * result lists each deferred charge present. Example: a snapshot with only an AI legend charge
     * yields deferredCharges containing aiLegendAnalysis with cost and chargeId. If the snapshot
     * holds neither charge, the key is omitted.
     */
    private JSObject buildDraftResolvePayload(
            boolean postponed,
            String projectId,
            String filePath,
            boolean billingSettled,
            PatternImportDeferredChargesSnapshot deferred) {
        JSObject result = new JSObject();
        result.put("status", postponed ? "postponed" : "created");
        result.put("projectId", projectId);
        result.put("filePath", filePath);
        if (billingSettled) {
            result.put("billingSettled", true);
            return result;
        }
        if (deferred != null && !postponed) {
            JSObject charges = new JSObject();
            if (deferred.xhsImport != null) {
                JSObject xhsCharge = new JSObject();
                xhsCharge.put("cost", deferred.xhsImport.cost);
                xhsCharge.put("importType", deferred.xhsImport.importType);
                xhsCharge.put("chargeId", deferred.xhsImport.chargeId);
                charges.put("xhsImport", xhsCharge);
            }
            if (deferred.aiLegendAnalysis != null) {
                JSObject aiCharge = new JSObject();
                aiCharge.put("cost", deferred.aiLegendAnalysis.cost);
                aiCharge.put("chargeId", deferred.aiLegendAnalysis.chargeId);
                charges.put("aiLegendAnalysis", aiCharge);
            }
            if (charges.length() > 0) {
                result.put("deferredCharges", charges);
            }
        }
        return result;
    }

    /**
     * Frees thumbnails, the view and the decoding resources before the draft write. The refine
     * view stays attached and is removed later by removeRefine, or kept for the settling overlay
     * during billing.
     */
    private void releaseMemoryBeforeDraftIngest() {
        if (refineView != null) {
            refineView.releaseThumbnailBitmaps();
            refineView.dispose();
        }
        if (regionDecoder != null) {
            regionDecoder.close();
            regionDecoder = null;
        }
        if (tileNavigator != null) {
            tileNavigator.close();
            tileNavigator = null;
        }
    }

    /**
     * Background persistence requested by the refine view, for example after a legend edit. It
     * saves as postponed, does not release memory or resolve the call, and only logs failures, so
     * editing continues.
     */
    private void persistRefineDraftQuiet() {
        if (refineView == null) {
            return;
        }
        try {
            session.saveDraft(
                    getContext(),
                    refineView.currentGrid(true),
                    refineView.exportRecords(),
                    true,
                    refineView.isLegendUnlocked(),
                    refineView.customLegend(),
                    refineView.deferredCharge(),
                    developerMode);
        } catch (Exception error) {
            Log.e("PatternImportPlugin", "persistRefineDraftQuiet failed step=legend-edit", error);
        }
    }

    /**
     * The align views and the model backend stay in place so the user can adjust and retry. Only
     * the recognition artifacts in the work directory are removed.
     */
    private void finishRecognitionCancelled() {
        if (flowView != null) {
            flowView.setRecognitionRunning(false);
        }
        if (gridFittingFlowView != null) {
            gridFittingFlowView.setRecognitionRunning(false);
        }
        if (workDirectory != null) {
            workDirectory.clearRecognitionArtifacts();
        }
        recognitionPipeline = null;
        Log.i("PatternImport", "recognition cancelled by user");
    }

    /**
     * try-with-resources closes both streams even on failure. FileOutputStream truncates any
     * earlier copy, and the loop copies 8 KiB at a time until read returns -1. Any error,
     * including a null stream from the resolver, is rethrown as IllegalStateException with a
     * message prefix that ingestPickedImage shows to the user.
     */
    private void copyUriToSessionFile(Uri uri) {
        if (session.imageFile == null) {
            throw new IllegalStateException("session image file path unavailable");
        }
        try (InputStream input = getContext().getContentResolver().openInputStream(uri);
             FileOutputStream output = new FileOutputStream(session.imageFile)) {
            if (input == null) {
                throw new IllegalStateException("content resolver returned null stream for uri=" + uri);
            }
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
            }
        } catch (Exception error) {
            Log.e("PatternImport", "copyUriToSessionFile failed uri=" + uri, error);
            throw new IllegalStateException("图纸复制失败：" + error.getMessage(), error);
        }
    }

    /**
     * Returns false when there is no work directory or it cannot open a session. Callers map false
     * to store_unavailable.
     */
    private boolean beginWorkSession() {
        if (workDirectory == null) {
            Log.e("PatternImport", "beginWorkSession failed: workDirectory is null");
            return false;
        }
        if (workDirectory.beginSession() == null) {
            Log.e("PatternImport", "beginWorkSession failed: beginSession returned null");
            return false;
        }
        return true;
    }

    private void resetCnnBackend() {
        cnnBackend = null;
    }

    /**
     * If an align view is already shown, a cancelled re-pick keeps the flow and the call open.
     * Only a cancelled first pick clears the session and resolves the call as cancelled.
     */
    private void resolvePickCancelled() {
        if (flowView != null || gridFittingFlowView != null) {
            Log.i("PatternImport", "resolvePickCancelled step=re-pick-cancelled keep-flow");
            return;
        }
        if (workDirectory != null) {
            workDirectory.clearSession();
        }
        session.clear();
        if (activeCall != null) {
            activeCall.resolve(cancelled());
        }
        activeCall = null;
    }

    /**
     * removeFlow runs first and restores any saved soft-input mode, so the save in
     * applySoftInputAdjustResize captures the original mode again. The grid-fitting view receives
     * the installed crosshair nudges; both views get the recognition feed id before they are added
     * over the activity's content.
     */
    private void showFlow() {
        removeFlow();
        AppCompatActivity activity = getActivity();
        if (activity != null) {
            applySoftInputAdjustResize();
        }
        if ("grid-fitting".equals(alignMode)) {
            gridFittingFlowView = new PatternImportGridFittingFlowView(
                    getActivity(),
                    this,
                    gridFittingCrosshairOffsetNudgePx,
                    gridFittingCrosshairSizeNudgePx);
            gridFittingFlowView.configureRecognitionFeed(recognitionFeedAdUnitId);
            getActivity().addContentView(gridFittingFlowView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            return;
        }
        flowView = new PatternImportFlowView(getActivity(), this);
        flowView.configureRecognitionFeed(recognitionFeedAdUnitId);
        getActivity().addContentView(flowView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Detaches and drops both align views if present, then restores the soft-input mode they had
     * changed.
     */
    private void removeFlow() {
        if (flowView != null) {
            ViewGroup parent = (ViewGroup) flowView.getParent();
            if (parent != null) {
                parent.removeView(flowView);
            }
            flowView = null;
        }
        if (gridFittingFlowView != null) {
            ViewGroup parent = (ViewGroup) gridFittingFlowView.getParent();
            if (parent != null) {
                parent.removeView(gridFittingFlowView);
            }
            gridFittingFlowView = null;
        }
        restoreSoftInputMode();
    }

    private void restoreSoftInputMode() {
        Activity activity = getActivity();
        if (savedSoftInputMode != -1 && activity != null) {
            activity.getWindow().setSoftInputMode(savedSoftInputMode);
            savedSoftInputMode = -1;
        }
    }

    /**
     * The fields are cleared before disposal, so code running during teardown sees no refine view.
     * The soft-input mode is restored only when no align view remains, because an align view under
     * the refine view still relies on it.
     */
    private void removeRefine() {
        if (refineView != null) {
            PatternImportRefineView view = refineView;
            refineView = null;
            activeRefineProjectId = null;
            view.releaseThumbnailBitmaps();
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
            view.dispose();
            if (flowView == null && gridFittingFlowView == null) {
                restoreSoftInputMode();
            }
        }
    }

    /**
     * Saves the window's current mode only on the first call of a stack, then sets
     * SOFT_INPUT_ADJUST_NOTHING.
     */
    private void applySoftInputAdjustResize() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (savedSoftInputMode == -1) {
            savedSoftInputMode = activity.getWindow().getAttributes().softInputMode;
        }
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    /**
     * Closes the current navigator and decoder before adopting the new ones, and callers pass
     * fresh instances or null. Passing nulls is how teardown paths release both resources.
     */
    private void replaceNavigators(PatternImportTileNavigator nextNavigator, PatternImportRegionDecoder nextDecoder) {
        if (tileNavigator != null) {
            tileNavigator.close();
        }
        if (regionDecoder != null) {
            regionDecoder.close();
        }
        tileNavigator = nextNavigator;
        regionDecoder = nextDecoder;
    }

    /**
     * Closes only the navigator; the decoder is kept because the refine context uses it.
     */
    private void releaseTileNavigatorForRefine() {
        if (tileNavigator == null) {
            return;
        }
        tileNavigator.close();
        tileNavigator = null;
    }

    /**
     * Common failure exit: it stops the views' running state, removes all views and resources,
     * optionally rolls back the draft, and resolves failed. A recognition_failed code keeps the
     * work-directory session; every other code clears it.
     */
    private void finishFailed(String code, String message, boolean rollbackDraft) {
        if (flowView != null) {
            flowView.setRecognitionRunning(false);
        }
        if (gridFittingFlowView != null) {
            gridFittingFlowView.setRecognitionRunning(false);
        }
        removeRefine();
        removeFlow();
        replaceNavigators(null, null);
        if (rollbackDraft) {
            session.rollbackDraftIfNeeded(getContext());
        }
        if (activeCall != null) {
            activeCall.resolve(failed(code, message, null));
        }
        clearSession("recognition_failed".equals(code));
    }

    /**
     * Resets all per-flow state, including the palette, catalog, theme and billing holders.
     * Bumping the generation makes any draft load still running be discarded when it finishes.
     */
    private void clearSession(boolean keepWorkSession) {
        if (!keepWorkSession && workDirectory != null) {
            workDirectory.clearSession();
        }
        PatternImportModelActivator.clearActivation();
        cnnBackend = null;
        recognitionPipeline = null;
        session.clear();
        PatternImportPaletteLookup.clearSession();
        PatternImportPaletteCatalogStore.clear();
        PatternImportThemeSession.clear();
        PatternImportBillingSessionHolder.clear();
        activeCall = null;
        openDraftRefineInFlight = false;
        openDraftRefineProjectId = null;
        activeRefineProjectId = null;
        openDraftGeneration++;
    }

    /**
     * Releases views and resources and unregisters the memory callbacks. The held call is dropped
     * without being resolved.
     */
    @Override
    protected void handleOnDestroy() {
        removeRefine();
        removeFlow();
        replaceNavigators(null, null);
        PatternImportModelActivator.clearActivation();
        if (workDirectory != null) {
            workDirectory.clearSession();
        }
        if (memoryCallbacks != null) {
            getContext().unregisterComponentCallbacks(memoryCallbacks);
        }
        activeCall = null;
    }

    private JSObject cancelled() {
        JSObject result = new JSObject();
        result.put("status", "cancelled");
        return result;
    }

    /**
     * Builds the failure payload. detail is added only when non-null, and every caller in this
     * class passes null.
     */
    private JSObject failed(String code, String message, String detail) {
        JSObject result = new JSObject();
        result.put("status", "failed");
        result.put("code", code);
        result.put("message", message);
        if (detail != null) {
            result.put("detail", detail);
        }
        return result;
    }
}
