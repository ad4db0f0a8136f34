/*
 * Follows a recognised PATTERN through its draft lifecycle. Postponing writes a folder under
 * privalix_projects/drafts/<projectId> and resolves the call as "postponed". continueDraft reopens
 * the draft in refine, or in align if the draft was completed. A duplicate or invalid
 * continueDraft call ends on its own and leaves the open screen alone. Model activation is cleared
 * after each test because it is static.
 */
package com.elteren.patternimport;

import static com.elteren.patternimport.PatternImportRecognitionTest.PATTERN;
import static com.elteren.patternimport.PatternImportRecognitionTest.awaitRefine;
import static com.elteren.patternimport.PatternImportRecognitionTest.expectedGroups;
import static com.elteren.patternimport.PatternImportRecognitionTest.fieldTexts;
import static com.elteren.patternimport.PatternImportRecognitionTest.recognise;
import static com.elteren.patternimport.PatternImportRecognitionTest.refineGroups;
import static com.elteren.patternimport.PatternImportRecognitionTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.privalix.app.host.AppDriver;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class PatternImportDraftTest {

    private AppDriver app;

    @After
    public void reset() {
        PatternImportModelActivator.clearActivation();
    }

    @Test
    public void postponeSavesTheDraftAndContinueDraftReopensItInRefine() throws Exception {
        app = new AppDriver(null).start();
        String callbackId = recognise(app, PatternImportFixture.importOptions(), PATTERN, "draft");
        app.tap("◷ 稍后微调");
        JSONObject postponed = data(app.awaitReply(callbackId, 5000));
        assertEquals("postponed", postponed.getString("status"));
        String projectId = postponed.getString("projectId");
        // filePath is relative to the app's files directory and follows the drafts/<id>/<id>.json
        // layout.
        assertEquals("privalix_projects/drafts/" + projectId + "/" + projectId + ".json", postponed.getString("filePath"));
        // Postponing closes the refine screen.
        assertNull(view(app, "◷ 稍后微调"));

        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "privalix_projects/drafts/" + projectId);
        JSONObject draft = new JSONObject(Files.readString(new File(dir, projectId + ".json").toPath()));
        // The draft records its refine step, a grid of 9 rows, and F5 as the code of the first
        // cell.
        assertEquals("refine", draft.getJSONObject("calibrationProgress").getString("step"));
        assertEquals(9, draft.getJSONArray("grid").length());
        assertEquals("F5", draft.getJSONArray("grid").getJSONArray(0).getString(0));
        assertEquals(projectId, new JSONObject(Files.readString(new File(dir, "meta.json").toPath())).getString("id"));
        // Alongside the project JSON, the folder holds meta.json with the same id, the CNN results
        // file, and a selection preview with a manifest and at least one strip_ file.
        assertTrue(new File(dir, "pattern_import_cnn.json").isFile());
        assertTrue(new File(dir, "refine_selection_preview/manifest.json").isFile());
        assertTrue(new File(dir, "refine_selection_preview").list((folder, name) -> name.startsWith("strip_")).length > 0);

        String reopenId = app.post("PatternImport", "continueDraft", options(projectId));
        awaitRefine(app, reopenId);
        // The reopened refine screen shows the same colour groups as a fresh recognition of
        // PATTERN.
        assertEquals(expectedGroups(PATTERN), refineGroups(app));
        // The same project again while it is open: this call ends as cancelled and the open one stays.
        assertEquals("cancelled", data(app.awaitReply(
                app.post("PatternImport", "continueDraft", options(projectId)), 2000)).getString("status"));
        // The first reopen is still on screen, and its call stays unanswered until it is
        // postponed.
        assertNotNull(view(app, "◷ 稍后微调"));
        assertNull(app.awaitReply(reopenId, 0));
        app.tap("◷ 稍后微调");
        assertEquals("postponed", data(app.awaitReply(reopenId, 5000)).getString("status"));
    }

    @Test
    public void completeResolvesCreatedAndTheDraftReopensInAlign() throws Exception {
        app = new AppDriver(null).start();
        String callbackId = recognise(app, PatternImportFixture.importOptions(), PATTERN, "draft");
        app.tap("✓ 完成微调");
        app.tap("确认");
        JSONObject created = data(app.awaitReply(callbackId, 5000));
        assertEquals("created", created.getString("status"));
        // The created reply carries no deferredCharges, and the finished draft drops
        // calibrationProgress.
        assertFalse(created.has("deferredCharges"));
        String projectId = created.getString("projectId");
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), created.getString("filePath"));
        JSONObject draft = new JSONObject(Files.readString(file.toPath()));
        assertFalse(draft.has("calibrationProgress"));
        // An empty cell is left blank in a finished draft.
        assertEquals("", draft.getJSONArray("grid").getJSONArray(2).getString(2));

        // Without refine progress the draft reopens in align, with its grid as the preset.
        String reopenId = app.post("PatternImport", "continueDraft", options(projectId));
        // The align screen is reached without the awaitRefine helper, so a fixed wait is used
        // instead. The preset fields read 12 and 9, and 9 matches the draft grid's row count.
        app.waitFor(3000);
        assertNotNull(view(app, "确定"));
        assertEquals(List.of("12", "9"), fieldTexts(app));
        // Cancelling a reopened draft keeps it.
        app.tap("取消");
        // Cancelling resolves the reopen call as "cancelled" and keeps the draft file.
        assertEquals("cancelled", data(app.awaitReply(reopenId, 2000)).getString("status"));
        assertTrue(file.isFile());
    }

    @Test
    public void continueDraftRejectsABlankOrUnknownProjectId() throws Exception {
        app = new AppDriver(null).start();
        // A whitespace-only id is rejected as invalid options. An unknown id reaches the file
        // lookup and fails with draft_save_failed.
        JSONObject blank = data(app.awaitReply(app.post("PatternImport", "continueDraft", options(" ")), 2000));
        assertEquals("invalid_options", blank.getString("code"));
        JSONObject unknown = data(app.awaitReply(app.post("PatternImport", "continueDraft", options("draft-none")), 2000));
        assertEquals("draft_save_failed", unknown.getString("code"));
        assertTrue(unknown.getString("message").startsWith("Draft project file not found"));
    }

    private static JSONObject options(String projectId) throws Exception {
        // Uses the fixture's import options with the target projectId added.
        return PatternImportFixture.importOptions().put("projectId", projectId);
    }

    private static JSONObject data(JSONObject reply) {
        // Asserting first means a missing reply fails with "no reply" rather than a
        // NullPointerException.
        assertNotNull("no reply", reply);
        return reply.optJSONObject("data");
    }
}
