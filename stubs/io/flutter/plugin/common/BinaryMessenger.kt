// Stand-in for the Flutter engine's BinaryMessenger: no Dart VM and no codec. Messages stay objects
// inside the process. Whatever plays Dart sends method calls with invokeMethod, listens on event
// channels with listen, and receives the calls that native code makes through dartHandler.
package io.flutter.plugin.common

class BinaryMessenger {
  internal val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
  internal val streamHandlers = HashMap<String, EventChannel.StreamHandler>()

  /** Dart's side of the method channels: gets the channel's name, the call and its reply. */
  var dartHandler: ((String, MethodCall, MethodChannel.Result) -> Unit)? = null

  /** Dart calling native code; a channel with no handler answers notImplemented. */
  fun invokeMethod(channel: String, call: MethodCall, result: MethodChannel.Result) {
    val handler = methodHandlers[channel] ?: return result.notImplemented()
    handler.onMethodCall(call, result)
  }

  /** Dart listening on an event channel. */
  fun listen(channel: String, events: EventChannel.EventSink) {
    streamHandlers[channel]?.onListen(null, events)
  }
}
