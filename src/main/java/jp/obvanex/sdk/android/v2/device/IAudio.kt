package jp.obvanex.sdk.android.v2.device

/** One audio output; value is its AudioDeviceInfo type code as text. */
interface IAudio {
    val value: String
}
