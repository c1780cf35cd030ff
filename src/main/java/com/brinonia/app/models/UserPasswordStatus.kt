/*
 * Reports whether a password is set; is_set defaults to false.
 */
package com.brinonia.app.models

data class UserPasswordStatus (
    val is_set:Boolean = false
)
