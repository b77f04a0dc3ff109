package com.lormedor.ocremote.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.lormedor.ocremote.App
import kotlinx.coroutines.launch

/**
 * Receives push messages and shows them as notifications.
 */
class PushService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // Registered on the app-wide scope, which outlives this service
        // instance; failures are ignored.
        App.instance.scope.launch { runCatching { Push.register(token) } }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Any failure while building or showing the notification is swallowed, so a malformed
        // payload cannot crash the messaging service.
        runCatching { Push.show(applicationContext, message.data) }
    }
}
