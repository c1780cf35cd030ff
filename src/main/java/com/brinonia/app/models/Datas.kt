/*
 * Integer type codes for sections: 10 for text and 11 for image.
 */
package com.brinonia.app.models

const val sectionTypeText: Int = 10
const val sectionTypeImage: Int = 11
