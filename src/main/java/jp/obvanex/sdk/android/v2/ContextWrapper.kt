/*
 * Exposes the given Android Context through IContextWrapper and reads its files directory path
 * once at construction.
 */
package jp.obvanex.sdk.android.v2

import android.content.Context

internal class ContextWrapper(private val context: Context) : IContextWrapper {
    override val getContext: Context = context
    private val getFileDirectory: String = context.filesDir.absolutePath
}
