package com.lormedor.ocremote

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.lormedor.ocremote.design.ScheduleTools
import com.lormedor.ocremote.local.LocalServerService
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A scheduled task that is due runs its prompt on the engine on this phone and posts its result.
 * The engine runs under proot, which this machine can't: the opencode host stands in for it
 * (ocremote.local.url and its password), and the service is marked Running as its health check would.
 */
@RunWith(RobolectricTestRunner::class)
class ScheduleTest {
    @Test
    fun dueTaskRunsItsPromptAndPostsTheResult() {
        val app = App.instance
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        System.setProperty("ocremote.local.url", Phone.OC_URL)
        app.getSharedPreferences("oc_secure_fallback", Context.MODE_PRIVATE).edit().putString("local_pw", Phone.OC_PASSWORD).commit()
        assertEquals(Phone.OC_PASSWORD, app.store.localPassword())
        File(app.local.rootfs, ".ocr-installed").apply { parentFile!!.mkdirs(); createNewFile() }
        @Suppress("UNCHECKED_CAST")
        (LocalServerService::class.java.getDeclaredField("_state").apply { isAccessible = true }.get(null)
            as MutableStateFlow<LocalServerService.State>).value = LocalServerService.State.Running
        File(app.filesDir, "schedule.json").writeText("""[{"id":"t1","name":"Morning note","prompt":"Say hello",
            "directory":"${Phone.OC_DIR}","model":"standin/echo","next":1,"every":0}]""")

        ScheduleTools.load(); ScheduleTools.due()
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val phone = Phone()
        val end = System.currentTimeMillis() + 90_000
        var n: Notification? = null
        while (n == null && System.currentTimeMillis() < end) {
            phone.idle(200)
            n = shadowOf(nm).allNotifications.firstOrNull { it.extras.getString(Notification.EXTRA_TITLE) == "⏰ Morning note" }
        }
        val body = n?.extras?.getCharSequence(Notification.EXTRA_TEXT).toString()
        assertTrue(body, body.contains("Say hello"))
        val saved = File(app.filesDir, "schedule.json").readText()
        assertTrue(saved, saved.contains("\"state\":\"done\"") && saved.contains("\"next\":0"))
        assertTrue(ScheduleTools.running.isEmpty())
    }
}
