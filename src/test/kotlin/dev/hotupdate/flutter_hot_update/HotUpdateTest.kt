/*
 * End-to-end tests of the hot update plug-in through its flutter_hot_update method and events
 * channels, with a local HTTP server serving packages. Packages are built here as ZIPs holding
 * libapp.so, flutter assets and an RSA-signed manifest listing each member's size and SHA-256, and
 * the server serves them by path from the packages map. Process restarts come from
 * Host.newProcess, and each launch listens for events again on the new engine. The tests cover
 * staging, a trial start and its confirmation, rollback, cancellation, restart and the refusal
 * codes.
 */
package dev.hotupdate.flutter_hot_update

import android.content.Intent
import com.garvetix.bcaztnhy.Host
import com.garvetix.bcaztnhy.MainActivity
import com.sun.net.httpserver.HttpServer
import io.flutter.embedding.engine.FlutterJNI
import io.flutter.embedding.engine.dart.Reply
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class HotUpdateTest {
    /**
     * Request path without its leading slash, mapped to package bytes; a missing key answers 404.
     */
    private val packages = HashMap<String, ByteArray>()
    /**
     * Holds the slow handler open until the After hook counts it down, so no handler thread is
     * left writing.
     */
    private val release = CountDownLatch(1)
    /**
     * Port 0 takes a free port, read back from server.address when URLs are built; backlog 0 means
     * the system default.
     */
    private val server = HttpServer.create(InetSocketAddress(0), 0).apply {
        createContext("/") { exchange ->
            val body = packages[exchange.requestURI.path.removePrefix("/")]
            // A length of -1 means no body, which is how the 404 is sent.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { body?.let(it::write) }
        }
        // A slow server: a large package, a hundred bytes at a time.
        createContext("/slow") { exchange ->
            exchange.sendResponseHeaders(200, 1_000_000)
            runCatching { while (!release.await(20, TimeUnit.MILLISECONDS)) exchange.responseBody.apply { write(ByteArray(100)); flush() } }
            exchange.close()
        }
        start()
    }
    /**
     * The plug-in's storage folder; each staged patch gets a folder named by its id.
     */
    private val root get() = File(RuntimeEnvironment.getApplication().filesDir, "flutter_hot_update_v1")
    /**
     * Every event received, across launches.
     */
    private val events = mutableListOf<Map<*, *>>()
    private lateinit var activity: MainActivity

    @Before
    fun startApp() = launch(Host.start(MainActivity::class.java))

    @After
    fun stop() {
        release.countDown(); server.stop(0); Host.endProcess()
    }

    /**
     * Each new process has a new engine, so events must be listened for again on it.
     */
    private fun launch(started: MainActivity) {
        activity = started
        activity.flutterEngine!!.dartExecutor.listen("flutter_hot_update/events") { events += it as Map<*, *> }
    }

    private fun call(method: String, arguments: Any? = null) = Host.call(activity, "flutter_hot_update", method, arguments)
    private fun status() = call("status").value as Map<*, *>
    /**
     * The host defaults to the IPv4 loopback and no headers are sent.
     */
    private fun request(id: String, path: String = id, host: String = "127.0.0.1") =
        mapOf("patchId" to id, "packageUrl" to "http://$host:${server.address.port}/$path", "headers" to emptyMap<String, String>())

    /**
     * Registers the bytes under the id so the default URL path serves them, then stages.
     */
    private fun stage(id: String, bytes: ByteArray = pack(id)): Reply {
        packages[id] = bytes
        return call("stage", request(id))
    }

    /** A signed package: [sign] edits the manifest before signing, [zip] the members after. */
    private fun pack(id: String, sign: (JSONObject) -> Unit = {}, zip: (MutableMap<String, ByteArray>) -> Unit = {}): ByteArray {
        // The patch's asset folder; without assets/ it goes into the manifest as assetsPrefix.
        val prefix = "assets/hot_update/$id/flutter_assets"
        // The identity file lets a test read back whose assets the engine is using.
        val files = mapOf(
            "libapp.so" to "code of $id".toByteArray(),
            "$prefix/AssetManifest.bin" to byteArrayOf(1, 2, 3),
            "$prefix/.hot_update_identity.json" to """{"patchId":"$id"}""".toByteArray()
        )
        // baseBuild and abi match the values status reports for the running app, and keyId names
        // the signing key.
        val manifest = JSONObject()
            .put("schemaVersion", 2).put("id", id).put("baseBuild", "1_0_0-1").put("engineRevision", "engine-1")
            .put("frameworkRevision", "framework-1").put("abi", "arm64-v8a").put("keyId", "release-1")
            .put("assetsPrefix", prefix.removePrefix("assets/"))
            .put("files", JSONObject(files.mapValues { (_, bytes) -> mapOf("size" to bytes.size, "sha256" to sha256(bytes)) }))
        sign(manifest)
        val json = manifest.toString().toByteArray()
        // Only the manifest bytes are signed, so edits by sign still carry a valid signature while
        // zip edits to manifest.json break it.
        val signature = Signature.getInstance("SHA256withRSA").run { initSign(privateKey); update(json); sign() }
        val members = (files + mapOf("manifest.json" to json, "manifest.sig" to signature)).toMutableMap().also(zip)
        return ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { archive -> members.forEach { (path, bytes) -> archive.putNextEntry(ZipEntry(path)); archive.write(bytes) } }
        }.toByteArray()
    }

    /**
     * Two lowercase hex digits per byte, e.g. bytes 0x0a and 0xff give 0aff.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * MIME decoding tolerates line breaks in the resource file.
     */
    private val privateKey = KeyFactory.getInstance("RSA").generatePrivate(
        PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(javaClass.getResource("/hot_update_private_key.b64")!!.readBytes()))
    )

    @Test
    fun statusTellsTheStartedBuild() {
        // A start with no patch: base build 1_0_0-1 on arm64-v8a, release mode, and startup
        // counted as confirmed since nothing is on trial.
        assertEquals(
            mapOf(
                "runningPatchId" to null, "pendingPatchId" to null, "failedPatchIds" to emptyList<String>(), "baseBuild" to "1_0_0-1",
                "abi" to "arm64-v8a", "releaseMode" to true, "startupConfirmed" to true, "lastRollback" to null
            ),
            status()
        )
    }

    @Test
    fun stageDownloadsVerifiesAndStoresAPendingPatch() {
        // stage replies only once the package is stored, so its events are already recorded.
        assertEquals(mapOf("patchId" to "p1", "phase" to "ready"), stage("p1").value)
        val phases = events.map { it["phase"] }
        // distinct because downloading repeats with progress; the phases come in this order.
        assertEquals(listOf("downloading", "verifying", "ready"), phases.distinct())
        assertEquals("p1", status()["pendingPatchId"])
        // Both the ZIP and the extracted libapp.so are kept in the patch folder.
        assertTrue(File(root, "p1/package.zip").isFile && File(root, "p1/libapp.so").isFile)
    }

    @Test
    fun nextStartRunsThePendingPatchInTrialWithItsCodeAndAssets() {
        stage("p1")
        // On the next start the pending patch becomes the running one, on trial.
        launch(Host.newProcess())
        // The Dart VM is told to load the patch's libapp.so in place of the bundled one.
        assertEquals(listOf("--aot-shared-library-name=${File(root, "p1/libapp.so").absolutePath}"), FlutterJNI.shellArgs)
        assertEquals("code of p1", File(root, "p1/libapp.so").readText())
        // The engine reads through the patch's AssetManager, so the identity file is the patch's
        // own.
        val identity = activity.flutterEngine!!.dartExecutor.readAsset(".hot_update_identity.json")
        assertEquals("p1", JSONObject(String(identity)).getString("patchId"))
        assertEquals(listOf("p1", null, false), status().let { listOf(it["runningPatchId"], it["pendingPatchId"], it["startupConfirmed"]) })
        // No other patch can be staged until the trial start is confirmed.
        assertEquals("startup_unconfirmed", stage("p2").errorCode)
    }

    @Test
    fun confirmMarksTheRunningPatchHealthy() {
        stage("p1")
        launch(Host.newProcess())
        // confirm needs both ids from Dart to name the running patch; resources still reading base
        // are refused.
        assertEquals("identity_mismatch", call("confirm", mapOf("compiledPatchId" to "p1", "resourcePatchId" to "base")).errorCode)
        val confirmed = call("confirm", mapOf("compiledPatchId" to "p1", "resourcePatchId" to "p1")).value as Map<*, *>
        assertEquals(true, confirmed["startupConfirmed"])
        // Staging the patch that already runs answers phase current.
        assertEquals(mapOf("patchId" to "p1", "phase" to "current"), stage("p1").value)
        // A confirmed patch keeps running, confirmed, on later starts.
        launch(Host.newProcess())
        assertEquals(listOf("p1", true), status().let { listOf(it["runningPatchId"], it["startupConfirmed"]) })
    }

    @Test
    fun startRollsBackAnUnconfirmedOrDamagedPatch() {
        stage("p1")
        launch(Host.newProcess())
        // A trial start never confirmed is rolled back by the start after it: the patch is marked
        // failed and the base build runs.
        launch(Host.newProcess())
        assertEquals(listOf(null, listOf("p1"), "startup_unconfirmed"), status().let { listOf(it["runningPatchId"], it["failedPatchIds"], it["lastRollback"]) })
        // A failed patch can't be staged again.
        assertEquals("patch_failed", stage("p1").errorCode)

        stage("p2")
        // Damaging the extracted library after staging makes the next start's check fail, so the
        // patch never runs and the shell arguments are empty.
        File(root, "p2/libapp.so").writeText("damaged")
        launch(Host.newProcess())
        assertEquals(listOf(null, listOf("p1", "p2"), "verification_failed"), status().let { listOf(it["runningPatchId"], it["failedPatchIds"], it["lastRollback"]) })
        assertEquals(emptyList<String>(), FlutterJNI.shellArgs)
    }

    @Test
    fun cancelEndsAStageInFlight() {
        var reply: Reply? = null
        // Invoked directly so the stage call stays outstanding while the test goes on.
        activity.flutterEngine!!.dartExecutor.invokeMethod("flutter_hot_update", "stage", request("p1", "slow")) { reply = it }
        // Waits until some bytes have arrived, so cancel meets a download in flight.
        Host.await { events.firstOrNull { it["phase"] == "downloading" && it["received"] as Long > 0 } }
        // Only one stage runs at a time.
        assertEquals("busy", stage("p2").errorCode)
        assertEquals(null, call("cancel").value)
        // cancel answers at once with null; the outstanding stage then fails with cancelled.
        assertEquals("cancelled", Host.await { reply }.errorCode)
        assertEquals(null, status()["pendingPatchId"])
        // The cancelled patch's folder is removed, leaving no folders under root.
        assertEquals(emptyList<File>(), root.listFiles()!!.filter(File::isDirectory))
    }

    @Test
    fun restartRelaunchesTheAppInANewProcess() {
        // Restart is refused until a patch is pending.
        assertEquals("restart_not_ready", call("restart").errorCode)
        stage("p1")
        // Built without windowFocusChanged, so this activity has no window focus.
        val unfocused = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("restart_unavailable", Host.call(unfocused, "flutter_hot_update", "restart").errorCode)

        // Fixes the pid the restart passes on, so the kill can be checked.
        ShadowProcess.setPid(4242)
        // Reply(null) is a plain success with a null value.
        assertEquals(Reply(null), call("restart"))
        // A second restart while one is under way is refused.
        assertEquals("busy", call("restart").errorCode)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(HotUpdateRestartActivity::class.java.name, started.component!!.className)

        // The restart activity is created with the very intent MainActivity sent, which carries
        // the pid.
        val restarter = Robolectric.buildActivity(HotUpdateRestartActivity::class.java, started).create().get()
        assertTrue(ShadowProcess.wasKilled(4242))
        val launcher = shadowOf(restarter).nextStartedActivity
        assertEquals(MainActivity::class.java.name, launcher.component!!.className)
        assertTrue(launcher.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertTrue(restarter.isFinishing)
    }

    @Test
    fun stageRefusesBadRequests() {
        // An id containing ../ is refused before any download.
        assertEquals("invalid_request", stage("../p1").errorCode)
        assertEquals("invalid_request", call("stage", mapOf("patchId" to "p1")).errorCode)
        assertEquals("insecure_url", call("stage", mapOf("patchId" to "p1", "packageUrl" to "http://updates.invalid/p1")).errorCode)
        // A 404 from the server becomes http_error.
        assertEquals("http_error", call("stage", request("p1", "absent")).errorCode)
        // Local HTTP on the IPv6 loopback is allowed, so only the missing package is refused.
        assertEquals("http_error", call("stage", request("p1", "absent", "[::1]")).errorCode)
    }

    @Test
    fun stageRefusesPackagesThatFailVerification() {
        val prefix = "assets/hot_update/p1/flutter_assets"
        fun refusal(bytes: ByteArray) = stage("p1", bytes).let { listOf(it.errorCode, it.errorMessage) }
        // A keyId the plug-in does not hold is refused as an unknown signing key.
        assertEquals(listOf("signature_invalid", "Unknown signing key"), refusal(pack("p1", sign = { it.put("keyId", "other") })))
        assertEquals(
            listOf("signature_invalid", "Signature mismatch"),
            refusal(pack("p1", zip = { it["manifest.json"] = it["manifest.json"]!! + " ".toByteArray() }))
        )
        // The entry's size and digest don't matter: the path is refused ahead of the inventory and
        // digest checks.
        val unsafe = JSONObject().put("size", 1).put("sha256", "0".repeat(64))
        assertEquals(
            listOf("manifest_invalid", "Unsafe payload path"),
            refusal(pack("p1", sign = { it.getJSONObject("files").put("$prefix/../../../x", unsafe) }))
        )
        // A member changed after signing keeps its listed size but not its SHA-256.
        assertEquals(listOf("checksum_invalid", "Payload digest mismatch"), refusal(pack("p1", zip = { it["$prefix/AssetManifest.bin"] = byteArrayOf(3, 2, 1) })))
        // A member missing from the signed file list is refused too.
        assertEquals(
            listOf("manifest_invalid", "ZIP inventory differs from signed manifest"),
            refusal(pack("p1", zip = { it["$prefix/extra.bin"] = byteArrayOf(1) }))
        )
        // None of the refused packages became pending.
        assertEquals(null, status()["pendingPatchId"])
    }
}
