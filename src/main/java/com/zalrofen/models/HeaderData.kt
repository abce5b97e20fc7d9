package com.zalrofen.models

import java.io.Serializable

/**
 * Holds a value of any type, which can then be converted into whatever type of data is needed.
 **/
data class HeaderData (var data: Any? = null) : Serializable
