package com.garrero.utils.pushNotification

import com.garrero.utils.storage.MemoryStorage
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import timber.log.Timber

class FirebasePushNotification : FirebaseMessagingService() {
    /*  Override Methods */
    override fun onMessageReceived(rm: RemoteMessage) {
        super.onMessageReceived(rm)
        Timber.e("collapse key " + rm.collapseKey)
        Timber.e("notification title : " + rm.notification?.title + "  body: " + rm.notification?.body + " ")
        MemoryStorage.pushNotificationObservable.onNext(rm)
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
