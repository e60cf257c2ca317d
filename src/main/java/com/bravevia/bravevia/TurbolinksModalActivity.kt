/*
 * Shows one app URL from the intent extras in a full-screen TurbolinksFragment and reports it to
 * BaseActivity as the visible fragment. The fragment is created or restored, receives the url as
 * an argument and is added to the holder only once. An intent without a url finishes the activity.
 */
package com.bravevia.bravevia

import android.os.Bundle

class TurbolinksModalActivity : BaseActivity() {
    var url: String? = null
    var turbolinksFragment: TurbolinksFragment? = null
    var showBackButtonInitially = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val extras = intent.extras
        // A plain TurbolinksFragment, so its onActivityCreated sets up Turbolinks and visits the
        // url itself. After a rotation the restored one is kept.
        turbolinksFragment = supportFragmentManager.findFragmentById(R.id.fragment_holder) as TurbolinksFragment? ?: TurbolinksFragment()

        url = extras?.get("url") as String?

        showBackButtonInitially = extras?.get("showBackButtonInitially") as Boolean? ?: true

        setContentView(R.layout.activity_turbolinks)

        val url = url
        if (url == null) {
            finish()
            return
        }
        // A restored fragment is already attached and keeps its earlier arguments, so it is not
        // added again.
        if (turbolinksFragment!!.isAdded) return

        val b = Bundle()
        b.putString("url", url)
        turbolinksFragment!!.arguments = b

        val transaction = supportFragmentManager.beginTransaction()
        transaction.add(R.id.fragment_holder, turbolinksFragment!!, null).show(turbolinksFragment!!).commit()
    }

    override fun getVisibleTurbolinksFragment(): TurbolinksFragment? {
        return turbolinksFragment
    }

    override fun shouldShowBackButton(): Boolean {
        // Back is shown once the fragment has visited two distinct URLs. Otherwise the intent's
        // flag decides, and it defaults to true.
        if (turbolinksFragment != null && turbolinksFragment!!.urlHistory.size > 1) return true

        return showBackButtonInitially

    }
}
