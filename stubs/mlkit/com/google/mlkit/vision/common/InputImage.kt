/*
 * A stand-in for ML Kit's InputImage (com.google.mlkit:vision-common), used because ML Kit runs
 * only on a device; see TextRecognition.kt. It holds the bitmap that the recognizer reads.
 */
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(val bitmap: Bitmap) {
    companion object {
        // The only caller hands over a bitmap it has already turned upright, with rotation 0, so
        // the rotation is not applied here.
        @JvmStatic fun fromBitmap(bitmap: Bitmap, rotation: Int) = InputImage(bitmap)
    }
}
