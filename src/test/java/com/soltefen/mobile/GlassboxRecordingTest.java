package com.soltefen.mobile;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

/**
 * Issue 5: a session recorded through the Flutter plugin (channel glassbox_flutter_plugin) as the
 * app joins it, against the report server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GlassboxRecordingTest {

    private Host host;

    @After
    public void tearDown() {
        if (host != null) {
            call("stop", null);
            host.close();
        }
    }

    private String call(String method, String json) {
        return host.run("call glassbox_flutter_plugin " + method + (json != null ? " " + json : ""));
    }

    private String start(String extra) {
        return call("start", "{\"appid\":\"hmc\",\"url\":\"$REPORT_URL\"" + extra + "}") + host.waitMs(300);
    }

    @Test
    public void startReportsTheSessionToDart() {
        host = Host.start();
        String out = start("");
        assertTrue(out, out.contains("dart sessionInitialized"));
        assertTrue(out, out.contains("dart configurationUpdated"));
        assertTrue(out, out.contains("dart sessionStarted"));
        assertTrue(call("isStarted", null).contains("reply isStarted success true"));
    }
}
