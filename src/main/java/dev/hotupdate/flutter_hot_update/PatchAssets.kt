/*
 * Wraps a stored patch ZIP in an AssetManager of its own, which PackageManager builds from a
 * made-up ApplicationInfo whose source is that ZIP, and keeps the prefix beside it so callers can
 * address the patch's flutter_assets folder.
 */
package dev.hotupdate.flutter_hot_update

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.res.AssetManager
import java.io.File

/**
 * Serves the `assets/` members of a stored patch package, so that `assetManager.open("$prefix/x")`
 * reads the member `assets/$prefix/x`.
 */
class PatchAssets(context: Context, packageZip: File, val prefix: String) {
    // The package is opened as the resources of an application of its own; under the app's own
    // package name Android would hand back the APK's resources.
    val assetManager: AssetManager = context.packageManager.getResourcesForApplication(ApplicationInfo().apply {
        packageName = "${context.packageName}.hot_update"
        // Both source paths point at the ZIP, so the ZIP's assets/ members become this
        // AssetManager's assets.
        sourceDir = packageZip.absolutePath
        publicSourceDir = packageZip.absolutePath
    }).assets
}
