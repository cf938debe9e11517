/*
 * Samples the default display's pixel size and density once at construction and wraps them in a
 * Display. Both the metrics and the orientation come from the wrapper's context, so later
 * rotations are not reflected.
 */
package jp.obvanex.sdk.android.v2.device

import android.content.Context
import android.content.res.Configuration
import android.util.DisplayMetrics
import android.view.WindowManager
import jp.obvanex.sdk.android.v2.IContextWrapper

internal class DisplayProvider(contextWrapper: IContextWrapper) {
    val display: IDisplay
    private var displayWidth: Int = 0
    private var displayHeight: Int = 0
    private var displayResolution: Float = 0F

    init {
        val displayMetrics = getDisplayMetrics(contextWrapper)
        if (getDisplayOrientation(contextWrapper) == Configuration.ORIENTATION_LANDSCAPE) {
            displayHeight = displayMetrics.heightPixels
            displayWidth = displayMetrics.widthPixels
        } else {
            displayWidth = displayMetrics.widthPixels
            displayHeight = displayMetrics.heightPixels
        }
        // Density is the logical scale factor, so 2.0 means one dp spans two pixels.
        displayResolution = displayMetrics.density

        display =
            Display(
                displayWidth = displayWidth,
                displayHeight = displayHeight,
                displayResolution = displayResolution,
            )
    }

    /**
     * Fills a fresh DisplayMetrics from the default display of the window service.
     */
    private fun getDisplayMetrics(wrapper: IContextWrapper): DisplayMetrics {
        val metrics = DisplayMetrics()
        (wrapper.getContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getMetrics(
            metrics,
        )
        return metrics
    }

    /**
     * Returns a Configuration orientation constant, which the constructor compares against
     * ORIENTATION_LANDSCAPE.
     */
    private fun getDisplayOrientation(wrapper: IContextWrapper): Int {
        return wrapper.getContext.resources.configuration.orientation
    }
}
