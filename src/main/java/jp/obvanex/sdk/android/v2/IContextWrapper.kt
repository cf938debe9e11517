/*
 * Abstracts access to an Android Context so classes like PackageMgrProvider can read it.
 */
package jp.obvanex.sdk.android.v2

import android.content.Context

interface IContextWrapper {
    val getContext: Context
}
