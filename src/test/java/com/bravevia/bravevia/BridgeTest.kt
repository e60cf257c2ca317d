/*
 * Drives the bridge by posting messages to a fragment's OjiAndroid interface. It checks what each
 * message does: signing out, returning from modals to a reloaded main screen, opening modals or
 * outside links, sharing, reloading tabs and switching to the discover tab. Posts run
 * synchronously on the test thread, so most effects are checked straight after.
 */
package com.bravevia.bravevia

import android.content.Intent
import io.intercom.android.sdk.Intercom
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class BridgeTest : AppTest() {
    @Test
    fun logoutForgetsTheUserAndAsksForSignIn() {
        val tab = startMain().fragments[0]
        // A stored token, user data and a finished login give the sign-out message something to
        // clear.
        CurrentUser.storeAppToken("abc")
        CurrentUser.currentUserData = CurrentUserData(7, 3)
        CurrentUser.finishedLogin()

        post(tab, """{"name":"user-session-destroyed"}""")
        assertFalse(CurrentUser.getLoggedIn())
        assertNull(CurrentUser.preferences.getString(CurrentUser.appTokenKey, null))
        assertFalse(Intercom.client().isRegistered)
        assertNull(CurrentUser.currentUserData)
        // The started screen gets the sign-in url, which is the site root joined with
        // Globals.signinPath.
        assertEquals("https://www.webapp.example/users/sign_in", nextStarted()!!.getStringExtra("url"))
    }

    @Test
    fun finishedModalsReturnToTheMainScreenAndReloadIt() {
        val main = startMain()
        // Each of these four names ends a modal the same way, so the loop repeats the whole check
        // for each with a fresh modal.
        for (event in listOf("close-modal", "password-reset-completed", "edit-team-completed", "edit-user-completed")) {
            val modal = modal("https://www.webapp.example/settings").get()
            // Only the active tab is blanked, so its lastLoadedUrl shows whether it was reloaded.
            blank(listOf(main.activeFragment!!))

            post(modal.turbolinksFragment!!, """{"name":"$event"}""")
            assertEquals(MainFragmentActivity::class.java.name, nextStarted()!!.component!!.className)
            assertTrue(modal.isFinishing)
            assertEquals(tabUrls[0], web(main.activeFragment!!).lastLoadedUrl)
        }
    }

    @Test
    fun openModalAndShareCard() {
        val tab = startMain().fragments[0]
        post(tab, """{"name":"open-modal","url":"https://www.webapp.example/card/1"}""")
        val modal = nextStarted()!!
        assertEquals(TurbolinksModalActivity::class.java.name, modal.component!!.className)
        assertEquals("https://www.webapp.example/card/1", modal.getStringExtra("url"))

        // A url on another host leaves the app as a VIEW intent instead of opening a modal.
        post(tab, """{"name":"open-modal","url":"https://other.example/card/1"}""")
        val outside = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, outside.action)
        assertEquals("https://other.example/card/1", outside.dataString)

        post(tab, """{"name":"share-card","card_url":"https://www.webapp.example/c/9"}""")
        val chooser = nextStarted()!!
        // Sharing goes through the system chooser. The share intent is its EXTRA_INTENT and
        // carries the card url as text.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("https://www.webapp.example/c/9", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun signupCompletedReloadsEveryTab() {
        val main = startMain()
        blank(main.fragments)
        // Posted from the second tab, yet both tabs reload.
        post(main.fragments[1], """{"name":"signup-completed"}""")
        assertEquals(tabUrls, loaded(main.fragments))
    }

    @Test
    fun plainStringsAreEventNames() {
        val main = startMain()
        post(main.fragments[0], "\"display-discover-tab\"")
        idle()
        assertSame(main.fragments[1], main.activeFragment)
        // A modal has no tabs to switch.
        post(modal("https://www.webapp.example/a").get().turbolinksFragment!!, "\"display-discover-tab\"")

        // JSON without a name is taken as a plain string too, and names no event.
        post(main.fragments[0], """{"url":"https://www.webapp.example/card/1"}""")
        // A null here also shows that the modal's display-discover-tab message started nothing.
        assertNull(nextStarted())
    }
}
