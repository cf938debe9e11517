// The library's caller, as an example: not a test (surefire's default includes leave it out); run it
// with -Dtest=DeviceInfoExample. Robolectric plays the device. It collects what the device and the
// app are, and prints the Device, the AppInformation and the mediation adapter's version.
package jp.obvanex.sdk.android.v2

import com.google.ads.mediation.maio.MaioUtils
import jp.obvanex.sdk.android.v2.appinformation.AppInformation
import jp.obvanex.sdk.android.v2.appinformation.PackageMgrProvider
import jp.obvanex.sdk.android.v2.device.AudioProvider
import jp.obvanex.sdk.android.v2.device.BuildProvider
import jp.obvanex.sdk.android.v2.device.CarrierProvider
import jp.obvanex.sdk.android.v2.device.Device
import jp.obvanex.sdk.android.v2.device.DisplayProvider
import jp.obvanex.sdk.android.v2.device.IfaProvider
import jp.obvanex.sdk.android.v2.device.NetworkConnectionProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DeviceInfoExample {
    @Test
    fun printDeviceAndAppInformation() {
        val wrapper = ContextWrapper(RuntimeEnvironment.getApplication())
        val ifaProvider = IfaProvider(wrapper)
        // The advertising id arrives on IfaProvider's own thread.
        for (i in 0 until 50) {
            if (ifaProvider.ifa.isNotEmpty()) break
            Thread.sleep(20)
        }
        val device = Device(
            BuildProvider().build,
            CarrierProvider(wrapper).carrier,
            DisplayProvider(wrapper).display,
            ifaProvider.ifa,
            AudioProvider(wrapper).audio,
            NetworkConnectionProvider(wrapper).networkType,
        )
        println(device)

        val appInformation = AppInformation(MaioUtils.getVersionInfo(), PackageMgrProvider(wrapper).packageMgr)
        println("APP INFORMATION\nversion=${appInformation.version}\nbundleName=${appInformation.bundleName}")
        println("maio adapter ${MaioUtils.getVersionInfo()}")
    }
}
