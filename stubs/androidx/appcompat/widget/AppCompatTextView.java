// Stand-in for AndroidX AppCompat's AppCompatTextView (androidx.appcompat.widget): a plain
// android.widget.TextView with no compatibility tinting or theming of its own.
package androidx.appcompat.widget;

import android.content.Context;
import android.widget.TextView;

public class AppCompatTextView extends TextView {
  /**
   * Only the Context constructor exists here, unlike AppCompat, which also takes an AttributeSet.
   */
  public AppCompatTextView(Context context) {
    super(context);
  }
}
