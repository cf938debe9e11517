/*
 * Copies the app version and package name from an IPackageMgr at construction.
 */
package jp.obvanex.sdk.android.v2.appinformation

internal class AppInformation(private val sdkVersion: String, packageMgr: IPackageMgr) {
    val version: String = packageMgr.version
    val bundleName: String = packageMgr.bundleName
}
