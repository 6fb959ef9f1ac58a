/*
 * A stand-in for ML Kit's TextRecognizerOptions (com.google.mlkit:text-recognition), used because
 * ML Kit runs only on a device; see TextRecognition.kt. Only the Latin default exists, which is
 * what tesseract's English data reads.
 */
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor() {
    companion object {
        @JvmField val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
