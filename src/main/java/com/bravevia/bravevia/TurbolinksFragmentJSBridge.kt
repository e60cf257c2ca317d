package com.bravevia.bravevia

import android.webkit.JavascriptInterface
import org.json.JSONException
import org.json.JSONObject

class TurbolinksFragmentJSBridge(val turbolinksFragment: TurbolinksFragment) {

    /**
     * JavascriptInterface calls arrive on a WebView background thread, not the UI thread.
     */
    @JavascriptInterface open fun postMessage(jsonString: String) {
            // Sometimes, jsonString will be returned from the page as JSON, sometimes it comes through
            // as a string with quotes around it. Handle both cases.
            var json: JSONObject? = null;

        // JSONObject.get throws JSONException for a missing "name". Valid JSON without "name" also
        // falls back to the raw string with quotes removed.
        var eventName = try {
           json = JSONObject(jsonString)
            json.get("name") as String
        } catch (exception: JSONException) {
            // We end up getting just a string passed in instead of JSON. But the string will still
            // be the event name so we just strip out the quotation marks and carry on as normal.
            jsonString.replace("\"", "")
        }

        if(eventName == MessageEvent.UserSessionCreated.eventName) {
            // User sucessfully logged in - continue to the main app
            turbolinksFragment.didLogin()

        } else if(eventName == MessageEvent.UserSessionDestroyed.eventName) {
            turbolinksFragment.didLogout()

        } else if(eventName == MessageEvent.SignupCompleted.eventName) {
            turbolinksFragment.signupCompleted()

        } else if(eventName == MessageEvent.SignupWizardCompleted.eventName) {
            turbolinksFragment.didLogin()

        } else if(eventName == MessageEvent.PasswordResetCompleted.eventName) {
            turbolinksFragment.closeModalAndReload()

        } else if(eventName == MessageEvent.EditTeamCompleted.eventName) {
            turbolinksFragment.closeModalAndReload()

        } else if(eventName == MessageEvent.EditUserCompleted.eventName) {
            turbolinksFragment.closeModalAndReload()

        } else if(eventName == MessageEvent.DisplayDiscoverTab.eventName) {
            // Only MainFragmentActivity has tabs; in any other host, such as
            // TurbolinksModalActivity, this does nothing. showTab moves to the UI thread itself.
            val mainFragmentActivity : MainFragmentActivity? = turbolinksFragment.activity as? MainFragmentActivity
            mainFragmentActivity?.showTab(1)

        } else if(eventName == MessageEvent.SetAppToken.eventName) {
            // json is null when a plain string arrived. These events then do nothing, and a
            // missing key throws JSONException, which is not caught here.
            json?.let {
                CurrentUser.storeAppToken(json.get("app_token") as String)
            }

        } else if(eventName == MessageEvent.ShareCard.eventName) {
            json?.let {
                turbolinksFragment.shareCard(json.get("card_url") as String)
            }

        } else if(eventName == MessageEvent.OpenModal.eventName) {
            json?.let {
                val modalUrl = json.get("url") as String
                turbolinksFragment.openModal(modalUrl)
            }

        } else if(eventName == MessageEvent.CloseModal.eventName) {
            turbolinksFragment.closeModalAndReload()
        }
    }
}
