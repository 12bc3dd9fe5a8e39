/*
 * Drives MainActivity's native method channel through the Host helper and checks door reader
 * discovery, door opening and NFC card emulation against simulated readers. Each test starts a
 * fresh host and closes it afterwards. A call returns printed text whose reply lines read "reply
 * <method> success <value>", and line() picks that value out. Listing readers also stores the user
 * ID from USER, and later opens and the card emulation send that ID.
 */
package com.renrodex.hmc_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.content.res.XmlResourceParser;

import com.alvolin.blelib.BleService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.xmlpull.v1.XmlPullParser;

import java.util.HashSet;
import java.util.Set;

import stubs.DoorReader;
import stubs.Host;

/** The door readers and the NFC card, through MainActivity's channel. */
@RunWith(RobolectricTestRunner.class)
public class AlvolinDoorTest {
    /**
     * The channel name Dart uses; every channel call in this class goes to it.
     */
    private static final String CHANNEL = "renrodex_flutter_app/native_channel";
    /**
     * The argument to getAlvolinDevices; its userId 12345 is the value the readers and the card
     * answers are checked against later.
     */
    private static final String USER = "{\"userId\":\"12345\"}";
    private Host host;

    @Before
    public void start() {
        host = Host.start();
    }

    @After
    public void close() {
        host.close();
    }

    /** The rest of the output line that starts with prefix. */
    private static String line(String output, String prefix) {
        // Output can hold other lines before the reply, so the first line with the prefix wins; if
        // no line matches, the test fails and shows the whole output.
        for (String line : output.split("\n"))
            if (line.startsWith(prefix)) return line.substring(prefix.length());
        throw new AssertionError("no \"" + prefix + "\" in:\n" + output);
    }

    @Test
    public void getAlvolinDevicesListsTheReadersInRange() {
        String reply = line(host.call(CHANNEL, "getAlvolinDevices", USER), "reply getAlvolinDevices success ");
        Set<String> found = new HashSet<>();
        // The reply value is a JSON string whose content is itself a JSON array, so it is parsed
        // twice: the first parse unwraps the string and the second reads the devices.
        for (JsonElement device : JsonParser.parseString(JsonParser.parseString(reply).getAsString()).getAsJsonArray()) {
            JsonObject o = device.getAsJsonObject();
            found.add(o.get("name").getAsString() + " " + o.get("address").getAsString() + " " + o.get("rssi").getAsInt());
        }
        // A set is compared, so the order in which readers were found does not matter; each entry
        // joins name, address and signal strength.
        assertEquals(Set.of("BioReader C0:FF:EE:00:00:01 -58", "AxTraxReader C0:FF:EE:00:00:02 -64"), found);
    }

    @Test
    public void getAlvolinDevicesAnswersZeroWithNoReaderInRange() {
        // With every reader gone, the reply is the string "0" rather than an empty array.
        host.readers().forEach(DoorReader::leave);
        assertEquals("\"0\"", line(host.call(CHANNEL, "getAlvolinDevices", USER), "reply getAlvolinDevices success "));
    }

    @Test
    public void openDoorSendsTheUserIdToReadersOfBothFamilies() {
        for (DoorReader reader : host.readers()) {
            host.call(CHANNEL, "getAlvolinDevices", USER); // open drops the scan, so each open follows its own
            String output = host.call(CHANNEL, "openDoorWithAlvolin", "{\"address\":\"" + reader.address() + "\"}");
            assertEquals("\"1\"", line(output, "reply openDoorWithAlvolin success "));
            assertEquals(Long.valueOf(12345), reader.userId()); // it checked and printed what arrived
            // The reader's last printed line must appear in the output of the same call.
            assertTrue(output.contains(reader.lastLine()));
            // notifications on, the reply handled (an AxTrax reply acknowledged), then disconnected
            assertTrue(reader.toString(), reader.answered());
        }
        // An address that no scan found is refused with "0", after a fresh scan so the refusal is
        // not caused by the dropped scan.
        host.call(CHANNEL, "getAlvolinDevices", USER);
        assertEquals("\"0\"", line(host.call(CHANNEL, "openDoorWithAlvolin", "{\"address\":\"AA:BB:CC:DD:EE:FF\"}"),
                "reply openDoorWithAlvolin success "));
    }

    @Test
    public void searchFindsTheReadersWhenBluetoothIsSwitchedOnAfterInit() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setBleScanAlwaysAvailable(false); // so the adapter gives no scanner
        // The service is built directly, not through the channel, so its init runs while Bluetooth
        // is off and no scanner is available.
        BleService service = new BleService(host.activity().getApplication(), "test");
        service.init();
        shadowOf(adapter).setEnabled(true);
        // Searching after Bluetooth is enabled must obtain a scanner then; idling the main looper
        // lets the posted scan results arrive before they are counted.
        service.searchBLEReaders(10);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, service.getDiscoveredBleDevices().size());
    }

    @Test
    public void stopAlvolinStopsTheScan() {
        host.call(CHANNEL, "getAlvolinDevices", USER);
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // Listing starts exactly one active scan; stopAlvolin must remove it and answer "1".
        assertEquals(1, scanner.getActiveScans().size());
        assertEquals("\"1\"", line(host.call(CHANNEL, "stopAlvolin", null), "reply stopAlvolin success "));
        assertTrue(scanner.getActiveScans().isEmpty());
    }

    @Test
    public void cardEmulationAnswersASelectOfItsAidWithTheUserId() throws Exception {
        String aid = null; // as an NFC reader learns it: from the service's apduservice declaration
        XmlResourceParser xml = host.activity().getResources().getXml(R.xml.apduservice);
        // Keeps the name of the last aid-filter element; if the XML has none, aid stays null and
        // building the select below throws NullPointerException.
        while (xml.next() != XmlPullParser.END_DOCUMENT)
            if (xml.getEventType() == XmlPullParser.START_TAG && xml.getName().equals("aid-filter"))
                aid = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "name");
        // A SELECT by name APDU in hex: header 00A40400, then a length byte equal to the AID's
        // byte count (two hex digits per byte), then the AID, then Le 00; for example, a 14-digit
        // AID gives length 07.
        String select = "00A40400" + String.format("%02X", aid.length() / 2) + aid + "00";

        assertEquals("6D00", line(host.apdu(select), "apdu ")); // no ID kept yet
        // Listing readers is what stores the user ID the card answers with.
        host.call(CHANNEL, "getAlvolinDevices", USER);
        assertEquals("39309000", line(host.apdu(select), "apdu ")); // 12345 = 0x3039, lowest byte first
        assertEquals("6D00", line(host.apdu("00A4040005F000000001"), "apdu ")); // another AID
        assertEquals("6D00", line(host.apdu("00B0000000"), "apdu ")); // READ BINARY
    }
}
