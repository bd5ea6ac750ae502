package com.lantavan.lantavan.notification;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    // Logs the sender, data payload and notification body of an incoming FCM message
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d("MyFirebaseMessagingSer", "From: " + message.getFrom());

        // Skips logging when the message carries no data key-value pairs.
        if (message.getData().size() > 0) {
            Log.d("MyFirebaseMessagingSer",
                    "Message data payload: " + message.getData());
        }

        // Notification-only or data-only messages are possible, so getNotification can return null
        // here.
        if (message.getNotification() != null) {
            Log.d("MyFirebaseMessagingSer",
                    "Message Notification Body: " + message.getNotification().getBody());
        }
    }

    // Called when FCM issues a new registration token
    @Override
    public void onNewToken(String token) {
        // Only the arrival of a new token is logged; the token value itself is not.
        Log.d("MyFirebaseMessagingSer", "Refreshed token received");
    }
}
