/*
 * Runs a text script against the app under Robolectric as a single JUnit test, one step per line,
 * with blank lines and lines starting with # skipped. Each step is handed to an AppDriver: set and
 * pref lines never start the app, and the first line of any other kind starts MainActivity. Known
 * command words map to driver actions, and any other line is read as a JSON plugin call whose
 * reply is awaited. ${name} placeholders are filled from earlier replies or system properties
 * before a line runs.
 */
package com.privalix.app.host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start: runs the app under Robolectric and plays a script, one step a line (see README.md):
 * {@code mvn -B test -Dtest=AppHost -Dscript=examples/start.txt}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    /**
     * Group 1 is the name, made of word characters and dots, e.g. reply.projectId.
     */
    private static final Pattern SETTING = Pattern.compile("\\$\\{([\\w.]+)}");

    @Test
    public void run() throws Exception {
        String script = System.getProperty("script");
        if (script == null) {
            throw new IllegalArgumentException("name the script: -Dscript=FILE");
        }
        ShadowLog.stream = System.out;
        // Servers from stubs/ that the app talks to on this machine (each sets its URL setting):
        com.privalix.stubs.DramaPrepareServer.start();
        com.privalix.stubs.ModelServer.start();
        com.privalix.stubs.PatternServiceServer.start();
        AppDriver app = new AppDriver(System.out);
        boolean started = false;
        for (String raw : Files.readAllLines(Path.of(script))) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // ${name} stands for a setting of this run, e.g. a server's address.
            Matcher setting = SETTING.matcher(line);
            // The value is quoted so that a $ or \ in it is inserted literally instead of being
            // read as a group reference.
            line = setting.replaceAll(found -> Matcher.quoteReplacement(setting(app, found.group(1))));
            System.out.println("== step: " + line);
            // With a limit of 2, the rest keeps its inner spaces, e.g. "type 0 hello world" gives
            // "type" and "0 hello world".
            String[] words = line.split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            if (words[0].equals("set")) {
                String[] parts = rest.split("\\s+", 2);
                System.setProperty(parts[0], parts.length > 1 ? parts[1] : "");
                continue;
            }
            if (words[0].equals("pref")) {
                // A limit of 3 lets the value contain spaces; a line with fewer than three words
                // throws ArrayIndexOutOfBoundsException.
                String[] parts = rest.split("\\s+", 3);
                app.pref(RuntimeEnvironment.getApplication(), parts[0], parts[1], parts[2]);
                continue;
            }
            // Starting lazily lets earlier set and pref lines take effect before MainActivity is
            // created.
            if (!started) {
                app.start();
                started = true;
            }
            switch (words[0]) {
                case "tap" -> app.tap(rest);
                case "type" -> {
                    String[] parts = rest.split("\\s+", 2);
                    app.type(Integer.parseInt(parts[0]), parts.length > 1 ? parts[1] : "");
                }
                case "back" -> app.back();
                case "recreate" -> app.recreate();
                case "wait" -> app.waitFor(Long.parseLong(rest));
                // A bare "pick" cancels the open picker.
                case "pick" -> app.pick(rest.isEmpty() ? null : new File(rest));
                case "screenshot" -> app.screenshot(new File(rest));
                default -> {
                    // A missing pluginId or methodName throws JSONException; a reply that does not
                    // come within three seconds is ignored and the script goes on.
                    JSONObject call = new JSONObject(line);
                    app.awaitReply(app.post(call.getString("pluginId"), call.getString("methodName"),
                            call.optJSONObject("options")), 3_000);
                }
            }
        }
        app.settle();
    }

    /** A setting of this run; "reply.KEY" is KEY of the latest reply whose data has it (e.g. a projectId). */
    private static String setting(AppDriver app, String name) {
        List<JSONObject> messages = app.messages();
        // Only "reply." names search replies, newest first; substring(6) strips that prefix.
        for (int i = messages.size() - 1; i >= 0 && name.startsWith("reply."); i--) {
            JSONObject data = messages.get(i).optJSONObject("data");
            if (data != null && data.has(name.substring(6))) {
                return data.optString(name.substring(6));
            }
        }
        // An unknown name becomes an empty string.
        return System.getProperty(name, "");
    }
}
