package com.elteren.patternimport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privalix.app.host.AppDriver;
import com.privalix.stubs.ModelServer;
import com.privalix.stubs.PatternServiceServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Stream;

/** AI legend recognition on the refine screen, the page played through the plugin's events and resolve calls. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class PatternImportLegendTest {

    /** The page's listeners in this test: callbackId by event name. */
    private static final Map<String, String> LISTENERS = new HashMap<>();
    /** The requestIds of the events answered so far. */
    private static final Set<String> ANSWERED = new HashSet<>();

    /** The pattern: F5 on the left half, C8 top right, A1 bottom right; its legend lists the three below it. */
    static final String[][] CODES = new String[6][8];

    static {
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 8; col++) {
                CODES[row][col] = col < 4 ? "F5" : row < 3 ? "C8" : "A1";
            }
        }
    }

    @Before
    public void startServers() throws Exception {
        PatternServiceServer.start();
    }

    @Test
    public void aLegendReadFromTheCropAndConfirmedRemapsTheGrid() throws Exception {
        AppDriver app = new AppDriver(null).start();
        openRefine(app, PatternImportFixture.importOptions(), legendImage(25, 0, 0));
        app.tap("AI 识别图例");
        answer(app, "legendPaymentCheckRequest", "resolveLegendPaymentCheck", new JSONObject()
                .put("ok", true).put("proceed", true).put("useMonthlyCard", false).put("deferPayment", true)
                .put("chargeId", "charge-1"));
        assertTrue(event(app, "legendPaymentCheckRequest").getBoolean("deferPayment"));
        until(app, () -> shown(app, PatternImportLegendSelectionOverlay.class) != null);
        // The hint panel shows the example image that the assets server draws.
        ImageView example = find(shown(app, PatternImportLegendCropHintPanel.class), ImageView.class,
                view -> view.getDrawable() instanceof BitmapDrawable);
        assertEquals(240, ((BitmapDrawable) example.getDrawable()).getBitmap().getWidth());

        app.tap("开始识别");
        until(app, () -> event(app, "legendAnalysisRequest") != null);
        JSONObject request = event(app, "legendAnalysisRequest");
        assertEquals("charge-1", request.getString("chargeId"));
        assertTrue(request.getBoolean("deferPayment"));
        assertFalse(request.getBoolean("useMonthlyCard"));
        String dataUrl = request.getString("cropBase64");
        assertTrue(dataUrl.startsWith("data:image/png;base64,"));
        byte[] crop = Base64.decode(dataUrl.substring(dataUrl.indexOf(',') + 1), Base64.DEFAULT);
        // The crop is saved with the project: its rectangle (the strip below the grid) and the PNG sent.
        JSONObject rect = new JSONObject(read(saved("legend_crop_local.json"))).getJSONObject("imageCropRect");
        Bitmap sent = BitmapFactory.decodeByteArray(crop, 0, crop.length);
        assertEquals(Math.round(rect.getDouble("right") - rect.getDouble("left")), sent.getWidth(), 1);
        assertTrue(rect.getDouble("top") >= PatternImportFixture.MARGIN + 6 * 25);
        assertArrayEquals(crop, Files.readAllBytes(saved("legend_crop_overlay.png").toPath()));

        answer(app, "legendAnalysisRequest", "resolveLegendAnalysis", new JSONObject().put("ok", true)
                .put("legend", new JSONArray().put(entry("F5", 24)).put(entry("A1", 12)))
                .put("deferredCharge", new JSONObject().put("cost", 2).put("chargeId", "ai-1")));
        assertTrue(shows(app, "识别到 2 种豆子，请核对色号与数量"));
        // The user replaces A1 by C8 through the palette picker, then confirms.
        app.tap("A1");
        app.tap("C");
        app.tap("C8");
        app.tap("确认使用");

        assertTrue(shows(app, "已解锁 AI 图例"));
        JSONObject draft = draft();
        JSONObject progress = draft.getJSONObject("calibrationProgress");
        assertTrue(progress.getBoolean("isLegendUnlocked"));
        assertEquals(new JSONObject().put("cost", 2).put("chargeId", "ai-1").toString(),
                progress.getJSONObject("deferredCharges").getJSONObject("aiLegendAnalysis").toString());
        assertEquals("[\"C8\",\"F5\"]", names(progress.getJSONArray("customLegend")));
        // A1 is not in the legend: its cells wait to be assigned (-1); the others keep their colour.
        JSONArray grid = draft.getJSONArray("grid");
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 8; col++) {
                String code = CODES[row][col];
                assertEquals(code.equals("A1") ? "-1" : code, grid.getJSONArray(row).getString(col));
            }
        }
    }

    @Test
    public void refusalsAndFailuresStopWithTheirMessageAndAnEmptyLegendIsReadByTheAnalysisServer() throws Exception {
        AppDriver app = new AppDriver(null).start();
        openRefine(app, PatternImportFixture.importOptions(), legendImage(25, 0, 0));
        app.tap("AI 识别图例");
        answer(app, "legendPaymentCheckRequest", "resolveLegendPaymentCheck", new JSONObject().put("ok", false)
                .put("errorCode", "points_insufficient").put("message", "积分不足，请先充值"));
        assertEquals("提示\n积分不足，请先充值\n知道了", dialog(app));
        assertFalse(shows(app, "开始识别"));
        app.tap("知道了");
        // A check that passes without proceeding ends quietly.
        app.tap("AI 识别图例");
        answer(app, "legendPaymentCheckRequest", "resolveLegendPaymentCheck", new JSONObject()
                .put("ok", true).put("proceed", false));
        assertNull(dialog(app));
        assertFalse(shows(app, "开始识别"));

        app.tap("AI 识别图例");
        answer(app, "legendPaymentCheckRequest", "resolveLegendPaymentCheck", new JSONObject()
                .put("ok", true).put("proceed", true));
        until(app, () -> shown(app, PatternImportLegendSelectionOverlay.class) != null);
        // A selection of 8 image pixels or less is refused; the user drags its corner back out.
        RectF selection = screenRect(shown(app, PatternImportLegendSelectionOverlay.class));
        drag(app, selection.right, selection.bottom, selection.left + 1, selection.top + 1);
        app.tap("开始识别");
        assertEquals("提示\n请先框选图例区域\n知道了", dialog(app));
        app.tap("知道了");
        drag(app, selection.left + 5, selection.top + 5, selection.right, selection.bottom);

        // A failed analysis shows its code when the page gives no message; the crop screen stays.
        app.tap("开始识别");
        answer(app, "legendAnalysisRequest", "resolveLegendAnalysis", new JSONObject().put("ok", false)
                .put("errorCode", "analysis_failed"));
        assertEquals("提示\nanalysis_failed\n知道了", dialog(app));
        app.tap("知道了");
        assertTrue(shows(app, "开始识别"));

        // An empty legend from the page: the app asks the analysis server, which reads the crop's colours.
        app.tap("开始识别");
        answer(app, "legendAnalysisRequest", "resolveLegendAnalysis", new JSONObject().put("ok", true)
                .put("legend", new JSONArray()));
        until(app, () -> shows(app, "识别到 3 种豆子，请核对色号与数量"));
        assertTrue(shows(app, "识别到 3 种豆子，请核对色号与数量"));
        app.tap("确认使用");
        JSONObject draft = draft();
        JSONObject progress = draft.getJSONObject("calibrationProgress");
        assertEquals("[\"A1\",\"C8\",\"F5\"]", names(progress.getJSONArray("customLegend")));
        assertFalse(progress.has("deferredCharges"));
        assertEquals(CODES[5][7], draft.getJSONArray("grid").getJSONArray(5).getString(7));
    }

    @Test
    public void aCropOverThePayloadLimitOrOverMostOfTheImageIsRefused() throws Exception {
        AppDriver app = new AppDriver(null).start();
        openRefine(app, PatternImportFixture.importOptions().put("legendCropMaxPayloadBytes", 1048576),
                legendImage(60, 1180, 492));
        app.tap("AI 识别图例");
        answer(app, "legendPaymentCheckRequest", "resolveLegendPaymentCheck", new JSONObject()
                .put("ok", true).put("proceed", true));
        until(app, () -> shown(app, PatternImportLegendSelectionOverlay.class) != null);
        // The default crop, the strip below the grid with its noise, encodes to more than 1 MiB.
        app.tap("开始识别");
        until(app, () -> dialog(app) != null);
        assertEquals("提示\n选区过大\n知道了", dialog(app));
        assertNull(event(app, "legendAnalysisRequest"));
        assertNull(saved("legend_crop_local.json"));
        app.tap("知道了");
        // Grown over the grid, the crop covers more than 60% of the image each way.
        PatternImportLegendCropCanvasView canvas = shown(app, PatternImportLegendCropCanvasView.class);
        RectF image = screenRect(canvas);
        RectF frame = canvas.displayFrame();
        image.set(image.left + frame.left, image.top + frame.top, image.left + frame.right, image.top + frame.bottom);
        RectF selection = screenRect(shown(app, PatternImportLegendSelectionOverlay.class));
        drag(app, selection.left, selection.top, image.left, image.top);
        app.tap("开始识别");
        assertEquals("提示\n选区过大\n知道了", dialog(app));
        app.tap("知道了");
        // Narrowed to the image's left fifth, clear of the noise, it passes.
        drag(app, selection.right, selection.bottom, image.left + image.width() / 5, selection.bottom);
        app.tap("开始识别");
        until(app, () -> event(app, "legendAnalysisRequest") != null);
        assertNotNull(event(app, "legendAnalysisRequest"));
        assertNotNull(saved("legend_crop_local.json"));
    }

    /**
     * The test pattern at cellPx a cell with its legend a cell below it: a swatch of F5, C8 and A1 each, or, given
     * a noise size, that many pixels of faint random grey in its place, right of the grid's seventh column, which
     * no PNG compresses much.
     */
    static File legendImage(int cellPx, int noiseWidth, int noiseHeight) throws Exception {
        File file = new File("target/screens/legend-" + cellPx + ".png");
        Bitmap pattern = BitmapFactory.decodeFile(PatternImportFixture.patternImage(file, CODES, cellPx).getPath());
        int legendTop = pattern.getHeight() + cellPx;
        Bitmap image = Bitmap.createBitmap(Math.max(pattern.getWidth(), cellPx * 7 + noiseWidth),
                legendTop + Math.max(cellPx * 2, noiseHeight), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(pattern, 0, 0, null);
        Paint paint = new Paint();
        String[] legend = {"F5", "C8", "A1"};
        for (int i = 0; i < legend.length && noiseWidth == 0; i++) {
            paint.setColor(Color.parseColor(ModelServer.REFERENCE_COLOURS.get(legend[i])));
            canvas.drawRect(cellPx + i * cellPx * 2, legendTop, cellPx * 2 + i * cellPx * 2, legendTop + cellPx, paint);
        }
        Random random = new Random(8);
        for (int y = legendTop; y < legendTop + noiseHeight; y++) {
            for (int x = cellPx * 7; x < cellPx * 7 + noiseWidth; x++) {
                image.setPixel(x, y,
                        0xFFE0E0E0 | random.nextInt(0x20) << 16 | random.nextInt(0x20) << 8 | random.nextInt(0x20));
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Listens to the plugin's events as the page does, imports the image and confirms the alignment. */
    static String openRefine(AppDriver app, JSONObject options, File image) throws Exception {
        for (String event : new String[]{"legendPaymentCheckRequest", "legendAnalysisRequest",
                "billingSessionRefreshRequest"}) {
            LISTENERS.put(event, app.post("PatternImport", "addListener", new JSONObject().put("eventName", event)));
        }
        String call = PatternImportFixture.startImport(app, options, image);
        app.tap("确定");
        until(app, () -> shows(app, "✓ 完成微调"));
        return call;
    }

    /** Unlocks the AI legend of all three colours with a deferred charge of this cost, as the page answers. */
    static void unlockLegend(AppDriver app, int cost) throws Exception {
        app.tap("AI 识别图例");
        answer(app, "legendPaymentCheckRequest", "resolveLegendPaymentCheck", new JSONObject()
                .put("ok", true).put("proceed", true).put("deferPayment", true));
        until(app, () -> shown(app, PatternImportLegendSelectionOverlay.class) != null);
        app.tap("开始识别");
        answer(app, "legendAnalysisRequest", "resolveLegendAnalysis", new JSONObject().put("ok", true)
                .put("legend", new JSONArray().put(entry("F5", 24)).put(entry("C8", 12)).put(entry("A1", 12)))
                .put("deferredCharge", new JSONObject().put("cost", cost).put("chargeId", "ai-charge")));
        app.tap("确认使用");
    }

    /** The data of the last event of this name that the page received, or null. */
    static JSONObject event(AppDriver app, String name) {
        JSONObject message = app.lastEvent(LISTENERS.get(name));
        return message == null ? null : message.optJSONObject("data");
    }

    /** Answers the next unanswered event of this name as the page does, with its requestId; returns the reply. */
    static JSONObject answer(AppDriver app, String event, String method, JSONObject answer) throws JSONException {
        until(app, () -> event(app, event) != null && !ANSWERED.contains(event(app, event).optString("requestId")));
        ANSWERED.add(event(app, event).getString("requestId"));
        answer.put("requestId", event(app, event).getString("requestId"));
        JSONObject reply = app.awaitReply(app.post("PatternImport", method, answer), 5000);
        app.settle();
        return reply;
    }

    private static JSONObject entry(String code, int count) throws JSONException {
        return new JSONObject().put("id", PatternImportFixture.paletteId(code)).put("name", code)
                .put("hex", ModelServer.REFERENCE_COLOURS.get(code)).put("suggestedCount", count);
    }

    /** Lets the app run until the condition holds, for up to 20 s. */
    static void until(AppDriver app, BooleanSupplier condition) {
        for (int waited = 0; !condition.getAsBoolean() && waited < 20_000; waited += 100) {
            app.waitFor(100);
        }
    }

    /** The texts of the app's showing dialog, one a line, or null. */
    static String dialog(AppDriver app) {
        View dialog = shown(app, PatternImportErrorDialog.class);
        if (dialog == null) {
            return null;
        }
        List<String> texts = new ArrayList<>();
        collectTexts(dialog, texts);
        return String.join("\n", texts);
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    static boolean shows(AppDriver app, String text) {
        return find(app.top().getWindow().getDecorView(), TextView.class,
                view -> text.contentEquals(view.getText()) && view.isShown()) != null;
    }

    private static <T extends View> T shown(AppDriver app, Class<T> type) {
        return find(app.top().getWindow().getDecorView(), type, View::isShown);
    }

    private static <T extends View> T find(View view, Class<T> type, Predicate<T> match) {
        if (type.isInstance(view) && match.test(type.cast(view))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static RectF screenRect(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new RectF(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    /** One finger pressed at a point of the screen, moved to another and lifted. */
    private static void drag(AppDriver app, float fromX, float fromY, float toX, float toY) {
        View root = app.top().getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int step = 1; step <= 4; step++) {
            root.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 16, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * step / 4, fromY + (toY - fromY) * step / 4, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 80, MotionEvent.ACTION_UP, toX, toY, 0));
        app.settle();
    }

    /** The file of this name that the app saved in its data, or null. */
    static File saved(String name) throws Exception {
        try (Stream<Path> files = Files.walk(RuntimeEnvironment.getApplication().getFilesDir().toPath())) {
            return files.filter(path -> path.endsWith(name)).map(Path::toFile).findFirst().orElse(null);
        }
    }

    /** The project's draft as last saved. */
    static JSONObject draft() throws Exception {
        File dir = saved("meta.json").getParentFile();
        return new JSONObject(read(new File(dir, dir.getName() + ".json")));
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private static String names(JSONArray legend) throws JSONException {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < legend.length(); i++) {
            names.add(legend.getJSONObject(i).getString("name"));
        }
        names.sort(null);
        return new JSONArray(names).toString();
    }
}
