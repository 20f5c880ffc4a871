/*
 * Test helpers that play the device and Dart: start an activity, call a channel and wait for the
 * reply, and imitate process death and a cold start. Replies and events are posted to the main
 * looper, so call drives that looper through await until its callback has fired. endProcess and
 * newProcess keep files on disk, so a later start sees what an earlier one stored.
 */
package com.garvetix.bcaztnhy

import android.os.Looper
import dev.hotupdate.flutter_hot_update.HotUpdateBootstrap
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.dart.Reply
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/** The host's part under Robolectric: a 64-bit device, an activity with window focus, and Dart's calls. */
object Host {
    fun <T : FlutterActivity> start(type: Class<T>): T {
        // Set before every start, so the app reports the arm64-v8a ABI that the test patches are
        // built for.
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
        // Window focus is given because restart answers restart_unavailable for an activity
        // without it.
        return Robolectric.buildActivity(type).setup().windowFocusChanged(true).get()
    }

    fun call(activity: FlutterActivity, channel: String, method: String, arguments: Any? = null): Reply {
        var reply: Reply? = null
        activity.flutterEngine!!.dartExecutor.invokeMethod(channel, method, arguments) { reply = it }
        return await { reply }
    }

    /** Idles the main looper, where replies and events are posted, until [value] gives something. */
    fun <T : Any> await(value: () -> T?): T {
        // Twenty seconds of wall time, after which check throws.
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            check(System.currentTimeMillis() < deadline) { "Nothing came back in time" }
            Thread.sleep(5)
        }
    }

    /** Ends the process as far as HotUpdateBootstrap is concerned; its files stay. */
    fun endProcess() {
        // The field is static, hence the null receiver, and not public, hence setAccessible.
        HotUpdateBootstrap::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
    }

    /** A new main process: Android creates the application again and starts the launcher activity. */
    fun newProcess(): MainActivity {
        endProcess()
        // Calling onCreate again on the same application replays the bootstrap, which runs as a
        // first start because the flag was just cleared.
        RuntimeEnvironment.getApplication().onCreate()
        return start(MainActivity::class.java)
    }
}
