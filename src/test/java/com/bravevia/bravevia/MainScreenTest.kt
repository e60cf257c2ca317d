/*
 * Checks the main screen. Both tabs load their urls on start with only the first shown, and
 * switching tabs swaps which one is hidden. A reload, or a logged-in broadcast with a true extra,
 * reloads every tab, and the toolbar's messenger item opens Intercom's messenger.
 */
package com.bravevia.bravevia

import android.content.Intent
import android.support.v4.content.LocalBroadcastManager
import io.intercom.android.sdk.Intercom
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainScreenTest : AppTest() {
    @Test
    fun tabsLoadAndSwitch() {
        val main = startMain()
        assertEquals(tabUrls, loaded(main.fragments))
        assertSame(main.fragments[0], main.activeFragment)
        assertTrue(main.fragments[1].isHidden)

        main.showTab(1)
        // The show and hide transaction is committed asynchronously, so the looper runs it before
        // isHidden is read.
        idle()
        assertSame(main.fragments[1], main.activeFragment)
        assertTrue(main.fragments[0].isHidden)
        assertFalse(main.fragments[1].isHidden)

        blank(main.fragments)
        main.reloadAllFragments()
        assertEquals(tabUrls, loaded(main.fragments))
    }

    @Test
    fun loggedInBroadcastReloadsEveryTab() {
        val main = startMain()
        blank(main.fragments)
        val broadcasts = LocalBroadcastManager.getInstance(app)
        // A false extra must leave both blank pages in place.
        broadcasts.sendBroadcast(Intent(MainFragmentActivity.BroadcastEvent.LoggedIn.eventName).putExtra("logged-in", false))
        idle()
        assertEquals(listOf("about:blank", "about:blank"), loaded(main.fragments))

        broadcasts.sendBroadcast(Intent(MainFragmentActivity.BroadcastEvent.LoggedIn.eventName).putExtra("logged-in", true))
        idle()
        assertEquals(tabUrls, loaded(main.fragments))
    }

    @Test
    fun toolbarItemOpensTheMessenger() {
        val main = startMain()
        shadowOf(main).clickMenuItem(R.id.action_intercom)
        assertTrue(Intercom.client().isMessengerShown)
    }
}
