/*
 * Classifies the active network once at construction as Wifi, Cellular or None, based on its
 * transport capabilities.
 */
package jp.obvanex.sdk.android.v2.device

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import jp.obvanex.sdk.android.v2.IContextWrapper

internal class NetworkConnectionProvider(contextWrapper: IContextWrapper) {
    var networkType: NetworkConnectionType

    init {
        // Starts as None, which is also the result for missing capabilities or other transports
        // such as ethernet.
        networkType = NetworkConnectionType.None
        val connectivityManager =
            contextWrapper.getContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network means offline.
        if (connectivityManager.activeNetwork == null) {
            networkType = NetworkConnectionType.None
        } else {
            val capabilities: NetworkCapabilities? =
                connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            // Wi-Fi is checked first, so a network reporting both transports is classified as
            // Wifi.
            if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) {
                networkType =
                    NetworkConnectionType.Wifi
            } else if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true) {
                networkType =
                    NetworkConnectionType.Cellular
            }
        }
    }
}
