/*
 * Curbside details, holding only an optional Vehicle.
 */
package com.zalrofen.models

import java.io.Serializable

class Curbside(val vehicle: Vehicle? = null) : Serializable
