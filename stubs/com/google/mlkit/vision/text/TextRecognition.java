// Stand-in for ML Kit text recognition (com.google.mlkit.vision.text.TextRecognition). The OCR
// engine cannot be had here and is not rebuilt: the recogniser recognises no text, unless a test's
// own call hands it the reading for the next frame.
package com.google.mlkit.vision.text;

import java.util.ArrayDeque;
import java.util.Deque;

public final class TextRecognition {
  private static final Deque<Text> NEXT_READINGS = new ArrayDeque<>();

  private TextRecognition() {}

  public static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
    return new TextRecognizer();
  }

  /** Test hook: the reading that the next processed frame gives. */
  public static synchronized void handNextReadingForTesting(Text reading) {
    NEXT_READINGS.addLast(reading);
  }

  static synchronized Text nextReading() {
    Text reading = NEXT_READINGS.pollFirst();
    return reading == null ? new Text("", null) : reading;
  }
}
