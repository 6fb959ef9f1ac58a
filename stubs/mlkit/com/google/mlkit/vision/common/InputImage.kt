// Placeholder stand-in for ML Kit (the setup issue makes it read images).
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(val bitmap: Bitmap, val rotation: Int) {
    companion object {
        @JvmStatic fun fromBitmap(bitmap: Bitmap, rotation: Int) = InputImage(bitmap, rotation)
    }
}
