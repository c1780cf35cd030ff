/*
 * Carries an access key pair, timestamp and security token, all as strings.
 */
package com.brinonia.app.models

data class UploadToken(
        var access_key_id: String = "",
        var access_key_secret: String = "",
        var access_timestamp: String = "",
        var security_token: String = ""
)
