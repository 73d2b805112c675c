// Stand-in for the Pushwoosh SDK's AndroidPlatformModule: holds the application context, set at
// app start by com.pushwoosh.PushwooshInitProvider. A host that starts no manifest providers
// (Robolectric does not by default) gets the running Application instead.
package com.pushwoosh.internal.platform;

import android.content.Context;

public class AndroidPlatformModule {

    private static Context applicationContext;

    public static void init(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        if (applicationContext != null) {
            return applicationContext;
        }
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
