// Placeholder stand-in for ML Kit (the setup issue makes it read images).
package com.google.mlkit.vision.text

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

object TextRecognition {
    @JvmStatic fun getClient(options: TextRecognizerOptions) = TextRecognizer()
}

class TextRecognizer {
    fun process(image: InputImage): Task<Text> = Tasks.forResult(Text(emptyList()))
    fun close() {}
}

class Text(val textBlocks: List<TextBlock>) {
    class TextBlock(val lines: List<Line>)
    class Line(val text: String, val boundingBox: Rect?)
}
