/*
 * Bridges Flutter to HotUpdateBootstrap through a method channel and an event channel. restart and
 * cancel run on the platform thread. status, confirm and stage run on a cached thread pool and
 * post their replies and stage events back to the main looper, dropping them once the engine
 * detaches. Detaching also shuts the executor down, and a later attach creates a new one. restart
 * needs a live foreground activity from the ActivityAware callbacks and launches
 * HotUpdateRestartActivity only when status reports a confirmed release with a pending patch.
 */
package dev.hotupdate.flutter_hot_update

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Process
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class FlutterHotUpdatePlugin : FlutterPlugin, MethodCallHandler,
    EventChannel.StreamHandler, ActivityAware {
    private lateinit var channel: MethodChannel
    private lateinit var events: EventChannel
    /**
     * Non-null only while Dart listens; events posted while it is null are dropped.
     */
    private var sink: EventChannel.EventSink? = null
    private val main = Handler(Looper.getMainLooper())
    private var activity: Activity? = null
    /**
     * A var so that a shut-down executor can be replaced on the next attach.
     */
    private var executor: ExecutorService = Executors.newCachedThreadPool()
    private var attached = false
    /**
     * Blocks a second restart request until it is cleared by the delayed reset or by a failure.
     */
    private var restarting = false

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        attached = true
        // An executor shut down in onDetachedFromEngine rejects new tasks, so a reattached
        // instance needs a fresh one.
        if (executor.isShutdown) executor = Executors.newCachedThreadPool()
        channel = MethodChannel(binding.binaryMessenger, "flutter_hot_update")
        events = EventChannel(binding.binaryMessenger, "flutter_hot_update/events")
        channel.setMethodCallHandler(this)
        events.setStreamHandler(this)
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        sink = events
    }

    override fun onCancel(arguments: Any?) {
        sink = null
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == "restart") {
            restart(result)
            return
        }
        if (call.method == "cancel") {
            HotUpdateBootstrap.cancel()
            result.success(null)
            return
        }
        // Any other method name is rejected before work is queued on the executor.
        if (call.method !in listOf("status", "confirm", "stage")) {
            result.notImplemented()
            return
        }
        executor.execute {
            try {
                val value: Any? = when (call.method) {
                    "status" -> HotUpdateBootstrap.status()
                    "confirm" -> HotUpdateBootstrap.confirm(
                        call.argument<String>("compiledPatchId").orEmpty(),
                        call.argument<String>("resourcePatchId").orEmpty()
                    )
                    else -> HotUpdateBootstrap.stage(call.arguments as? Map<*, *> ?: emptyMap<Any?, Any?>()) { event ->
                        main.post { if (attached) sink?.success(event) }
                    }
                }
                // Replies are posted to the main looper because Flutter expects channel results on
                // the platform thread; after detach they are skipped.
                main.post { if (attached) result.success(value) }
            } catch (error: Exception) {
                main.post {
                    if (!attached) return@post
                    // Only an UpdateException supplies its own code and message; any other
                    // exception is reported as internal_error with a fixed message.
                    result.error(
                        (error as? UpdateException)?.code ?: "internal_error",
                        (error as? UpdateException)?.message ?: "Hot update operation failed",
                        null
                    )
                }
            }
        }
    }

    private fun restart(result: Result) {
        val target = activity
        // The activity must be alive and hold window focus, so a restart is attempted only while
        // the app is in the foreground.
        if (target == null || target.isFinishing || target.isDestroyed || !target.hasWindowFocus()) {
            result.error("restart_unavailable", "A foreground activity is required", null)
            return
        }
        if (restarting) {
            result.error("busy", "Restart already requested", null)
            return
        }
        try {
            val status = HotUpdateBootstrap.status()
            // Restart goes ahead only when status has releaseMode true, a non-null pendingPatchId
            // and startupConfirmed true. Any other value, including a missing key, refuses.
            if (status["releaseMode"] != true || status["pendingPatchId"] == null ||
                status["startupConfirmed"] != true
            ) {
                result.error("restart_not_ready", "A confirmed release with a staged patch is required", null)
                return
            }
            if (target.packageManager.getLaunchIntentForPackage(target.packageName) == null) {
                result.error("restart_unavailable", "No launcher activity is available", null)
                return
            }
            restarting = true
            // The current process id travels in the hot_update_main_pid extra.
            target.startActivity(
                Intent(target, HotUpdateRestartActivity::class.java)
                    .putExtra("hot_update_main_pid", Process.myPid())
            )
            // The busy flag clears after seven seconds even if no restart happens, so a later
            // request can try again.
            main.postDelayed({ restarting = false }, 7_000L)
            result.success(null)
        } catch (error: Exception) {
            // Clearing the flag lets the caller retry; the code comes from an UpdateException if
            // there is one, else it is restart_failed.
            restarting = false
            result.error(
                (error as? UpdateException)?.code ?: "restart_failed",
                "Unable to restart the application; close and reopen it",
                null
            )
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    /**
     * Between this and reattachment there is no activity, so restart answers restart_unavailable.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Clearing this first makes replies and events still queued on the main looper be dropped.
        attached = false
        sink = null
        channel.setMethodCallHandler(null)
        events.setStreamHandler(null)
        executor.shutdown()
    }
}
