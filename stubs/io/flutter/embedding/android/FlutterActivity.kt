// Stand-in for the Flutter engine's FlutterActivity: the engine can't be had here. It creates a
// FlutterEngine in onCreate, hands it to configureFlutterEngine, and destroys it in onDestroy.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
  var flutterEngine: FlutterEngine? = null
    private set

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val engine = FlutterEngine()
    flutterEngine = engine
    configureFlutterEngine(engine)
  }

  open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
  }

  override fun onDestroy() {
    flutterEngine?.destroy()
    flutterEngine = null
    super.onDestroy()
  }
}
