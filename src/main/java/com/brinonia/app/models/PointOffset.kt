/*
 * Holds a point's x and y plus a radius, all defaulting to zero.
 */
package com.brinonia.app.models

data class PointOffset(var x:Float = 0f, var y:Float = 0f, var radius: Float = 0f)
