/*
 * Downloads an update APK over HTTP on a background thread, checks that the result looks like a
 * real APK, and opens it in the system installer. download reports through State callbacks: a
 * Progress for each chunk read, then Done or Failed. install needs the File carried by Done.
 * canInstall and openInstallPermission cover the per-app permission to install packages.
 */
package com.eldaza.assist

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Cập nhật: tải thẳng APK từ URL_APK rồi mở trình cài đặt.
 */
object Updater {

    /**
     * Any download shorter than this is reported as Failed, even after a 2xx response.
     */
    private const val MIN_APK_BYTES = 200_000L
    private const val TAG = "EldaZaUpdate"
    const val URL_APK = "https://downloads.example/tool/navi.apk"

    /**
     * Values passed to download's onState callback.
     */
    sealed class State {
        data class Progress(val downloaded: Long, val total: Long) : State()
        data class Done(val file: File) : State()
        data class Failed(val reason: String) : State()
    }

    /** Android chặn cài APK ngoài Play Store trừ khi CHÍNH ứng dụng đó được phép. */
    fun canInstall(ctx: Activity): Boolean = ctx.packageManager.canRequestPackageInstalls()

    /**
     * Failure is only logged, so the caller should check canInstall again afterwards.
     */
    fun openInstallPermission(ctx: Activity) {
        try {
            ctx.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                    .setData(Uri.parse("package:${ctx.packageName}"))
            )
        } catch (e: Exception) {
            Log.e(TAG, "khong mo duoc man hinh cap quyen cai dat", e)
        }
    }

    /** Tải trên thread nền; onState được gọi từ chính thread đó. */
    fun download(ctx: Activity, onState: (State) -> Unit) {
        Thread {
            val dir = File(ctx.getExternalFilesDir(null), "update").apply { mkdirs() }
            val out = File(dir, "navi.apk")
            // Deletes any earlier download so the size and header checks only see bytes from this
            // run.
            out.delete()

            var conn: HttpURLConnection? = null
            try {
                conn = (URL(URL_APK).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 20_000
                    readTimeout = 60_000
                    instanceFollowRedirects = true
                    setRequestProperty("User-Agent", "AT-Navi/0.2")
                }
                conn.connect()
                // Only 2xx passes. HttpURLConnection does not follow redirects between http and
                // https, so such a 3xx ends here as Failed.
                if (conn.responseCode !in 200..299) {
                    onState(State.Failed("Máy chủ trả về lỗi ${conn.responseCode}"))
                    return@Thread
                }

                // This is -1 when the server sends no length, so Progress.total can be -1.
                val total = conn.contentLengthLong
                var got = 0L
                conn.inputStream.use { input ->
                    out.outputStream().use { output ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            output.write(buf, 0, n)
                            got += n
                            // There is one callback per read. With a 64 KiB buffer, a 10 MB file
                            // gives at least 153 Progress calls.
                            onState(State.Progress(got, total))
                        }
                    }
                }

                // File quá nhỏ thì không phải bản cập nhật thật.
                if (out.length() < MIN_APK_BYTES) {
                    onState(State.Failed(
                        "Tệp tải về chỉ ${out.length()} byte — bản cập nhật có thể chưa được tải lên máy chủ."
                    ))
                    return@Thread
                }
                // APK là file zip: bắt đầu bằng PK. Trang báo lỗi HTML thì không.
                if (!looksLikeApk(out)) {
                    onState(State.Failed("Tệp tải về không phải APK hợp lệ."))
                    return@Thread
                }

                Log.d(TAG, "tai xong ${out.length()} byte")
                onState(State.Done(out))
            } catch (e: Exception) {
                Log.e(TAG, "loi tai", e)
                onState(State.Failed(e.message ?: e.toString()))
            } finally {
                // Runs on every path, including the early returns.
                conn?.disconnect()
            }
        }.start()
    }

    private fun looksLikeApk(f: File): Boolean = try {
        // Checks only the first two bytes, 'P' and 'K'. An empty file reads -1 and any read error
        // yields false.
        f.inputStream().use { it.read() == 0x50 && it.read() == 0x4B }
    } catch (_: Exception) { false }

    /** Mở trình cài đặt cho APK đã tải, qua FileProvider. */
    fun install(ctx: Activity, apk: File) {
        try {
            // The authority must match a declared FileProvider whose paths cover the update
            // folder. Otherwise getUriForFile throws and the failure is only logged.
            val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", apk)
            ctx.startActivity(Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // Without this grant the installer cannot read the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
        } catch (e: Exception) {
            Log.e(TAG, "khong mo duoc trinh cai dat", e)
        }
    }
}
