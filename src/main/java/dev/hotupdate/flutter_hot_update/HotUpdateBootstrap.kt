/*
 * Manages Flutter code-and-asset patches for an Android app: at startup it picks which downloaded
 * patch runs, and at runtime it downloads, verifies and stages new ones. initialize reads the
 * bundled config and the persisted state.json, promotes a pending patch or rolls back an
 * unconfirmed or invalid one, then installs a FlutterLoader pointing at that patch's libapp.so and
 * asset archive. stage downloads a signed ZIP, checks it against its RSA-signed manifest and
 * commits it as pending for the next launch. confirm marks the running patch healthy; every state
 * change happens under one lock and is written atomically.
 */
package dev.hotupdate.flutter_hot_update

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Looper
import android.util.AtomicFile
import android.util.Base64
import android.util.Log
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterJNI
import io.flutter.embedding.engine.loader.FlutterLoader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipException
import java.util.zip.ZipFile
import org.json.JSONArray
import org.json.JSONObject

/**
 * Selects the startup patch and installs a patched Flutter loader.
 * Must be initialized on the main thread of the main application process.
 */
object HotUpdateBootstrap {
    /**
     * Guards state, running and state.json; initialize, the state steps of stage, confirm and
     * status all take it.
     */
    private val lock = Any()
    /**
     * Set only while stage runs, so a second concurrent stage fails with busy; digest also reads
     * it so cancellation interrupts only verification done by stage, not the startup check.
     */
    private val busy = AtomicBoolean(false)
    private val cancelled = AtomicBoolean(false)
    /**
     * Volatile so cancel on another thread can disconnect the request download currently has open;
     * cleared after each request.
     */
    @Volatile private var connection: HttpURLConnection? = null
    private var initialized = false
    private lateinit var context: Context
    private lateinit var config: JSONObject
    private lateinit var state: JSONObject
    /**
     * Patch ID loaded in this process, empty when the APK snapshot runs; fixed after initialize
     * and compared by stage and confirm.
     */
    private var running = ""
    /**
     * True when the app is not debuggable; patch selection and loader installation happen only
     * then.
     */
    private var release = false
    // Keeps the patch asset manager alive for the lifetime of the process.
    private var retainedAssets: PatchAssets? = null
    /**
     * Recomputed on each access and calls mkdirs every time, so the directory is recreated if
     * deleted; needs context set by initialize.
     */
    private val root: File get() = File(context.filesDir, "flutter_hot_update_v1").apply { mkdirs() }
    private val stateFile: AtomicFile get() = AtomicFile(File(root, "state.json"))

    /**
     * Returns a fresh mutable copy of a string array in state, empty if absent; edits reach state
     * only when the caller puts the set back.
     */
    private fun list(name: String): MutableSet<String> =
        state.optJSONArray(name)?.let { array -> List(array.length()) { array.getString(it) }.toMutableSet() }
            ?: mutableSetOf()

    /**
     * AtomicFile keeps the previous state.json intact if a write is interrupted; on error the
     * partial write is discarded and the exception rethrown.
     */
    private fun write() {
        val file = stateFile
        val output = file.startWrite()
        try {
            output.write(state.toString().toByteArray())
            file.finishWrite(output)
        } catch (failure: Exception) {
            file.failWrite(output)
            throw failure
        }
    }

    /**
     * Picks the first device ABI matching the process bitness; a 64-bit process on a device
     * listing arm64-v8a then armeabi-v7a yields arm64-v8a. Throws unsupported_abi if none match.
     */
    private fun abi(): String {
        val accepted = when {
            android.os.Process.is64Bit() -> listOf("arm64-v8a", "x86_64")
            else -> listOf("armeabi-v7a", "x86")
        }
        return Build.SUPPORTED_ABIS.firstOrNull(accepted::contains)
            ?: fail("unsupported_abi", "Unsupported process ABI")
    }

    /** Selects the patch to run, rolling back unconfirmed or invalid ones, and installs the patched Flutter loader. */
    @JvmStatic
    fun initialize(ctx: Context, assetName: String = "hot_update_config.json") {
        // These checks run before any state is touched, so a repeated call or a call from another
        // thread fails without side effects.
        check(Looper.myLooper() == Looper.getMainLooper()) { "Initialize on the main thread" }
        check(!initialized) { "Hot update already initialized" }
        context = ctx.applicationContext
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) check(Application.getProcessName() == context.packageName) {
            "Only the main application process is supported"
        }
        // The config must declare schemaVersion 2 and a baseBuild of 1 to 100 letters, digits,
        // underscores or hyphens, or check throws.
        config = context.assets.open(assetName).bufferedReader().use { JSONObject(it.readText()) }
        check(config.getInt("schemaVersion") == 2 && Regex("[A-Za-z0-9_-]{1,100}").matches(config.getString("baseBuild")))
        release = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE == 0
        synchronized(lock) {
            // A missing or corrupt state file counts as empty state; a different baseBuild
            // discards all earlier patch history.
            state = try { JSONObject(stateFile.readFully().toString(Charsets.UTF_8)) } catch (failure: Exception) { JSONObject() }
            if (state.optString("baseBuild") != config.getString("baseBuild")) {
                state = JSONObject().put("baseBuild", config.getString("baseBuild"))
                write()
            }
            // Set before the early return so status and confirm also work on old Android and in
            // debug builds, where running stays empty.
            initialized = true
            if (release && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                // Below Android 11 no patch is applied; the APK snapshot runs.
                state.put("active", "").put("previous", "").put("pending", "").put("trial", false)
                write()
                cleanup()
                return
            }
            if (release) {
                // Example: active A with trial still true and pending B gives failed {A} and
                // active empty, then B is promoted with previous empty; if B verifies and is not
                // healthy, trial becomes true for B.
                val failed = list("failed")
                var active = state.optString("active")
                var prior = state.optString("previous")
                // trial still true means the last launch never reached confirm, so the active
                // patch is marked failed and the previous one, or the APK, is restored.
                if (state.optBoolean("trial")) {
                    if (active.isNotEmpty()) failed += active
                    active = prior; prior = ""; state.put("lastRollback", "startup_unconfirmed")
                    Log.i("HotUpdate", "ROLLBACK to ${active.ifEmpty { "APK" }}")
                }
                var pending = state.optString("pending")
                // A pending patch becomes active only if it has not failed; the old active becomes
                // previous and serves as the rollback target.
                if (pending.isNotEmpty() && pending !in failed) {
                    prior = active; active = pending
                }
                // The active patch is re-verified from disk each launch; on failure the previous
                // patch is tried once, and if it also fails or was already failed the APK snapshot
                // runs.
                if (active.isNotEmpty()) try { verifyStored(active) } catch (failure: Exception) {
                    failed += active; active = prior; prior = ""
                    if (active.isNotEmpty() && active !in failed) {
                        try { verifyStored(active) } catch (retryFailure: Exception) { active = "" }
                    } else active = ""
                    state.put("lastRollback", "verification_failed")
                }
                running = active
                // pending is cleared here, so a staged patch gets one chance to be selected.
                state.put("active", active).put("previous", prior).put("pending", "").put("failed", JSONArray(failed.toList()))
                // A patch not yet recorded healthy starts in trial; if confirm is not called
                // before the next launch, the rollback branch above fires.
                state.put("trial", active.isNotEmpty() && active !in list("healthy"))
                // State is written before cleanup, so unreferenced patch directories are removed
                // only after the new selection is on disk.
                write(); cleanup()
                if (state.optBoolean("trial")) Log.i("HotUpdate", "TRIAL $active")
                val executor = Executors.newCachedThreadPool()
                val patchAssets = active.takeIf { it.isNotEmpty() }?.let {
                    PatchAssets(context, File(root, "$it/package.zip"), "hot_update/$it/flutter_assets")
                }
                // The JNI factory gets the patch asset manager, or null with no patch, and the
                // loader reports the patch asset prefix as the app bundle path.
                val factory = PatchFlutterJNI.Factory(patchAssets?.assetManager)
                val loader = object : FlutterLoader(factory.provideFlutterJNI(), executor) {
                    override fun findAppBundlePath() = patchAssets?.prefix ?: super.findAppBundlePath()
                }
                val builder = FlutterInjector.Builder().setFlutterLoader(loader)
                    .setFlutterJNIFactory(factory).setExecutorService(executor)
                // The injector is replaced before loader initialization so later engine creation
                // uses this loader, JNI factory and executor.
                FlutterInjector.setInstance(builder.build())
                retainedAssets = patchAssets
                loader.startInitialization(context)
                val library = File(root, "$active/libapp.so")
                // For a patch, the AOT library is the verified libapp.so in its directory; with no
                // patch no extra arguments are passed.
                loader.ensureInitializationComplete(context, if (active.isNotEmpty()) arrayOf("--aot-shared-library-name=${library.absolutePath}") else null)
            }
        }
    }

    /**
     * Checks in order: JSON, key lookup by keyId, SHA256withRSA over the exact bytes, schema, base
     * build, engine and framework revisions, ABI, ID, asset prefix, then each file entry; any
     * failure throws with a code.
     */
    private fun manifest(bytes: ByteArray, signature: ByteArray): JSONObject {
        val data = try { JSONObject(bytes.toString(Charsets.UTF_8)) } catch (failure: Exception) { fail("manifest_invalid", "Invalid manifest") }
        val keyId = data.optString("keyId")
        val encodedKey = config.getJSONObject("publicKeys").optString(keyId).ifEmpty { fail("signature_invalid", "Unknown signing key") }
        val verified = try {
            val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.decode(encodedKey, Base64.DEFAULT)))
            Signature.getInstance("SHA256withRSA").run { initVerify(key); update(bytes); verify(signature) }
        } catch (failure: Exception) {
            false
        }
        if (!verified) fail("signature_invalid", "Signature mismatch")
        if (data.optInt("schemaVersion") != 2) fail("manifest_invalid", "Unsupported manifest schema")
        if (data.optString("baseBuild") != config.getString("baseBuild") || data.optString("engineRevision") != config.getString("engineRevision") || data.optString("frameworkRevision") != config.getString("frameworkRevision")) {
            fail("incompatible", "Base build mismatch")
        }
        if (data.optString("abi") != abi()) fail("incompatible", "ABI mismatch")
        if (!Regex("[A-Za-z0-9_-]{1,80}").matches(data.optString("id"))) fail("manifest_invalid", "Invalid patch ID")
        val prefix = "hot_update/${data.getString("id")}/flutter_assets"
        if (data.optString("assetsPrefix") != prefix) fail("manifest_invalid", "Invalid assets prefix")
        val files = data.optJSONObject("files") ?: fail("manifest_invalid", "Missing files")
        if (files.length() > config.optInt("maxFiles", 10_000)) fail("too_large", "Too many files")
        var total = 0L
        files.keys().forEach { path ->
            val parts = path.split('/')
            // Paths must be at most 512 UTF-8 bytes with no backslash, NUL, empty, dot or dot-dot
            // segment, and be libapp.so or under assets/<prefix>/;
            // assets/hot_update/p1/flutter_assets/a.png passes for ID p1.
            if (path.toByteArray().size > 512 || path.contains('\\') || path.contains('\u0000') || parts.any { it.isEmpty() || it == "." || it == ".." } || (path != "libapp.so" && !path.startsWith("assets/$prefix/"))) fail("manifest_invalid", "Unsafe payload path")
            val item = files.getJSONObject(path)
            val size = item.optLong("size", -1)
            val maxUnpacked = config.optLong("maxUnpackedBytes", 512L * 1024 * 1024)
            // total > maxUnpacked - size is the overflow-free form of total + size > maxUnpacked;
            // with the 512 MiB default, files of 300 MiB then 250 MiB fail on the second.
            if (size < 0 || size > maxUnpacked || total > maxUnpacked - size) fail("too_large", "Unpacked size exceeds limit")
            total += size
            if (!Regex("[a-f0-9]{64}").matches(item.optString("sha256"))) fail("manifest_invalid", "Invalid digest")
        }
        // A usable snapshot needs a non-empty libapp.so, AssetManifest.bin and the identity file.
        if (!files.has("libapp.so") || files.getJSONObject("libapp.so").getLong("size") <= 0 || !files.has("assets/$prefix/AssetManifest.bin") || !files.has("assets/$prefix/.hot_update_identity.json")) fail("manifest_invalid", "Incomplete code and assets snapshot")
        return data
    }

    /**
     * Streams input into SHA-256 and returns lowercase hex, failing once more than expected bytes
     * arrive or if fewer arrive; the stream is closed either way.
     */
    private fun digest(input: InputStream, expected: Long): String {
        val md = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(65_536)
        var total = 0L
        input.use {
            while (true) {
                // Cancellation applies only while stage runs; startup verification ignores a stale
                // cancelled flag.
                if (cancelled.get() && busy.get()) fail("cancelled", "Verification cancelled")
                val count = it.read(buffer); if (count < 0) break
                total += count; if (total > expected) fail("checksum_invalid", "File exceeds signed size")
                md.update(buffer, 0, count)
            }
        }
        if (total != expected) fail("checksum_invalid", "File size mismatch")
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    private fun verifyLibrary(manifest: JSONObject, file: File) {
        val item = manifest.getJSONObject("files").getJSONObject("libapp.so")
        if (digest(file.inputStream(), item.getLong("size")) != item.getString("sha256")) {
            fail("checksum_invalid", "Library digest mismatch")
        }
    }

    /**
     * Inspects the archive tail before ZipFile opens it: finds the end-of-central-directory record
     * whose comment reaches exactly the file end, then rejects ZIP64, split archives, oversized
     * directories and a directory not ending where the record begins.
     */
    private fun preflightZip(file: File) {
        RandomAccessFile(file, "r").use { input ->
            val size = input.length()
            if (size < 22) fail("manifest_invalid", "Truncated ZIP")
            // The record is 22 bytes and its comment at most 65,535, so the last 65,557 bytes
            // contain it; smaller files are read whole.
            val tailSize = minOf(size, 65_557).toInt()
            val bytes = ByteArray(tailSize)
            input.seek(size - tailSize)
            input.readFully(bytes)
            // Little-endian readers over the tail buffer.
            fun u16(offset: Int) = bytes[offset].toInt() and 0xff or ((bytes[offset + 1].toInt() and 0xff) shl 8)
            fun u32(offset: Int) = u16(offset).toLong() or (u16(offset + 2).toLong() shl 16)
            val eocd = (tailSize - 22 downTo 0).firstOrNull { u32(it) == 0x06054b50L && it + 22 + u16(it + 20) == tailSize } ?: fail("manifest_invalid", "Missing ZIP directory")
            val eocdOffset = size - tailSize + eocd
            if (eocdOffset >= 20) {
                input.seek(eocdOffset - 20)
                if (Integer.reverseBytes(input.readInt()) == 0x07064b50) fail("manifest_invalid", "ZIP64 archives are unsupported")
            }
            val entries = u16(eocd + 10)
            val maxEntries = config.optInt("maxFiles", 10_000) + 2
            if (u16(eocd + 4) != 0 || u16(eocd + 6) != 0 || u16(eocd + 8) != entries || entries == 0xffff) fail("manifest_invalid", "Split/ZIP64 archives are unsupported")
            // With the default maxFiles of 10,000, up to 10,002 entries (payload plus
            // manifest.json and manifest.sig) and 10,002 × 558 = 5,581,116 directory bytes are
            // allowed.
            if (entries > maxEntries || u32(eocd + 12) > maxEntries.toLong() * 558L) fail("too_large", "ZIP directory exceeds limit")
            // Directory offset plus directory size must equal the record's position, so nothing
            // sits between them.
            if (u32(eocd + 16) + u32(eocd + 12) != eocdOffset) fail("manifest_invalid", "Invalid ZIP directory bounds")
        }
    }

    /**
     * Accepts a package only if its size is within limit, the preflight passes, it has no
     * directories or duplicate names, its members exactly match the signed list plus the two
     * manifest files, every payload matches its signed size and digest, and the identity file
     * names the requested ID.
     */
    private fun verifyPackage(file: File, requestedId: String): JSONObject {
        if (file.length() > config.optLong("maxPackageBytes", 256L * 1024 * 1024)) fail("too_large", "Package exceeds limit")
        preflightZip(file)
        val archive = try { ZipFile(file) } catch (failure: ZipException) { fail("manifest_invalid", "Invalid ZIP archive") }
        return archive.use { zip ->
            val observed = mutableSetOf<String>()
            for (entry in zip.entries()) {
                // Duplicate names are refused so each name maps to one member that getEntry and
                // the digest loop both see.
                if (entry.isDirectory || !observed.add(entry.name)) fail("manifest_invalid", "Duplicate or directory ZIP member")
                if (observed.size > config.optInt("maxFiles", 10_000) + 2) fail("too_large", "Too many ZIP members")
            }
            val manifestBytes = zip.readSmall("manifest.json", 2 * 1024 * 1024)
            val signature = zip.readSmall("manifest.sig", 8 * 1024)
            val manifest = manifest(manifestBytes, signature)
            if (manifest.getString("id") != requestedId) fail("incompatible", "Requested patch ID mismatch")
            val files = manifest.getJSONObject("files")
            // Set equality means extra unsigned members and missing signed ones both fail.
            if (observed != files.keys().asSequence().toSet() + setOf("manifest.json", "manifest.sig")) fail("manifest_invalid", "ZIP inventory differs from signed manifest")
            files.keys().forEach { path ->
                val entry = zip.getEntry(path); val signed = files.getJSONObject(path)
                // Both the declared entry size and the streamed byte count must equal the signed
                // size.
                if (entry.size != signed.getLong("size") || digest(zip.getInputStream(entry), signed.getLong("size")) != signed.getString("sha256")) fail("checksum_invalid", "Payload digest mismatch")
            }
            val identity = zip.readSmall("assets/${manifest.getString("assetsPrefix")}/.hot_update_identity.json", 1024).toString(Charsets.UTF_8)
            if (JSONObject(identity).optString("patchId") != requestedId) fail("identity_mismatch", "Resource identity mismatch")
            manifest
        }
    }

    /**
     * Enforces maxBytes against both the declared size and the bytes actually read, since a
     * declared size can be unknown (-1) or differ from the data.
     */
    private fun ZipFile.readSmall(path: String, maxBytes: Int): ByteArray {
        val entry = getEntry(path) ?: fail("manifest_invalid", "Missing $path")
        if (entry.size < 0 || entry.size > maxBytes) fail("too_large", "Oversized $path")
        return getInputStream(entry).use { input ->
            val output = ByteArrayOutputStream(); val buffer = ByteArray(8192)
            while (true) { val count = input.read(buffer); if (count < 0) break; if (output.size() + count > maxBytes) fail("too_large", "Oversized $path"); output.write(buffer, 0, count) }
            output.toByteArray()
        }
    }

    /**
     * Re-verifies an installed patch from its own package.zip and extracted libapp.so; the ID
     * pattern keeps the directory name inside root.
     */
    private fun verifyStored(id: String): JSONObject {
        if (!Regex("[A-Za-z0-9_-]{1,80}").matches(id)) fail("manifest_invalid", "Invalid stored patch ID")
        val directory = File(root, id)
        val manifest = verifyPackage(File(directory, "package.zip"), id)
        verifyLibrary(manifest, File(directory, "libapp.so"))
        return manifest
    }

    private fun checkUrl(value: URL) {
        // Plain HTTP is allowed only when the config opts in and the host is a loopback name;
        // brackets are stripped so [::1] matches.
        val localhost = config.optBoolean("allowLocalhostHttp") && value.host.removeSurrounding("[", "]") in setOf("127.0.0.1", "localhost", "::1")
        if (value.protocol != "https" && !(value.protocol == "http" && localhost)) fail("insecure_url", "HTTPS is required")
        if (value.userInfo != null) fail("invalid_request", "URL credentials are not supported")
    }

    /**
     * Redirects are handled manually: each hop is rechecked by checkUrl, caller headers go only to
     * the original scheme, host and port, and the body is capped at maxBytes with or without
     * Content-Length.
     */
    private fun download(address: String, destination: File, maxBytes: Long, headers: Map<String, String>, progress: (Long) -> Unit) {
        val original = URL(address)
        var url = original
        var redirects = 0
        // At most six requests are made, so up to five redirects can lead to a 200; a sixth
        // redirect ends in Too many redirects.
        while (redirects < 6) {
            if (cancelled.get()) fail("cancelled", "Download cancelled")
            checkUrl(url)
            val current = (url.openConnection() as HttpURLConnection).also { connection = it }
            current.connectTimeout = 15_000; current.readTimeout = 30_000; current.instanceFollowRedirects = false
            if (url.protocol == original.protocol && url.host == original.host && url.port == original.port) {
                headers.forEach(current::setRequestProperty)
            }
            // Asks for an uncompressed body so the bytes counted against maxBytes are the bytes
            // written.
            current.setRequestProperty("Accept-Encoding", "identity")
            try {
                val status = current.responseCode
                // Location may be relative and is resolved against the current URL.
                if (status in listOf(301, 302, 303, 307, 308)) { url = URL(url, current.getHeaderField("Location") ?: fail("http_error", "Redirect without location")); redirects++; continue }
                if (status != 200) fail("http_error", "HTTP $status")
                val expected = current.getHeaderField("Content-Length")?.toLongOrNull() ?: -1L
                if (expected > maxBytes) fail("too_large", "Download exceeds size limit")
                current.inputStream.use { input -> destination.outputStream().use { output ->
                    val buffer = ByteArray(65_536); var total = 0L
                    while (true) {
                        if (cancelled.get()) fail("cancelled", "Download cancelled")
                        val count = input.read(buffer); if (count < 0) break
                        total += count; if (total > maxBytes) fail("too_large", "Download exceeds size limit")
                        // progress runs after each chunk and may throw, which aborts the download.
                        output.write(buffer, 0, count); progress(total)
                    }
                    // fsync before returning so verification and the later rename see data on
                    // disk.
                    output.fd.sync()
                }}
                return
            } finally { current.disconnect(); connection = null }
        }
        fail("http_error", "Too many redirects")
    }

    /**
     * Callable from any thread; disconnecting unblocks a pending read so the loop sees the flag.
     */
    fun cancel() { cancelled.set(true); connection?.disconnect() }

    /**
     * Downloads, verifies and installs a patch as pending for the next launch, emitting
     * downloading, verifying and ready events; returns phase current if the ID already runs.
     * Refused while the running patch is still in trial.
     */
    fun stage(request: Map<*, *>, emit: (Map<String, Any?>) -> Unit): Map<String, Any?> {
        requireReady()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) fail("unsupported_android", "Code and assets updates require Android 11 or newer")
        if (!release) fail("release_only", "AOT hot update requires a release build")
        // Checks before this line throw without touching busy; after it, finally always releases
        // busy and deletes the staging directory.
        if (!busy.compareAndSet(false, true)) fail("busy", "Another download is in progress")
        cancelled.set(false)
        val patchId = request["patchId"] as? String ?: ""
        // Unique staging directory; removed in finally or turned into the patch directory by
        // renameTo.
        val temporary = File(root, ".staging-${UUID.randomUUID()}")
        fun event(phase: String, received: Long, total: Long) = emit(mapOf("patchId" to patchId, "phase" to phase, "received" to received, "total" to total))
        return try {
            if (!Regex("[A-Za-z0-9_-]{1,80}").matches(patchId)) fail("invalid_request", "Invalid patch ID")
            synchronized(lock) {
                if (patchId in list("failed")) fail("patch_failed", "Patch previously failed startup")
                if (state.optBoolean("trial")) fail("startup_unconfirmed", "Confirm startup before downloading another patch")
                if (patchId == running) return mapOf("patchId" to patchId, "phase" to "current")
            }
            @Suppress("UNCHECKED_CAST")
            val headers = request["headers"] as? Map<String, String> ?: emptyMap()
            temporary.mkdirs(); val zip = File(temporary, "package.zip")
            var lastProgress = 0L; event("downloading", 0, 0)
            download(request["packageUrl"] as? String ?: fail("invalid_request", "Missing packageUrl"), zip, config.optLong("maxPackageBytes", 256L * 1024 * 1024), headers) {
                // Abort early when storage runs low during the download.
                if (root.usableSpace < 8 * 1024 * 1024) fail("no_space", "Insufficient storage")
                // Progress events are throttled to one per 100 ms, with total 0 because the final
                // size is not known.
                val now = System.currentTimeMillis(); if (now - lastProgress >= 100) { lastProgress = now; event("downloading", it, 0) }
            }
            event("verifying", zip.length(), zip.length()); val manifest = verifyPackage(zip, patchId)
            val target = File(root, patchId)
            // An existing directory with this ID is accepted only if it verifies and its package
            // matches by length and SHA-256; otherwise the ID counts as reused for different
            // content.
            if (target.exists()) {
                verifyStored(patchId)
                val stored = File(target, "package.zip")
                if (stored.length() != zip.length() || digest(stored.inputStream(), stored.length()) != digest(zip.inputStream(), zip.length())) fail("id_conflict", "Patch ID cannot be reused")
            } else {
                val library = manifest.getJSONObject("files").getJSONObject("libapp.so")
                // Requires room for the extracted library plus an 8 MiB margin before writing it.
                if (root.usableSpace < library.getLong("size") + 8 * 1024 * 1024) fail("no_space", "Insufficient storage")
                ZipFile(zip).use { archive -> archive.getInputStream(archive.getEntry("libapp.so")).use { input ->
                    File(temporary, "libapp.so").outputStream().use { output -> input.copyTo(output); output.fd.sync() }
                }}
                // The extracted library is checked against the signed digest before the directory
                // is committed.
                verifyLibrary(manifest, File(temporary, "libapp.so"))
                if (cancelled.get()) fail("cancelled", "Download cancelled")
                // Renaming within root commits the patch directory in one step; nothing is marked
                // pending until it succeeds.
                if (!temporary.renameTo(target)) fail("storage_error", "Could not commit patch files")
            }
            // Replaces any earlier pending patch, whose directory cleanup deletes unless it is
            // active or previous.
            synchronized(lock) { state.put("pending", patchId); write(); cleanup() }
            event("ready", 0, 0); Log.i("HotUpdate", "STAGED $patchId"); mapOf("patchId" to patchId, "phase" to "ready")
        } catch (failure: UpdateException) { if (cancelled.get()) fail("cancelled", "Download cancelled") else throw failure }
        catch (failure: Exception) { if (cancelled.get()) fail("cancelled", "Download cancelled") else fail("download_failed", "Download or storage operation failed") }
        finally { temporary.deleteRecursively(); connection = null; busy.set(false) }
    }

    /**
     * Deletes every directory in root except the active, previous and pending patches, including
     * leftover staging directories; state.json is a file and stays.
     */
    private fun cleanup() {
        val protected = setOf(state.optString("active"), state.optString("previous"), state.optString("pending"))
        root.listFiles()?.filter { it.isDirectory && it.name !in protected }?.forEach(File::deleteRecursively)
    }

    /**
     * Both IDs reported by the loaded code must equal the selected patch, empty for the APK,
     * before it is marked healthy and trial cleared. In debug builds it only logs and returns
     * status.
     */
    fun confirm(compiledPatchId: String, resourcePatchId: String): Map<String, Any?> = synchronized(lock) {
        requireReady()
        if (release) {
            if (compiledPatchId != running || resourcePatchId != running) fail("identity_mismatch", "Loaded Dart patch differs from selected patch; restart to roll back")
            val healthy = list("healthy"); if (running.isNotEmpty()) healthy += running
            state.put("healthy", JSONArray(healthy.toList())).put("trial", false); write()
        }
        Log.i("HotUpdate", "HEALTHY ${running.ifEmpty { "APK" }}")
        status()
    }

    /**
     * startupConfirmed is the inverse of trial, and empty IDs are reported as null.
     */
    fun status(): Map<String, Any?> = synchronized(lock) {
        requireReady()
        mapOf(
            "runningPatchId" to running.ifEmpty { null }, "pendingPatchId" to state.optString("pending").ifEmpty { null },
            "failedPatchIds" to list("failed").toList(), "baseBuild" to config.getString("baseBuild"), "abi" to abi(),
            "releaseMode" to release, "startupConfirmed" to !state.optBoolean("trial"), "lastRollback" to state.optString("lastRollback").ifEmpty { null }
        )
    }

    /**
     * Every error path throws here, so callers receive a code and a message.
     */
    private fun fail(code: String, message: String): Nothing = throw UpdateException(code, message)
    private fun requireReady() { if (!initialized) fail("not_initialized", "Call HotUpdateBootstrap.initialize in Application first") }
}
