/*
 * Checks that an uncaught exception is posted as JSON to a local HTTP server named by the
 * crash.endpoint system property, that the earlier default handler still gets the throwable, and
 * that a report that can't be delivered stays in pending_crash_report.json in the app's files
 * directory. Each test calls serve first, then launch, which installs a recording default handler
 * before MainActivity is built, so the activity finds that recorder already in place. After each
 * test, restore puts the handler and property back and stops the server.
 */
package com.zenrano.bibinet.chauffeur

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CrashReporterTest {
    /**
     * Taken when the test instance is built, before any test replaces the handler, so restore can
     * put back the runner's own.
     */
    private val saved = Thread.getDefaultUncaughtExceptionHandler()
    /**
     * Thread-safe lists, because the server and the dying crash threads add to them off the test
     * thread.
     */
    private val received = CopyOnWriteArrayList<String>()
    private val handedOn = CopyOnWriteArrayList<Throwable>()
    private var server: HttpServer? = null

    @After
    fun restore() {
        Thread.setDefaultUncaughtExceptionHandler(saved)
        System.clearProperty("crash.endpoint")
        server?.stop(0)
    }

    /**
     * Port 0 lets the OS pick a free port, so the property is set only after start. The during
     * callback runs after the body is read and before the reply, so a test can act while a send is
     * still open.
     */
    private fun serve(status: Int, during: () -> Unit = {}) {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/api/crash-reports") {
                received += it.requestBody.readBytes().decodeToString()
                during()
                it.sendResponseHeaders(status, -1)
                it.close()
            }
            start()
            System.setProperty("crash.endpoint", "http://127.0.0.1:${address.port}/api/crash-reports")
        }
    }

    private fun launch(): File {
        Thread.setDefaultUncaughtExceptionHandler { _, t -> handedOn += t }
        return File(Robolectric.buildActivity(MainActivity::class.java).setup().get().filesDir, "pending_crash_report.json")
    }

    /**
     * join also waits for the dying thread's uncaught-exception handler, so anything it does on
     * that thread has finished before the asserts run.
     */
    private fun crash(name: String) = Thread({ throw IllegalStateException("boom") }, name).run { start(); join() }

    @Test
    fun crashIsReportedAndHandedOn() {
        serve(201)
        val pending = launch()
        crash("worker")
        val report = JSONObject(received.last())
        assertEquals("chauffeur", report.getString("app"))
        assertEquals("1.0", report.getString("version"))
        assertEquals("native", report.getString("kind"))
        // The expected message is the thread name in brackets, then the exception's toString.
        assertEquals("[worker] java.lang.IllegalStateException: boom", report.getString("message"))
        assertTrue(report.getString("stack").contains("CrashReporterTest"))
        assertTrue(report.getString("android").contains("SDK 35"))
        assertTrue(report.has("device"))
        assertFalse(pending.exists())
        assertEquals("boom", handedOn.single().message)
    }

    @Test
    fun pendingReportIsSentAtLaunch() {
        serve(200)
        // Written before launch so the activity finds it at startup.
        File(RuntimeEnvironment.getApplication().filesDir, "pending_crash_report.json").writeText("{\"app\":\"earlier\"}")
        val pending = launch()
        val deadline = System.currentTimeMillis() + 5000
        // Polls for up to 5 seconds, since the pending send finishes off the test thread.
        while (pending.exists() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(listOf("{\"app\":\"earlier\"}"), received)
        assertFalse(pending.exists())
    }

    @Test
    fun crashDuringPendingSendKeepsTheNewReport() {
        serve(200) {
            // Nothing listens on port 1, so the crash raised while the old report is still being
            // received can't be delivered.
            System.setProperty("crash.endpoint", "http://127.0.0.1:1/")
            crash("late")
        }
        File(RuntimeEnvironment.getApplication().filesDir, "pending_crash_report.json").writeText("{}")
        val pending = launch()
        // Waits up to 250 × 20 ms = 5 s for the late crash to reach the recorder.
        repeat(250) { if (handedOn.isEmpty()) Thread.sleep(20) }
        // Joins every thread still inside CrashReporter so the pending file is fully written
        // before it is read.
        Thread.getAllStackTraces().filter { (_, s) -> s.any { "CrashReporter." in "$it" } }.keys.forEach { it.join() }
        assertTrue(pending.readText().contains("[late]"))
    }

    @Test
    fun failedDeliveryKeepsTheReport() {
        serve(500)
        val pending = launch()
        crash("worker")
        assertTrue(received.isNotEmpty())
        assertTrue(pending.exists())
        pending.delete()
        // With the server gone, the next delivery fails to connect instead of getting a 500.
        server!!.stop(0)
        crash("other")
        assertTrue(pending.readText().contains("[other]"))
    }
}
