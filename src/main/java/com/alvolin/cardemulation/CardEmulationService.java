package com.alvolin.cardemulation;

import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.util.Log;

import com.alvolin.blelib.analytics.AnalyticsKeys;
import com.alvolin.blelib.helpers.ByteStringHelper;
import com.microsoft.appcenter.analytics.Analytics;

import java.util.Arrays;
import java.util.HashMap;

/**
 * The emulated card. A reader that selects the card's AID (declared in res/xml/apduservice.xml)
 * gets the ID kept by NfcService.SetCustomNfcID followed by 90 00; every other command, and a
 * select while no ID is kept, gets 6D 00.
 */
public class CardEmulationService extends HostApduService {
    private String TAG = this.getClass().getSimpleName();

    /**
     * Must equal the aid-filter in res/xml/apduservice.xml, or Android never routes the reader here.
     */
    public static final byte[] AID = ByteStringHelper.decodeHexString("F0414C564F4C494E");

    // SELECT by name: CLA 00, INS A4, P1 04, P2 00, then Lc, the AID and an optional Le byte.
    private static final byte[] SELECT_BY_NAME = new byte[]{0x00, (byte) 0xA4, 0x04, 0x00};
    private static final byte[] STATUS_OK = new byte[]{(byte) 0x90, 0x00};
    private static final byte[] STATUS_INS_NOT_SUPPORTED = new byte[]{0x6D, 0x00};

    @Override
    public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {
        byte[] response = STATUS_INS_NOT_SUPPORTED;

        if (isSelectCardAid(commandApdu)) {
            byte[] customId = NfcService.getCustomNfcID(this);
            if (customId != null) {
                response = Arrays.copyOf(customId, customId.length + STATUS_OK.length);
                System.arraycopy(STATUS_OK, 0, response, customId.length, STATUS_OK.length);
            } else {
                Log.i(TAG, "card selected, but no custom NFC ID is set");
            }
        }

        final String command = commandApdu == null ? "" : ByteStringHelper.bytesToHex(commandApdu);
        final String status = ByteStringHelper.bytesToHex(Arrays.copyOfRange(response, response.length - 2, response.length));
        Log.i(TAG, "command " + command + " - status " + status);
        Analytics.trackEvent(AnalyticsKeys.NFC.ProcessCommand, new HashMap<String, String>() {{
            put("Command", command);
            put("Status", status);
        }});

        return response;
    }

    @Override
    public void onDeactivated(int reason) {
        final String sReason = reason == DEACTIVATION_LINK_LOSS ? "LinkLoss" : "Deselected";
        Log.i(TAG, "deactivated - " + sReason);
        Analytics.trackEvent(AnalyticsKeys.NFC.Stop, new HashMap<String, String>() {{
            put("Reason", sReason);
        }});
    }

    private static boolean isSelectCardAid(byte[] apdu) {
        int header = SELECT_BY_NAME.length;
        if (apdu == null || apdu.length < header + 1 + AID.length || apdu.length > header + 2 + AID.length)
            return false;

        return Arrays.equals(Arrays.copyOfRange(apdu, 0, header), SELECT_BY_NAME)
                && (apdu[header] & 0xFF) == AID.length
                && Arrays.equals(Arrays.copyOfRange(apdu, header + 1, header + 1 + AID.length), AID);
    }
}
