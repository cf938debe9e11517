/*
 * Immutable IDisplay: width and height as Int, resolution as Float.
 */
package jp.obvanex.sdk.android.v2.device

internal class Display(
    override val displayWidth: Int,
    override val displayHeight: Int,
    override val displayResolution: Float,
) : IDisplay
