/*
 * Base for the app's screens. Setting a layout installs the toolbar. The system back key and the
 * toolbar arrow both walk a web history stack kept by the subclass's visible fragment, and modal
 * screens open through one helper. It also keeps a comma-separated list of activity class names in
 * private preferences: each pause appends this class, each resume drops the last entry, and
 * destroy clears the list. DispatcherActivity reads that list to rebuild the screen stack.
 */
package com.bravevia.bravevia

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import io.intercom.android.sdk.Intercom
import java.io.Serializable

abstract class BaseActivity : AppCompatActivity() {

    companion object {
        /**
         * Empty pieces are dropped, so an unset or empty value gives an empty list, not a list
         * with one blank name; "A,B" gives [A, B].
         */
        fun getLastActivityHistoryArray(prefs: SharedPreferences): ArrayList<String> {
            val lastActivity = prefs.getString(ActivityHistoryPrefKey, "")
            val lastActivityArray = lastActivity.split(",").toCollection(ArrayList<String>())
            lastActivityArray.removeAll(arrayOf(""))
            return lastActivityArray
        }

        const val ActivityHistoryPrefKey = "lastActivity"
    }

    /**
     * Extras are copied after the url, so an extra keyed url replaces it.
     */
    fun openModal(url: String, extras: HashMap<String, Serializable> = HashMap()) {
        val intent = Intent(this, TurbolinksModalActivity::class.java)
        intent.putExtra("url", url)
        for ((key, value) in extras) {
            intent.putExtra(key, value)
        }
        startActivity(intent)
    }

    /**
     * The fragment's history is used only when its web view can go back. The top entry is popped
     * and the new top is revisited from its cached snapshot, so [home, list, detail] shows list.
     * If the pop empties the stack, or there is no fragment or session, normal back handling runs.
     */
    override fun onBackPressed() {
        val frag = getVisibleTurbolinksFragment()
        val session = frag?.turbolinksSession
        if (session != null && session.webView.canGoBack()) {
            val stack = frag!!.urlHistory

            stack.pop()
            updateToolbarBackState()
            if (stack.size > 0) {
                val url = stack.peek()
                session.activity(this).adapter(frag).restoreWithCachedSnapshot(true).view(frag.turbolinksView).visit(url)
                return
            }
        }
        super.onBackPressed()
    }

    protected var toolbar: Toolbar? = null

    override fun onPause() {
        super.onPause()

        val prefs = getSharedPreferences("X", Context.MODE_PRIVATE)

        // "A" becomes "A,B" when B pauses; commit writes the change before returning.
        var lastActivityArray = getLastActivityHistoryArray(prefs)
        lastActivityArray.add(this.javaClass.name)
        val lastActivity = lastActivityArray.joinToString(",")

        val editor = prefs.edit()
        editor.putString(ActivityHistoryPrefKey, lastActivity)
        editor.commit()

    }

    override fun onDestroy() {
        super.onDestroy()

        val editor = getSharedPreferences("X", Context.MODE_PRIVATE).edit()
        editor.remove(ActivityHistoryPrefKey)
        editor.commit()
    }

    override fun onResume() {
        super.onResume()

        val prefs = getSharedPreferences("X", Context.MODE_PRIVATE)

        var lastActivityArray = getLastActivityHistoryArray(prefs)
        if (lastActivityArray.count() == 0) {
            return
        }

        // Drops the last entry whatever its name: "A,B" becomes "A". An empty list returns above
        // without writing.
        lastActivityArray.removeAt(lastActivityArray.size - 1)
        val lastActivity = lastActivityArray.joinToString(",")

        val editor = getSharedPreferences("X", Context.MODE_PRIVATE).edit()
        editor.putString(ActivityHistoryPrefKey, lastActivity)
        editor.commit()
    }

    fun showSignIn() {
        val path = Globals.signinPath
        val url = "https://www.webapp.example$path"
        openModal(url, hashMapOf("showBackButtonInitially" to false))
    }

    abstract fun getVisibleTurbolinksFragment(): TurbolinksFragment?

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_toolbar, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Handle item selection
        when (item?.itemId) {
            R.id.action_intercom -> {
                Intercom.client().displayMessenger()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Each layout passed here needs a Toolbar with id toolbar, or the cast in setupToolbar fails.
     */
    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)

        setupToolbar()
    }

    fun setupToolbar() {
        toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        updateToolbarBackState()

        // The arrow runs the same back logic as the system key.
        toolbar?.setNavigationOnClickListener(View.OnClickListener { view -> onBackPressed() })
    }

    fun updateToolbarBackState() {
        supportActionBar?.setDisplayHomeAsUpEnabled(shouldShowBackButton())
        supportActionBar?.setDisplayShowHomeEnabled(shouldShowBackButton()) // show or hide the default home button
    }

    abstract fun shouldShowBackButton(): Boolean
}
