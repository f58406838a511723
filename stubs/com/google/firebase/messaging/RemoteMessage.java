// Stand-in for Firebase Cloud Messaging's push message, which no registry here serves: a data
// push with its sender and its data map.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final String from;
    private final Map<String, String> data;

    /**
     * Unlike Firebase's class, which is built from a Bundle, this keeps the map as passed.
     */
    public RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        this.data = data;
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    /** Data pushes carry no notification payload. */
    public Notification getNotification() {
        return null;
    }

    public static class Notification {
        private String body;

        public String getBody() {
            return body;
        }
    }
}
