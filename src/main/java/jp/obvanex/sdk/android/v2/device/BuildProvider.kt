/*
 * Captures the device codename, brand, OS release and locale language once into a Build.
 */
package jp.obvanex.sdk.android.v2.device

import java.util.Locale

internal class BuildProvider {
    val build: IBuild

    init {
        val deviceName = android.os.Build.DEVICE
        val language = Locale.getDefault().language
        val osVersion = android.os.Build.VERSION.RELEASE
        val deviceBrand = android.os.Build.BRAND

        // Arguments are passed positionally, so this order must match Build's parameters.
        build = Build(deviceBrand, osVersion, language, deviceName)
    }
}
