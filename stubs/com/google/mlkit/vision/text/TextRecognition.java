// Stand-in for ML Kit's com.google.mlkit.vision.text.TextRecognition: its recognizer runs Debian's tesseract.
package com.google.mlkit.vision.text;

public class TextRecognition {

    /**
     * The options are ignored here, while ML Kit picks its script model from them.
     */
    public static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
        return new TextRecognizer();
    }
}
