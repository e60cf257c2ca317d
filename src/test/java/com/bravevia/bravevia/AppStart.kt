package com.bravevia.bravevia

import android.content.Intent
import android.widget.Button
import org.junit.Test
import org.robolectric.Robolectric

/**
 * The app's start under Robolectric, its host here (README: mvn -q test -Dtest=AppStart): launches
 * the launcher activity with the real OjiApplication, follows the activities it starts to the main
 * screen and prints what that screen shows. AppTest binds the real CurrentUserService first.
 */
class AppStart : AppTest() {
    @Test
    fun start() {
        println("Application: " + app.javaClass.name)
        Robolectric.buildActivity(DispatcherActivity::class.java).setup()
        var started: Intent? = nextStarted()
        var main: MainFragmentActivity? = null
        while (started != null) {
            println("Started: " + started.component!!.className)
            if (started.component!!.className == MainFragmentActivity::class.java.name) {
                main = Robolectric.buildActivity(MainFragmentActivity::class.java, started).setup().get()
            }
            started = nextStarted()
        }
        idle()
        println("Main screen: " + main!!.title)
        val tabs = arrayOf(R.id.tab_home, R.id.tab_discover)
        main.fragments.forEachIndexed { index, fragment ->
            val name = main.findViewById<Button>(tabs[index]).text
            val shown = if (fragment.isHidden) "hidden" else "shown"
            println("Tab $name ($shown): " + web(fragment).lastLoadedUrl)
        }
    }
}
