// Stand-in for the push messaging service: a delivered message with its notification part.
package com.google.firebase.messaging;

import androidx.annotation.Nullable;

/**
 * The SDK's RemoteMessage has no title-and-body constructor and also carries a data map, which
 * this stub lacks.
 */
public class RemoteMessage {

    private final Notification notification;

    /** A message whose notification has the given title and body; both null makes a data-only message. */
    public RemoteMessage(@Nullable String title, @Nullable String body) {
        notification = title == null && body == null ? null : new Notification(title, body);
    }

    /** The notification part, or null for a data-only message. */
    @Nullable
    public Notification getNotification() {
        return notification;
    }

    public static class Notification {

        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        @Nullable
        public String getTitle() {
            return title;
        }

        @Nullable
        public String getBody() {
            return body;
        }
    }
}
