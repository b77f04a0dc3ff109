/*
 * Checks the first start of the app, with no account signed in: the login screen shows and
 * notification permission is asked for. Right credentials lead to phone setup, a wrong password
 * shows the cloud's error text, and a cloud setting that is no address still requires sign-in.
 */
package com.lormedor.ocremote

import android.Manifest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun signInLeadsPastTheLoginScreen() {
        val phone = Phone().start()
        assertTrue(phone.waitFor("Sign in to your account"))
        // the first start asks for notifications
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(phone.activity).lastRequestedPermission?.requestedPermissions?.toList())
        phone.type("Email", Phone.CLOUD_EMAIL)
        phone.type("Password", Phone.CLOUD_PASSWORD)
        phone.click("Sign in")
        assertTrue(phone.waitFor("Set up this phone"))
        assertTrue(phone.app.cloud.signedIn)
    }

    @Test
    fun aCloudSettingThatIsNoAddressKeepsTheSignIn() {
        // The cloud setting is a process-wide system property, so its earlier value is put back in
        // finally, even when the assertion fails.
        val url = System.getProperty("ocremote.cloud.url")
        System.setProperty("ocremote.cloud.url", "off")
        try {
            assertTrue(Phone().app.cloud.needsLogin)
        } finally {
            System.setProperty("ocremote.cloud.url", url)
        }
    }

    @Test
    fun wrongPasswordShowsTheCloudsError() {
        val phone = Phone().start()
        phone.type("Email", Phone.CLOUD_EMAIL)
        phone.type("Password", "wrong")
        phone.click("Sign in")
        phone.idle(1500)
        // texts() wraps field values in brackets and the label reads exactly "Password", so only a
        // separate message mentioning the password matches.
        assertTrue(phone.texts().toString(), phone.texts().any { it.contains("password", ignoreCase = true) && !it.startsWith("[") && it != "Password" })
    }
}
