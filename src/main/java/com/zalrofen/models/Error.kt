/*
 * One server error, as listed in Order.errors, with a code, message and value.
 */
package com.zalrofen.models

import java.io.Serializable

class Error : Serializable {
    var code: String? = null
    var message: String? = null
    var value: String? = null
}
