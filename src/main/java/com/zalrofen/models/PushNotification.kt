/*
 * Serializable holder of a push notification token, used inside Meta.
 */
package com.zalrofen.models

import java.io.Serializable

class PushNotification(val token: String = "") : Serializable
