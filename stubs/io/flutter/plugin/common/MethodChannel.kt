// Stand-in for the Flutter embedding's method channels, in-process: invokeMethod reaches the
// handler set on the same name over the same messenger.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
}

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.handlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?, callback: Result) {
        // The handler set under this name on this messenger is called synchronously, unlike
        // Flutter, where the call goes to Dart and replies asynchronously.
        val handler = messenger.handlers[name] ?: return callback.notImplemented()
        handler.onMethodCall(MethodCall(method, arguments), callback)
    }
}
