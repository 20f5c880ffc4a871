/*
 * Robolectric tests of the host app's method channels: installed build info from manifest metadata
 * and the APK's channel, app build info with the Android ID, an HEVC hardware decode check against
 * fake codecs, and plug-in wiring for every launcher activity. Each test starts an activity
 * through Host and calls a channel as Dart would. The After hook clears the hot update bootstrap's
 * process flag, so one test's start does not count as already done for the next.
 */
package com.garvetix.bcaztnhy

import android.media.MediaCodecInfo
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.provider.Settings
import io.flutter.embedding.android.FlutterActivity
import java.io.File
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * HotUpdateBootstrap keeps its initialized flag in a static field that outlives a test, so it
     * is cleared after each one.
     */
    @After
    fun endProcess() = Host.endProcess()

    @Test
    fun installedBuildInfoComesFromTheManifestAndTheApkChannel() {
        val apk = File(app.cacheDir, "installed.apk")
        // An empty ZIP whose comment is the channel; the ChannelReaderUtil stub reads the
        // installed APK's ZIP comment, so pointing sourceDir here makes the channel huawei.
        ZipOutputStream(apk.outputStream()).use { it.setComment("huawei") }
        app.applicationInfo.sourceDir = apk.path
        val activity = Host.start(MainActivity::class.java)
        val reply = Host.call(activity, "hgsq/installed_build_info", "getInstalledBuildInfo")
        // With no patch staged, patchId reads base, and channel comes from the ZIP comment written
        // above.
        assertEquals(
            mapOf(
                "appName" to "Garvetix", "appVersion" to "1.0.0", "appBuildNumber" to "1", "patchId" to "base",
                "appCode" to "bcaztnhy", "appNickname" to "Garvetix", "channel" to "huawei", "inviteCode" to "GX2026"
            ),
            reply.value
        )

        // Removing one metadata key from the installed package makes the same call fail with a
        // named error instead of returning partial data.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData.remove("APP_BUILD_NAME")
        val missing = Host.call(activity, "hgsq/installed_build_info", "getInstalledBuildInfo")
        assertEquals("installed_build_info_error", missing.errorCode)
        assertEquals("Missing APP_BUILD_NAME in installed APK", missing.errorMessage)
    }

    @Test
    fun appBuildInfoCarriesTheAndroidId() {
        // Robolectric's Settings.Secure is writable, so the device id is fixed for the assertion.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4")
        val reply = Host.call(Host.start(MainActivity::class.java), "app_build_info", "getAppBuildInfo")
        // The channel is empty because this test gives the APK no comment, so the stub reader
        // returns null.
        assertEquals(
            mapOf("appCode" to "bcaztnhy", "appNickname" to "Garvetix", "channel" to "", "inviteCode" to "GX2026", "deviceId" to "a1b2c3d4"),
            reply.value
        )
    }

    @Test
    fun hevcCheckWantsAHardwareDecoderThatFits() {
        // A software and a hardware HEVC decoder, both declaring a 1920x1080 format, registered in
        // this order.
        addDecoder("c2.android.hevc.decoder", hardware = false)
        addDecoder("c2.vendor.hevc.decoder", hardware = true)
        val activity = Host.start(MainActivity::class.java)
        fun check(width: Int, height: Int) = Host.call(
            activity, "com.pp.uni_video_hls_better_player/hevc_capability", "checkHevcHardwareDecode",
            mapOf("width" to width, "height" to height, "frameRate" to 30)
        ).value as Map<*, *>

        // 3840x2160 exceeds the 1920x1080 both declare: the software decoder is rejected for being
        // software and the hardware one for size or rate, and the detail lists each with its
        // reason in registration order.
        val tooLarge = check(3840, 2160)
        assertEquals(false, tooLarge["supported"])
        assertTrue(tooLarge["detail"].toString().endsWith("c2.android.hevc.decoder(software), c2.vendor.hevc.decoder(size/rate unsupported)"))
        // 1280x720 fits the hardware decoder, which the detail then names.
        val fits = check(1280, 720)
        assertEquals(true, fits["supported"])
        assertTrue(fits["detail"].toString().contains("c2.vendor.hevc.decoder"))
    }

    @Test
    fun everyLauncherEntryOpensFlutterWithThePlugins() {
        for (name in listOf("IconEmpty", "IconOne", "IconTwo", "IconThree", "IconFour", "IconFive", "IconSix", "IconSeven")) {
            @Suppress("UNCHECKED_CAST")
            val activity = Host.start(Class.forName("com.garvetix.bcaztnhy.$name") as Class<FlutterActivity>)
            assertEquals("GX2026", (Host.call(activity, "app_build_info", "getAppBuildInfo").value as Map<*, *>)["inviteCode"])
            // App build info answers from every launcher class, but the installed build info
            // channel answers only from MainActivity; elsewhere Dart would get
            // MissingPluginException.
            assertEquals(true, Host.call(activity, "hgsq/installed_build_info", "getInstalledBuildInfo").notImplemented)
        }
    }

    /**
     * A decoder whose capabilities come from one 1920x1080 HEVC format, a single Main profile
     * level and the flexible YUV420 color format; the hardware and software-only flags are always
     * set opposite each other.
     */
    private fun addDecoder(name: String, hardware: Boolean) {
        val format = MediaFormat.createVideoFormat("video/hevc", 1920, 1080)
        val level = CodecProfileLevel().apply { profile = CodecProfileLevel.HEVCProfileMain; level = CodecProfileLevel.HEVCMainTierLevel51 }
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false)
                .setIsHardwareAccelerated(hardware).setIsSoftwareOnly(!hardware)
                .setCapabilities(
                    MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(false)
                        .setProfileLevels(arrayOf(level))
                        .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible))
                        .build()
                ).build()
        )
    }
}
