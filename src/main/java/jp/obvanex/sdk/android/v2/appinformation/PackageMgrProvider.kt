/*
 * Reads the host app's version code and package name once at construction and wraps them in a
 * PackageMgr exposed as packageMgr. The long version code is used on Android P and later, and the
 * int code before that.
 */
package jp.obvanex.sdk.android.v2.appinformation

import android.content.pm.PackageManager
import android.os.Build
import jp.obvanex.sdk.android.v2.IContextWrapper
import jp.obvanex.sdk.android.v2.Logger

internal class PackageMgrProvider(contextWrapper: IContextWrapper) {
    val packageMgr: IPackageMgr
    /**
     * Remains "0" when the package lookup throws NameNotFoundException, since the catch only logs
     * and construction continues.
     */
    private var version: String = "0"
    private var bundleName: String = ""

    init {
        val packageManager = contextWrapper.getContext.packageManager
        try {
            val info = packageManager.getPackageInfo(contextWrapper.getContext.packageName, 0)
            version =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    info.longVersionCode.toString()
                } else {
                    info.versionCode.toString()
                }
        } catch (nameNotFoundException: PackageManager.NameNotFoundException) {
            Logger.error("Failed to find packages.", nameNotFoundException)
        }
        bundleName = contextWrapper.getContext.packageName
        packageMgr = PackageMgr(version = version, bundleName = bundleName)
    }
}
