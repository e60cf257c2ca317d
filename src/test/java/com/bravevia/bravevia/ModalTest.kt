/*
 * Checks the modal screen. It loads the url from its intent, keeps one fragment across recreation
 * and finishes without a url. It shows the back arrow on the first page only when the intent asks
 * for it. After sign-in it stores the token and returns to a main screen that refreshes the user
 * again.
 */
package com.bravevia.bravevia

import android.support.v7.app.ActionBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ModalTest : AppTest() {
    /**
     * The back arrow is the DISPLAY_HOME_AS_UP bit in the action bar's options.
     */
    private fun backShown(modal: TurbolinksModalActivity) =
            modal.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0

    @Test
    fun loadsItsUrlOrCloses() {
        val controller = modal("https://www.webapp.example/card/1")
        val modal = controller.get()
        assertEquals("https://www.webapp.example/card/1", web(modal.turbolinksFragment!!).lastLoadedUrl)
        assertFalse(modal.isFinishing)

        // Rotated, it keeps the one restored page.
        val rotated = controller.recreate().get()
        idle()
        // Exactly one fragment after recreation shows the restored one was reused rather than a
        // second added.
        assertEquals(listOf(rotated.turbolinksFragment), rotated.supportFragmentManager.fragments)
        assertEquals("https://www.webapp.example/card/1", web(rotated.turbolinksFragment!!).lastLoadedUrl)

        assertTrue(modal(null).get().isFinishing)
    }

    @Test
    fun backArrowShowsPastTheFirstPage() {
        assertTrue(backShown(modal("https://www.webapp.example/a").get()))

        // backInitially false puts showBackButtonInitially false in the intent, the way sign-in is
        // opened.
        val signIn = modal("https://www.webapp.example/users/sign_in", backInitially = false).get()
        assertFalse(backShown(signIn))
        // A second page makes the history longer than one entry, which turns the arrow on.
        signIn.turbolinksFragment!!.visitUrl("https://www.webapp.example/users/password/new")
        assertTrue(backShown(signIn))
    }

    @Test
    fun signInStoresTheTokenAndReturnsToTheMainScreen() {
        startMain()
        // Stopped as if behind the modal, so that coming back runs onStart again.
        mainController.pause().stop()
        val signIn = modal("https://www.webapp.example/users/sign_in", backInitially = false).get()
        val page = signIn.turbolinksFragment!!

        post(page, """{"name":"set-app-token","app_token":"abc"}""")
        assertTrue(CurrentUser.getLoggedIn())
        assertEquals("abc", CurrentUser.preferences.getString(CurrentUser.appTokenKey, null))

        post(page, """{"name":"user-session-created"}""")
        assertEquals(MainFragmentActivity::class.java.name, nextStarted()!!.component!!.className)
        assertTrue(signIn.isFinishing)

        // The main screen comes back and, being told to, refreshes the signed-in user.
        serviceWebView().loadUrl("about:blank")
        mainController.restart().start().resume()
        // The flag was cleared on the first start, so this load shows it was set back to true
        // before onStart ran.
        assertEquals("https://www.webapp.example/users/sessions/1/magic_auth", shadowOf(serviceWebView()).lastLoadedUrl)
    }
}
