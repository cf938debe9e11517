/*
 * Sends SDK error messages to the Android log under the maioSDK tag, only when that tag allows
 * ERROR, appending any exception's details.
 */
package jp.obvanex.sdk.android.v2

import android.util.Log

/** 内部ロガー  */
internal abstract class Logger {
  internal companion object {
    /** エラーログ出力  */
    fun error(message: String, exception: Exception? = null) {
      if (Log.isLoggable("maioSDK", Log.ERROR)) {
        Log.e("maioSDK", message + buildExceptionMessage(exception))
      }
    }

    private fun buildExceptionMessage(exception: Exception?): String {
      exception?.also {
        return " Exception: " +
            if (Log.isLoggable("maioSDK", Log.DEBUG)) {
              it.stackTraceToString()
            } else {
              // Without DEBUG, only the exception message is appended, and a null message shows up
              // as the text null.
              it.message
            }
      }
      return ""
    }
  }
}
