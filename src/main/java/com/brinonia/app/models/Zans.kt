/*
 * Holds a record that pairs an id and a type with an origin.
 */
package com.brinonia.app.models

data class Zans(
    val id: Long = 0,
    val type: Int = 0,
    val origin: ZansOrigin
)
