// Replacement for VasDolly's ChannelReaderUtil (not served by any registry here): reads the channel that the
// packaging step writes into the installed APK, here the APK's ZIP comment.
package com.tencent.vasdolly.helper

import android.content.Context
import java.util.zip.ZipFile

object ChannelReaderUtil {
    /** The channel of the installed APK, or null when it carries none or can't be read. */
    @JvmStatic
    fun getChannel(context: Context): String? =
        runCatching { ZipFile(context.applicationInfo.sourceDir).use { it.comment } }.getOrNull()?.trim()?.ifEmpty { null }
}
