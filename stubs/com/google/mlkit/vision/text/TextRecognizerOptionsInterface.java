// Stand-in for ML Kit's com.google.mlkit.vision.text.TextRecognizerOptionsInterface (a marker here).
package com.google.mlkit.vision.text;

public interface TextRecognizerOptionsInterface {
}
