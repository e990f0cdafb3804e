package org.alvevex.kdeconnect.Helpers

import `j$`.util.concurrent.`Flow$Publisher`
import `j$`.util.concurrent.`Flow$Publisher$Wrapper`
import androidx.test.core.app.ApplicationProvider
import com.garravio.zorin_connect.R
import java.util.Locale
import java.util.concurrent.Flow
import org.alvevex.kdeconnect.Backends.BleBackend.BleLog
import org.alvevex.kdeconnect.Plugins.HotspotPlugin.HotspotController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test
    fun crashReportIsWrittenByTheHandlerTheAppInstalls() {
        CrashReporter.clear(app)
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        val report = CrashReporter.lastReport(app)!!
        assertTrue(report.contains("IllegalStateException: boom") && report.contains("thread: "))
        CrashReporter.clear(app)
        assertNull(CrashReporter.lastReport(app))
    }

    @Test
    fun formatBytesPicksUnit() {
        Locale.setDefault(Locale.US)
        assertEquals("900 MB", MyDeviceInfo.formatBytes(900L * 1024 * 1024))
        assertEquals("1 GB", MyDeviceInfo.formatBytes((1.4 * 1024 * 1024 * 1024).toLong()))
    }

    @Test
    fun bleLogKeepsTheNewestEntries() {
        BleLog.clear()
        repeat(401) { BleLog.add("event $it") }
        val lines = BleLog.dump().lines()
        assertEquals(400, lines.size)
        assertTrue(lines.first().endsWith("event 1") && lines.last().endsWith("event 400"))
        BleLog.clear()
        assertTrue(BleLog.isEmpty())
    }

    @Test
    fun wrappedPublisherDeliversToAPlatformSubscriber() {
        assertNull(`Flow$Publisher$Wrapper`.convert(null))
        val publisher = `Flow$Publisher` { it.onNext("item"); it.onComplete() }
        val got = mutableListOf<Any?>()
        val wrapper = `Flow$Publisher$Wrapper`.convert(publisher)
        wrapper.subscribe(object : Flow.Subscriber<Any?> {
            override fun onSubscribe(subscription: Flow.Subscription) {}
            override fun onNext(item: Any?) { got += item }
            override fun onError(throwable: Throwable) {}
            override fun onComplete() { got += "done" }
        })
        assertEquals(listOf("item", "done"), got)
        assertTrue(wrapper == `Flow$Publisher$Wrapper`.convert(publisher) && wrapper.equals(publisher))
    }

    @Test
    fun grantsWithoutShizukuSayWhy() {
        val controller = HotspotController(app)
        val unavailable = app.getString(R.string.hotspot_shizuku_unavailable)
        assertEquals(unavailable, controller.grantSelfPermission("android.permission.POST_NOTIFICATIONS"))
        assertEquals(unavailable, controller.grantSensitiveNotifications())
    }
}
