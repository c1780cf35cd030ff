/*
 * Holds version-check data; every field has a default, and force_update defaults to true.
 */
package com.brinonia.app.models

data class VersionRes(
    var version_name: String = "",
    var version_code: Int = 0,
    var download_url: String = "",
    var changelog: String = "",
    var force_update: Boolean = true,
    var md5: String = "",
)
