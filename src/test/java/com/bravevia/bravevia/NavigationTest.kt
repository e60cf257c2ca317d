/*
 * Checks how fragments route urls and react to failures. App urls load in place and join the
 * history once, while other schemes, subdomains and hosts open outside. Proposed visits load in
 * place or open a modal, and back returns to the previous page. Error statuses open sign-in, stay
 * silent, or show a toast and retry. Failures are fed straight to the WebView client the session
 * installed.
 */
package com.bravevia.bravevia

import android.content.Intent
import android.support.v7.app.ActionBar
import android.webkit.WebResourceError
import android.webkit.WebResourceResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** Opens a modal when the page proposes an "advance" visit. */
class ModalOpeningFragment : TurbolinksFragment() {
    /**
     * Returning true for any location reaches the modal branch of proposed visits.
     */
    override fun shouldOpenLocationInNewActivity(location: String?) = true
}

class NavigationTest : AppTest() {
    private val home = "https://www.webapp.example/"

    private fun homeTab() = startMain().fragments[0]

    /**
     * A main-frame HTTP error with the given status, which the session's client hands on to the
     * fragment as requestFailedWithStatusCode.
     */
    private fun fail(fragment: TurbolinksFragment, status: Int) = client(fragment).onReceivedHttpError(fragment.turbolinksSession!!.webView,
            request(home), WebResourceResponse("text/html", "utf-8", status, "Failed", mapOf(), null))

    private fun client(fragment: TurbolinksFragment) = web(fragment).webViewClient

    private fun assertSignInOpened() {
        val intent = nextStarted()!!
        assertEquals(TurbolinksModalActivity::class.java.name, intent.component!!.className)
        assertEquals("https://www.webapp.example/users/sign_in", intent.getStringExtra("url"))
        // Sign-in opens with no back arrow. The default of true makes a missing extra fail.
        assertFalse(intent.getBooleanExtra("showBackButtonInitially", true))
    }

    @Test
    fun appUrlsAreVisitedOnceOthersOpenOutside() {
        val tab = homeTab()
        tab.visitUrl("https://www.webapp.example/cards")
        // Visiting the same url again adds no second history entry.
        tab.visitUrl("https://www.webapp.example/cards")
        assertEquals("https://www.webapp.example/cards", web(tab).lastLoadedUrl)
        assertEquals(listOf(home, "https://www.webapp.example/cards"), tab.urlHistory)

        // /logout loads but never joins the history, as the check after the loop shows.
        tab.visitUrl("https://www.webapp.example/logout")
        assertEquals("https://www.webapp.example/logout", web(tab).lastLoadedUrl)

        // http on the app's host, another subdomain and another host each count as outside.
        for (outside in listOf("http://www.webapp.example/a", "https://shop.webapp.example/", "https://other.example/")) {
            tab.visitUrl(outside)
            val intent = nextStarted()!!
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(outside, intent.dataString)
        }
        assertEquals(listOf(home, "https://www.webapp.example/cards"), tab.urlHistory)
    }

    @Test
    fun proposedVisitsOpenAModalOrLoadInPlace() {
        val tab = homeTab()
        // True means the WebView does not load it itself. The session proposes it as an advance
        // visit, and the tab loads it in place instead of opening a modal.
        assertTrue(client(tab).shouldOverrideUrlLoading(tab.turbolinksSession!!.webView, request("https://www.webapp.example/next")))
        assertEquals("https://www.webapp.example/next", web(tab).lastLoadedUrl)
        assertNull(nextStarted())

        val main = MainFragmentActivity.sharedInstance!!
        val opener = ModalOpeningFragment()
        // Attached without a container, so it has an activity to start the modal from.
        main.supportFragmentManager.beginTransaction().add(opener, null).commitNow()
        opener.visitProposedToLocationWithAction("https://www.webapp.example/card/1", "advance")
        val intent = nextStarted()!!
        assertEquals(TurbolinksModalActivity::class.java.name, intent.component!!.className)
        assertEquals("https://www.webapp.example/card/1", intent.getStringExtra("url"))

        tab.visitProposedToLocationWithAction("https://www.webapp.example/replaced", "replace")
        assertEquals("https://www.webapp.example/replaced", web(tab).lastLoadedUrl)
    }

    @Test
    fun backVisitsThePreviousPage() {
        val tab = homeTab()
        val main = MainFragmentActivity.sharedInstance!!
        fun backShown() = main.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0
        assertFalse(backShown())
        tab.visitUrl("https://www.webapp.example/second")
        assertTrue(backShown())

        // The shadow reports that it cannot go back until told otherwise. Back then loads home and
        // drops /second from the history.
        web(tab).setCanGoBack(true)
        main.onBackPressed()
        assertEquals(home, web(tab).lastLoadedUrl)
        assertEquals(listOf(home), tab.urlHistory)
        assertFalse(backShown())
    }

    @Test
    fun failedRequests() {
        val tab = homeTab()
        val view = tab.turbolinksSession!!.webView

        // 401 opens sign-in with no token stored.
        fail(tab, 401)
        assertSignInOpened()

        // 406 with a stored token also signs the user out before opening sign-in.
        CurrentUser.storeAppToken("token")
        fail(tab, 406)
        assertFalse(CurrentUser.getLoggedIn())
        assertSignInOpened()

        // 404 opens nothing and shows no toast.
        fail(tab, 404)
        assertNull(nextStarted())
        assertNull(ShadowToast.getLatestToast())

        // 500 shows a toast and retries. After blanking, at most four seconds of looper time bring
        // home back.
        fail(tab, 500)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Oh no!"))
        view.loadUrl("about:blank")
        idle(4)
        assertEquals(home, web(tab).lastLoadedUrl)

        ShadowToast.reset()
        // Error code -2 takes the same toast-and-retry path as a 500.
        client(tab).onReceivedError(view, request(home), object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "offline"
        })
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Oh no!"))
        view.loadUrl("about:blank")
        idle(4)
        assertEquals(home, web(tab).lastLoadedUrl)

        // A screen closed before its retry fires is not reloaded.
        val closed = modal("https://www.webapp.example/a")
        fail(closed.get().turbolinksFragment!!, 500)
        closed.pause().stop().destroy()
        // Passes if the retry that falls due after the screen is destroyed throws nothing.
        idle(4)
    }
}
