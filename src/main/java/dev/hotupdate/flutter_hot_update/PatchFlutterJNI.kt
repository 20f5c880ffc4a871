/*
 * Lets every engine run a patch's bundle: a FlutterInjector given this Factory hands each new
 * engine a PatchFlutterJNI, and each bundle run then reads through the patch's AssetManager when
 * one was supplied.
 */
package dev.hotupdate.flutter_hot_update

import android.content.res.AssetManager
import io.flutter.embedding.engine.FlutterJNI

/** Runs the app bundle from the patch's AssetManager in place of the APK's; unchanged when there is none. */
class PatchFlutterJNI(private val patchAssets: AssetManager?) : FlutterJNI() {
    override fun runBundleAndSnapshotFromLibrary(
        bundlePath: String,
        entrypointFunctionName: String?,
        pathToEntrypointFunction: String?,
        assetManager: AssetManager,
        entrypointArgs: List<String>?
    ) = super.runBundleAndSnapshotFromLibrary(
        bundlePath, entrypointFunctionName, pathToEntrypointFunction, patchAssets ?: assetManager, entrypointArgs
    )

    /**
     * Every FlutterJNI it provides shares one AssetManager, so all engines of the process read the
     * same patch.
     */
    class Factory(private val assetManager: AssetManager?) : FlutterJNI.Factory() {
        override fun provideFlutterJNI(): FlutterJNI = PatchFlutterJNI(assetManager)
    }
}
