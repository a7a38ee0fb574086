// Stand-in for Firebase Cloud Messaging's service (not served here): a plain Service; messages are handed in
// by calling onMessageReceived, as the platform would.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) { return null; }

    public void onDeletedMessages() {}

    public void onMessageReceived(RemoteMessage message) {}

    public void onMessageSent(String msgId) {}

    public void onNewToken(String token) {}

    public void onSendError(String msgId, Exception exception) {}
}
