// Stand-in for the Pushwoosh SDK's PushMessage: a received push, built from its data (a Bundle or
// a JSONObject, e.g. "title" and "url"); toJson() gives that data back as JSON.
package com.pushwoosh.notification;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessage {

    private final JSONObject data;

    public PushMessage(JSONObject data) {
        this.data = data;
    }

    public PushMessage(Bundle bundle) {
        data = new JSONObject();
        for (String key : bundle.keySet()) {
            try {
                data.put(key, JSONObject.wrap(bundle.get(key)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public JSONObject toJson() {
        try {
            return new JSONObject(data.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
