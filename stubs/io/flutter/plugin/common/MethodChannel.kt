// Stand-in for the Flutter engine (a host, not served here): messages pass as objects, not encoded bytes.
package io.flutter.plugin.common

/** The engine's part: delivers Dart's calls to the handler set for a channel's name, and native's to [toDart]. */
class BinaryMessenger(private val toDart: (channel: String, call: MethodCall) -> Unit) {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    fun send(channel: String, call: MethodCall) = toDart(channel, call)

    fun callFromDart(channel: String, call: MethodCall, result: MethodChannel.Result) {
        // An unhandled call is dropped without calling result; in Flutter, Dart then gets a
        // MissingPluginException.
        handlers[channel]?.onMethodCall(call, result)
    }
}

class MethodCall(val method: String, val arguments: Any?)

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMessageHandler(name, handler)

    fun invokeMethod(method: String, arguments: Any?) = messenger.send(name, MethodCall(method, arguments))

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /**
     * There is no error method here, unlike Flutter's Result.
     */
    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }
}

class StandardMessageCodec private constructor() {
    companion object {
        @JvmField val INSTANCE = StandardMessageCodec()
    }
}
