/*
 * Streams a file through a MessageDigest of the named algorithm, MD5 by default, in 8 KB chunks
 * and returns the digest as lowercase hex. A missing algorithm, missing file or read error is
 * printed and yields null. Once the file is opened, the stream is closed on every path.
 */
package com.brinonia.app.util

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object FileHasher {
    fun fileDigest(file: File, type: String = "MD5"): String? {
        val digest: MessageDigest = try {
            MessageDigest.getInstance(type)
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
            return null
        }
        val fis: InputStream = try {
            FileInputStream(file)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            return null
        }
        val buffer = ByteArray(8192)
        var len: Int
        try {
            len = fis.read(buffer)
            // read returns -1 at end of file, which ends the loop.
            while (len > 0) {
                digest.update(buffer, 0, len)
                len = fis.read(buffer)
            }
            val signautre: ByteArray = digest.digest()
            // Signum 1 keeps the value positive, so the hex output never gets a minus sign.
            val bigInt = BigInteger(1, signautre)
            var output = bigInt.toString(16)
            // BigInteger drops leading zero digits, and the padding restores them to two hex
            // characters per digest byte.
            output = String.format("%" + (signautre.size * 2) + "s", output).replace(' ', '0')
            return output
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                fis.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return null
    }
}
