/*
 * Base for the Robolectric tests. Before each test it resets static login and main-screen state,
 * then registers a created CurrentUserService so that every bind receives that instance. Helpers
 * build screens through their lifecycle and reach each fragment's WebView through its shadow. They
 * also post bridge messages as a page would, pop started intents and advance the main looper.
 */
package com.bravevia.bravevia

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Starts the app's screens as Android would, with the real CurrentUserService bound. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()
    lateinit var service: CurrentUserService
    /**
     * Must match MainFragmentActivity.tabUrls in order, since tests compare loaded urls with it.
     */
    val tabUrls = listOf("https://www.webapp.example/", "https://www.webapp.example/discover")
    lateinit var mainController: ActivityController<MainFragmentActivity>

    @Before
    fun startApp() {
        // CurrentUser and sharedInstance are static and outlive each test, so both are reset
        // before any screen starts.
        CurrentUser.logout()
        MainFragmentActivity.sharedInstance = null
        // Robolectric starts no service on bind: hand it the real one.
        service = Robolectric.buildService(CurrentUserService::class.java).create().get()
        // onBind's binder is what onServiceConnected later receives and casts to
        // CurrentUserService.LocalBinder.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, CurrentUserService::class.java), service.onBind(null))
    }

    fun startMain(): MainFragmentActivity {
        // setup runs create, start, post-create, resume and visible. idle then runs what the
        // screen posted to the main looper.
        mainController = Robolectric.buildActivity(MainFragmentActivity::class.java).setup()
        idle()
        return mainController.get()
    }

    fun modal(url: String?, backInitially: Boolean = true): ActivityController<TurbolinksModalActivity> {
        val intent = Intent(app, TurbolinksModalActivity::class.java).putExtra("url", url).putExtra("showBackButtonInitially", backInitially)
        return Robolectric.buildActivity(TurbolinksModalActivity::class.java, intent).setup().also { idle() }
    }

    fun web(fragment: TurbolinksFragment) = shadowOf(fragment.turbolinksSession!!.webView)

    /** Blanks the pages, so that a reload shows in what they last loaded. */
    fun blank(fragments: List<TurbolinksFragment>) = fragments.forEach { it.turbolinksSession!!.webView.loadUrl("about:blank") }

    fun loaded(fragments: List<TurbolinksFragment>) = fragments.map { web(it).lastLoadedUrl }

    /**
     * Calls the object registered as OjiAndroid directly, on the test thread, as a page's script
     * would.
     */
    fun post(fragment: TurbolinksFragment, message: String) =
            (web(fragment).getJavascriptInterface("OjiAndroid") as TurbolinksFragmentJSBridge).postMessage(message)

    /**
     * Each call removes the intent it returns, and gives null once none are left.
     */
    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    /**
     * Advances the looper clock by the given seconds and runs what falls due. With 0 only tasks
     * already due run.
     */
    fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Reads the service's private webView field by reflection, so the tests depend on that field
     * name.
     */
    fun serviceWebView(): WebView = CurrentUserService::class.java.getDeclaredField("webView").let {
        it.isAccessible = true
        it.get(service) as WebView
    }

    /** A main-frame request, as the renderer hands it to a WebViewClient. */
    fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = mapOf<String, String>()
    }
}
