/*
 * Renders text as a square QR code bitmap with the app logo drawn over its centre. ZXing encodes
 * the text into a bit matrix. The matrix is copied pixel by pixel into an ARGB bitmap, and a
 * canvas on that bitmap then paints the logo. Returns null when encoding throws.
 */
package com.brinonia.app.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable

import android.support.v4.content.ContextCompat
import com.brinonia.app.R
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

import java.util.Hashtable

object QrCodeGenerator {

    fun createQrBitmap(content:String,context: Context,size:Int):Bitmap?{
        var qrBitmap: Bitmap? = null
        val matrix = try {
            val writter = MultiFormatWriter()
            val format = BarcodeFormat.QR_CODE
            val hint = Hashtable<EncodeHintType,Any>()
            hint[EncodeHintType.CHARACTER_SET] = "utf-8"// 编码
            // High error correction lets the code still be read while part of its centre is hidden
            // by the logo.
            hint[EncodeHintType.ERROR_CORRECTION] =  ErrorCorrectionLevel.H
            hint[EncodeHintType.MARGIN] = -1
            writter.encode(content, format, size, size, hint)
        }catch(e:Throwable){
            return null
        }

        val width = matrix.width
        val height = matrix.height
        val pixels = IntArray(width * height)
        for (i in 0 until height){
            for (j in 0 until width){
                // Copies row by row, with set bits drawn black; in a matrix 200 wide, the bit at
                // x=3, y=1 lands at index 203.
                pixels[i * width + j] = if(matrix.get(j,i)){
                    Color.BLACK
                }else Color.WHITE
            }
        }
        val bitmap = Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels,0,width,0,0,width,height)
        val logoDrawable = ContextCompat.getDrawable(context,R.mipmap.ic_logo)
        val logo = (logoDrawable as BitmapDrawable).bitmap
        // Scale that draws the logo 40 px wide whatever its source size; a 160 px logo gives 0.25.
        val logoScale = 40.0f / logo.width
        val logoWidth = logo.width
        val logoHeight = logo.height
        // 在二维码中心绘制 logo
        try {
            val canvas = Canvas(bitmap)
            canvas.drawBitmap(bitmap, 0.toFloat(), 0.toFloat(), null)
            // Scaling about the bitmap centre keeps that point fixed, so a logo placed centrally
            // in unscaled coordinates stays centred at its smaller size.
            canvas.scale(logoScale, logoScale, width / 2f,height / 2f)
            canvas.drawBitmap(logo, (width - logoWidth) / 2f, (height - logoHeight) / 2f, null)
            canvas.save()
            canvas.restore()
            qrBitmap = bitmap

        } catch (e:Exception) {
            e.stackTrace
        }
        return qrBitmap
    }
}
