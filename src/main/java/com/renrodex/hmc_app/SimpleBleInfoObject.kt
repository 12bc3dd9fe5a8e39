package com.renrodex.hmc_app

/**
 * One reader found by the scan, as the Dart side receives it: Gson writes the property names
 * ("name", "address", "rssi") and leaves out a null name or address.
 */
data class SimpleBleInfoObject(val name: String?, val address: String?, val rssi: Int)
