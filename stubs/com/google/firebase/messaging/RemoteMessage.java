// Stand-in for Firebase Cloud Messaging's RemoteMessage (not served here): a message built from what a run hands in.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Notification notification;
    private final Map<String, String> data;

    /**
     * In this stub the message is built directly from a notification and a data map, while the
     * Firebase class is built from a Bundle or its Builder.
     */
    public RemoteMessage(Notification notification, Map<String, String> data) {
        this.notification = notification;
        this.data = data != null ? data : new HashMap<>();
    }

    public Notification getNotification() { return notification; }

    public Map<String, String> getData() { return data; }

    public static class Notification {
        private final String title, body, color, icon, sound;

        public Notification(String title, String body, String color, String icon, String sound) {
            this.title = title;
            this.body = body;
            this.color = color;
            this.icon = icon;
            this.sound = sound;
        }

        public String getTitle() { return title; }
        public String getBody() { return body; }
        public String getColor() { return color; }
        public String getIcon() { return icon; }
        public String getSound() { return sound; }
    }
}
