// Stand-in for the Pushwoosh SDK's NotificationServiceExtension: the push service is not rebuilt.
// handleMessage() is where a received (and opened) push enters: as the SDK does, it instantiates
// the class named by the manifest meta-data "com.pushwoosh.notification_service_extension"
// (this base class when none) and calls its startActivityForPushMessage. Tests call it.
package com.pushwoosh.notification;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.pushwoosh.internal.platform.AndroidPlatformModule;

public class NotificationServiceExtension {

    public static final String META_DATA_NAME = "com.pushwoosh.notification_service_extension";

    private Context applicationContext;

    public static NotificationServiceExtension handleMessage(Context context, PushMessage message) {
        Context appContext = context.getApplicationContext();
        NotificationServiceExtension extension;
        try {
            ApplicationInfo info = appContext.getPackageManager()
                    .getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
            String name = info.metaData != null ? info.metaData.getString(META_DATA_NAME) : null;
            extension = name == null ? new NotificationServiceExtension()
                    : (NotificationServiceExtension) Class.forName(name).newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load the notification service extension", e);
        }
        extension.applicationContext = appContext;
        extension.startActivityForPushMessage(message);
        return extension;
    }

    protected Context getApplicationContext() {
        return applicationContext != null ? applicationContext : AndroidPlatformModule.getApplicationContext();
    }

    // Default: open the app's launcher activity with the push data, as the SDK does.
    protected void startActivityForPushMessage(PushMessage message) {
        Context context = getApplicationContext();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle extras = new Bundle();
        extras.putString("PUSH_RECEIVE_EVENT", message.toJson().toString());
        intent.putExtras(extras);
        context.startActivity(intent);
    }
}
