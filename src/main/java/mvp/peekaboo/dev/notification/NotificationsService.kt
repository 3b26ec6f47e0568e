/*
 * Receives Firebase Cloud Messaging messages and only logs the body of a notification payload;
 * messages without a notification part do nothing.
 */
package mvp.peekaboo.dev.notification

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class NotificationsService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {

        // If the message contains notification data, log its body.
        if (remoteMessage?.notification != null) {
            // A notification with no body logs the text "null".
            Log.i("NotificationsService", remoteMessage?.notification?.body.toString())
        }

    }
}
