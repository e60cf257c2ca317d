package com.bravevia.bravevia

object Globals {
    const val signinPath = "/users/sign_in"

    /**
     * The user agent every web view of the app sends.
     */
    fun userAgent(): String {
        return "Bravevia Android " + BuildConfig.VERSION_NAME
    }
}
