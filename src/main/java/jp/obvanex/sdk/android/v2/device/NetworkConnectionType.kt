/*
 * Connection kinds reported by NetworkConnectionProvider. None covers both offline and
 * unrecognized transports.
 */
package jp.obvanex.sdk.android.v2.device

enum class NetworkConnectionType {
    None,
    Wifi,
    Cellular,
}
