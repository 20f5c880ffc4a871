// Stand-in for the Flutter engine and its FlutterJNI (not served by any registry here): only the members the app calls.
package io.flutter.embedding.engine

import android.content.Context
import android.content.res.AssetManager
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.PluginRegistry

/** Takes its loader and FlutterJNI from FlutterInjector, starts the loader and runs the app bundle. */
class FlutterEngine(context: Context) {
    private val injector = FlutterInjector.instance()
    private val flutterJNI = injector.flutterJNIFactory.provideFlutterJNI()
    val dartExecutor = DartExecutor(flutterJNI)
    val plugins = PluginRegistry(FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor.binaryMessenger))

    init {
        val loader = injector.flutterLoader()
        loader.startInitialization(context.applicationContext)
        loader.ensureInitializationComplete(context.applicationContext, null)
        // Runs the bundle at construction; Flutter's engine waits until its host executes a Dart
        // entrypoint.
        flutterJNI.runBundleAndSnapshotFromLibrary(loader.findAppBundlePath(), "main", null, context.assets, null)
    }
}

/** The engine's native side: the process-wide shell arguments and the bundle it runs. */
open class FlutterJNI {
    var bundlePath: String? = null
        private set
    var assetManager: AssetManager? = null
        private set

    fun init(context: Context, args: Array<String>) {
        shellArgs = args.toList()
    }

    open fun runBundleAndSnapshotFromLibrary(
        bundlePath: String,
        entrypointFunctionName: String?,
        pathToEntrypointFunction: String?,
        assetManager: AssetManager,
        entrypointArgs: List<String>?
    ) {
        // Only records its arguments, where the real FlutterJNI passes them to native code that
        // starts Dart.
        this.bundlePath = bundlePath
        this.assetManager = assetManager
    }

    open class Factory {
        open fun provideFlutterJNI(): FlutterJNI = FlutterJNI()
    }

    companion object {
        /** One Dart VM runs per process, so its arguments are shared by every engine. */
        var shellArgs: List<String> = emptyList()
            private set
    }
}
