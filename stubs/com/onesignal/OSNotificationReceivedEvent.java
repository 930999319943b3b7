package com.onesignal;

/**
 * Stand-in for the OneSignal push SDK's received-notification event (not served). The handler completes it with
 * the notification to show, or with null to show nothing; the stand-in keeps what it was completed with.
 */
public class OSNotificationReceivedEvent {

    private final OSNotification notification;
    private boolean completed;
    private OSNotification shown;

    public OSNotificationReceivedEvent(OSNotification notification) {
        this.notification = notification;
    }

    public OSNotification getNotification() {
        return notification;
    }

    public synchronized void complete(OSNotification notification) {
        completed = true;
        shown = notification;
    }

    public synchronized boolean isCompleted() {
        return completed;
    }

    /** The notification the event was completed with; null when none is shown. */
    public synchronized OSNotification getShownNotification() {
        return shown;
    }
}
