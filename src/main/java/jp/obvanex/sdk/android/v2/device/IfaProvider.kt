/*
 * Fetches the advertising ID on a background thread started from the constructor. ifa stays empty
 * until that thread finishes, and it remains empty on any failure, when limit-ad-tracking is on,
 * or when the ID is null or empty. Callers read ifa without waiting for the thread.
 */
package jp.obvanex.sdk.android.v2.device

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import java.io.IOException
import jp.obvanex.sdk.android.v2.IContextWrapper
import jp.obvanex.sdk.android.v2.Logger

internal class IfaProvider(contextWrapper: IContextWrapper) {
    /**
     * Volatile, so a read on another thread sees the value written by the worker.
     */
    @Volatile
    var ifa = ""

    init {
        val thread =
            Thread(
                Runnable {
                    val advertisingIdInfo: AdvertisingIdClient.Info? = try {
                        AdvertisingIdClient.getAdvertisingIdInfo(contextWrapper.getContext)
                    } catch (e: IOException) {
                        Logger.error("Failed to get AdvertisingIdInfo.", e)
                        return@Runnable
                    } catch (e: GooglePlayServicesNotAvailableException) {
                        Logger.error("Failed to get AdvertisingIdInfo.", e)
                        return@Runnable
                    } catch (e: IllegalStateException) {
                        Logger.error("Failed to get AdvertisingIdInfo.", e)
                        throw e
                    } catch (e: GooglePlayServicesRepairableException) {
                        Logger.error("Failed to get AdvertisingIdInfo.", e)
                        return@Runnable
                    } catch (e: VerifyError) {
                        Logger.error("Failed to get AdvertisingIdInfo. Exception: VerifyError")
                        return@Runnable
                    } catch (e: NullPointerException) {
                        Logger.error("Failed to get AdvertisingIdInfo.", e)
                        return@Runnable
                    }
                    // Only an ID that is allowed for tracking is kept.
                    if (advertisingIdInfo != null && !advertisingIdInfo.isLimitAdTrackingEnabled) {
                        advertisingIdInfo.id.let {
                            if (it != null) {
                                if (it.isNotEmpty()) {
                                    ifa = it
                                }
                            }
                        }
                    }
                },
            )
        thread.start()
    }
}
