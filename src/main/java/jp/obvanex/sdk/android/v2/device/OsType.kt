/*
 * Platform identifiers. Device always sets android.
 */
package jp.obvanex.sdk.android.v2.device

enum class OsType {
    android,
    ios
}
