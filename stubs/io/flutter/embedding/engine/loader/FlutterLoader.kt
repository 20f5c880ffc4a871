// Stand-in for the Flutter engine's FlutterLoader (not served by any registry here): only the members the app calls.
package io.flutter.embedding.engine.loader

import android.content.Context
import io.flutter.embedding.engine.FlutterJNI
import java.util.concurrent.ExecutorService

/** Starts the engine once per process with its shell arguments and tells where the app bundle lies. */
open class FlutterLoader(private val flutterJNI: FlutterJNI, private val executorService: ExecutorService) {
    private var initialized = false

    /**
     * Empty here, unlike Flutter, which starts loading the native library and assets at this
     * point.
     */
    fun startInitialization(applicationContext: Context) {}

    fun ensureInitializationComplete(applicationContext: Context, args: Array<String>?) {
        if (initialized) return
        flutterJNI.init(applicationContext, args ?: emptyArray())
        initialized = true
    }

    open fun findAppBundlePath(): String = "flutter_assets"
}
