package com.example.analytics_sdk

object CellularNetworkTypeResolver {
    private const val NETWORK_TYPE_LTE_CA = 19
    /**
     * Any exception thrown by the provider yields "unknown" instead of reaching the caller.
     */
    fun resolve(networkTypeProvider: () -> Int): String = runCatching {
        fromNetworkType(networkTypeProvider())
    }.getOrDefault("unknown")

    fun fromNetworkType(networkType: Int): String = when (networkType) {
        1, 2, 4, 7, 11, 16 -> "cellular_2g"
        3, 5, 6, 8, 9, 10, 12, 14, 15, 17 -> "cellular_3g"
        13, 18, NETWORK_TYPE_LTE_CA -> "cellular_4g"
        20 -> "cellular_5g"
        else -> "unknown"
    }
}
