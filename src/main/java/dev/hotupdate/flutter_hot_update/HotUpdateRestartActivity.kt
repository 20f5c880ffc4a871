/*
 * The restart step of a hot update: the old main process is killed before the launcher is started,
 * so the launch comes up in a fresh process that reads the staged patch.
 */
package dev.hotupdate.flutter_hot_update

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Process

/**
 * Runs in a process of its own: ends the main process that started it, then starts the app's
 * launcher activity in a new task, which brings up a new main process.
 */
class HotUpdateRestartActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val mainPid = intent.getIntExtra("hot_update_main_pid", 0)
        // A missing extra reads as 0, so without a pid nothing is killed and only the relaunch
        // happens.
        if (mainPid > 0) Process.killProcess(mainPid)
        packageManager.getLaunchIntentForPackage(packageName)?.let {
            startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        }
        finish()
    }
}
