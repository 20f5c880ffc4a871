// Stand-in for the Flutter engine's DartExecutor (not served by any registry here), playing the app's Dart side:
// it calls a channel, listens on an event channel and reads an asset of the running bundle.
package io.flutter.embedding.engine.dart

import io.flutter.embedding.engine.FlutterJNI
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** What Dart's invokeMethod gets: a value, a PlatformException's code and message, or MissingPluginException. */
data class Reply(
    val value: Any?,
    val errorCode: String? = null,
    val errorMessage: String? = null,
    val notImplemented: Boolean = false
)

/**
 * Unlike Flutter's DartExecutor, which runs Dart entrypoints, this one hands calls straight to the
 * registered Kotlin handlers on the calling thread.
 */
class DartExecutor(private val flutterJNI: FlutterJNI) {
    val binaryMessenger = BinaryMessenger()

    fun invokeMethod(channel: String, method: String, arguments: Any?, reply: (Reply) -> Unit) {
        val handler = binaryMessenger.handlers[channel] ?: return reply(Reply(null, notImplemented = true))
        handler.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) = reply(Reply(result))
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                reply(Reply(null, errorCode, errorMessage))
            override fun notImplemented() = reply(Reply(null, notImplemented = true))
        })
    }

    fun listen(channel: String, onEvent: (Any?) -> Unit) {
        binaryMessenger.receivers[channel] = onEvent
        invokeMethod(channel, "listen", null) {}
    }

    fun readAsset(path: String): ByteArray =
        flutterJNI.assetManager!!.open("${flutterJNI.bundlePath}/$path").use { it.readBytes() }
}
