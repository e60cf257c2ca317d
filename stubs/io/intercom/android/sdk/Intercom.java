// Stand-in for the Intercom SDK, which no registry here serves and whose service can't be
// reached: it keeps who is registered and whether the messenger was shown, with no network.
package io.intercom.android.sdk;

import android.app.Application;
import io.intercom.android.sdk.identity.Registration;

public class Intercom {
    private static Intercom client;

    private boolean registered;
    private String userId;
    private boolean messengerShown;

    public static void initialize(Application application, String apiKey, String appId) {
        client = new Intercom();
    }

    public static Intercom client() {
        if (client == null) {
            throw new IllegalStateException("Intercom.initialize was not called");
        }
        return client;
    }

    public void registerUnidentifiedUser() {
        registered = true;
        userId = null;
    }

    public void registerIdentifiedUser(Registration registration) {
        registered = true;
        userId = registration.getUserId();
    }

    public void logout() {
        registered = false;
        userId = null;
        messengerShown = false;
    }

    public void displayMessenger() {
        messengerShown = true;
    }

    public boolean isRegistered() {
        return registered;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isMessengerShown() {
        return messengerShown;
    }
}
