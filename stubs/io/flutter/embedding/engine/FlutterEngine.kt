// Stand-in for the Flutter engine's FlutterEngine: no Dart VM runs. Its messenger carries channel
// traffic inside the process; plugins.add attaches a plugin over it, and destroy detaches them all.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
  val dartExecutor = BinaryMessenger()
  val plugins = PluginRegistry(FlutterPlugin.FlutterPluginBinding(dartExecutor))

  fun destroy() {
    plugins.removeAll()
  }
}

class PluginRegistry(private val binding: FlutterPlugin.FlutterPluginBinding) {
  private val attached = mutableListOf<FlutterPlugin>()

  fun add(plugin: FlutterPlugin) {
    attached.add(plugin)
    plugin.onAttachedToEngine(binding)
  }

  fun removeAll() {
    attached.forEach { it.onDetachedFromEngine(binding) }
    attached.clear()
  }
}
