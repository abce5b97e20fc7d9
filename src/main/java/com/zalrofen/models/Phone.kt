/*
 * Serializable wrapper for one optional phone number.
 */
package com.zalrofen.models

import java.io.Serializable

class Phone(var number: String? = null) : Serializable
