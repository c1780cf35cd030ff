/*
 * Plain holder for an image's key, style and source, all defaulting to empty.
 */
package com.brinonia.app.models

data class ImageInfo (
    var key: String = "",
    var style: String = "",
    var src: String = ""
)
