/*
 * Full-screen QR scanner built on the ZXing embedded CaptureManager. onCreate inflates the layout,
 * hands the DecoratedBarcodeView to a new CaptureManager, sets it up from the launching intent and
 * saved state, and starts decoding. The lifecycle, permission and save-state callbacks are
 * forwarded to the manager.
 */
package com.brinonia.app.pages.common

import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent
import com.brinonia.app.R
import com.journeyapps.barcodescanner.CaptureManager
import com.journeyapps.barcodescanner.DecoratedBarcodeView

class ScanQRCodeActivity: Activity() {
  private var capture: CaptureManager? = null
  private var barcodeView: DecoratedBarcodeView? = null

  /**
   * Inflates the layout before the lookup, so it has to run before the manager is created.
   */
  private fun createBarcodeView(): DecoratedBarcodeView {
    setContentView(R.layout.activity_scan_qrcode)
    return findViewById(R.id.scan_qrcode_dbv)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    barcodeView = createBarcodeView()
    capture = CaptureManager(this, barcodeView!!)
    capture!!.initializeFromIntent(intent, savedInstanceState)
    capture!!.decode()
  }

  override fun onDestroy() {
    super.onDestroy()
    capture!!.onDestroy()
  }

  /**
   * The barcode view handles keys first; keys it does not handle fall through to the default
   * Activity handling.
   */
  override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
    return barcodeView!!.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event)
  }

  override fun onPause() {
    super.onPause()
    capture!!.onPause()
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    capture!!.onRequestPermissionsResult(requestCode, permissions, grantResults)
  }

  override fun onResume() {
    super.onResume()
    capture!!.onResume()
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    capture!!.onSaveInstanceState(outState)
  }
}
