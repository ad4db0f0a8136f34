/*
 * Robolectric tests that drive the PatternImport plugin through the AppDriver bridge. Each test
 * starts the stub pattern service and draws a fixture pattern image into a temp file. It then
 * posts startImport or syncRuntimeConfig and checks either the bridge reply or the views shown on
 * the top activity's window. The view helpers walk the decor view tree for shown views of a type,
 * which the tests use to read the count fields, press nudge buttons and look for labels. The
 * @After step puts PatternImportInferencePrior's static state back, since syncRuntimeConfig
 * changes it for the whole process.
 */
package com.elteren.patternimport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.privalix.app.host.AppDriver;
import com.privalix.stubs.PatternServiceServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** startImport through the bridge: its options, the photo picker, the picked image's assets and both align screens. */
@RunWith(RobolectricTestRunner.class)
public class PatternImportStartTest {

    /** 12 x 9 cells of the model's beads, some empty. */
    static final String[][] CODES = new String[9][12];

    static {
        String[] beads = {"A1", "A5", "B3", "B8", "C3", "C8", "D6", "E4", "F5", "G7", "H5", "H7", "0"};
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 12; col++) {
                // The index steps by 5 per row and 7 per column modulo 13, and neither step is 0
                // mod 13, so side-by-side and stacked cells never share a code. For example, row 0
                // col 1 gives 7, "E4"; row 1 col 0 gives 5, "C8"; row 1 col 1 gives 12, "0".
                CODES[row][col] = beads[(row * 5 + col * 7) % beads.length];
            }
        }
    }

    private AppDriver app;
    private File image;

    @Before
    public void start() throws Exception {
        PatternServiceServer.start();
        // Each cell is drawn 40 px wide, which the selection check in the first test relies on
        // when it expects margin + 12 * 40.
        image = PatternImportFixture.patternImage(File.createTempFile("pattern", ".png"), CODES, 40);
        app = new AppDriver(null).start();
    }

    @After
    public void resetPrior() throws Exception {
        // These statics outlive the test, and syncRuntimeConfig sets enabled to false and alpha to
        // 2, so later tests would otherwise start from changed values.
        PatternImportInferencePrior.enabled = true;
        PatternImportInferencePrior.alpha = 1.0f;
        AppDriver.setStatic(PatternImportInferencePrior.class, "priors", null);
    }

    /**
     * Waits up to 5000 ms and fails, showing the reply text, when no reply arrives or success is
     * not true. Outcomes like cancelled or failed still arrive as successful replies, with their
     * status inside "data".
     */
    private JSONObject reply(String callbackId) {
        JSONObject reply = app.awaitReply(callbackId, 5000);
        assertTrue(String.valueOf(reply), reply != null && reply.optBoolean("success"));
        return reply.optJSONObject("data");
    }

    private JSONObject call(String method, JSONObject options) {
        return reply(app.post("PatternImport", method, options));
    }

    /**
     * Rejected options come back as a successful bridge reply whose data has status "failed" and
     * code "invalid_options"; the message only has to contain the expected text.
     */
    private void assertInvalid(String method, JSONObject options, String message) {
        JSONObject data = call(method, options);
        assertEquals("failed", data.optString("status"));
        assertEquals("invalid_options", data.optString("code"));
        assertTrue(data.optString("message"), data.optString("message").contains(message));
    }

    /**
     * Depth-first, with a container checked before its children, so the list follows layout order.
     * Only views whose isShown is true are added, which leaves out screens that are hidden.
     */
    private static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view) && view.isShown()) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }

    private <T extends View> List<T> views(Class<T> type) {
        return views(app.top().getWindow().getDecorView(), type, new ArrayList<>());
    }

    /**
     * Takes the first match and throws IndexOutOfBoundsException when no shown view of the type
     * exists.
     */
    private <T extends View> T view(Class<T> type) {
        return views(type).get(0);
    }

    /** The image buttons (nudges, steppers) inside the shown view of this type, in layout order. */
    private List<ImageButton> buttons(Class<? extends View> container) {
        return views(view(container), ImageButton.class, new ArrayList<>());
    }

    private boolean shows(String text) {
        // Matches the whole text exactly, not a substring, so "6" does not match "16".
        return views(TextView.class).stream().anyMatch(view -> text.contentEquals(view.getText()));
    }

    private String[] fields() {
        return views(EditText.class).stream().map(field -> field.getText().toString()).toArray(String[]::new);
    }

    @Test
    public void startImportCopiesTilesAndIndexesThePickedImageAndDetectsItsGrid() throws Exception {
        PatternImportFixture.startImport(app, PatternImportFixture.importOptions(), image);
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        // The picked image must be copied into the cache exactly once, and the bytes must match.
        File[] copies = cache.listFiles((dir, name) -> name.startsWith("pattern-import-") && name.endsWith(".img"));
        assertEquals(1, copies.length);
        assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(copies[0].toPath()));
        // One session directory holds the tile index written for the picked image.
        File[] sessions = new File(cache, "privalix-pattern-import").listFiles();
        assertEquals(1, sessions.length);
        JSONObject index = new JSONObject(Files.readString(new File(sessions[0], "tile_index.json").toPath()));
        // 504 = 12 * 40 + 24 and 384 = 9 * 40 + 24: the grid plus the fixture's margin on both
        // sides.
        assertEquals(504, index.getInt("imageWidth"));
        assertEquals(384, index.getInt("imageHeight"));
        assertTrue(ShadowLog.getLogsForTag("PatternImportPreviewPyramid").stream()
                .anyMatch(log -> log.msg.contains("bitmap=504x384")));
        // The semi-auto screen shows the detected grid: its columns and rows, the corners on the grid's edges.
        assertArrayEquals(new String[] {"12", "9"}, fields());
        // Both rectangles are compared with a tolerance of 2 px per edge.
        RectF selection = view(PatternImportCornerViewportView.class).currentSelection();
        int margin = PatternImportFixture.MARGIN;
        assertArrayEquals(new float[] {margin, margin, margin + 12 * 40, margin + 9 * 40},
                new float[] {selection.left, selection.top, selection.right, selection.bottom}, 2);
    }

    @Test
    public void startImportRejectsInvalidOptions() throws Exception {
        JSONObject options = PatternImportFixture.importOptions();
        // Each case round-trips the options through a string to get a deep copy, so its edit never
        // reaches the base options or the other cases.
        JSONObject noCatalog = new JSONObject(options.toString());
        noCatalog.remove("paletteCatalog");
        assertInvalid("startImport", noCatalog, "paletteCatalog is required");
        JSONObject otherBrand = new JSONObject(options.toString());
        // With the active brand changed to "other", the error is reported as paletteColors missing
        // rather than as a bad brand.
        otherBrand.getJSONObject("paletteCatalog").put("activeBrand", "other");
        assertInvalid("startImport", otherBrand, "paletteColors is required");
        JSONObject noManifest = new JSONObject(options.toString());
        noManifest.remove("modelManifest");
        assertInvalid("startImport", noManifest, "modelManifest is required");
        JSONObject noVersion = new JSONObject(options.toString());
        noVersion.getJSONObject("modelManifest").remove("version");
        assertInvalid("startImport", noVersion, "modelManifest.version is required");
        // Each row holds a key, a value just outside its range and the expected message: 1.5 > 1,
        // 1000 < 1048576, 65 > 64, 0 < 0.01, 51 > 50.
        Object[][] outOfRange = {
                {"cnnConfidenceThreshold", 1.5, "cnnConfidenceThreshold must be between 0 and 1"},
                {"legendCropMaxPayloadBytes", 1000, "legendCropMaxPayloadBytes must be between 1048576 and 52428800"},
                {"refinePreviewStripRows", 65, "refinePreviewStripRows must be between 1 and 64"},
                {"gridFittingCrosshairOffsetNudgePx", 0, "gridFittingCrosshairOffsetNudgePx must be between 0.01 and 50"},
                {"gridFittingCrosshairSizeNudgePx", 51, "gridFittingCrosshairSizeNudgePx must be between 0.01 and 50"},
        };
        for (Object[] option : outOfRange) {
            assertInvalid("startImport", new JSONObject(options.toString()).put((String) option[0], option[1]),
                    (String) option[2]);
        }
    }

    @Test
    public void closingThePhotoPickerResolvesCancelled() throws Exception {
        String callbackId = app.post("PatternImport", "startImport", PatternImportFixture.importOptions());
        // Gives the photo picker 500 ms to open; pick(null) then closes it without a photo.
        app.waitFor(500);
        app.pick(null);
        assertEquals("cancelled", reply(callbackId).optString("status"));
        // The session root must exist but be empty, which shows no session is kept after a cancel.
        // A missing directory would make listFiles return null and throw here.
        assertEquals(0, new File(RuntimeEnvironment.getApplication().getCacheDir(), "privalix-pattern-import")
                .listFiles().length);
    }

    @Test
    public void semiAutoAlignNudgesTheCornersTakesTheGridFieldsAndCancels() throws Exception {
        String callbackId = PatternImportFixture.startImport(app, PatternImportFixture.importOptions(), image);
        List<PatternImportCornerViewportView> corners = views(PatternImportCornerViewportView.class);
        RectF detected = corners.get(0).currentSelection();
        // Each corner's pad: left, right, up, down by half an image pixel; both viewports show the one selection.
        List<ImageButton> nudges = buttons(PatternImportDualCornerPickerView.class);
        // The screen scrolls from its top: the top-left pad is in reach.
        int[] at = new int[2];
        nudges.get(0).getLocationInWindow(at);
        assertTrue(at[1] >= 0);
        // Pads are four buttons per corner, top-left first. Index 1 is the top-left "right"
        // button, moving the left edge by +0.5. Index 7 is the bottom-right "down" button, moving
        // the bottom edge by +0.5. The top edge stays put.
        nudges.get(1).performClick();
        nudges.get(7).performClick();
        for (PatternImportCornerViewportView corner : corners) {
            RectF selection = corner.currentSelection();
            assertEquals(detected.left + 0.5f, selection.left, 0.01);
            assertEquals(detected.top, selection.top, 0.01);
            assertEquals(detected.bottom + 0.5f, selection.bottom, 0.01);
        }
        // The fields read columns then rows; after the tap the rows go from the detected 9 to 10.
        app.tap("+");
        assertArrayEquals(new String[] {"12", "10"}, fields());
        // A field that is not a count from 1 to 1000 holds the confirm back.
        app.type(0, "1001");
        app.tap("确定");
        // The recognition label must not appear, and no reply may arrive within 100 ms.
        assertFalse(shows("◷ 稍后微调"));
        assertNull(app.awaitReply(callbackId, 100));
        app.tap("取消");
        assertEquals("cancelled", reply(callbackId).optString("status"));
    }

    @Test
    public void confirmingTheAlignmentHandsOnToRecognition() throws Exception {
        PatternImportFixture.startImport(app, PatternImportFixture.importOptions(), image);
        app.tap("确定");
        // Gives recognition 8000 ms to bring up its screen, which carries the "◷ 稍后微调" label.
        app.waitFor(8000);
        assertTrue(shows("◷ 稍后微调"));
    }

    @Test
    public void gridFittingAlignStepsThroughAlignAndCropAndCancels() throws Exception {
        String callbackId = PatternImportFixture.startImport(app,
                PatternImportFixture.importOptions().put("alignMode", "grid-fitting"), image);
        PatternImportGridFittingCanvasView canvas = view(PatternImportGridFittingCanvasView.class);
        assertTrue(shows("步骤 1/2: 网格对齐"));
        // The cell size comes from the detected grid: 479 px over 12 columns.
        assertTrue(shows("39.92"));
        // Steppers: columns -/+, rows -/+; the red d-pad: up, left, right, down; the blue cell size -/+.
        List<ImageButton> controls = buttons(PatternImportGridFittingAlignPanel.class);
        // Buttons by index: 0 and 1 are columns -/+, 2 and 3 are rows -/+, 4 to 7 are the d-pad, 8
        // and 9 are cell size -/+. Index 6 is the d-pad's right button, which moves the left edge
        // by the default 0.5.
        float left = canvas.currentHandoff().selection.left;
        controls.get(6).performClick();
        assertEquals(left + 0.5f, canvas.currentHandoff().selection.left, 0.01);
        // One click each on columns +, rows - and size +. Afterwards the align counts read 6 and
        // 4, and the shown cell size goes from 39.92 to 39.96.
        controls.get(1).performClick();
        controls.get(2).performClick();
        controls.get(9).performClick();
        assertEquals(6, canvas.getAlignCols());
        assertEquals(4, canvas.getAlignRows());
        assertTrue(shows("6") && shows("4") && shows("39.96"));
        app.tap("下一步");
        assertTrue(shows("步骤 2/2: 范围裁剪"));
        // The crop step shows the detected grid, 12 x 9, not the align counts.
        assertTrue(shows("12 x 9"));
        app.tap("上一步");
        assertTrue(shows("步骤 1/2: 网格对齐"));
        app.tap("取消");
        assertEquals("cancelled", reply(callbackId).optString("status"));
    }

    @Test
    public void syncRuntimeConfigSetsTheNudgesOfTheNextAlignScreenAndTheInferencePrior() throws Exception {
        // The align mode is chosen here, but no image is picked yet, so the config sync below
        // lands before the align screen exists.
        String callbackId = app.post("PatternImport", "startImport",
                PatternImportFixture.importOptions().put("alignMode", "grid-fitting"));
        app.waitFor(500);
        JSONObject config = new JSONObject().put("gridFittingCrosshairOffsetNudgePx", 2)
                .put("gridFittingCrosshairSizeNudgePx", 1).put("cnnInferencePriorEnabled", false)
                .put("cnnInferencePriorAlpha", 2);
        call("syncRuntimeConfig", config);
        // The inference prior changes at once, while the nudges only take effect on the align
        // screen built after the pick.
        assertFalse(PatternImportInferencePrior.enabled);
        assertEquals(2f, PatternImportInferencePrior.alpha, 0f);
        app.pick(image);
        app.waitFor(3000);
        PatternImportGridFittingCanvasView canvas = view(PatternImportGridFittingCanvasView.class);
        float left = canvas.currentHandoff().selection.left;
        List<ImageButton> controls = buttons(PatternImportGridFittingAlignPanel.class);
        controls.get(6).performClick();
        // With an offset nudge of 2, one right-click moves the left edge by 2 instead of 0.5. With
        // a size nudge of 1, one size + click takes 39.92 to 40.92.
        assertEquals(left + 2, canvas.currentHandoff().selection.left, 0.01);
        controls.get(9).performClick();
        assertTrue(shows("40.92"));
        app.tap("取消");
        assertEquals("cancelled", reply(callbackId).optString("status"));
    }

    @Test
    public void syncRuntimeConfigRejectsInvalidOptions() throws Exception {
        JSONObject nudges = new JSONObject().put("gridFittingCrosshairOffsetNudgePx", 1)
                .put("gridFittingCrosshairSizeNudgePx", 1);
        // Giving only one of the two nudge keys is rejected; both are required together.
        assertInvalid("syncRuntimeConfig", new JSONObject().put("gridFittingCrosshairOffsetNudgePx", 1),
                "gridFittingCrosshairOffsetNudgePx and gridFittingCrosshairSizeNudgePx are required");
        // A one-element weights array is too short, and in [1, 0] the zero at index 1 fails the >
        // 0 rule.
        assertInvalid("syncRuntimeConfig", new JSONObject(nudges.toString())
                .put("cnnInferencePriorWeights", new JSONArray().put(1)), "cnnInferencePriorWeights too short");
        assertInvalid("syncRuntimeConfig", new JSONObject(nudges.toString())
                .put("cnnInferencePriorWeights", new JSONArray().put(1).put(0)), "cnnInferencePriorWeights[1] must be > 0");
        // 9 lies outside the allowed [0, 8].
        assertInvalid("syncRuntimeConfig", new JSONObject(nudges.toString())
                .put("cnnInferencePriorAlpha", 9), "cnnInferencePriorAlpha must be in [0, 8]");
        // None of the rejected calls changed the prior's alpha from its reset value.
        assertEquals(1f, PatternImportInferencePrior.alpha, 0f);
    }
}
