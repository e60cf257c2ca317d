package com.bravevia.bravevia

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

class DispatcherActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val prefs = getSharedPreferences("X", Context.MODE_PRIVATE)

        var lastActivityArray = BaseActivity.getLastActivityHistoryArray(prefs)

        // The main activity goes first, so it sits at the bottom of the rebuilt stack.
        val intent = Intent(this, MainFragmentActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION

        val activities = arrayListOf(intent)

        // populate array

        // back to front
        if (lastActivityArray.count() > 0) {
            for (className in lastActivityArray) {
                // Stored names start in stored order, the last on top; a name that no longer
                // resolves, say after an update, is skipped.
                val activityIntent = Intent(this, try { Class.forName(className) } catch (e: ClassNotFoundException) { continue })
                activityIntent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
                activities.add(activityIntent)
            }
        }

         startActivities(activities.toTypedArray())
         // Finishing keeps the dispatcher out of the back stack.
         finish()
    }
}
