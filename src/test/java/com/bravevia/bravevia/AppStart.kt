package com.bravevia.bravevia

import android.content.ComponentName
import android.content.Intent
import android.widget.Button
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start under Robolectric, its host here (README: mvn -q test -Dtest=AppStart): launches
 * the launcher activity with the real OjiApplication, follows the activities it starts to the main
 * screen and prints what that screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        println("Application: " + app.javaClass.name)
        // Robolectric starts no service on bind: hand it the real one, as Android would.
        val service = Robolectric.buildService(CurrentUserService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, CurrentUserService::class.java), service.onBind(null))
        Robolectric.buildActivity(DispatcherActivity::class.java).setup()
        var started: Intent? = shadowOf(app).nextStartedActivity
        var main: MainFragmentActivity? = null
        while (started != null) {
            println("Started: " + started.component!!.className)
            if (started.component!!.className == MainFragmentActivity::class.java.name) {
                main = Robolectric.buildActivity(MainFragmentActivity::class.java, started).setup().get()
            }
            started = shadowOf(app).nextStartedActivity
        }
        shadowOf(android.os.Looper.getMainLooper()).idle()
        println("Main screen: " + main!!.title)
        val tabs = arrayOf(R.id.tab_home, R.id.tab_discover)
        main.fragments.forEachIndexed { index, fragment ->
            val name = main.findViewById<Button>(tabs[index]).text
            val shown = if (fragment.isHidden) "hidden" else "shown"
            println("Tab $name ($shown): " + shadowOf(fragment.turbolinksSession!!.webView).lastLoadedUrl)
        }
    }
}
