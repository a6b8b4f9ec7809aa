// Stand-in for the Flutter engine's MethodChannel over the in-process BinaryMessenger stand-in.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
  fun setMethodCallHandler(handler: MethodCallHandler?) {
    if (handler == null) messenger.methodHandlers.remove(name) else messenger.methodHandlers[name] = handler
  }

  /** Calls Dart; with nothing listening on the Dart side the reply is notImplemented. */
  fun invokeMethod(method: String, arguments: Any?, callback: Result) {
    val dart = messenger.dartHandler ?: return callback.notImplemented()
    dart(name, MethodCall(method, arguments), callback)
  }

  interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: Result)
  }

  interface Result {
    fun success(result: Any?)

    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

    fun notImplemented()
  }
}
