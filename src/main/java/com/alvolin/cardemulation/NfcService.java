package com.alvolin.cardemulation;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.util.Log;

import com.alvolin.blelib.analytics.AnalyticsKeys;
import com.alvolin.blelib.exceptions.InvalidCustomId;
import com.alvolin.blelib.helpers.ByteArrayHelper;
import com.alvolin.blelib.helpers.ByteStringHelper;
import com.microsoft.appcenter.analytics.Analytics;

import java.util.HashMap;

/**
 * Offers the user ID to NFC readers by host card emulation. The ID set here is kept in the app's
 * private preferences, where CardEmulationService reads it when a reader selects the card, so it
 * still answers after the process was restarted. A device without NFC gives no adapter; the ID is
 * kept all the same.
 */
public class NfcService {
    static final String PREFERENCES_NAME = "com.alvolin.cardemulation";
    static final String KEY_CUSTOM_NFC_ID = "CustomNfcID";

    private Context mContext;
    private String TAG;
    private NfcAdapter mNfcAdapter;

    public NfcService(Application application, String TAGName) {
        mContext = application.getApplicationContext();
        TAG = TAGName + " - " + this.getClass().getSimpleName();

        mNfcAdapter = NfcAdapter.getDefaultAdapter(mContext);
        if (mNfcAdapter == null)
            Log.i(TAG, "NFC not supported");

        final String supported = String.valueOf(mNfcAdapter != null);
        final String enabled = String.valueOf(mNfcAdapter != null && mNfcAdapter.isEnabled());
        Analytics.trackEvent(AnalyticsKeys.NFC.Start, new HashMap<String, String>() {{
            put("NfcSupported", supported);
            put("NfcEnabled", enabled);
        }});
    }

    /**
     * The ID bytes are made as BleService.setCustomBLEID makes them: 0x3039 (12345) gives 39 30,
     * lowest byte first, leading zero bytes dropped. A negative ID is refused, and the ID kept
     * before stays.
     */
    public void SetCustomNfcID(long NFCID) throws InvalidCustomId {
        if (NFCID < 0)
            throw new InvalidCustomId("Custom NFC ID must not be negative: " + NFCID);

        String sNFCID = Long.toHexString(NFCID);
        // An odd digit count cannot be split into byte pairs.
        if (sNFCID.length() % 2 != 0)
            sNFCID = "0" + sNFCID;

        byte[] nfcIDbytes = ByteStringHelper.decodeHexString(sNFCID);
        ByteArrayHelper.reverse(nfcIDbytes);

        getPreferences(mContext).edit()
                .putString(KEY_CUSTOM_NFC_ID, ByteStringHelper.bytesToHex(nfcIDbytes))
                .apply();
        Log.i(TAG, "custom NFC ID set");
    }

    /**
     * The ID bytes last set, or null when no ID was set.
     */
    static byte[] getCustomNfcID(Context context) {
        String hex = getPreferences(context).getString(KEY_CUSTOM_NFC_ID, null);
        return hex == null ? null : ByteStringHelper.decodeHexString(hex);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
