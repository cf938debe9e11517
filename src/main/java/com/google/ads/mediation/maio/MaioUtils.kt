/*
 * Reports this adapter's version as a fixed string, callable statically from Java.
 */
package com.google.ads.mediation.maio

object MaioUtils {
  @JvmStatic
  fun getVersionInfo(): String = "2.0.5.0"
}
