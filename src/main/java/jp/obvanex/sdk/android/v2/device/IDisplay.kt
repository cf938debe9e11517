/*
 * Read-only display width and height as Int, resolution as Float.
 */
package jp.obvanex.sdk.android.v2.device

interface IDisplay {
    val displayWidth: Int
    val displayHeight: Int
    val displayResolution: Float
}
