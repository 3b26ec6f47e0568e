// Stand-in for Firebase Cloud Messaging's RemoteMessage: a message with an optional notification body.
package com.google.firebase.messaging;

public class RemoteMessage {
    private final Notification notification;

    /** A null body makes a data-only message, without a notification. */
    public RemoteMessage(String body) {
        notification = body == null ? null : new Notification(body);
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
