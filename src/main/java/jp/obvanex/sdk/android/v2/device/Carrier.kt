/*
 * Immutable ICarrier storing carrierName, mnc, mcc and the isSim flag.
 */
package jp.obvanex.sdk.android.v2.device

internal class Carrier(
    override val carrierName: String,
    override val mnc: String,
    override val mcc: String,
    override val isSim: Boolean,
) : ICarrier
