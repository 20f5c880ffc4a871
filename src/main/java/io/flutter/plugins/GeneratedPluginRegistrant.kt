/*
 * Adds the app's three plug-ins to an engine in a fixed order; the FlutterActivity calls this from
 * configureFlutterEngine, so every engine holds all three before its activity attaches to them.
 */
package io.flutter.plugins

import com.plugin.app_build_info.app_build_info.AppBuildInfoPlugin
import com.pp.uni_video_hls_better_player.UniVideoHlsBetterPlayerPlugin
import dev.hotupdate.flutter_hot_update.FlutterHotUpdatePlugin
import io.flutter.embedding.engine.FlutterEngine

/** The app's plug-in list, as Flutter generates it into every app. */
object GeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {
        flutterEngine.plugins.add(AppBuildInfoPlugin())
        flutterEngine.plugins.add(UniVideoHlsBetterPlayerPlugin())
        flutterEngine.plugins.add(FlutterHotUpdatePlugin())
    }
}
