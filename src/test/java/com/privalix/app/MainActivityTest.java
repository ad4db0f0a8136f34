package com.privalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.privalix.app.host.AppDriver;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsAndAnswersAPluginCallThroughTheBridge() {
        AppDriver app = new AppDriver(null).start();

        JSONObject reply = app.call("AppLog", "getStats", "{}");

        assertNotNull("no reply from AppLog.getStats", reply);
        assertEquals("AppLog", reply.optString("pluginId"));
        assertEquals(true, reply.optBoolean("success"));
    }
}
