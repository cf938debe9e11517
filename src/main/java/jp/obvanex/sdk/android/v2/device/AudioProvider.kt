/*
 * Snapshots the audio output devices at construction, storing each one's numeric device type as a
 * decimal string.
 */
package jp.obvanex.sdk.android.v2.device

import android.content.Context
import android.media.AudioManager
import jp.obvanex.sdk.android.v2.IContextWrapper

internal class AudioProvider(contextWrapper: IContextWrapper) {
    lateinit var audio: Array<IAudio>

    init {
        val audioManager = contextWrapper.getContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)

        // Yields an empty array when no outputs are reported.
        audio = devices.map { Audio(it.type.toString()) }.toTypedArray()
    }
}
