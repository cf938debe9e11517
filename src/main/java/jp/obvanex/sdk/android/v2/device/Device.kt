/*
 * Flattens the build, display, carrier, audio and network inputs into one immutable device record
 * with a readable dump. Build and display values are copied into its own fields at construction.
 */
package jp.obvanex.sdk.android.v2.device

class Device(
    build: IBuild,
    val carrier: Array<ICarrier>,
    display: IDisplay,
    val ifa: String,
    val audio: Array<IAudio>,
    val network: NetworkConnectionType,
) {
    val deviceName: String = build.deviceName
    val deviceBrand: String = build.deviceBrand
    val osVersion: String = build.osVersion
    val language: String = build.language
    val displayWidth: Int = display.displayWidth
    val displayHeight: Int = display.displayHeight
    val displayResolution: Float = display.displayResolution
    /**
     * Always android; nothing here selects ios.
     */
    val osType: OsType = OsType.android

    /**
     * Reads carrier[0], so the carrier array must hold at least one entry. Audio values are joined
     * with commas.
     */
    override fun toString(): String {
        return "DEVICE \n\ndeviceBrand='$deviceBrand'\nosVersion=$osVersion\nlanguage=$language\nifa=$ifa\ncarrierName=${carrier[0].carrierName}\nmcc=${carrier[0].mcc}\nmnc=${carrier[0].mnc}\ndisplayWidth=$displayWidth\ndisplayHeight=$displayHeight\ndisplayResolution=$displayResolution\naudioPorts=${audio.joinToString(
            ","
        ) { it.value }}\nnetworkConnectionType=$network\nosType=$osType\n"
    }
}
