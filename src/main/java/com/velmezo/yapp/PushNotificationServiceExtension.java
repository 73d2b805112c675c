/*
 * Opens the app's home screen when a push notification is tapped, instead of the library's default
 * activity, and hands it the push payload as JSON text.
 */
package com.velmezo.yapp;

import android.content.Intent;
import android.os.Bundle;

import com.pushwoosh.notification.NotificationServiceExtension;
import com.pushwoosh.notification.PushMessage;

public class PushNotificationServiceExtension extends NotificationServiceExtension {

    @Override
    protected void startActivityForPushMessage(PushMessage message) {
        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
        // A new task is required because the activity is started from the application context
        // rather than from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        Bundle extras = new Bundle();
        // The whole message goes in as one JSON string under "PUSH_RECEIVE_EVENT", so HomeActivity
        // has to parse it back.
        extras.putString("PUSH_RECEIVE_EVENT", message.toJson().toString());
        intent.putExtras(extras);
        getApplicationContext().startActivity(intent);
    }
}
