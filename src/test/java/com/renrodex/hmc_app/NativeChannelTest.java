/*
 * Exercises MainActivity's native channel methods through the Host helper: encrypted key values,
 * the pincode lifecycle, settings and contact intents, moving to the background, deep links and
 * clearing notifications. Each test starts its own host, some with a launch link, so close()
 * checks that one was made. Host returns everything a call printed (reply lines, started intents,
 * channel events), and the tests match it as exact text.
 */
package com.renrodex.hmc_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

/** MainActivity's native channel and links, driven as Dart and the user drive them. */
@RunWith(RobolectricTestRunner.class)
public class NativeChannelTest {
    private Host host;

    @After
    public void close() {
        // The host is still null when a test fails before Host.start.
        if (host != null) {
            host.close();
        }
    }

    /**
     * Passes every call through the one channel name these tests use.
     */
    private String call(String method, String json) {
        return host.call("renrodex_flutter_app/native_channel", method, json);
    }

    /** The README's example: kept encrypted; a key never set answers error "0". */
    @Test
    public void keyValuesAreKeptEncrypted() {
        host = Host.start();
        assertEquals("reply setKeyValueRenrodexAction success \"1\"", call("setKeyValueRenrodexAction", "{\"key\":\"door\",\"value\":\"12\"}"));
        assertEquals("reply getKeyValueRenrodexAction success \"12\"", call("getKeyValueRenrodexAction", "{\"key\":\"door\"}"));
        // A missing key is answered with error code 0 and a message naming the key.
        assertEquals("reply getKeyValueRenrodexAction error 0 value for nothing not found", call("getKeyValueRenrodexAction", "{\"key\":\"nothing\"}"));
        SharedPreferences stored = host.activity().getSharedPreferences("secret_shared_prefs", Context.MODE_PRIVATE);
        // The raw preferences file must contain neither the plain key nor the plain value, which
        // shows that both are stored encrypted.
        assertFalse(stored.getAll().containsKey("door") || stored.getAll().containsValue("12"));
    }

    @Test
    public void pincodeIsSavedReadAndDeleted() {
        host = Host.start();
        assertEquals("reply encryptAndSavePincode success \"1\"", call("encryptAndSavePincode", "{\"pincode\":\"4711\"}"));
        assertEquals("reply decryptAndGetPincode success \"4711\"", call("decryptAndGetPincode", null));
        assertEquals("reply deletePincode success \"1\"", call("deletePincode", null));
        // After deletion the same read fails with code 0, so the delete really removed the stored
        // value.
        assertEquals("reply decryptAndGetPincode error 0 pincode not found", call("decryptAndGetPincode", null));
    }

    @Test
    public void settingsPagesAndContactFormAreStarted() {
        host = Host.start();
        // Some settings intents carry the app package as an extra; each expected line lists the
        // action, the type and then the extras.
        String pkg = "{\"app_package\":\"" + host.activity().getPackageName() + "\"}";
        assertEquals("started android.settings.WIFI_SETTINGS null " + pkg + "\nreply openWifiSettingsPage success null", call("openWifiSettingsPage", null));
        // The Bluetooth settings intent carries no extras, hence {}.
        assertEquals("started android.settings.BLUETOOTH_SETTINGS null {}\nreply openBluetoothSettings success null", call("openBluetoothSettings", null));
        assertEquals("started android.settings.BIOMETRIC_ENROLL null " + pkg + "\nreply openPasscodeSettingsPage success null", call("openPasscodeSettingsPage", null));
        // The contact form maps secondaryPhone to the secondary_phone extra and replies true
        // rather than null.
        assertEquals("started android.intent.action.INSERT vnd.android.cursor.dir/contact "
                        + "{\"email\":\"ann@example.org\",\"name\":\"Ann\",\"phone\":\"+4930123\",\"secondary_phone\":\"+4930456\"}\n"
                        + "reply openCreateContact success true",
                call("openCreateContact", "{\"name\":\"Ann\",\"phone\":\"+4930123\",\"email\":\"ann@example.org\",\"secondaryPhone\":\"+4930456\"}"));
        // A method the channel does not handle is answered notImplemented, with no value.
        assertEquals("reply openDoorsPage notImplemented", call("openDoorsPage", null));
    }

    @Test
    public void sendToBackgroundMovesTheTaskBack() {
        host = Host.start();
        assertEquals("reply sendToBackground success null", call("sendToBackground", null));
        // Robolectric's activity shadow records whether the task was moved back.
        assertTrue(shadowOf(host.activity()).isTaskMovedToBack());
    }

    /** The launching link is answered once; later links reach the listening Dart side. */
    @Test
    public void linksReachDart() {
        host = Host.start("https://doors.example.org/open?door=7", null);
        assertEquals("reply initialLink success \"https://doors.example.org/open?door=7\"", call("initialLink", null));
        // The launch link is handed out once and then cleared, so a second call yields null.
        assertEquals("reply initialLink success null", call("initialLink", null));
        // While nobody listens on the event channel, a new link produces no output at all.
        assertEquals("", host.link("https://doors.example.org/lost"));
        host.listen("renrodex_flutter_app/events");
        assertEquals("event renrodex_flutter_app/events success \"https://doors.example.org/open?door=8\"", host.link("https://doors.example.org/open?door=8"));
        // A null link reaches the listener as an UNAVAILABLE error event.
        assertEquals("event renrodex_flutter_app/events error UNAVAILABLE Link unavailable", host.link(null));
    }

    @Test
    public void resumingClearsNotifications() {
        host = Host.start();
        host.notify("Door 7 opened");
        host.notify("Door 8 opened");
        assertEquals(2, host.activity().getSystemService(NotificationManager.class).getActiveNotifications().length);
        // Two notifications were active just before, so a count of 0 after resuming shows the
        // resume cleared them all.
        assertEquals("notifications 0", host.resume());
    }
}
