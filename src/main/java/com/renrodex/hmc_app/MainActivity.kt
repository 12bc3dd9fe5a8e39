/*
 * Hosts the Flutter UI and answers Dart calls on a method channel with native actions. These
 * include key/value and pincode storage in EncryptedSharedPreferences, system settings screens,
 * the contact-insert form, and the BLE door service. The door flow has two steps:
 * getAlvolinDevices creates an AlvolinOpenDoor and replies with the polled device list as JSON,
 * then openDoorWithAlvolin reuses that instance to transmit and stops it. A deep link in the
 * launch intent is held in initialUrl until Dart asks for it once. Later links arriving through
 * onNewIntent go to the event channel's sink, but only while Dart is listening. The preferences
 * are opened in onCreate, and onMethodCall depends on them.
 */
package com.renrodex.hmc_app

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.provider.ContactsContract
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.google.gson.Gson
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

class MainActivity: FlutterFragmentActivity() {
    private lateinit var methodChannel: MethodChannel
    private var linksReceiver: BroadcastReceiver? = null
    private var initialUrl: String? = null
    private var sharedPreferences: SharedPreferences? = null
    companion object {
        /**
         * Alias of the Android Keystore key that protects the preferences. The MasterKey builder
         * is given the same alias as the spec built with it.
         */
        const val MASTER_KEY_ALIAS: String = "RENRODEX_KEY_ALIAS"
        const val KEY_SIZE: Int = 256
    }

    private var openDoorService: AlvolinOpenDoor? = null

    /**
     * Both channel names have to match the names used on the Dart side, or calls and events never
     * arrive.
     */
    private val CHANNEL = "renrodex_flutter_app/native_channel"
    private val EVENTS = "renrodex_flutter_app/events"

    private fun cancelAllNotifications() {
       (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
    }

    /**
     * If the preferences are unset or the method name is null, this returns without answering the
     * result, so the Dart call gets no reply.
     */
    private fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val sharedPref = sharedPreferences ?: return
        val method = call.method ?: return

        when (method) {
            "setKeyValueRenrodexAction" -> {
                // Expects a map argument. A key or value that is missing or not a String falls
                // back to the default given here.
                val arguments = call.arguments as? HashMap<*,*>
                if(arguments!=null) {
                    val key = arguments["key"] as? String ?: ""
                    val value = arguments["value"] as? String ?: ""
                    val editor = sharedPref.edit()
                    // apply writes asynchronously, so the "1" reply can go out before the value
                    // reaches disk. A read from the same preferences object still sees the new
                    // value.
                    editor.putString(key, value).apply()
                    result.success("1")
                } else {
                    result.error("0", "couldn't set key value on android", null)
                }
            }
            "getKeyValueRenrodexAction" -> {
                val argument = call.argument<String>("key")
                val storedVal = sharedPref.getString(argument, null)
                // A missing value is reported as an error with code "0" rather than a null
                // success.
                if(storedVal==null) {
                    result.error("0", "value for $argument not found", null)
                } else {
                    result.success(storedVal)
                }
            }
            "openWifiSettingsPage" -> {
                val intent = Intent(Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("app_package", packageName)

                startActivity(intent)
                result.success(null)
            }
            "openBluetoothSettings" -> {
                val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
                startActivity(intent)
                result.success(null)
            }
            "openPasscodeSettingsPage" -> {
                val intent = Intent(Settings.ACTION_BIOMETRIC_ENROLL).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("app_package", packageName)

                startActivity(intent)
                result.success(null)
            }
            "sendToBackground" -> {
                // Passing true moves the whole task to the back even when this activity is not its
                // root.
                moveTaskToBack(true);
                result.success(null)
            }
            "encryptAndSavePincode" -> {
                // The pincode is encrypted by the EncryptedSharedPreferences instance and stored
                // under the key "pincode" like any other value. A null argument is stored as null.
                val givenPincode = call.argument<String>("pincode")
                sharedPref.edit().putString("pincode", givenPincode).apply()
                result.success("1")
            }
            "decryptAndGetPincode" -> {
                val storedPincode = sharedPref.getString("pincode", null)
                if(storedPincode==null) result.error("0", "pincode not found", null)
                else result.success(storedPincode)
            }
            "deletePincode" -> {
                sharedPref.edit().remove("pincode").apply()
                result.success("1")
            }
            "openCreateContact" -> {
                // Null arguments become null extras, and those fields open empty in the form.
                openCreateContact(
                    call.argument<String>("name"),
                    call.argument<String>("phone"),
                    call.argument<String>("email"),
                    call.argument<String>("secondaryPhone"),
                )
                result.success(true)
            }
            "openDoorWithAlvolin" -> {
                val address: String? = call.argument<String>("address")
                if (openDoorService == null) {
                    this.openDoorService = AlvolinOpenDoor(this.application, address!!)
                }

                // Reuses the instance left by getAlvolinDevices, whose scan filled the device
                // list searched here. The service is then always stopped and dropped, so the next
                // open starts fresh.
                val transmitSuccessful = openDoorService?.transmitToDevice(address!!)
                openDoorService?.stopService()
                openDoorService = null

                // A null result (no service) and false are both answered with "0".
                if(transmitSuccessful == true) {
                    result.success("1")
                } else {
                    result.success("0")
                }
            }
            "getAlvolinDevices" -> {
                val userId: String? = call.argument<String>("userId")
                // An existing instance is kept, so repeating this call polls the scan already
                // running instead of starting a new one.
                if (openDoorService == null) {
                    this.openDoorService = AlvolinOpenDoor(this.application, userId!!)
                }

                // Created on the calling (main) thread. The scan callback arrives on
                // AlvolinOpenDoor's background thread, and the Flutter result must be replied to
                // on the main thread.
                val mainHandler = Handler()
                openDoorService?.openDoorWithAlvolin { foundDevices ->
                    mainHandler.post {
                        // The callback fires once per poll chain, so Dart gets exactly one reply.
                        // That reply is "0" for an empty list, otherwise a JSON array of the
                        // simplified device objects.
                        if (foundDevices.isNullOrEmpty()) {
                            result.success("0")
                        } else  {
                            result.success(Gson().toJson(foundDevices))
                        }
                    }
                }
            }
            "stopAlvolin" -> {
                // When no service exists, this only replies "1".
                openDoorService?.stopService()
                openDoorService = null
                result.success("1")
            }
            "initialLink" -> {
                // Delivered at most once. Clearing it keeps a later call from replaying the same
                // link; without one the answer is null.
                if(initialUrl!=null) {
                    result.success(initialUrl)
                    resetDeepLinkData()
                } else {
                    result.success(null)
                }
            }
            else -> result.notImplemented()
        }
    }
    private fun openCreateContact(
        name: String?,
        phone: String?,
        email: String?,
        secondaryPhone: String?
    ) {
        // ACTION_INSERT with the contacts content type opens the contacts app's new-contact form,
        // prefilled with these extras.
        val intent = Intent(Intent.ACTION_INSERT).apply {
            type = ContactsContract.Contacts.CONTENT_TYPE
            putExtra(ContactsContract.Intents.Insert.NAME, name)
            putExtra(ContactsContract.Intents.Insert.PHONE, phone)
            putExtra(ContactsContract.Intents.Insert.EMAIL, email)
            putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, secondaryPhone)
        }

        this.startActivity(intent)
    }

    /**
     * Reset intent so it won't be auto processed again
     */
    private fun resetDeepLinkData() {
        intent.data = null
        initialUrl = null
        intent.replaceExtras(Bundle())
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)

        // Flutter invokes this handler on the main thread, which is where onMethodCall starts
        // activities and replies.
        methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
        methodChannel.setMethodCallHandler {
                call, result -> onMethodCall(call, result)
        }


        // The link receiver exists only between onListen and onCancel. Links that arrive while
        // nobody is listening are dropped in onNewIntent.
        EventChannel(flutterEngine.dartExecutor, EVENTS).setStreamHandler(
            object : EventChannel.StreamHandler {
                override fun onListen(args: Any?, events: EventChannel.EventSink) {
                    linksReceiver = createChangeReceiver(events)
                }

                override fun onCancel(args: Any?) {
                    linksReceiver = null
                }
            }
        )
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Describes a 256-bit AES key for GCM encryption and decryption with no padding, kept in
        // the Android Keystore under the alias above.
        val spec = KeyGenParameterSpec.Builder(MASTER_KEY_ALIAS,
            KeyProperties.PURPOSE_DECRYPT or KeyProperties.PURPOSE_ENCRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(KEY_SIZE)
            .build()
        val masterKey = MasterKey.Builder(applicationContext, MASTER_KEY_ALIAS)
            .setKeyGenParameterSpec(spec)
            .build()

        // Key names use deterministic AES256_SIV, so lookups by name still work, while values use
        // AES256_GCM. The data lives in the preferences file "secret_shared_prefs".
        sharedPreferences = EncryptedSharedPreferences.create(applicationContext,
            "secret_shared_prefs",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)

        val action = intent?.action

        // Only a VIEW intent records a URL. A normal launcher start leaves initialUrl null, so
        // "initialLink" replies null.
        if(action==Intent.ACTION_VIEW) {
            print("getting deep link url")
            val url = intent.data
            initialUrl = url?.toString()

        }
    }

    /**
     * Links received while the activity is alive go straight to the event stream and never to
     * initialUrl.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if(intent.action == Intent.ACTION_VIEW) {
            linksReceiver?.onReceive(applicationContext, intent)
        }
    }

    override fun onResume() {
        super.onResume()
        // Every return to the foreground clears all of this app's notifications.
        cancelAllNotifications()
    }

    /**
     * The receiver is never registered with the system. It is only invoked directly from
     * onNewIntent. An intent without data is reported as the stream error "UNAVAILABLE".
     */
    fun createChangeReceiver(events: EventChannel.EventSink) : BroadcastReceiver? {
        return object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // NOTE: assuming intent.getAction() is Intent.ACTION_VIEW

                val dataString = intent.dataString
                if (dataString == null) {
                    events.error("UNAVAILABLE", "Link unavailable", null)
                } else {
                    events.success(dataString)
                }
            }
        }
    }
}
