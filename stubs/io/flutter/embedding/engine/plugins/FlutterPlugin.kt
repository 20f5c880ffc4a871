// Stand-in for the Flutter engine's plug-in API (not served by any registry here): only the members the app calls.
package io.flutter.embedding.engine.plugins

import android.app.Activity
import android.content.Context
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)
    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    class FlutterPluginBinding(val applicationContext: Context, val binaryMessenger: BinaryMessenger)
}

/** The engine's plug-ins: attached to the engine when added, and to the activity that shows it. */
class PluginRegistry(private val binding: FlutterPlugin.FlutterPluginBinding) {
    private val plugins = mutableListOf<FlutterPlugin>()

    /**
     * Unlike Flutter, which skips a plug-in whose class is already added, this adds it and
     * attaches it again.
     */
    fun add(plugin: FlutterPlugin) {
        plugins += plugin
        plugin.onAttachedToEngine(binding)
    }

    fun attachToActivity(activity: Activity) {
        plugins.filterIsInstance<ActivityAware>().forEach { it.onAttachedToActivity(ActivityPluginBinding(activity)) }
    }
}
