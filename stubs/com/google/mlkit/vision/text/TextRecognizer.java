// Stand-in for ML Kit's TextRecognizer (com.google.mlkit.vision.text): answers each frame on the
// main thread with the reading a test handed to TextRecognition, or with no text.
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.io.Closeable;

public final class TextRecognizer implements Closeable {
  TextRecognizer() {}

  public Task<Text> process(InputImage image) {
    return Task.completed(TextRecognition.nextReading());
  }

  @Override
  public void close() {}
}
