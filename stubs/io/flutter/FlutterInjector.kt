// Stand-in for the Flutter engine's FlutterInjector (not served by any registry here): only the members the app calls.
package io.flutter

import io.flutter.embedding.engine.FlutterJNI
import io.flutter.embedding.engine.loader.FlutterLoader
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Hands every engine of the process its loader and its FlutterJNI factory. */
class FlutterInjector private constructor(
    private val flutterLoader: FlutterLoader,
    val flutterJNIFactory: FlutterJNI.Factory
) {
    fun flutterLoader() = flutterLoader

    class Builder {
        private var flutterLoader: FlutterLoader? = null
        private var flutterJNIFactory: FlutterJNI.Factory? = null
        private var executorService: ExecutorService? = null

        fun setFlutterLoader(flutterLoader: FlutterLoader) = apply { this.flutterLoader = flutterLoader }
        fun setFlutterJNIFactory(factory: FlutterJNI.Factory) = apply { flutterJNIFactory = factory }
        fun setExecutorService(executorService: ExecutorService) = apply { this.executorService = executorService }

        fun build(): FlutterInjector {
            val factory = flutterJNIFactory ?: FlutterJNI.Factory()
            val loader = flutterLoader
                ?: FlutterLoader(factory.provideFlutterJNI(), executorService ?: Executors.newCachedThreadPool())
            return FlutterInjector(loader, factory)
        }
    }

    companion object {
        private var instance: FlutterInjector? = null

        @JvmStatic
        fun setInstance(injector: FlutterInjector) {
            // Replaces the instance at any time, unlike Flutter, whose setInstance throws
            // IllegalStateException once instance() has been read.
            instance = injector
        }

        @JvmStatic
        fun instance(): FlutterInjector = instance ?: Builder().build().also { instance = it }
    }
}
