/*
 * Covers sessions recorded through the glassbox_flutter_plugin channel: starting with options,
 * rejected and failed starts, screens with masked views, touches, custom events, pausing,
 * stopping, opting out, integration tokens, web views and natively started sessions. Output lines
 * mark replies ("reply"), calls into Dart ("dart") and what the report server received ("server
 * event"). Because recording runs asynchronously, the helpers let simulated time pass until a
 * marker appears, and events() waits before counting. tearDown stops any session before closing
 * the host.
 */
package com.soltefen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import com.soltefen.mobile.exceptions.GlassboxRecordingException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.Host;

/**
 * Sessions recorded through the Flutter plugin (channel glassbox_flutter_plugin) as the
 * app joins it, reported to the report server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GlassboxRecordingTest {

    /**
     * An empty 320x400 dp render tree, given to Dart's getFlutterRenderTree so that screens record
     * with nothing to mask.
     */
    private static final String FLUTTER_TREE = "{\"x\":0,\"y\":0,\"w\":320,\"h\":400,\"z\":[]}";

    private Host host;

    @After
    public void tearDown() {
        // The host is null when a test fails before starting one.
        if (host != null) {
            call("stop", null);
            host.close();
        }
    }

    private String call(String method, String json) {
        // Commands are plain text: the method, then the JSON argument if there is one, separated
        // by a single space.
        return host.run("call glassbox_flutter_plugin " + method + (json != null ? " " + json : ""));
    }

    /** Lets time pass until the output holds one of the texts (at most ~10 s); all output so far. */
    private String until(String out, String... texts) {
        // Checks for the texts before each 250 ms wait, up to 40 times; it returns early on the
        // first text found, or else all the output after about 10 s so the caller's assertion can
        // show it.
        for (int i = 0; i < 40; i++) {
            for (String text : texts) {
                if (out.contains(text)) {
                    return out;
                }
            }
            out += host.waitMs(250);
        }
        return out;
    }

    /** Starts a session; returns once it reported its first screen, or failed or was excluded. */
    private String start(String extra) {
        // The extra text is spliced inside the JSON object, so it must begin with a comma, as in
        // ",\"cuid\":\"u7\""; any of three markers ends the wait, because start may succeed, fail
        // or be excluded.
        return until(call("start", "{\"appid\":\"hmc\",\"url\":\"$REPORT_URL\"" + extra + "}"),
                "server event Activity", "dart sessionFailed", "dart sessionExcluded");
    }

    /** Boots the app with the server answering config, and starts a session with the extra start arguments. */
    private String startApp(String config, String extra) throws Exception {
        // A given config is written to a temporary JSON file, which Host.start takes as the
        // server's configuration answer; with null, no file is passed.
        File file = null;
        if (config != null) {
            file = File.createTempFile("report-config", ".json");
            Files.write(file.toPath(), config.getBytes(StandardCharsets.UTF_8));
        }
        host = Host.start(null, file);
        // The tree answer is set before the session starts, so any render tree request the session
        // makes is already answered.
        host.answer("getFlutterRenderTree", FLUTTER_TREE);
        return start(extra);
    }

    /**
     * Returns the first capture group of the first match; if nothing matches, the test fails with
     * both the regex and the text.
     */
    private static String find(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(regex + " in " + text, m.find());
        return m.group(1);
    }

    /** A native view of 200x80 laid over the Flutter view at (left, top) of the content. */
    private <V extends View> V addView(V view, int left, int top) {
        // LayoutParams take pixels, so the view is 200x80 px, and its margins place it within the
        // content.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(200, 80);
        params.leftMargin = left;
        params.topMargin = top;
        host.activity().addContentView(view, params);
        // Lets layout run, so the view has a position before it is tapped.
        host.waitMs(100);
        return view;
    }

    private String tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Touches 20 px right and down from the view's top-left corner in window coordinates,
        // inside its 200x80 bounds.
        return until(host.run("touch " + (at[0] + 20) + " " + (at[1] + 20)), "server event Touch");
    }

    private int events() {
        // Waiting a second first lets pending events reach the server before they are counted.
        host.waitMs(1000);
        return host.reportServer().getEvents().size();
    }

    @Test
    public void startReportsTheSessionToDart() throws Exception {
        String out = startApp(null, "");
        assertTrue(out, out.contains("dart sessionInitialized null"));
        assertTrue(out, out.contains("dart configurationUpdated {}"));
        // The session id is lowercase hex with dashes; the later calls must answer the same id.
        String id = find("dart sessionStarted \\{\"sessionId\":\"([-0-9a-f]+)\"", out);
        assertTrue(call("isStarted", null).contains("reply isStarted success true"));
        assertTrue(call("sessionId", null).contains("reply sessionId success \"" + id + "\""));
        // The session link is the report URL followed by /sessions/ and the id.
        assertTrue(call("generateSessionLink", null).contains(host.reportUrl() + "/sessions/" + id));
        // Exactly one configuration request was made, and it carries the app id.
        assertEquals(List.of("hmc"), host.reportServer().getConfigRequests());
    }

    @Test
    public void startOptionsReachTheSession() throws Exception {
        String out = startApp(null, ",\"hybridMode\":true,\"internalConfigurationPolicy\":true,\"cuid\":\"u7\"");
        assertTrue(out, out.contains("\"hybridMode\":true,\"cuid\":\"u7\""));
        assertTrue(out, out.contains("dart configurationUpdated {\"takeSnapshot\":true"));
        // Under the internal configuration policy the server is not asked.
        assertTrue(host.reportServer().getConfigRequests().isEmpty());
    }

    @Test
    public void startRejectsIncompleteSettingsAndUnreachableServers() throws Exception {
        host = Host.start();
        assertTrue(call("start", "{\"url\":\"$REPORT_URL\"}").contains("reply start error"));
        // A start without appid and a start without url are each answered with an error.
        assertTrue(call("start", "{\"appid\":\"hmc\"}").contains("reply start error"));
        // A URL the recorder refuses: start still answers Yes (the failure is only logged), no session.
        String out = call("start", "{\"appid\":\"hmc\",\"url\":\"ftp://x\"}") + host.waitMs(300);
        assertTrue(out, out.contains("reply start success") && !out.contains("dart session"));
        String closed;
        // Binds a free loopback port and closes the socket when the block ends, so the URL points
        // at a port where nothing listens.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + socket.getLocalPort();
        }
        out = until(call("start", "{\"appid\":\"hmc\",\"url\":\"" + closed + "\"}"), "dart sessionFailed");
        assertTrue(out, out.contains("dart sessionFailedWithError \"Could not reach the report server"));
        // A JSON array is not a valid configuration, so the next start fails with an invalid
        // configuration error.
        host.reportServer().setConfig("[\"not a configuration\"]");
        out = start("");
        assertTrue(out, out.contains("dart sessionFailedWithError \"Invalid configuration from"));
        assertTrue(call("isStarted", null).contains("success false"));
        // None of the rejected or failed starts sent an event to the server.
        assertEquals(0, events());
    }

    @Test
    public void startScreenIsReportedWithItsSensitiveViewMasked() throws Exception {
        // The configuration masks any view labelled card, but only on the screen named Home.
        startApp("{\"sensitiveData\":{\"android\":{\"screens\":[{\"name\":\"Home\",\"mask_views\":[{\"accLabel\":\"card\"}]}]}}}", "");
        host.answer("getFlutterRenderTree", "{\"x\":0,\"y\":0,\"w\":320,\"h\":400,\"z\":["
                + "{\"x\":10,\"y\":20,\"w\":200,\"h\":40,\"isText\":true,\"accLabel\":\"card\",\"text\":\"4111 1111\"},"
                + "{\"x\":10,\"y\":80,\"w\":200,\"h\":40,\"isText\":true,\"text\":\"Total\"}]}");
        String out = until(call("startScreen", "{\"screenName\":\"Home\",\"delayMs\":0}"), "server event StartScreenName");
        // Left and top of the mask must be exactly 10 and 20, while right and bottom are matched
        // loosely as 2xx and 6x; the snapshot path is captured.
        String snapshot = find("server event StartScreenName screen=Home target=none masked=\\[\\(10,20,2\\d\\d,6\\d\\)\\] snapshot=(\\S+)", out);
        Bitmap image = BitmapFactory.decodeFile(snapshot);
        // Pixel (100,40) lies inside the masked box, so the snapshot must be black there.
        assertEquals(Color.BLACK, image.getPixel(100, 40));
        // The screen's rule does not apply elsewhere.
        out = until(call("endScreen", null) + call("startScreen", "{\"screenName\":\"Cart\",\"delayMs\":100}"), "server event");
        assertTrue(out, out.contains("server event StartScreenName screen=Cart target=none masked=[] snapshot=/"));
    }

    @Test
    public void touchIsReportedWithGestureAndTarget() throws Exception {
        startApp(null, "");
        host.answer("getFlutterRenderTree", "{\"x\":0,\"y\":0,\"w\":320,\"h\":400,\"z\":[{\"x\":40,\"y\":300,"
                + "\"w\":200,\"h\":80,\"isGD\":true,\"enabled\":true,\"accLabel\":\"Pay\"}]}");
        // Point (60,320) lies inside the button box that starts at (40,300) and measures 200x80.
        String out = until(host.run("touch 60 320"), "server event Touch");
        assertTrue(out, out.contains("server event Touch Tap screen=MainActivity target=PluginButtonView masked=[] snapshot=/"));
        // Two points instead of one make the touch a swipe.
        out = until(host.run("touch 100 400 100 100"), "server event Touch");
        assertTrue(out, out.contains("server event Touch Swipe screen=MainActivity"));
    }

    @Test
    public void customEventIsReported() throws Exception {
        startApp(null, "");
        // A call without eventName is refused.
        assertTrue(call("reportCustomEvent", "{\"eventParams\":{}}").contains("reply reportCustomEvent error"));
        until(call("reportCustomEvent", "{\"eventName\":\"paid\",\"eventParams\":{\"sum\":\"3\"}}"), "server event CustomEvent");
        List<Map<String, Object>> events = host.reportServer().getEvents("CustomEvent");
        assertEquals(1, events.size());
        assertEquals("paid", events.get(0).get("name"));
        // The parameters reach the server as a map of strings.
        assertEquals(Map.of("sum", "3"), events.get(0).get("params"));
    }

    @Test
    public void nothingIsRecordedWhilePaused() throws Exception {
        startApp(null, "");
        Button pay = addView(new Button(host.activity()), 40, 300);
        // Counted only after events() has waited, so the events from startup are already in.
        int before = events();
        call("pauseSession", null);
        tap(pay);
        call("startScreen", "{\"screenName\":\"Home\"}");
        call("reportCustomEvent", "{\"eventName\":\"paid\"}");
        // The tap, the screen and the custom event sent while paused add nothing to the server.
        assertEquals(before, events());
        call("resumeSession", null);
        // After resuming, the same tap is reported again.
        assertTrue(tap(pay).contains("server event Touch Tap"));
    }

    @Test
    public void stopEndsTheSession() throws Exception {
        startApp(null, "");
        Button pay = addView(new Button(host.activity()), 40, 300);
        String out = call("stop", null);
        // The stop notice to Dart appears in the call's own output, with no waiting.
        assertTrue(out, out.contains("dart sessionStopped null"));
        assertTrue(call("isStarted", null).contains("reply isStarted success false"));
        int before = events();
        tap(pay);
        // A tap after the stop no longer reaches the server.
        assertEquals(before, events());
    }

    @Test
    public void optedOutUsersAreExcluded() throws Exception {
        startApp(null, "");
        // Opting out stops the running session, and later starts are excluded.
        assertTrue(call("optOut", null).contains("dart sessionStopped"));
        String out = start("");
        // The exclusion gives the reason optedOut, and no session starts.
        assertTrue(out, out.contains("dart sessionExcluded {\"reason\":\"optedOut\""));
        assertFalse(out, out.contains("dart sessionStarted"));
        // Opting back in lets the next start begin a session.
        call("optIn", null);
        assertTrue(start("").contains("dart sessionStarted"));
    }

    @Test
    public void integrationTokensIdentifyTheSession() throws Exception {
        host = Host.start();
        // Before any session exists, no tokens are ready.
        assertTrue(call("isIntegrationTokensReady", "{\"type\":\"appsflyer\"}").contains("success false"));
        String id = find("\"sessionId\":\"([-0-9a-f]+)\"", start(""));
        // The type is matched without regard to case: here it is capitalized, and below it is
        // lowercase.
        assertTrue(call("isIntegrationTokensReady", "{\"type\":\"Crashlytics\"}").contains("success true"));
        assertTrue(call("integrationTokens", "{\"type\":\"appsflyer\"}").contains("\"glassboxSessionId\":\"" + id + "\""));
        assertTrue(call("integrationTokens", "{\"type\":\"crashlytics\"}")
                .contains("\"glassboxSessionLink\":\"" + host.reportUrl() + "/sessions/" + id + "\""));
        // A type with no tokens defined is answered with an error.
        assertTrue(call("integrationTokens", "{\"type\":\"adjust\"}").contains("reply integrationTokens error"));
    }

    @Test
    public void clseUpdatesReachDart() throws Exception {
        String out = startApp(null, ",\"cuid\":\"u7\"");
        String id = find("\"sessionId\":\"([-0-9a-f]+)\"", out);
        // The clse value joins the app id, the session id and the cuid with colons, as in
        // hmc:<id>:u7.
        assertTrue(out, out.contains("dart onClseUpdate {\"clse\":\"hmc:" + id + ":u7\"}"));
        assertTrue(call("clse", null).contains("reply clse success \"hmc:" + id + ":u7\""));
        // Stopping resets the value to an empty string.
        assertTrue(call("stop", null).contains("dart onClseUpdate {\"clse\":\"\"}"));
    }

    @Test
    public void webViewsAreTrackedForHybridRecording() throws Exception {
        startApp(null, ",\"hybridMode\":true");
        call("startTrackingWebView", null);
        // Tracking while no WebView is present logs nothing under the report tag.
        assertTrue(ShadowLog.getLogsForTag("GlassboxPluginReport").isEmpty());
        addView(new WebView(host.activity()), 0, 0);
        assertTrue(call("startTrackingWebView", null).contains("reply startTrackingWebView success"));
        // Once a WebView is on screen, tracking logs its success as the first message under that
        // tag.
        assertTrue(ShadowLog.getLogsForTag("GlassboxPluginReport").get(0).msg.startsWith("Successfully started to track view"));
        try {
            Glassbox.trackView(new View(host.activity()));
            throw new AssertionError("a plain view was tracked");
        } catch (GlassboxRecordingException expected) {
            // only WebViews are tracked
        }
    }

    @Test
    public void internalModuleReceivesTheSessionOfANativeStart() throws Exception {
        host = Host.start();
        // Registers the plugin to receive sessions started outside Dart; it answers the string
        // Yes.
        assertTrue(call("startFromInternalModule", null).contains("success \"Yes\""));
        // Starts a session natively through the settings builder, with the app id native and the
        // host's report URL.
        Glassbox.start(StartupSettings.StartupSettingsBuilder.aSettingsBuilder().withApplicationCtx(host.activity())
                .withActivityCtx(host.activity()).withAppId("native").withReportUrl(host.reportUrl()).build());
        // The Dart notices for this natively started session appear in the output of the wait.
        String out = until(host.waitMs(100), "server event Activity");
        assertTrue(out, out.contains("dart sessionStarted {\"sessionId\""));
        assertTrue(out, out.contains("dart onClseUpdate {\"clse\":\"native:"));
    }

    @Test
    public void excludedScreensAreNotRecorded() throws Exception {
        // The exclusion list mixes a name with a number; the number must not stop Checkout from
        // being excluded.
        startApp(null, ",\"screensToExclude\":[\"Checkout\",7]");
        String out = call("startScreen", "{\"screenName\":\"Checkout\"}") + host.waitMs(500);
        call("reportCustomEvent", "{\"eventName\":\"paid\"}");
        assertFalse(out, out.contains("server event StartScreenName"));
        // While the current screen is excluded, custom events are dropped too.
        assertTrue(host.reportServer().getEvents("CustomEvent").isEmpty());
        out = until(call("startScreen", "{\"screenName\":\"Home\"}"), "server event");
        // A screen that is not on the list is recorded normally.
        assertTrue(out, out.contains("server event StartScreenName screen=Home"));
    }
}
