/*
 * Checks that a session started through the Flutter plugin channel turns the render tree Dart
 * returns into masked rectangles and touch targets in screen pixels. Host.answer sets Dart's reply
 * to getFlutterRenderTree, Host.run sends commands, and until() lets time pass until the report
 * server's events appear in the output. At density 2 the dp boxes double, so the masked field at
 * dp (5,10) starts at pixel (10,20).
 */
package com.soltefen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

import stubs.Host;

/**
 * Flutter screens are recorded through the render tree Dart answers
 * (getFlutterRenderTree), on a screen of density 2.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class FlutterScreenRecordingTest {

    private Host host;

    @After
    public void tearDown() {
        // The session is stopped through the channel before the host closes.
        host.run("call glassbox_flutter_plugin stop");
        host.close();
    }

    /** Lets time pass until the output holds the text (at most ~10 s); all output so far. */
    private String until(String out, String text) {
        // Forty waits of 250 ms give the ceiling of about 10 s; if the text never appears, the
        // output is returned anyway and the caller's assertion fails with it.
        for (int i = 0; i < 40 && !out.contains(text); i++) {
            out += host.waitMs(250);
        }
        return out;
    }

    private String startScreen(String name) {
        // Waits until the output carries screen=<name>, which the server event line for that
        // screen includes.
        return until(host.run("call glassbox_flutter_plugin startScreen {\"screenName\":\"" + name + "\"}"), "screen=" + name);
    }

    @Test
    public void flutterScreensAreMaskedAndTouchedThroughTheirRenderTree() {
        host = Host.start();
        // In dp: a text field tagged MASK and a button.
        host.answer("getFlutterRenderTree", "{\"x\":0,\"y\":0,\"w\":320,\"h\":400,\"z\":["
                + "{\"x\":5,\"y\":10,\"w\":100,\"h\":20,\"isET\":true,\"tag\":\"MASK\",\"text\":\"4111\"},"
                + "{\"x\":20,\"y\":100,\"w\":100,\"h\":40,\"isGD\":true,\"enabled\":true,\"accLabel\":\"Pay\"}]}");
        // The first Activity event marks the session as running.
        until(host.run("call glassbox_flutter_plugin start {\"appid\":\"hmc\",\"url\":\"$REPORT_URL\"}"), "server event Activity");
        String out = startScreen("Pay");
        assertTrue(out, out.contains("server event StartScreenName screen=Pay target=none masked=[(10,20,211,61)] snapshot=/"));
        // Pixel (100,240) is dp (50,120), inside the button spanning dp y 100 to 140, so the tap
        // targets PluginButtonView.
        out = until(host.run("touch 100 240"), "server event Touch");
        assertTrue(out, out.contains("server event Touch Tap screen=Pay target=PluginButtonView masked=[(10,20,211,61)]"));

        host.answer("getFlutterRenderTree", "{\"x\":0,\"y\":0,\"w\":320,\"h\":400,\"z\":["
                + "{\"x\":50,\"y\":300,\"w\":60,\"h\":30,\"isET\":true,\"tag\":\"MASK\"}]}");
        out = startScreen("Done");
        // In the second tree the field at dp (50,300) doubles to pixel (100,600).
        assertTrue(out, out.contains("server event StartScreenName screen=Done target=none masked=[(100,600,221,661)] snapshot=/"));

        // When Dart answers notImplemented, the screen is still reported, but it is marked failed
        // and has no snapshot.
        host.answer("getFlutterRenderTree", "notImplemented");
        startScreen("Later");
        List<Map<String, Object>> events = host.reportServer().getEvents("StartScreenName");
        // The last event is taken because the earlier screens also produced StartScreenName
        // events.
        Map<String, Object> last = events.get(events.size() - 1);
        assertEquals("Later", last.get("screen"));
        assertEquals(Boolean.TRUE, last.get("failed"));
        assertNull(last.get("snapshot"));
    }
}
