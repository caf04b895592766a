/*
 * Checks the repository's latest GitHub release, compares its version with the installed one,
 * downloads the release APK into the cache and hands it to the system installer. Release carries
 * what latest() parsed into download(): the version names the cached file, and apkBytes, when
 * positive, lets a finished file be reused and a truncated one be detected. The network calls
 * block and use no locking. The only shared state is the updates folder under cacheDir, which
 * download() clears of every file except its target. install() resolves the file through a
 * FileProvider whose authority is the package name plus ".updates".
 */
package io.github.vallevio.aanext

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object Updates {
    private const val REPO = "example-owner/aa-next"
    private const val USER_AGENT = "AA Next"

    /**
     * apkUrl is null when the release has no .apk asset or its download URL is blank. apkBytes is
     * -1 when unknown, and download() treats any value of 0 or less as unknown.
     */
    class Release(val version: String, val notes: String, val apkUrl: String?, val apkBytes: Long)

    /**
     * Falls back to "0" if the package lookup throws or versionName is null, so isNewer() then
     * reports any release with a nonzero number as newer.
     */
    fun installedVersion(context: Context): String =
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }
            .getOrNull() ?: "0"

    /** The newest published release. Blocking, run it off the main thread. */
    fun latest(): Release {
        val connection = URL("${System.getProperty("aanext.release_server", "https://api.github.com")}/repos/$REPO/releases/latest")
            .openConnection() as HttpURLConnection
        connection.connectTimeout = 10_000
        connection.readTimeout = 15_000
        connection.setRequestProperty("Accept", "application/vnd.github+json")
        connection.setRequestProperty("User-Agent", USER_AGENT)
        // Reading responseCode sends the request. The "0.0" returned for a 404 is never ranked
        // above any installed version by isNewer().
        if (connection.responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
            // No release published yet: treat as "no update", not an error.
            return Release(version = "0.0", notes = "", apkUrl = null, apkBytes = -1)
        }
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            throw IOException("GitHub answered ${connection.responseCode}")
        }
        // The whole body is read into memory before parsing. Malformed JSON throws org.json's
        // JSONException, not IOException.
        val json = JSONObject(connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) })

        val assets = json.optJSONArray("assets")
        // Takes the first asset whose name ends in .apk, ignoring case. With no assets array the
        // range is empty, so the !! is never reached.
        val apk = (0 until (assets?.length() ?: 0))
            .mapNotNull { assets!!.optJSONObject(it) }
            .firstOrNull { it.optString("name").endsWith(".apk", ignoreCase = true) }

        // A tag_name of "v1.4.2" becomes "1.4.2". A missing tag gives "", which numbers() turns
        // into an empty list and isNewer() treats as all zeros.
        return Release(
            version = json.optString("tag_name").removePrefix("v"),
            notes = json.optString("body"),
            apkUrl = apk?.optString("browser_download_url")?.takeIf { it.isNotBlank() },
            apkBytes = apk?.optLong("size") ?: -1,
        )
    }

    /** Compares the numeric parts of both versions in order; missing parts count as 0. */
    fun isNewer(remote: String, installed: String): Boolean {
        val r = numbers(remote)
        val i = numbers(installed)
        // Remote "1.10" against installed "1.9" gives [1,10] and [1,9]; index 1 differs and 10 >
        // 9, so the result is true. "1.2" against "1.2.0" pads to equal lists and returns false.
        for (index in 0 until maxOf(r.size, i.size)) {
            val a = r.getOrElse(index) { 0 }
            val b = i.getOrElse(index) { 0 }
            if (a != b) return a > b
        }
        return false
    }

    /**
     * Any digit run counts, so "1.2-beta3" gives [1,2,3]. A run too large for Int becomes 0.
     */
    private fun numbers(version: String) = Regex("\\d+").findAll(version).map { it.value.toIntOrNull() ?: 0 }.toList()

    /**
     * mkdirs() runs on every call and its result is ignored, so a failure only shows up later as a
     * write error.
     */
    private fun folder(context: Context) = File(context.cacheDir, "updates").apply { mkdirs() }

    /**
     * Stream the APK to the cache and return the file. Any other file in the
     * update folder is removed first.
     */
    fun download(context: Context, release: Release, onProgress: (done: Long, total: Long) -> Unit): File {
        val url = release.apkUrl ?: throw IOException("This release has no APK")
        val target = File(folder(context), "aa-next-${release.version}.apk")
        // A finished download of the same size is already on disk.
        if (target.exists() && release.apkBytes > 0 && target.length() == release.apkBytes) {
            onProgress(target.length(), target.length())
            return target
        }
        // Removes older versions' APKs and any leftover .part file, but never the target itself.
        folder(context).listFiles()?.forEach { if (it != target) it.delete() }

        // Stream to a .part file and only rename once complete, so the installer
        // never sees a truncated APK and a cached copy is always a good one.
        val partial = File(target.path + ".part")
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = true
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        connection.setRequestProperty("User-Agent", USER_AGENT)
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            throw IOException("The download failed (${connection.responseCode})")
        }

        // The release's size takes precedence over Content-Length. If both are unknown, total is
        // -1, onProgress receives -1, and the length check below is skipped.
        val total = if (release.apkBytes > 0) release.apkBytes else connection.contentLengthLong
        connection.inputStream.use { input ->
            FileOutputStream(partial).use { output ->
                val buffer = ByteArray(64 * 1024)
                var done = 0L
                var read: Int
                // read() returns -1 at end of stream. onProgress runs on the calling thread for
                // every chunk of up to 64 KiB.
                while (input.read(buffer).also { read = it } >= 0) {
                    output.write(buffer, 0, read)
                    done += read
                    onProgress(done, total)
                }
            }
        }
        // A truncated body (dropped connection) is not a usable APK.
        if (total > 0 && partial.length() != total) {
            partial.delete()
            throw IOException("The download was cut short, try again")
        }
        if (!partial.renameTo(target)) throw IOException("Couldn't keep the download")
        return target
    }

    /**
     * Reflects the per-app "install unknown apps" setting, which askInstallPermission() opens.
     */
    fun canInstall(context: Context) = context.packageManager.canRequestPackageInstalls()

    fun askInstallPermission(context: Context) {
        // runCatching swallows any failure to start the Settings screen, so the call then does
        // nothing.
        runCatching {
            context.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${context.packageName}")),
            )
        }
    }

    /** Hand the downloaded APK to the system installer. */
    fun install(context: Context, file: File) {
        // getUriForFile throws IllegalArgumentException if the file lies outside the paths
        // configured for that provider authority.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", file)
        // The read grant lets the installer open the content URI without any access of its own to
        // this app's cache.
        context.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
    }
}
