/*
 * The main screen: it keeps one TurbolinksFragment per entry of tabUrls, shows exactly one at a
 * time and reports it as the visible fragment and the back-arrow state to BaseActivity. In
 * onCreate it builds or reuses the tabs, shows tab 0, listens for the local logged-in broadcast,
 * which reloads every tab, and binds CurrentUserService. The user refresh is tried from both
 * onServiceConnected and onStart, because either can come first. The updateUserOnStart flag makes
 * it run once per setting of that flag.
 */
package com.bravevia.bravevia

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.support.v4.content.LocalBroadcastManager
import android.view.View

class MainFragmentActivity : BaseActivity() {

    companion object {
        /**
         * The live main screen, so that other screens' fragments can reach it.
         */
        var sharedInstance: MainFragmentActivity? = null
    }

    enum class BroadcastEvent(val eventName: String) {
        LoggedIn("logged-in")
    }

    /**
     * Index i here is tab i. The fragment tag is "tab" plus the index, and fragments holds the
     * tabs in the same order.
     */
    val tabUrls = arrayOf("https://www.webapp.example/", "https://www.webapp.example/discover")
    var fragments: List<TurbolinksFragment> = listOf()
    var activeFragment: TurbolinksFragment? = null
    var currentUserService: CurrentUserService? = null
    /**
     * Starts true, so the first time the service is bound and the screen has started, the user is
     * refreshed. setUpdateUserOnStart(true) asks for one more refresh.
     */
    private var updateUserOnStart = true

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            currentUserService = (service as CurrentUserService.LocalBinder).getService()
            // Covers a bind that completes after onStart already ran with no service and returned
            // early.
            updateUserIfNeeded()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            currentUserService = null
        }
    }

    private val loggedInReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.getBooleanExtra("logged-in", false) == true) {
                reloadAllFragments()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sharedInstance = this

        setContentView(R.layout.activity_main)

        // Plain TurbolinksFragments, so each sets up Turbolinks and visits its url itself. Tabs the
        // fragment manager restored are reused.
        val transaction = supportFragmentManager.beginTransaction()
        // A recreated activity finds the restored "tab0" and "tab1" through their tags, so no
        // duplicate is added. Only a missing tab is created, with its url passed in the arguments
        // bundle.
        fragments = tabUrls.mapIndexed { index, url ->
            supportFragmentManager.findFragmentByTag("tab$index") as TurbolinksFragment?
                    ?: TurbolinksFragment().also {
                        val b = Bundle()
                        b.putString("url", url)
                        it.arguments = b
                        transaction.add(R.id.fragment_holder, it, "tab$index")
                    }
        }
        // commitNow adds the new tabs synchronously, so they are already in the manager when
        // showTab(0) builds its show and hide transaction below.
        transaction.commitNow()

        findViewById<View>(R.id.tab_home)?.setOnClickListener { showTab(0) }
        findViewById<View>(R.id.tab_discover)?.setOnClickListener { showTab(1) }
        showTab(0)

        LocalBroadcastManager.getInstance(this).registerReceiver(loggedInReceiver, IntentFilter(BroadcastEvent.LoggedIn.eventName))
        bindService(Intent(this, CurrentUserService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onStart() {
        super.onStart()

        updateUserIfNeeded()
    }

    override fun onDestroy() {
        super.onDestroy()

        LocalBroadcastManager.getInstance(this).unregisterReceiver(loggedInReceiver)
        unbindService(serviceConnection)
        // A newer instance may already have replaced sharedInstance, and only this instance's own
        // reference is cleared.
        if (sharedInstance == this) {
            sharedInstance = null
        }
    }

    fun setUpdateUserOnStart(update: Boolean) {
        updateUserOnStart = update
    }

    /**
     * Returns while unbound. The flag is cleared before the call, so the second trigger does
     * nothing. On first launch, onStart finds no service, then onServiceConnected refreshes and
     * sets the flag false, and later onStart calls skip.
     */
    private fun updateUserIfNeeded() {
        val service = currentUserService ?: return
        if (updateUserOnStart) {
            updateUserOnStart = false
            service.updateCurrentUser()
        }
    }

    /**
     * Called from the JS bridge off the UI thread too, so the work runs on the UI thread.
     */
    fun showTab(index: Int) {
        // index must be 0 or 1, a position in fragments. On the UI thread the block runs at once,
        // and from another thread it is posted.
        runOnUiThread {
            val transaction = supportFragmentManager.beginTransaction()
            fragments.forEachIndexed { i, fragment ->
                if (i == index) transaction.show(fragment) else transaction.hide(fragment)
            }
            // commit is applied later on the main looper, while activeFragment and the back arrow
            // change at once.
            transaction.commit()
            activeFragment = fragments[index]
            updateToolbarBackState()
        }
    }

    fun reloadAllFragments() {
        for (fragment in fragments) {
            fragment.reload()
        }
    }

    override fun getVisibleTurbolinksFragment(): TurbolinksFragment? {
        return activeFragment
    }

    /**
     * For example, home then /second gives a history of 2 entries, so the arrow shows. Back to
     * home alone gives 1, so it hides.
     */
    override fun shouldShowBackButton(): Boolean {
        val fragment = activeFragment
        return fragment != null && fragment.urlHistory.size > 1
    }
}
