/*
 * Checks the activity history BaseActivity keeps in preferences as comma-separated class names. A
 * screen appends its name when paused and removes it when resumed, and once it is destroyed the
 * key is gone. The launcher restarts the stored screens on top of the main screen.
 */
package com.bravevia.bravevia

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class ActivityHistoryTest : AppTest() {
    private val prefs get() = app.getSharedPreferences("X", Context.MODE_PRIVATE)

    @Test
    fun dispatcherRebuildsTheStoredStackOnTheMainScreen() {
        prefs.edit().putString(BaseActivity.ActivityHistoryPrefKey, "com.bravevia.bravevia.RemovedActivity,com.bravevia.bravevia.TurbolinksModalActivity").commit()

        val dispatcher = Robolectric.buildActivity(DispatcherActivity::class.java).setup().get()

        // Robolectric hands back the last started first: the modal on top of the main screen;
        // a stored name that no longer resolves is skipped.
        assertEquals(TurbolinksModalActivity::class.java.name, nextStarted()!!.component!!.className)
        assertEquals(MainFragmentActivity::class.java.name, nextStarted()!!.component!!.className)
        assertTrue(dispatcher.isFinishing)
    }

    @Test
    fun pauseAddsResumeRemovesDestroyClears() {
        val controller = modal("https://www.webapp.example/a")
        // Overwritten after setup, so the checks start from the single entry A.
        prefs.edit().putString(BaseActivity.ActivityHistoryPrefKey, "A").commit()

        controller.pause()
        // Pausing appends: "A" plus a comma plus the modal's class name.
        assertEquals("A," + TurbolinksModalActivity::class.java.name, prefs.getString(BaseActivity.ActivityHistoryPrefKey, null))
        controller.resume()
        assertEquals("A", prefs.getString(BaseActivity.ActivityHistoryPrefKey, null))
        controller.pause().stop().destroy()
        assertFalse(prefs.contains(BaseActivity.ActivityHistoryPrefKey))
    }

    @Test
    fun historyArrayDropsTheBlankEntry() {
        // With no key stored the result is an empty list, not one holding a blank string.
        assertEquals(listOf<String>(), BaseActivity.getLastActivityHistoryArray(prefs))
        prefs.edit().putString(BaseActivity.ActivityHistoryPrefKey, "A,B").commit()
        assertEquals(listOf("A", "B"), BaseActivity.getLastActivityHistoryArray(prefs))
    }
}
