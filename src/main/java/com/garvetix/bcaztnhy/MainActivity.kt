/*
 * Answers one Flutter channel call, getInstalledBuildInfo, with a map of strings describing the
 * installed build: name, version, build number, patch text, manifest codes and distribution
 * channel. Any other method name gets notImplemented, and any exception while reading package data
 * becomes a single error result.
 */
package com.garvetix.bcaztnhy

import android.content.pm.PackageManager
import android.os.Build

import com.tencent.vasdolly.helper.ChannelReaderUtil

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    super.configureFlutterEngine(flutterEngine)

    MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "hgsq/installed_build_info")
      .setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
        if (call.method != "getInstalledBuildInfo") {
          result.notImplemented()
          return@setMethodCallHandler
        }

        try {
          val packageInfo = packageManager.getPackageInfo(packageName, 0)
          val appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
          val metadata = appInfo.metaData
          val appName = metadata?.getString("APP_BUILD_NAME")
          // A missing or blank APP_BUILD_NAME is treated as fatal. The throw is caught below and
          // sent to Dart as installed_build_info_error.
          if (appName.isNullOrBlank()) {
            throw IllegalStateException("Missing APP_BUILD_NAME in installed APK")
          }
          // APP_PATCH_ID is used as a string resource id. A value of 0 means absent and gives an
          // empty patchId; any other value is looked up with resources.getString.
          val patchId = metadata?.getInt("APP_PATCH_ID", 0) ?: 0
          // longVersionCode exists from API 28 on; older versions fall back to the deprecated int
          // versionCode.
          val appBuildNumber = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode.toString()
          } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode.toString()
          }

          result.success(
            mapOf(
              "appName" to appName,
              "appVersion" to (packageInfo.versionName ?: ""),
              "appBuildNumber" to appBuildNumber,
              "patchId" to if (patchId == 0) "" else resources.getString(patchId),
              "appCode" to (metadata?.getString("APP_CODE") ?: ""),
              "appNickname" to (metadata?.getString("APP_NICKNAME") ?: ""),
              "channel" to (ChannelReaderUtil.getChannel(applicationContext) ?: ""),
              "inviteCode" to (metadata?.getString("INVITE_CODE") ?: ""),
            ),
          )
        } catch (e: Exception) {
          result.error("installed_build_info_error", e.message, null)
        }
      }
  }
}
