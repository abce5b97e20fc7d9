/*
 * Receives Firebase Cloud Messaging callbacks and forwards each incoming message into
 * MemoryStorage's push notification subject for app-wide subscribers, logging its collapse key,
 * title and body first; a new token is only logged, and the remaining callbacks defer to the base
 * service.
 */
package com.garrero.utils.pushNotification

import com.garrero.utils.storage.MemoryStorage
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import timber.log.Timber

class FirebasePushNotification : FirebaseMessagingService() {
    /*  Override Methods */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        Timber.e("collapse key " + remoteMessage.collapseKey)
        Timber.e("notification title : " + remoteMessage.notification?.title + "  body: " + remoteMessage.notification?.body + " ")
        // A PublishSubject reaches only current subscribers, so a message arriving while nothing
        // is subscribed is not replayed later.
        MemoryStorage.pushNotificationObservable.onNext(remoteMessage)
    }

    override fun onMessageSent(s: String) {
        super.onMessageSent(s)
    }

    override fun onDeletedMessages() {
        super.onDeletedMessages()
    }

    override fun onSendError(s: String, e: Exception) {
        super.onSendError(s, e)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Timber.e("Token : " + token)
    }
}
