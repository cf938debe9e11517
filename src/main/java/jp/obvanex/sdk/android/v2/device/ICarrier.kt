/*
 * Read-only carrierName, mnc, mcc and isSim flag of a carrier.
 */
package jp.obvanex.sdk.android.v2.device

interface ICarrier {
    val carrierName: String
    val mnc: String
    val mcc: String
    val isSim: Boolean
}
