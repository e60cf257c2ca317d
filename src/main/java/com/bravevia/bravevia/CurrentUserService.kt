/*
 * Checks the stored token against the server in a hidden WebView and announces the result to the
 * app. updateCurrentUser loads the session page with the token as a bearer header. When the page
 * finishes, the client reads the first pre element as JSON, stores the parsed ids in CurrentUser,
 * registers with Intercom and broadcasts whether the user is logged in. attemptingLogin stops
 * overlapping loads. lastRequestErrored tells onPageFinished to skip a page that failed with a
 * network error, which schedules a retry instead. Clients bind and get the service itself through
 * LocalBinder.
 */
package com.bravevia.bravevia

import android.app.Service
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.support.v4.content.LocalBroadcastManager
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Klaxon
import java.io.StringReader

class CurrentUserService : Service() {

    private var webView: WebView? = null
    private var lastRequestErrored: Boolean = false
    private val retryHandler = Handler()

    override fun onCreate() {
        super.onCreate()

        createWebView()
    }

    internal var attemptingLogin: Boolean = false

    /**
     * Does nothing when no token is stored or a load is already running; the error flag is reset
     * so the new page gets read.
     */
    fun updateCurrentUser() {
        if (!CurrentUser.getLoggedIn()) {
            return
        } else if (attemptingLogin) {
            return
        }
        attemptingLogin = true
        lastRequestErrored = false

        val headers = mapOf("Authorization" to "Bearer " + CurrentUser.appToken)
        webView!!.loadUrl("https://www.webapp.example/users/sessions/1/magic_auth", headers)
    }


    fun createWebView() {

        val params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT)
        params.gravity = Gravity.TOP or Gravity.LEFT
        params.x = 0
        params.y = 0
        params.width = 0
        params.height = 0

        val layout = LinearLayout(this)
        val layoutParam = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        layout.layoutParams = layoutParam

        webView = WebView(this)
        webView?.webViewClient = CurrentUserWebViewClient()
        webView?.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        webView?.settings?.userAgentString = Globals.userAgent()
        webView?.settings?.domStorageEnabled = true
        // JavaScript must be on, since the result is read with evaluateJavascript.
        webView?.settings?.javaScriptEnabled = true
        webView?.visibility = View.GONE
        layout.addView(webView)
    }

    inner class CurrentUserWebViewClient : WebViewClient() {

        /**
         * Sent through the local broadcast manager, so only receivers in this process get it.
         */
        internal fun broadcastEvent(loggedIn: Boolean) {
            val event = Intent(MainFragmentActivity.BroadcastEvent.LoggedIn.eventName)
            event.putExtra("logged-in", loggedIn)
            LocalBroadcastManager.getInstance(this@CurrentUserService).sendBroadcast(event)
        }

        private fun loginErrored() {
            // Retries after 5000 ms on the main thread, unless the service is destroyed first.
            retryHandler.postDelayed({ updateCurrentUser() }, 5000)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)

            attemptingLogin = false

            // A page that failed with a listed network error is not read; the retry reads its own.
            if (lastRequestErrored) {
                return
            }

                // The callback gets the element's text as a quoted JSON string with inner quotes
                // escaped; an element holding just / counts as logged out.
                view?.evaluateJavascript("document.getElementsByTagName('pre')[0].innerHTML", { jsonString ->
                    var userLoggedIn = false
                    try {
                        if (jsonString != "\"/\"") {
                            // Stripping the outer quotes and unescaping turns
                            // "{\"userId\":1,\"teamId\":2}" into {"userId":1,"teamId":2}.
                            var trimmed = jsonString.substring(1, jsonString.length - 1)
                            trimmed = trimmed.replace("\\\"", "\"")

                            val klaxon = Klaxon()
                            val result = klaxon
                                    .parser(CurrentUserData::class)
                                    .parse(StringReader(trimmed))

                            // The parsed object is mapped onto CurrentUserData by field name.
                            val user = klaxon.fromJsonObject(result as JsonObject, CurrentUserData::class.java, CurrentUserData::class)
                            CurrentUser.currentUserData = user as CurrentUserData
                            CurrentUser.finishedLogin()
                            userLoggedIn = true
                        }
                    } catch (e: Exception) {
                        System.out.print(e)
                    } finally {
                        attemptingLogin = false
                        broadcastEvent(userLoggedIn)
                    }
                })
        }

        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {

            super.onReceivedError(view, errorCode, description, failingUrl)

            // Cleared here so a retry or a later call can start a new load.
            attemptingLogin = false
            val netErrorCodes: Array<Int> = arrayOf(
                    WebViewClient.ERROR_CONNECT, WebViewClient.ERROR_TIMEOUT, WebViewClient.ERROR_UNKNOWN,
                    WebViewClient.ERROR_TOO_MANY_REQUESTS, WebViewClient.ERROR_HOST_LOOKUP)

            // Other error codes leave the flag unset, so onPageFinished still tries to read the
            // page.
            if (netErrorCodes.contains(errorCode)) {
                lastRequestErrored = true
                loginErrored()
            }
        }
    }

    override fun onDestroy() {
        // Pending retries are cancelled before the WebView is destroyed, so none loads into a
        // destroyed view.
        retryHandler.removeCallbacksAndMessages(null)
        webView?.destroy()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder {
        return LocalBinder()
    }

    inner class LocalBinder : Binder() {
        internal fun getService(): CurrentUserService {
            return this@CurrentUserService
        }
    }
}
