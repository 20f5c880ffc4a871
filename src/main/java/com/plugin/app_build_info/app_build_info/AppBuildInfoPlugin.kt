/*
 * Flutter plugin on the app_build_info channel whose getAppBuildInfo call returns manifest
 * meta-data strings, the distribution channel and the Android ID, with each missing value replaced
 * by an empty string. onAttachedToEngine must run first, because it sets the lateinit context and
 * channel that the other methods use. Detaching clears the handler.
 */
package com.plugin.app_build_info.app_build_info

import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings

import com.tencent.vasdolly.helper.ChannelReaderUtil

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class AppBuildInfoPlugin: FlutterPlugin, MethodChannel.MethodCallHandler {

  private lateinit var appContext: Context
  private lateinit var channel: MethodChannel

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {

    appContext = binding.applicationContext
    channel = MethodChannel(binding.binaryMessenger, "app_build_info")
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    try {
      when (call.method) {
        "getAppBuildInfo" -> {
          // Each readMetaString call fetches ApplicationInfo again, so every request makes three
          // package manager lookups.
          val payload = hashMapOf<String, String>(
            "appCode" to readMetaString("APP_CODE"),
            "appNickname" to readMetaString("APP_NICKNAME"),
            "channel" to readChannel(),
            "inviteCode" to readMetaString("INVITE_CODE"),
            "deviceId" to getDeviceId()
          )
          result.success(payload)
        }
        else -> result.notImplemented()
      }
    } catch (t: Throwable) {
      // The catch takes Throwable, not just Exception, so errors are also reported to Dart as
      // APP_BUILD_INFO_ERROR.
      result.error("APP_BUILD_INFO_ERROR", t.message, null)
    }
  }

  private fun getDeviceId(): String {
    return Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
  }

  private fun readMetaString(key: String): String {
    val appInfo = appContext.packageManager.getApplicationInfo(appContext.packageName, PackageManager.GET_META_DATA)
    return appInfo.metaData?.getString(key) ?: ""
  }

  private fun readChannel(): String {
    return ChannelReaderUtil.getChannel(appContext) ?: ""
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }
}
