/*
 * Pairs image details with an optional upload token, which stays null unless given.
 */
package com.brinonia.app.models

data class ImageRes (
    var image_info: ImageInfo = ImageInfo(),
    var upload_token: UploadToken? = null
)
