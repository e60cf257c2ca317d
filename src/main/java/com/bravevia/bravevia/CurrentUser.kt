/*
 * Holds login state in one process-wide object: a token kept in default preferences means logged
 * in, and user data set after a session check drives Intercom registration. The preferences are
 * declared before the init block, so they exist when init reloads the stored token on first
 * access.
 */
package com.bravevia.bravevia

import android.content.SharedPreferences
import android.preference.PreferenceManager
import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.identity.Registration

object CurrentUser {
    val appTokenKey = "AppTokenKey"
    var appToken: String? = null
    var currentUserData: CurrentUserData? = null

    val preferences: SharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(OjiApplication.context!!)

    init {
        retrieveAppToken()
    }

    fun getLoggedIn(): Boolean {
        return appToken != null
    }

    /**
     * apply writes in the background, while the in-memory token changes at once.
     */
    fun storeAppToken(token: String) {
        val editor = preferences.edit()
        editor.putString(appTokenKey, token)
        editor.apply()
        appToken = token;
    }

    fun retrieveAppToken(): String? {
        appToken = preferences.getString(appTokenKey, null)
        return appToken
    }

    fun logout() {
        // Remove the token
        preferences.edit().remove(appTokenKey).apply()
        appToken = null

        // Reset the user data such as intercom, etc.
        finishedLogout()
    }

    /**
     * Without user data, the Intercom user stays anonymous.
     */
    fun finishedLogin() {
        if (currentUserData == null) {
            Intercom.client().registerUnidentifiedUser()
            return
        }

        Intercom.client().registerIdentifiedUser(Registration().withUserId(currentUserData?.userId.toString()))
    }

    fun finishedLogout() {
        Intercom.client().logout()
        currentUserData = null
    }
}
