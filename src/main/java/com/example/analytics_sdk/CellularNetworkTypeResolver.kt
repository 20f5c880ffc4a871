/*
 * Maps an integer cellular network type code to one of cellular_2g, cellular_3g, cellular_4g,
 * cellular_5g or unknown, with any unlisted code giving unknown. resolve calls a caller-supplied
 * reader of the code and passes the result to fromNetworkType.
 */
package com.example.analytics_sdk

import android.telephony.TelephonyManager

object CellularNetworkTypeResolver {
    /**
     * Matched in the same branch as the platform LTE constant, so 19 resolves to cellular_4g.
     */
    private const val NETWORK_TYPE_LTE_CA = 19
    /**
     * The provider runs inside runCatching, so a read that throws returns unknown instead of
     * propagating.
     */
    fun resolve(networkTypeProvider: () -> Int): String = runCatching {
        fromNetworkType(networkTypeProvider())
    }.getOrDefault("unknown")

    fun fromNetworkType(networkType: Int): String = when (networkType) {
        TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_CDMA,
        TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_IDEN, TelephonyManager.NETWORK_TYPE_GSM -> "cellular_2g"
        TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_EVDO_0, TelephonyManager.NETWORK_TYPE_EVDO_A,
        TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_HSPA,
        TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_EHRPD, TelephonyManager.NETWORK_TYPE_HSPAP,
        TelephonyManager.NETWORK_TYPE_TD_SCDMA -> "cellular_3g"
        TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_IWLAN, NETWORK_TYPE_LTE_CA -> "cellular_4g"
        TelephonyManager.NETWORK_TYPE_NR -> "cellular_5g"
        else -> "unknown"
    }
}
