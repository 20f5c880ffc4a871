// Stand-in for the Flutter engine's channels (not served by any registry here): calls and events travel as
// objects, with no codec, between the app's handlers and the Dart side (DartExecutor).
package io.flutter.plugin.common

/** The engine's table of channel handlers and of the Dart side's receivers. */
class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    internal val receivers = HashMap<String, (Any?) -> Unit>()

    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    fun send(channel: String, message: Any?) {
        receivers[channel]?.invoke(message)
    }
}

class MethodCall(val method: String, val arguments: Any?) {
    /**
     * Arguments that are not a map give null here, unlike Flutter, which throws
     * ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMessageHandler(name, handler)
}

/** Dart listens and cancels with method calls on the channel's name; events go back through the messenger. */
class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    interface EventSink {
        fun success(event: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) = messenger.setMessageHandler(name, handler?.let {
        MethodChannel.MethodCallHandler { call, result ->
            if (call.method == "listen") {
                it.onListen(call.arguments, object : EventSink {
                    override fun success(event: Any?) = messenger.send(name, event)
                })
            } else {
                // Any method but listen cancels here, unlike Flutter, which answers other methods
                // with notImplemented and returns an error when no stream is active.
                it.onCancel(call.arguments)
            }
            result.success(null)
        }
    })
}
