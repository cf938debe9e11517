/*
 * Declares read-only version and bundle name text for app package information.
 */
package jp.obvanex.sdk.android.v2.appinformation

internal interface IPackageMgr {
    val version: String
    val bundleName: String
}
