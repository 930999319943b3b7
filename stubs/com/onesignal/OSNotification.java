package com.onesignal;

import org.json.JSONObject;

/** Stand-in for the OneSignal push SDK's received notification (not served): the payload's additional data. */
public class OSNotification {

    private final JSONObject additionalData;

    public OSNotification(JSONObject additionalData) {
        this.additionalData = additionalData;
    }

    public JSONObject getAdditionalData() {
        return additionalData;
    }
}
