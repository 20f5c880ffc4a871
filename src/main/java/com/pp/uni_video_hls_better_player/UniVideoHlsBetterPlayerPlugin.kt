/*
 * Answers a Flutter method-channel query on whether the device has a hardware HEVC decoder that
 * fits an optional target size and frame rate. onMethodCall accepts one method name, hands its
 * argument map to checkHevcHardwareDecode and turns any thrown error into a channel error. The
 * check keeps the HEVC decoders, skips software ones and returns at the first hardware decoder
 * whose capabilities fit. Otherwise it reports false with each rejected decoder and the reason.
 */
package com.pp.uni_video_hls_better_player

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.os.Build
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class UniVideoHlsBetterPlayerPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
  private lateinit var channel: MethodChannel

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(binding.binaryMessenger, HEVC_CHANNEL)
    channel.setMethodCallHandler(this)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    if (call.method != "checkHevcHardwareDecode") {
      result.notImplemented()
      return
    }

    try {
      // A non-map argument, including null, becomes null here, and the check then ignores size and
      // rate.
      val args = call.arguments as? Map<*, *>
      result.success(checkHevcHardwareDecode(args))
    } catch (error: Throwable) {
      result.error("hevc_detection_failed", error.message, null)
    }
  }

  private fun checkHevcHardwareDecode(args: Map<*, *>?): Map<String, Any> {
    // Dart numbers may arrive as Int, Long or Double, so they are read through Number; missing or
    // non-numeric values become null.
    val width = (args?.get("width") as? Number)?.toInt()
    val height = (args?.get("height") as? Number)?.toInt()
    val frameRate = (args?.get("frameRate") as? Number)?.toDouble()

    val codecInfos = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
    val decoders = codecInfos.filter { codecInfo ->
      !codecInfo.isEncoder &&
        codecInfo.supportedTypes.any { it.equals(HEVC_MIME, ignoreCase = true) }
    }

    if (decoders.isEmpty()) {
      return hevcResult(false, "MediaCodecList 中没有 video/hevc 解码器")
    }

    val skipped = mutableListOf<String>()
    for (codec in decoders) {
      if (!isHardwareAccelerated(codec)) {
        skipped += "${codec.name}(software)"
        continue
      }

      try {
        val capabilities = codec.getCapabilitiesForType(HEVC_MIME)
        val videoCapabilities = capabilities.videoCapabilities
        // Without both width and height any hardware decoder passes. A positive frame rate checks
        // size and rate together, and a null, zero or negative rate checks size only; e.g. 3840,
        // 2160 and 60.0 call areSizeAndRateSupported(3840, 2160, 60.0).
        val supported = when {
          width == null || height == null -> true
          frameRate != null && frameRate > 0 ->
            videoCapabilities.areSizeAndRateSupported(width, height, frameRate)
          else -> videoCapabilities.isSizeSupported(width, height)
        }

        if (supported) {
          val targetDetail = if (width != null && height != null) {
            "，目标 ${width}x${height}@${frameRate ?: "unknown"}fps"
          } else {
            ""
          }
          return hevcResult(true, "硬件解码器 ${codec.name}$targetDetail")
        }

        skipped += "${codec.name}(size/rate unsupported)"
      } catch (error: Throwable) {
        // A decoder whose capability query throws is recorded under its exception class name, and
        // the loop moves on.
        skipped += "${codec.name}(${error.javaClass.simpleName})"
      }
    }

    return hevcResult(false, "没有满足目标参数的 HEVC 硬件解码器：${skipped.joinToString()}")
  }

  @Suppress("DEPRECATION")
  private fun isHardwareAccelerated(codec: MediaCodecInfo): Boolean {
    // From Android 10 the platform flag decides; older releases judge by prefixes and substrings
    // of the lowercased codec name.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      return codec.isHardwareAccelerated
    }

    val name = codec.name.lowercase()
    return !name.startsWith("omx.google.") &&
      !name.startsWith("c2.android.") &&
      !name.contains("software") &&
      !name.contains(".sw.")
  }

  private fun hevcResult(supported: Boolean, detail: String): Map<String, Any> {
    return mapOf(
      "supported" to supported,
      "method" to "Android MediaCodecList",
      "detail" to detail,
    )
  }

  companion object {
    private const val HEVC_CHANNEL = "com.pp.uni_video_hls_better_player/hevc_capability"
    private const val HEVC_MIME = "video/hevc"
  }
}
