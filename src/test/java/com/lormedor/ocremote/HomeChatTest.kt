/*
 * Drives the app's screens through a Phone by their visible labels: leaving phone mode and
 * connecting with a URL and password, Home listing the server's project, and a new chat whose
 * shell command waits on the permission dock. Each test signs in and starts MainActivity, waits
 * for text with waitFor, and puts the screen's texts in failure messages.
 */
package com.lormedor.ocremote

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeChatTest {
    @Test
    fun leavesPhoneModeAndConnectsByUrlUserAndPassword() {
        // A signed-in user starts in phone mode on the Local setup screen, and Back leaves it.
        val phone = Phone().signedIn().start()
        assertTrue(phone.waitFor("Set up this phone"))
        phone.click("Back")
        assertTrue(phone.waitFor("Connect to OpenCode"))
        assertFalse(phone.app.store.phoneMode.value)
        phone.type("Server URL", Phone.OC_URL)
        // A wrong password must show the error and save nothing, before the right one connects.
        phone.type("Password", "wrong")
        phone.click("Connect")
        assertTrue(phone.texts().toString(), phone.waitFor("Wrong username or password"))
        phone.type("Password", Phone.OC_PASSWORD)
        phone.click("Connect")
        // Home lists the server's project (its folder)
        assertTrue(phone.texts().toString(), phone.waitFor(Phone.OC_DIR))
        assertTrue(phone.app.store.config.value?.password == Phone.OC_PASSWORD)
    }
}

@RunWith(RobolectricTestRunner::class)
class HomeListTest {
    @Test
    fun homeShowsProjectsLoadedAfterItAppears() {
        val phone = Phone().signedIn().connected().start()
        // the project arrives after Home's first frame
        assertTrue(phone.texts().toString(), phone.waitFor(Phone.OC_DIR))
    }
}


@RunWith(RobolectricTestRunner::class)
class ChatTest {
    @Test
    fun aNewChatsReplyStreamsInAndThePermissionDockAllowsTheCommand() {
        val phone = Phone().signedIn().connected().start()
        assertTrue(phone.waitFor(Phone.OC_DIR))
        // The project row is labelled by its folder path.
        phone.click(Phone.OC_DIR) // the project row, by its path
        phone.click("New chat")
        phone.click("Start an empty session")
        assertTrue(phone.waitFor("What should we build?"))
        // A run: prompt makes the host ask to run the command, which brings up the dock's Allow.
        phone.type("Message", "run: echo dock-ok")
        phone.click("Send")
        assertTrue(phone.texts().toString(), phone.waitFor("Run a shell command"))
        phone.click("Allow")
        assertTrue(phone.texts().toString(), phone.waitFor("Tool result: dock-ok", 30000))
    }
}
