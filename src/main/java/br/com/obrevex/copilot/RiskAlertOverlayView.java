/*
 * Shows a one-line rounded label for a risk alert, or hides itself when there is nothing to show.
 * The first match's personalRule flag picks the text color, icon, fill and border together, and
 * the text comes from RiskAlertTextFormatter.
 */
package br.com.obrevex.copilot;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

public final class RiskAlertOverlayView extends AppCompatTextView {
    private static final int PERSONAL_FILL = Color.rgb(255, 224, 229);
    private static final int PERSONAL_TEXT = Color.rgb(125, 42, 56);
    private static final int PERSONAL_STROKE = Color.rgb(225, 72, 91);
    private static final int MARKET_FILL = Color.rgb(255, 240, 198);
    private static final int MARKET_TEXT = Color.rgb(117, 83, 24);
    private static final int MARKET_STROKE = Color.rgb(243, 167, 18);

    public RiskAlertOverlayView(Context context) {
        super(context);
        // The text size is in sp, and the other sizes are converted from dp; the label is capped
        // at 250dp wide and ellipsized at the end.
        setTextSize(10.5f);
        setGravity(Gravity.CENTER_VERTICAL);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.END);
        setMaxWidth(dp(250));
        setPadding(dp(9), dp(6), dp(9), dp(6));
        setElevation(dp(3));
    }

    public void show(RiskAddressAlert alert) {
        // A null or empty alert hides the view and clears its text and icon, so an old alert does
        // not stay on screen.
        if (alert == null || alert.isEmpty()) {
            setVisibility(GONE);
            setText("");
            setCompoundDrawables(null, null, null, null);
            return;
        }
        // Only the first match decides the style; later matches appear only in the "+N" suffix of
        // the text.
        boolean personal = alert.matches.get(0).personalRule;
        setText(RiskAlertTextFormatter.format(alert));
        setTextColor(personal ? PERSONAL_TEXT : MARKET_TEXT);
        Drawable icon = ContextCompat.getDrawable(getContext(),
                personal ? R.drawable.ic_obrevex_warning : R.drawable.ic_obrevex_cart);
        // If the drawable cannot be loaded, the icon update is skipped.
        if (icon != null) {
            icon.setTint(personal ? PERSONAL_TEXT : MARKET_TEXT);
            setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            setCompoundDrawablePadding(dp(5));
        }
        setBackground(background(personal ? PERSONAL_FILL : MARKET_FILL,
                personal ? PERSONAL_STROKE : MARKET_STROKE));
        setVisibility(VISIBLE);
    }

    private GradientDrawable background(int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(9));
        drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    /**
     * Converts dp to pixels with rounding, so 9dp at density 2.0 gives 18px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
