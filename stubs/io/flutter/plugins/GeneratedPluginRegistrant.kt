// Stand-in for the registrant that the flutter tool generates from the app's pubspec: this project
// lists no plugin besides FinderPlugin, which MainActivity adds by hand, so none is registered.
package io.flutter.plugins

import android.util.Log
import io.flutter.embedding.engine.FlutterEngine

object GeneratedPluginRegistrant {
  @JvmStatic
  fun registerWith(flutterEngine: FlutterEngine) {
    Log.i("GeneratedPluginRegistrant", "no plugins to register with $flutterEngine")
  }
}
