/*
 * A manual runner rather than a check: it starts the chosen activity and replays a calls file line
 * by line, printing each reply and each event. A line is a channel, a method and an optional JSON
 * object of arguments, or listen and an event channel name; blank lines and lines starting with #
 * are skipped. Replies go through Host.call, so each line waits for its answer before the next.
 */
package com.garvetix.bcaztnhy

import io.flutter.embedding.android.FlutterActivity
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as Android would (-Dactivity names the activity, MainActivity by default) and plays
 * its Dart side from the calls file given by -Dcalls. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName("com.garvetix.bcaztnhy." + System.getProperty("activity", "MainActivity"))
        val activity = Host.start(type as Class<FlutterActivity>)
        File(System.getProperty("calls", "example/calls.txt")).readLines().map(String::trim)
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .forEach { line ->
                val (channel, method, arguments) = line.split(Regex("\\s+"), limit = 3).plus("").plus("")
                if (channel == "listen") {
                    activity.flutterEngine!!.dartExecutor.listen(method) { println("$method <- $it") }
                } else {
                    // Only a JSON object is accepted as arguments; it is turned into plain maps,
                    // lists and nulls, as a Dart call would send.
                    val value = if (arguments.isEmpty()) null else plain(JSONObject(arguments))
                    println("$channel $method -> ${Host.call(activity, channel, method, value)}")
                }
            }
    }

    /**
     * Recursive, so nested objects and arrays convert too, and JSONObject.NULL becomes null.
     */
    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> List(value.length()) { plain(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}
