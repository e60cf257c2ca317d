/*
 * Hosts a Turbolinks web session inside a frameless dialog fragment and routes navigation between
 * it and the rest of the app. Visits go through visitUrl. Links outside the app's own https host
 * go to an external viewer, while app links are recorded in urlHistory and loaded on the UI
 * thread. The Turbolinks adapter callbacks choose between a modal and an in-place visit, and they
 * turn HTTP status codes into sign-in, logout or retry. setupTurbolinks must run before any visit,
 * because visits go through turbolinksSession; it also registers the JavaScript bridge that calls
 * the public signal methods.
 */
package com.bravevia.bravevia

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.widget.Toast
import com.basecamp.turbolinks.TurbolinksAdapter
import com.basecamp.turbolinks.TurbolinksSession
import com.basecamp.turbolinks.TurbolinksView
import java.io.Serializable
import java.util.HashMap
import java.util.Stack

open class TurbolinksFragment: DialogFragment(), TurbolinksAdapter {

    var rootView: View? = null
    var url: String? = null
    var webviewLoading: Boolean = false
    var turbolinksSession: TurbolinksSession? = null
    var turbolinksView: TurbolinksView? = null
    /**
     * Holds visited app URLs in first-visit order with no duplicates. reload replays the last one,
     * and the modal activity shows a back button once this holds more than one.
     */
    val urlHistory = Stack<String>()

    open fun getContentViewId(): Int {
        return R.layout.fragment_turbolinks
    }

    open fun getTurbolinksViewId(): Int {
        return R.id.turbolinks_view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
        // This is null when no url argument was supplied; onActivityCreated then sets up the
        // session but visits nothing.
        url = arguments?.getString("url")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(getContentViewId(), container, false)

        turbolinksView = rootView!!.findViewById(getTurbolinksViewId()) as TurbolinksView

        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // This is an exact class check, so subclasses skip the automatic setup and first visit
        // here and must call setupTurbolinks and visitUrl themselves.
        if (TurbolinksFragment::class == this::class) {
            setupTurbolinks()
            url?.let {
                visitUrl(it)
            }
        }
    }

    private fun addToUrlHistory(url: String?) {
        if (shouldAddUrlToHistory(url)) {
            urlHistory.add(url!!)
        }
    }

    private fun shouldAddUrlToHistory(url: String?): Boolean {
        // Duplicates are rejected, so revisiting a page does not move it to the end: with history
        // [A, B], visiting A leaves it as it is and reload still goes to B.
        if (url == null || urlHistory.contains(url)) {
            return false
        }

        // The logout page is never recorded, so reload cannot replay a logout.
        for (path in arrayListOf("/logout")) {
            if (url == "https://www.webapp.example" + path) {
                return false
            }
        }

        return true
    }

    open fun setupTurbolinks() {
        // The guard makes repeated calls reuse one session instead of building another and
        // registering the bridge a second time.
        if (turbolinksSession == null) {
            turbolinksSession = TurbolinksSession.getNew(activity!!.applicationContext).activity(activity!!).adapter(this).view(turbolinksView)
            turbolinksSession?.webView?.settings?.userAgentString = Globals.userAgent();
            CookieManager.getInstance().setAcceptCookie(true)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().setAcceptThirdPartyCookies(turbolinksSession?.webView, true)

            }
            // Page scripts reach TurbolinksFragmentJSBridge.postMessage through this name.
            turbolinksSession?.webView?.addJavascriptInterface(TurbolinksFragmentJSBridge(this), "OjiAndroid")

        }

    }

    private fun isAppUrl(location: String?): Boolean {
        if (location == null) {
            return false
        }
        val uri = Uri.parse(location)
        // Only an exact match counts: http, another host or a subdomain returns false, and
        // visitUrl and openModal then hand the link to openExternally.
        return uri.scheme == "https" && uri.host == "www.webapp.example"
    }

    private fun openExternally(location: String) {
        // If no installed app can handle the intent, the link is dropped silently.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(location)))
        } catch (exception: ActivityNotFoundException) {
        }
    }

    fun visitUrl(url: String?) {
        if (url != null && !isAppUrl(url)) {
            openExternally(url)
            return
        }

        addToUrlHistory(url)
        webviewLoading = true

        // The session and toolbar are touched on the UI thread because visitUrl is also reached
        // from the JavaScript bridge, whose calls arrive on a background thread.
        activity!!.runOnUiThread {
            turbolinksSession?.visit(url)
            (activity as BaseActivity?)?.updateToolbarBackState()
        }
    }

    fun visitPath(path: String) {
        visitUrl("https://www.webapp.example" + path)
    }

    open fun shouldOpenLocationInNewActivity(location: String?): Boolean {
        return false
    }

    // - TurbolinksAdapter
    override fun onPageFinished() {

    }

    override fun onReceivedError(errorCode: Int) {
        showErrorAndRetry()
        webviewLoading = false
    }

    override fun pageInvalidated() {
    }


    /**
     * Only advance visits to locations that a subclass marks for a new activity open a modal;
     * replace and any other action load in this fragment.
     */
    override fun visitProposedToLocationWithAction(location: String?, action: String?) {
        if (activity == null) {
            return
        }

        if (action == "advance" && shouldOpenLocationInNewActivity(location) && location != null) {
            openModal(location)
        } else {
            visitUrl(location)
        }
    }

    override fun visitCompleted() {
        webviewLoading = false
    }

        override fun requestFailedWithStatusCode(statusCode: Int) {
        // 401 asks for sign-in and 406 is treated as a logout. Any code of 500 or more shows the
        // retry toast, and other codes below 500 are ignored.
        when (statusCode) {
            401 -> {
                showSignIn()
            }
            406 -> {
                didLogout()
            }
            else -> {
                if (statusCode >= 500) {
                    showErrorAndRetry()
                }
            }
        }

    }

    // - Turbolinks -> App Signals
    fun showSignIn() {
        val activity : BaseActivity = activity!! as BaseActivity
        activity.showSignIn()
    }

    fun showErrorAndRetry() {
        Toast.makeText(activity!!, "Oh no! There was an error reaching our servers. We'll try again in a sec.", Toast.LENGTH_LONG).show()
        // Handler() binds to the calling thread's looper. reload() fires 4000 ms later, unless the
        // fragment has left its activity by then, and throws if urlHistory is still empty.
        Handler().postDelayed({
            if (activity != null) reload()
        }, 4000)
    }

    // - JS Signals -> App

    /**
     * User succesfully logged in. They're now safe to go off and interact with the service.
     */
    fun didLogin() {
        // startActivity is asynchronous, so sharedInstance below is whichever main activity
        // instance already exists, if any.
        val intent = Intent(activity!!, MainFragmentActivity::class.java)
        startActivity(intent)
        activity!!.finish()
        val mainFragmentActivity = MainFragmentActivity.sharedInstance
        mainFragmentActivity?.setUpdateUserOnStart(true)
    }

    /**
     * User has swiftly been logged out
     */
    fun didLogout() {
        CurrentUser.logout()
        showSignIn()
    }

    fun reload() {
        // Revisits the most recent recorded URL; it is already in history, so the list does not
        // change.
        visitUrl(urlHistory.last())
    }

    fun signupCompleted() {
        val mainFragmentActivity = MainFragmentActivity.sharedInstance
        mainFragmentActivity?.reloadAllFragments()
    }

    fun openModal(url: String, extras: HashMap<String, Serializable> = hashMapOf()) {
        if (!isAppUrl(url)) {
            openExternally(url)
            return
        }

        // The host must be a BaseActivity, or this cast throws.
        val baseActivity: BaseActivity = activity!! as BaseActivity
        baseActivity.openModal(url, extras)
    }

    fun closeModalAndReload() {
        val intent = Intent(activity!!, MainFragmentActivity::class.java)
        startActivity(intent)
        activity!!.finish()

        val mainFragmentActivity = MainFragmentActivity.sharedInstance
        mainFragmentActivity?.activeFragment?.reload()
    }

    fun shareCard(cardUrl: String) {
        val sharingIntent = Intent(android.content.Intent.ACTION_SEND)
        sharingIntent.type = "text/plain"
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Check out this Acme Pass!")
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, cardUrl)
        // The chooser lets the user pick the target app for the plain-text link.
        startActivity(Intent.createChooser(sharingIntent, "Share this Acme Pass"))
    }
}
