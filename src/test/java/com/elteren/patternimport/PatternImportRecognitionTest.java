/*
 * Robolectric tests that draw a bead pattern with PatternImportFixture, start an import through
 * AppDriver, confirm the detected grid and check recognition, the refine screen, model faults, the
 * feed ad, the inference prior and damaged preview strips. Most tests run recognise, which calls
 * awaitRefine, and then read the screen back: refineGroups steps through the groups and parses
 * each summary line with SUMMARY. Every view lookup walks the top activity's decor view and skips
 * subtrees that are not VISIBLE. The app field holds the current test's driver for assertFailure,
 * and reset restores the static stub and prior state after each test.
 */
package com.elteren.patternimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.privalix.app.host.AppDriver;
import com.privalix.stubs.ModelServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every test gets the same 400 x 800 dp screen qualifier, so the screenshots written to SCREENS
 * share one size.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class PatternImportRecognitionTest {

    /** 12 x 9 cells in four bead colours and empty ("0"). */
    static final String[][] PATTERN = rows(
            "F5 F5 F5 F5 F5 C8 C8 C8 C8 C8 C8 C8",
            "F5 F5 F5 F5 F5 C8 C8 C8 C8 C8 C8 C8",
            "F5 F5 0  0  F5 C8 C8 0  0  C8 C8 C8",
            "A1 A1 0  0  A1 A1 B3 0  0  B3 B3 B3",
            "A1 A1 A1 A1 A1 A1 B3 B3 B3 B3 B3 B3",
            "A1 A1 A1 A1 A1 A1 B3 B3 B3 B3 B3 B3",
            "C8 C8 C8 F5 F5 F5 F5 B3 B3 A1 A1 A1",
            "C8 C8 C8 F5 F5 F5 F5 B3 B3 A1 A1 A1",
            "C8 C8 C8 F5 F5 F5 F5 B3 B3 A1 A1 A1");
    /** 6 x 4 cells: two colours and empty. */
    static final String[][] SMALL = rows(
            "A1 A1 A1 C8 C8 C8",
            "A1 A1 0  0  C8 C8",
            "A1 A1 0  0  C8 C8",
            "A1 A1 A1 C8 C8 C8");
    /**
     * Screenshots of the progress, refine and ad screens are saved here.
     */
    static final File SCREENS = new File("target/screens");
    /**
     * Matches a whole summary line such as "C8 · 28 格 · 已选 2 · 待分配 0": group 1 is the group name,
     * 2 its cell count, 3 the selected cells and 4 the cells waiting in the recycle group.
     */
    private static final Pattern SUMMARY = Pattern.compile("(.+) · (\\d+) 格 · 已选 (\\d+) · 待分配 (\\d+)");

    /**
     * Set by each test so that assertFailure can reach the running app.
     */
    private AppDriver app;

    /**
     * Runs after every test so that the next one starts from default stubs: ModelServer.start() is
     * called again, its expiry and class-count faults are turned off, activation is cleared, the
     * prior is reinstalled enabled with alpha 1.0, and the private static "priors" field is set to
     * null by reflection.
     */
    @After
    public void reset() throws Exception {
        ModelServer.start();
        ModelServer.setExpired(false);
        ModelServer.setClassCountMismatch(false);
        PatternImportModelActivator.clearActivation();
        PatternImportInferencePrior.install(true, 1.0, null);
        field(PatternImportInferencePrior.class, "priors").set(null, null);
    }

    @Test
    public void recognisesEachCellAndOpensTheRefineScreenGroupedByColour() throws Exception {
        app = new AppDriver(null).start();
        String callbackId = PatternImportFixture.startImport(app, PatternImportFixture.importOptions(),
                PatternImportFixture.patternImage(new File("target/patterns/recognition.png"), PATTERN, 24));
        // Holding the activator's lock keeps recognition at its activation step while the screen shows it.
        synchronized (field(PatternImportModelActivator.class, "LOCK").get(null)) {
            app.tap("确定");
            // The second resource step is on screen only while the lock above is held, because it
            // is released before awaitRefine.
            assertNotNull(view(app, "正在准备资源 2：激活识别模型"));
            app.screenshot(new File(SCREENS, "pattern-recognition-progress.png"));
        }
        awaitRefine(app, callbackId);
        app.tap("F5");
        app.screenshot(new File(SCREENS, "pattern-recognition-refine.png"));

        // PATTERN gives C8 28, F5 25, A1 25, B3 22 and 空 8 cells, which adds up to 108.
        assertEquals(expectedGroups(PATTERN), refineGroups(app));
        File session = sessionDir();
        List<String> cells = Files.readAllLines(new File(session, "recognition_cells.jsonl").toPath());
        // One JSON line per cell, and 12 x 9 = 108 cells.
        assertEquals(108, cells.size());
        for (String line : cells) {
            JSONObject cell = new JSONObject(line);
            // The top-ranked classId must equal the drawn code, including "0" for an empty cell;
            // the line itself is the failure message.
            assertEquals(line, PATTERN[cell.getInt("row")][cell.getInt("col")],
                    cell.getJSONArray("top").getJSONObject(0).getString("classId"));
        }
        JSONObject checkpoint = new JSONObject(
                Files.readString(new File(session, "recognition_checkpoint.json").toPath()));
        assertEquals("completed", checkpoint.getString("status"));
        assertEquals(108, checkpoint.getInt("processedCells"));
        // A zero timeout only polls: the import call must still be open while the refine screen is
        // shown.
        assertNull(app.awaitReply(callbackId, 0));
    }

    @Test
    public void refineScreenNavigatesRecoloursRecyclesAndGoesBackToAlignOrCancels() throws Exception {
        app = new AppDriver(null).start();
        String callbackId = recognise(app, PatternImportFixture.importOptions(), PATTERN, "refine");
        // Kept so that the second recognition can be checked to reuse this same backend instance.
        PatternImportRemoteTfliteBackend backend = PatternImportRemoteTfliteBackend.peekActive();

        // Groups: previous/next and the chips; each cell's thumbnail is its crop of the image.
        int c8 = expectedGroups(PATTERN).get("C8");
        app.tap("C8");
        // With c8 = 28, this expects "C8 · 28 格 · 已选 0 · 待分配 0" before any edit.
        assertEquals("C8 · " + c8 + " 格 · 已选 0 · 待分配 0", summary(app).group());
        app.tap("下一组");
        assertEquals("F5", summary(app).group(1));
        // A disabled 下一组 marks F5 as the last group.
        assertFalse(view(app, "下一组").isEnabled());
        app.tap("上一组");
        assertEquals("C8", summary(app).group(1));
        // The first thumbnail's centre pixel must be close to C8's reference colour.
        assertColour("C8", thumbnailCentre(app, 0));

        // Two C8 cells take D6 in the palette picker; one more goes to the recycle group.
        click(app, 0);
        click(app, 1);
        assertEquals("C8 · " + c8 + " 格 · 已选 2 · 待分配 0", summary(app).group());
        app.tap("改色");
        assertNotNull(view(app, "选择颜色"));
        app.tap("D");
        app.tap("D6");
        assertNull(view(app, "选择颜色"));
        click(app, 0);
        app.tap("移入待分配");
        // 28 - 3 = 25: two cells went to D6 and one went to 待分配, and the selection is cleared
        // after each action.
        assertEquals("C8 · " + (c8 - 3) + " 格 · 已选 0 · 待分配 1", summary(app).group());
        Map<String, Integer> expected = expectedGroups(PATTERN);
        expected.put("C8", c8 - 3);
        expected.put("D6", 2);
        expected.put("待分配", 1);
        assertEquals(expected, refineGroups(app));

        // A finger's tap on the canvas shows the tapped cell's group with that cell selected.
        touch(app, views(app.top().getWindow().getDecorView(), PatternImportRefineCanvasView.class).get(0));
        assertEquals("F5", summary(app).group(1));
        assertEquals("1", summary(app).group(3));

        // Back to align keeps the grid; recognising again reuses the activated backend and drops the edits.
        app.tap("← 回到上一步");
        app.waitFor(2000);
        // The align screen's fields still hold the grid's 12 columns and 9 rows.
        assertEquals(List.of("12", "9"), fieldTexts(app));
        app.tap("确定");
        awaitRefine(app, callbackId);
        assertSame(backend, PatternImportRemoteTfliteBackend.peekActive());
        // After the new recognition the groups match the drawn pattern again, without the D6 and
        // 待分配 edits.
        assertEquals(expectedGroups(PATTERN), refineGroups(app));

        app.tap("取消");
        // A finger on the dimmed area around the sheet reaches nothing under it.
        touch(app, view(app, "◷ 稍后微调"));
        app.tap("放弃导入");
        // Only 放弃导入 ends the call; its reply data carries status "cancelled".
        assertEquals("cancelled", app.awaitReply(callbackId, 2000).getJSONObject("data").getString("status"));
        assertNull(view(app, "◷ 稍后微调"));
        // Leaving the import releases the active backend.
        assertNull(PatternImportRemoteTfliteBackend.peekActive());
    }

    @Test
    public void modelFaultsEndInRecognitionFailed() throws Exception {
        app = new AppDriver(null).start();
        // The download: a manifest of another model (not cached) from an address that serves nothing.
        JSONObject options = PatternImportFixture.importOptions();
        // A changed hash names a model that is not cached, so it must be downloaded from the
        // missing path set below.
        options.getJSONObject("modelManifest").put("wasm_br_hash", "fedcba9876543210ffff");
        System.setProperty("privalix.modelOssBase", ModelServer.start() + "/missing/");
        assertFailure(recognise(app, options, SMALL, "fault"), "download failed");
        // Called again so the later cases no longer depend on the missing-path download.
        ModelServer.start();
        options = PatternImportFixture.importOptions();
        // The expected digest is replaced, so the downloaded file's check fails with "sha256
        // mismatch".
        options.getJSONObject("modelManifest").put("android_tflite_enc_sha256", "00".repeat(32));
        assertFailure(recognise(app, options, SMALL, "fault"), "sha256 mismatch");
        ModelServer.setExpired(true);
        assertFailure(recognise(app, PatternImportFixture.importOptions(), SMALL, "fault"), "already expired");
        ModelServer.setExpired(false);
        ModelServer.setClassCountMismatch(true);
        assertFailure(recognise(app, PatternImportFixture.importOptions(), SMALL, "fault"),
                "numClasses=12 manifest=13");
    }

    /**
     * Waits up to 1 s for the call's reply, then checks its error code and message text, and
     * checks that the align screen has closed and no backend stays active.
     */
    private void assertFailure(String callbackId, String message) {
        JSONObject data = app.awaitReply(callbackId, 1000).optJSONObject("data");
        assertEquals(data.toString(), "recognition_failed", data.optString("code"));
        assertTrue(data.toString(), data.optString("message").contains(message));
        assertNull(view(app, "确定"));
        assertNull(PatternImportRemoteTfliteBackend.peekActive());
    }

    @Test
    public void recognitionScreenShowsTheFeedAd() throws Exception {
        app = new AppDriver(null).start();
        // The ad SDK is initialised first so that the ad unit passed in the options can load.
        assertTrue(app.call("GroMore", "initialize", "{\"appId\":\"5810954\"}").optBoolean("success"));
        String callbackId = PatternImportFixture.startImport(app, PatternImportFixture.importOptions()
                        .put("recognitionFeedAdUnitId", "103581004"),
                PatternImportFixture.patternImage(new File("target/patterns/ad.png"), SMALL, 24));
        synchronized (field(PatternImportModelActivator.class, "LOCK").get(null)) {
            // Holding the lock keeps the recognition screen open long enough for the ad and its
            // 换一个 control to render.
            app.tap("确定");
            app.waitFor(500);
            assertNotNull(view(app, "Ad"));
            assertNotNull(view(app, "换一个"));
            app.screenshot(new File(SCREENS, "pattern-recognition-ad.png"));
        }
        awaitRefine(app, callbackId);
        // The ad belongs to the recognition screen only and is gone on refine.
        assertNull(view(app, "Ad"));
    }

    @Test
    public void inferencePriorFromSyncRuntimeConfigReranksTheCells() throws Exception {
        app = new AppDriver(null).start();
        JSONObject config = new JSONObject().put("gridFittingCrosshairOffsetNudgePx", 0.5)
                .put("gridFittingCrosshairSizeNudgePx", 0.04);
        // An alpha of 9 is refused with invalid_options, and so is a two-element weight array; the
        // crosshair nudges alone are not the cause, since the same config is accepted later.
        assertEquals("invalid_options", app.call("PatternImport", "syncRuntimeConfig",
                new JSONObject(config.toString()).put("cnnInferencePriorAlpha", 9).toString())
                .getJSONObject("data").getString("code"));
        assertEquals("invalid_options", app.call("PatternImport", "syncRuntimeConfig",
                new JSONObject(config.toString()).put("cnnInferencePriorWeights", new JSONArray("[1, 0]")).toString())
                .getJSONObject("data").getString("code"));
        // Weights in the classes' order (0 A1 A5 ...): A5 a hundred times as likely as the rest.
        JSONArray weights = new JSONArray();
        // 13 weights, one per class; index 2 is A5.
        for (int i = 0; i < 13; i++) {
            weights.put(i == 2 ? 100 : 1);
        }
        JSONObject reply = app.call("PatternImport", "syncRuntimeConfig", config.put("cnnInferencePriorEnabled", true)
                .put("cnnInferencePriorAlpha", 2).put("cnnInferencePriorWeights", weights).toString());
        // Success is shown as success true with no data object.
        assertTrue(reply.toString(), reply.optBoolean("success") && !reply.has("data"));

        // A1 lies nearest to A5 (logit gap 7.3 < 2 ln 100); C8 and white lie too far for the prior.
        recognise(app, PatternImportFixture.importOptions(), SMALL, "prior");
        Map<String, Integer> expected = expectedGroups(SMALL);
        // Every A1 cell is expected to be recognised as A5 instead; the other groups keep their
        // counts.
        expected.put("A5", expected.remove("A1"));
        assertEquals(expected, refineGroups(app));
    }

    @Test
    public void previewStripsThatFailToDecodeLeaveTheRefineScreenRunning() throws Exception {
        app = new AppDriver(null).start();
        // Collects uncaught exceptions from any thread, because decode failures on a background
        // thread would not fail the test otherwise.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> crashes.add(error));
        try {
            // One row per strip yields many strip files, so most groups have to open strips that
            // the loop below damages.
            recognise(app, PatternImportFixture.importOptions().put("refinePreviewStripRows", 1), PATTERN, "strips");
            // A strip a row, three kept open: the other groups open damaged strips.
            File drafts = PatternImportAppData.file(RuntimeEnvironment.getApplication(), "privalix_projects/drafts");
            for (File project : drafts.listFiles()) {
                for (File strip : new File(project, "refine_selection_preview").listFiles()) {
                    if (!strip.getName().equals("manifest.json")) {
                        // Every strip except the manifest is overwritten with three bytes that
                        // cannot decode as an image.
                        Files.write(strip.toPath(), new byte[] {1, 2, 3});
                    }
                }
            }
            // Stepping through every group makes the screen open each damaged strip; the counts
            // must still match.
            assertEquals(expectedGroups(PATTERN), refineGroups(app));
            app.waitFor(500);
            // The wait gives background decoding time to fail; none of it may reach the uncaught
            // handler.
            assertEquals(List.of(), crashes);
        } finally {
            // Restored even when an assertion fails, so later tests keep the normal handler.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    static String[][] rows(String... rows) {
        String[][] codes = new String[rows.length][];
        for (int r = 0; r < rows.length; r++) {
            // Splitting on runs of spaces lets "0" be padded to line up with the two-letter codes.
            codes[r] = rows[r].trim().split(" +");
        }
        return codes;
    }

    /** What the refine screen should list: each colour's cell count, "空" for empty cells. */
    static Map<String, Integer> expectedGroups(String[][] codes) {
        // A TreeMap sorts by key, so the result compares equal to refineGroups whatever order the
        // screen uses.
        Map<String, Integer> groups = new TreeMap<>();
        for (String[] row : codes) {
            for (String code : row) {
                groups.merge(code.equals("0") ? "空" : code, 1, Integer::sum);
            }
        }
        return groups;
    }

    /** Imports the drawn pattern, confirms the detected grid and waits for refine (or the call's end). */
    static String recognise(AppDriver app, JSONObject options, String[][] codes, String name) throws Exception {
        // Each name gets its own image under target/patterns, drawn at 24 px per cell.
        String callbackId = PatternImportFixture.startImport(app, options,
                PatternImportFixture.patternImage(new File("target/patterns/" + name + ".png"), codes, 24));
        app.tap("确定");
        awaitRefine(app, callbackId);
        return callbackId;
    }

    /** Waits up to 15 s for the refine screen, or for the call to end. */
    static void awaitRefine(AppDriver app, String callbackId) {
        // 150 polls of 100 ms give 15 s; the loop stops early once the refine button appears or
        // the call replies, for example with a failure.
        for (int i = 0; i < 150 && view(app, "◷ 稍后微调") == null && app.awaitReply(callbackId, 0) == null; i++) {
            app.waitFor(100);
        }
    }

    /** The refine screen's groups from first to last (上一组 / 下一组), each with its summary's count. */
    static Map<String, Integer> refineGroups(AppDriver app) {
        // Rewinds to the first group so that the walk below sees every group once.
        while (view(app, "上一组").isEnabled()) {
            app.tap("上一组");
        }
        Map<String, Integer> groups = new TreeMap<>();
        // Each summary's count is stored under its group name; the walk ends when 下一组 is disabled.
        while (true) {
            Matcher summary = summary(app);
            groups.put(summary.group(1), Integer.valueOf(summary.group(2)));
            if (!view(app, "下一组").isEnabled()) {
                return groups;
            }
            app.tap("下一组");
        }
    }

    static Matcher summary(AppDriver app) {
        // Returns the first visible TextView whose whole text matches, so the groups can be read
        // from it.
        for (TextView text : views(app.top().getWindow().getDecorView(), TextView.class)) {
            Matcher matcher = SUMMARY.matcher(text.getText());
            if (matcher.matches()) {
                return matcher;
            }
        }
        // Thrown when no such line is visible, so callers never get null.
        throw new AssertionError("no group summary on screen");
    }

    /** The visible view showing exactly this text, or null. */
    static TextView view(AppDriver app, String text) {
        // Text must match exactly, and hidden subtrees are skipped by views.
        for (TextView view : views(app.top().getWindow().getDecorView(), TextView.class)) {
            if (text.contentEquals(view.getText())) {
                return view;
            }
        }
        return null;
    }

    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // A view that is GONE or INVISIBLE hides its whole subtree, so nothing under it is
        // collected.
        if (root.getVisibility() != View.VISIBLE) {
            return found;
        }
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    static List<String> fieldTexts(AppDriver app) {
        List<String> texts = new ArrayList<>();
        // Field texts come in view-tree order.
        for (EditText field : views(app.top().getWindow().getDecorView(), EditText.class)) {
            texts.add(field.getText().toString());
        }
        return texts;
    }

    /** Taps the index-th cell of the group's grid. */
    private static void click(AppDriver app, int index) {
        // Index counts the RecyclerView's current children, so only cells that are laid out can be
        // reached.
        cellGrid(app).getChildAt(index).performClick();
        app.waitFor(50);
    }

    /** The colour is the bead's reference colour, give or take what the preview's JPEG strips change. */
    private static void assertColour(String code, int colour) {
        int reference = Color.parseColor(ModelServer.REFERENCE_COLOURS.get(code));
        // Sum of the absolute red, green and blue differences; it must stay under 30, for example
        // 10 + 8 + 9 = 27 passes.
        int distance = Math.abs(Color.red(colour) - Color.red(reference))
                + Math.abs(Color.green(colour) - Color.green(reference))
                + Math.abs(Color.blue(colour) - Color.blue(reference));
        assertTrue(Integer.toHexString(colour), distance < 30);
    }

    private static int thumbnailCentre(AppDriver app, int index) {
        ImageView image = views(cellGrid(app).getChildAt(index), ImageView.class).get(0);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Centre pixel of the cell thumbnail's bitmap.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** A finger's tap near the view's top left corner, as the window gets it. */
    static void touch(AppDriver app, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View decor = app.top().getWindow().getDecorView();
        // Window coordinates, 2 px inside the corner, dispatched to the decor view, so whatever
        // lies on top, such as a dimmed backdrop, gets the touch first.
        decor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 2, at[1] + 2, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, at[0] + 2, at[1] + 2, 0));
        app.waitFor(50);
    }

    private static RecyclerView cellGrid(AppDriver app) {
        // First refine view on screen, then the first RecyclerView inside it, which holds the
        // group's cells.
        View refine = views(app.top().getWindow().getDecorView(), PatternImportRefineView.class).get(0);
        return views(refine, RecyclerView.class).get(0);
    }

    /** The import's work session folder (where recognition keeps its cells and checkpoint). */
    private static File sessionDir() {
        // Picks the first session folder in the cache that holds a cells file, and fails the test
        // if there is none.
        File root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "privalix-pattern-import");
        for (File dir : root.listFiles()) {
            if (new File(dir, "recognition_cells.jsonl").isFile()) {
                return dir;
            }
        }
        throw new AssertionError("no recognition session in " + root);
    }

    /**
     * Opens private fields such as the activator's LOCK and the prior's "priors" to the tests.
     */
    static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
