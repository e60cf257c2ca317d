/*
 * Publishes the application context through the companion and initializes Intercom with the key
 * and app id from BuildConfig when the process starts.
 */
package com.bravevia.bravevia

import android.app.Application
import android.content.Context
import io.intercom.android.sdk.Intercom

class OjiApplication : Application() {

    companion object {
        /**
         * Set in onCreate, before anything touches CurrentUser.
         */
        var context: Context? = null
    }

    override fun onCreate() {
        super.onCreate()

        context = applicationContext
        Intercom.initialize(this, BuildConfig.IntercomApiKey, BuildConfig.IntercomAppId)
    }
}
