/*
 * Checks how CurrentUserService refreshes the signed-in user in its own WebView. Starting the main
 * screen loads magic_auth with the stored token as a bearer header. The page's evaluated body
 * becomes CurrentUserData, is registered with Intercom and is broadcast as logged in. A
 * host-lookup error retries, while other errors stop the attempt.
 */
package com.bravevia.bravevia

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.support.v4.content.LocalBroadcastManager
import android.webkit.WebViewClient
import io.intercom.android.sdk.Intercom
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UserRefreshTest : AppTest() {
    private val magicAuth = "https://www.webapp.example/users/sessions/1/magic_auth"
    /**
     * The evaluated script result is itself a JSON string, so the user JSON arrives quoted with
     * its inner quotes escaped.
     */
    private val userJson = "\"{\\\"userId\\\":7,\\\"teamId\\\":3}\""
    /**
     * The logged-in extra of each broadcast received, in order.
     */
    private val broadcasts = arrayListOf<Boolean>()

    private fun page() = shadowOf(serviceWebView())

    /** Signs in and starts the main screen, which binds the service and refreshes the user. */
    private fun startSignedIn() {
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                broadcasts.add(intent.getBooleanExtra("logged-in", false))
            }
        }, IntentFilter(MainFragmentActivity.BroadcastEvent.LoggedIn.eventName))
        CurrentUser.storeAppToken("abc")
        startMain()
    }

    private fun pageShows(body: String) {
        // Finishing the page makes the service evaluate script, and its callback is answered here
        // with body.
        page().webViewClient.onPageFinished(serviceWebView(), magicAuth)
        page().lastEvaluatedJavascriptCallback?.onReceiveValue(body)
        idle()
    }

    private fun failWith(errorCode: Int) {
        // The int-code onReceivedError, then the page finishes. The blank load and five idle
        // seconds show whether magic_auth is loaded again.
        page().webViewClient.onReceivedError(serviceWebView(), errorCode, "failed", magicAuth)
        page().webViewClient.onPageFinished(serviceWebView(), magicAuth)
        serviceWebView().loadUrl("about:blank")
        idle(5)
    }

    @Test
    fun userIsReadFromTheMagicAuthPage() {
        startSignedIn()
        assertEquals(magicAuth, page().lastLoadedUrl)
        assertEquals(mapOf("Authorization" to "Bearer abc"), page().lastAdditionalHttpHeaders)

        pageShows(userJson)
        assertEquals(CurrentUserData(7, 3), CurrentUser.currentUserData)
        assertEquals("7", Intercom.client().userId)
        // A successful read broadcasts true once.
        assertEquals(listOf(true), broadcasts)

        service.updateCurrentUser()
        // A body of just "/" is read as no user and broadcast with false.
        pageShows("\"/\"")
        assertEquals(listOf(true, false), broadcasts)
    }

    @Test
    fun listedNetworkErrorRetriesAndTheRetryIsRead() {
        startSignedIn()
        failWith(WebViewClient.ERROR_HOST_LOOKUP)
        // The failed attempt broadcasts nothing.
        assertEquals(listOf<Boolean>(), broadcasts)
        // The retry loaded magic_auth over the blank page.
        assertEquals(magicAuth, page().lastLoadedUrl)

        pageShows(userJson)
        assertEquals(CurrentUserData(7, 3), CurrentUser.currentUserData)
        assertEquals(listOf(true), broadcasts)
    }

    @Test
    fun otherErrorEndsTheAttemptWithoutRetry() {
        startSignedIn()
        failWith(WebViewClient.ERROR_UNSUPPORTED_SCHEME)
        // The blank page stays, so there was no retry.
        assertEquals("about:blank", page().lastLoadedUrl)

        service.updateCurrentUser()
        // A new update still loads, so the ended attempt does not block later ones.
        assertEquals(magicAuth, page().lastLoadedUrl)
    }
}
