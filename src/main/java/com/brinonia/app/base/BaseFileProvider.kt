/*
 * Subclasses FileProvider unchanged, giving the app its own provider class.
 */
package com.brinonia.app.base

import android.support.v4.content.FileProvider

class BaseFileProvider : FileProvider() {

}
