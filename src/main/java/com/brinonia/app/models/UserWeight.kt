/*
 * Holds four Double weight components, each defaulting to 0.0.
 */
package com.brinonia.app.models

data class UserWeight (
    val personal_weight: Double = 0.0,
    val assets_lock_weight: Double = 0.0,
    val net_upvote_weight: Double = 0.0,
    val correct_prediction_weight: Double = 0.0

)
