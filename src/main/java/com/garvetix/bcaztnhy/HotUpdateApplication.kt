/*
 * Initializes HotUpdateBootstrap at application start, only on Android R or later and only in the
 * process named after the package.
 */
package com.garvetix.bcaztnhy

import android.app.Application
import android.os.Build

import dev.hotupdate.flutter_hot_update.HotUpdateBootstrap

class HotUpdateApplication : Application() {
  override fun onCreate() {
    super.onCreate()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
      getProcessName() == packageName
    ) {
      HotUpdateBootstrap.initialize(this)
    }
  }
}
