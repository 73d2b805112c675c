// Stand-in for the Pushwoosh SDK's Pushwoosh entry point: the push service is not rebuilt;
// registering only records that the app asked for pushes (no network).
package com.pushwoosh;

public class Pushwoosh {

    private static final Pushwoosh instance = new Pushwoosh();

    private boolean registered;

    public static Pushwoosh getInstance() {
        return instance;
    }

    public void registerForPushNotifications() {
        registered = true;
    }
}
