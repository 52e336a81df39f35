package com.zenrano.bibinet.chauffeur

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * In-app crash reporter. Captures uncaught Java/Kotlin exceptions,
 * persists the report to app storage, and attempts a direct POST to
 * the crash endpoint. Paired file-first so a crash that kills the
 * process before the HTTP call lands is still delivered on the next
 * app launch.
 */
object CrashReporter {
    private const val TAG = "CrashReporter"

    /**
     * Endpoint that accepts the JSON crash payload, unless the system property crash.endpoint
     * names another.
     */
    private const val ENDPOINT = "http://203.0.113.10:5001/api/crash-reports"

    private const val PENDING_FILE = "pending_crash_report.json"

    fun install(context: Context, appName: String) {
        val app = context.applicationContext
        // Deliver anything still on disk from a previous crash
        // opportunistically on every launch.
        Thread {
            try {
                val file = File(app.filesDir, PENDING_FILE)
                if (file.exists()) {
                    val body = file.readText()
                    // The file is deleted only on a 2xx reply; any failure keeps it for a later
                    // launch.
                    if (send(body)) {
                        synchronized(this) { if (file.readText() == body) file.delete() }
                    }
                }
            } catch (t: Throwable) {
                Log.w(TAG, "Pending report not sent: $t")
            }
        }.start()

        // Captured before replacing it so the chain reaches the previous handler; null when none
        // was set.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                val trace = StringWriter().also {
                    throwable.printStackTrace(PrintWriter(it))
                }.toString()
                val json = JSONObject()
                    .put("app", appName)
                    .put("version", versionOf(app))
                    .put("kind", "native")
                    .put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
                    .put("android", "${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
                    .put("message", "[${thread.name}] $throwable")
                    .put("stack", trace)
                    .toString()
                // Write first, send second. If the process dies mid-POST
                // the report still survives for next launch.
                synchronized(this) { File(app.filesDir, PENDING_FILE).writeText(json) }
                // The POST runs on its own thread so join can bound the wait. A crash on the main
                // thread would also forbid network I/O there.
                val sender = Thread {
                    if (send(json)) {
                        File(app.filesDir, PENDING_FILE).delete()
                    }
                }
                sender.start()
                // join waits at most 3000 ms, but send allows 2500 ms to connect plus 2500 ms to
                // read. A slow POST can outlive the wait, and the file on disk then covers the
                // next launch.
                sender.join(3000) // bounded — don't hang the crash handler
            } catch (t: Throwable) {
                Log.e(TAG, "Crash capture failed: $t")
            }
            // Reached even when capture fails, so the previous handler still sees every crash.
            defaultHandler?.uncaughtException(thread, throwable)
        }
    }

    /**
     * Falls back to "?" when package info cannot be read; a null versionName becomes "null".
     */
    private fun versionOf(app: Context): String = try {
        val pi = app.packageManager.getPackageInfo(app.packageName, 0)
        "${pi.versionName}"
    } catch (_: Throwable) {
        "?"
    }

    private fun send(json: String): Boolean {
        var conn: HttpURLConnection? = null
        return try {
            val url = URL(System.getProperty("crash.endpoint", ENDPOINT))
            conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 2500
                readTimeout = 2500
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
            conn.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // Redirects and error codes count as not delivered.
            code in 200..299
        } catch (t: Throwable) {
            Log.w(TAG, "Send failed: $t")
            false
        } finally {
            conn?.disconnect()
        }
    }
}
