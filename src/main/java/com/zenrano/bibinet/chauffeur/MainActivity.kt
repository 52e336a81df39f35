package com.zenrano.bibinet.chauffeur

import android.os.Bundle
import android.util.Log
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.GeneratedPluginRegistrant

/**
 * FlutterActivity entry point.
 */
class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        try {
            // Any throwable from registration is only logged, so the engine keeps running with
            // whatever plugins registered before it.
            GeneratedPluginRegistrant.registerWith(flutterEngine)
        } catch (t: Throwable) {
            Log.w("MainActivity", "GeneratedPluginRegistrant fallback note: $t")
        }
    }

    /**
     * Installs the crash reporter, which also sends a report left by an earlier crash.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CrashReporter.install(this, "chauffeur")
    }
}
