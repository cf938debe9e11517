/*
 * Reads the network operator name and code from TelephonyManager at construction and exposes them
 * as a one-element Carrier array that is always flagged as SIM.
 */
package jp.obvanex.sdk.android.v2.device

import android.content.Context
import android.telephony.TelephonyManager
import jp.obvanex.sdk.android.v2.IContextWrapper

internal class CarrierProvider(contextWrapper: IContextWrapper) {
    private var mcc: String = ""
    private var mnc: String = ""
    private var carrierName: String = ""
    val carrier: Array<ICarrier>

    init {
        val manager =
            contextWrapper.getContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        carrierName = manager.networkOperatorName

        val operator = manager.networkOperator
        // The operator string is the MCC followed by the MNC, so "12345" gives mcc "123" and mnc
        // "45". An empty string leaves both fields empty.
        if (operator != "") {
            mcc = operator.substring(0, 3)
            mnc = operator.substring(3, operator.length)
        }

        carrier =
            arrayOf(
                Carrier(
                    carrierName = carrierName,
                    mnc = mnc,
                    mcc = mcc,
                    isSim = true,
                ),
            )
    }
}
