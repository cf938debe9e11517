/*
 * Immutable IPackageMgr holding the version and bundle name given at construction.
 */
package jp.obvanex.sdk.android.v2.appinformation

internal class PackageMgr(override val version: String, override val bundleName: String) : IPackageMgr
