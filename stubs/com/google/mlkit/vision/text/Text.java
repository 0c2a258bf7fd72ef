// Stand-in for ML Kit's text recognition result types (com.google.mlkit.vision.text.Text): plain
// holders of recognized text, blocks, lines and their boxes. The OCR engine is not part of this
// stand-in; only a caller's own constructor calls put anything in a result.
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Text {
  private final String text;
  private final List<TextBlock> textBlocks;

  public Text(String text, List<TextBlock> blocks) {
    this.text = text;
    this.textBlocks = copyOf(blocks);
  }

  public String getText() {
    return text;
  }

  public List<TextBlock> getTextBlocks() {
    return textBlocks;
  }

  public static class TextBlock {
    private final String text;
    private final Rect boundingBox;
    private final List<Line> lines;

    public TextBlock(String text, Rect box, List<Line> lines) {
      this.text = text;
      this.boundingBox = box;
      this.lines = copyOf(lines);
    }

    public List<Line> getLines() {
      return lines;
    }
  }

  public static class Line {
    private final String text;
    private final Rect boundingBox;

    public Line(String text, Rect box) {
      this.text = text;
      this.boundingBox = box;
    }

    public String getText() {
      return text;
    }

    public Rect getBoundingBox() {
      return boundingBox;
    }
  }

  private static <T> List<T> copyOf(List<T> items) {
    return items == null
        ? Collections.<T>emptyList()
        : Collections.unmodifiableList(new ArrayList<>(items));
  }
}
