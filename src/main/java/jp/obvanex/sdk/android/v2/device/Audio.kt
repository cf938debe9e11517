/*
 * Immutable IAudio carrying the one value given at construction.
 */
package jp.obvanex.sdk.android.v2.device

internal class Audio(override val value: String) : IAudio
