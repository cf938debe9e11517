/*
 * Builds a Device from the device providers over a ContextWrapper on Robolectric's application and
 * checks its toString text, then checks NetworkConnectionProvider and PackageMgrProvider on their
 * own. Each test changes a system service through its Robolectric shadow and then makes a new
 * provider to read the result.
 */
package jp.obvanex.sdk.android.v2

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager
import jp.obvanex.sdk.android.v2.appinformation.PackageMgrProvider
import jp.obvanex.sdk.android.v2.device.AudioProvider
import jp.obvanex.sdk.android.v2.device.BuildProvider
import jp.obvanex.sdk.android.v2.device.CarrierProvider
import jp.obvanex.sdk.android.v2.device.Device
import jp.obvanex.sdk.android.v2.device.DisplayProvider
import jp.obvanex.sdk.android.v2.device.NetworkConnectionProvider
import jp.obvanex.sdk.android.v2.device.NetworkConnectionType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class DeviceInfoTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val wrapper = ContextWrapper(context)

    private fun device(): String {
        return Device(
            BuildProvider().build,
            CarrierProvider(wrapper).carrier,
            DisplayProvider(wrapper).display,
            "ifa",
            AudioProvider(wrapper).audio,
            NetworkConnectionProvider(wrapper).networkType,
        ).toString()
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun deviceShowsTheDisplayTheCarrierAndTheAudioOutputs() {
        val telephony = shadowOf(context.getSystemService(TelephonyManager::class.java))
        telephony.setNetworkOperatorName("Docomo")
        telephony.setNetworkOperator("44010")
        shadowOf(context.getSystemService(AudioManager::class.java)).setOutputDevices(
            listOf(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_WIRED_HEADPHONES)
                .map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() },
        )

        val shown = device()
        // At xhdpi's density of 2, 360x640 dp is 720x1280 px and displayResolution is that
        // density. The operator "44010" splits into its first three digits as mcc (440) and the
        // rest as mnc (10). audioPorts lists the AudioDeviceInfo type constants of the speaker (2)
        // and the wired headphones (4).
        assertTrue(shown, shown.contains("carrierName=Docomo\nmcc=440\nmnc=10\ndisplayWidth=720\ndisplayHeight=1280\ndisplayResolution=2.0\naudioPorts=2,4\n"))

        // An empty operator string gives empty mcc and mnc.
        telephony.setNetworkOperator("")
        assertTrue(device().contains("\nmcc=\nmnc=\n"))
    }

    @Test
    fun networkTypeFollowsTheActiveNetworksTransport() {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        // Each pass replaces the active network's capabilities with a single transport and reads
        // the type through a new provider, so the list keeps the order Wifi, Cellular.
        val types = listOf(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_CELLULAR).map { transport ->
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addTransportType(transport)
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
            NetworkConnectionProvider(wrapper).networkType
        }
        // The active network has gone between its lookup and the capabilities' lookup.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, null)
        assertEquals(NetworkConnectionType.None, NetworkConnectionProvider(wrapper).networkType)
        // With no active network at all, the type is also None.
        shadowOf(connectivity).setActiveNetworkInfo(null)

        assertEquals(listOf(NetworkConnectionType.Wifi, NetworkConnectionType.Cellular), types)
        assertEquals(NetworkConnectionType.None, NetworkConnectionProvider(wrapper).networkType)
    }

    @Test
    fun packageIsReportedByVersionCodeAndZeroWhenNotFound() {
        // The version is the package's version code as text, and a package that cannot be found
        // reports "0".
        val found = PackageMgrProvider(wrapper).packageMgr
        assertEquals("1", found.version)
        assertEquals("com.fenroren.tsugunai", found.bundleName)

        shadowOf(context.packageManager).removePackage(context.packageName)
        assertEquals("0", PackageMgrProvider(wrapper).packageMgr.version)
    }
}
