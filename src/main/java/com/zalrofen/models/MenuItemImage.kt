/*
 * A menu item's image, carrying only its cropped URL.
 */
package com.zalrofen.models

import com.squareup.moshi.Json
import java.io.Serializable

class MenuItemImage : Serializable {
    @Json(name = "cropped_url") var croppedUrl: String? = null
}
