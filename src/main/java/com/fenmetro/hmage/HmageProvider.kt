/*
 * Subclasses FileProvider without changes, giving the library a provider class of its own.
 */
package com.fenmetro.hmage

import android.support.v4.content.FileProvider

class HmageProvider : FileProvider() {

}
