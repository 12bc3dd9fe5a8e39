/*
 * Wraps a BLE service and an NFC service for scanning nearby readers and sending the user's ID to
 * one of them. Building an instance starts a BLE scan right away and sets the numeric user ID on
 * both services. openDoorWithAlvolin then polls the scan results once a second on a private
 * HandlerThread, stores them in foundDevices, and hands the caller a simplified list.
 * transmitToDevice searches that stored list, so it depends on a poll having already run.
 * stopService shuts down both the polling thread and the BLE service.
 */
package com.renrodex.hmc_app

import android.app.Application
import android.os.Handler
import android.os.HandlerThread
import com.alvolin.blelib.BleDeviceInfo
import com.alvolin.blelib.BleService
import com.alvolin.blelib.exceptions.AccessCoarseNoPermission
import com.alvolin.blelib.exceptions.AccessFineNoPermission
import com.alvolin.blelib.exceptions.ApiVersionNotSupported
import com.alvolin.blelib.exceptions.BLEDeviceToConnectNotFound
import com.alvolin.blelib.exceptions.BLENotSupported
import com.alvolin.blelib.exceptions.BleScanError
import com.alvolin.blelib.exceptions.BluetoothNotEnabled
import com.alvolin.blelib.exceptions.BluetoothNotSupported
import com.alvolin.blelib.exceptions.InvalidCustomId
import com.alvolin.cardemulation.NfcService

/**
 * userId must parse as a Long. toLong throws NumberFormatException, which is not caught below, so
 * in that case the constructor fails.
 */
class AlvolinOpenDoor(val application: Application, userId: String) {

    private val SCAN_TIMEOUT_SECONDS = 10
    private val BleServiceTag = "BleServiceTag"
    private val NfcServiceTag = "NfcServiceTag"

    /**
     * Null until the first poll runs. After that, each poll overwrites it with the library's
     * current discovery list.
     */
    private var foundDevices: ArrayList<BleDeviceInfo>? = null
    private var nfcService: NfcService? = null
    private var bleService: BleService? = null

    /**
     * Created on first use. A single looper runs every poll one after another, so foundDevices is
     * only written from this thread.
     */
    private val threadHandler: Handler by lazy {
        HandlerThread("com.renrodex.hmc_app").run {
            start()
            Handler(looper)
        }
    }

    /**
     * Polls run at attemptCount 0 through 10, so an empty scan gets 11 polls and answers after
     * about 11 seconds.
     */
    private val MAX_ATTEMPTS: Int = 10

    init {
        nfcService = NfcService(application, NfcServiceTag)
        bleService = BleService(application, BleServiceTag)

        bleService!!.init()
        // Scanning starts as soon as the object is built. openDoorWithAlvolin only reads what
        // this scan has discovered.
        bleService!!.searchBLEReaders(SCAN_TIMEOUT_SECONDS)

        try {
            // If the NFC call throws InvalidCustomId, the BLE ID on the next line is never set,
            // because both calls share one try block.
            nfcService?.SetCustomNfcID(userId.toLong())
            bleService!!.setCustomBLEID(userId.toLong())
        } catch (error: InvalidCustomId ) {
            error.printStackTrace()
        }
    }

    fun stopService() {
        // Drops pending polls so a stopped service never calls back again, and ends the thread.
        threadHandler.removeCallbacksAndMessages(null);
        threadHandler.looper.quitSafely()
        bleService?.stopBleService()
    }

    /**
     * Collects every device whose address equals the argument, but only the first match is
     * transmitted to. foundDevices has to be filled by a poll before this is called.
     */
    fun transmitToDevice(addressToTransmit: String): Boolean {
        var devicesToTransmit: ArrayList<BleDeviceInfo> = ArrayList()
            for (device: BleDeviceInfo in foundDevices!!) {
                if (device.address==addressToTransmit) {
                    devicesToTransmit.add(device)
                }
            }

        // Stays true unless the device is not found. Any other exception from transmitBLEID
        // propagates to the caller.
        var successfullyTransmitted = true
        try {
            // If no device matches, transmitBLEID gets null and throws BLEDeviceToConnectNotFound.
            bleService!!.transmitBLEID(devicesToTransmit.firstOrNull())
        } catch (notFound: BLEDeviceToConnectNotFound) {
            successfullyTransmitted = false
            notFound.printStackTrace()
        }

        return successfullyTransmitted
    }

    /**
     * Polls the scan results on the background thread rather than starting a new scan. The
     * callback gets exactly one list per chain: the devices found, or an empty list after the last
     * attempt or an error.
     */
    private fun scanWithTimeout(onComplete: ((ArrayList<SimpleBleInfoObject>) -> Unit), attemptCount: Int): Unit  {
        // Each poll runs 1000 ms after it is posted, and a retry posts the next poll from inside
        // this one. Attempt 0 therefore runs at about 1 s and attempt 3 at about 4 s.
        threadHandler.postDelayed({
            var simplifiedInfoArray : ArrayList<SimpleBleInfoObject>? = null;
            try {
                foundDevices = bleService!!.discoveredBleDevices
                if (foundDevices.isNullOrEmpty()) {
                    // An empty result with attemptCount 9 schedules attempt 10. An empty result at
                    // attempt 10 falls through and delivers an empty list.
                    if(attemptCount < MAX_ATTEMPTS) {
                        scanWithTimeout(onComplete, attemptCount + 1)
                    } else {
                        simplifiedInfoArray = ArrayList();
                    }

                } else {
                    // Each BleDeviceInfo is reduced to its name, address and RSSI, keeping the
                    // library's order.
                    simplifiedInfoArray = ArrayList()
                    for (device in foundDevices!!) {
                        val deviceName = device.name
                        val deviceAddress = device.address
                        val rssi = device.getRssi()

                        simplifiedInfoArray.add(SimpleBleInfoObject(deviceName, deviceAddress, rssi))
                    }
                }
            } catch (error: BluetoothNotSupported) {
                error.printStackTrace()
                simplifiedInfoArray = ArrayList()
            } catch (error: BluetoothNotEnabled) {
                error.printStackTrace()
                simplifiedInfoArray = ArrayList()
            } catch (error: ApiVersionNotSupported) {
                error.printStackTrace()
                simplifiedInfoArray = ArrayList()
            } catch (error: BLENotSupported) {
                error.printStackTrace()
                simplifiedInfoArray = ArrayList()
            } catch (error: AccessCoarseNoPermission) {
                error.printStackTrace()
                simplifiedInfoArray = ArrayList()
            } catch (error: AccessFineNoPermission) {
                error.printStackTrace()
                simplifiedInfoArray = ArrayList()
            } catch (error: BleScanError) {
                error.printStackTrace()
                simplifiedInfoArray = ArrayList()
            }

            // Null only after a retry was scheduled. After a library error, polling stops with an
            // empty list.
            if (simplifiedInfoArray != null) {
                onComplete(simplifiedInfoArray)
            }
        }, 1000 )
    }

    /**
     * Always starts the chain at attempt 0, so each call gets its own full set of retries.
     */
    fun openDoorWithAlvolin(onComplete: ((ArrayList<SimpleBleInfoObject>) -> Unit)) {
        scanWithTimeout(onComplete, 0)
    }
}
