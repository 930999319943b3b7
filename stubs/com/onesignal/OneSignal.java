package com.onesignal;

import android.content.Context;
import android.content.pm.PackageManager;
import org.json.JSONObject;

/**
 * Stand-in for the OneSignal push SDK, which is not served here. Like the SDK, it finds the app's
 * remote-notification handler through the application's meta-data "com.onesignal.NotificationServiceExtension"
 * in the manifest, builds it once, and hands it each incoming payload's additional data.
 */
public class OneSignal {

    public interface OSRemoteNotificationReceivedHandler {
        void remoteNotificationReceived(Context context, OSNotificationReceivedEvent event);
    }

    private static OSRemoteNotificationReceivedHandler handler;

    /** What the SDK's push receiver does for an incoming push: returns the event the handler got. */
    public static synchronized OSNotificationReceivedEvent notificationReceived(Context context, JSONObject additionalData)
            throws ReflectiveOperationException, PackageManager.NameNotFoundException {
        if (handler == null) {
            String name = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("com.onesignal.NotificationServiceExtension");
            handler = (OSRemoteNotificationReceivedHandler)
                    context.getClassLoader().loadClass(name).getDeclaredConstructor().newInstance();
        }
        OSNotificationReceivedEvent event = new OSNotificationReceivedEvent(new OSNotification(additionalData));
        handler.remoteNotificationReceived(context, event);
        return event;
    }
}
