/*
 * Builds the decision card once and repaints it for each offer. The constructor creates every
 * child view with its fixed styling, and render refills, recolors and rearranges those same views
 * for a given theme, layout and profit mode. Two entry points feed render: the live one takes
 * these three settings from a config, the preview one from the evaluation, and a null config falls
 * back to the preview path. The risk pill is set on its own through setRiskAreaAlert, and render
 * never touches it. Every number goes through Brazilian formatting, with a dash standing for any
 * absent value.
 */
package br.com.obrevex.copilot;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Locale;

/**
 * Decision card for one evaluated offer, built in code: value, decision, the rates that count for
 * the criteria mode, trip, platform, profit, a close control and the risk pill. State is applied at
 * once, so the same view also draws off-screen for the card preview.
 */
final class CopilotOverlayView extends LinearLayout {
    private static final Locale BRAZIL = new Locale("pt", "BR");
    private static final String MISSING = "—";

    private final Typeface regular;
    private final Typeface bold;
    /**
     * Read once from the app's colors rather than from the palette, so an attention status looks
     * the same in both themes.
     */
    private final int amber;
    private final TextView platform = new TextView(getContext());
    private final TextView close = new TextView(getContext());
    private final LinearLayout headline = new LinearLayout(getContext());
    private final TextView value = new TextView(getContext());
    private final TextView decision = new TextView(getContext());
    private final LinearLayout figures = new LinearLayout(getContext());
    /**
     * Rate cells; each render shows or hides each one depending on whether the card's criteria
     * mode counts it.
     */
    private final Cell hour;
    private final Cell km;
    private final Cell rating;
    private final TextView trip = new TextView(getContext());
    private final TextView profit = new TextView(getContext());
    private final RiskAlertOverlayView risk;

    CopilotOverlayView(Context context, View.OnClickListener onDismiss) {
        super(context);
        setOrientation(VERTICAL);
        setPadding(dp(14), dp(10), dp(10), dp(12));
        Typeface font = null;
        try {
            // Resources.getFont (API 26, the minimum SDK): ResourcesCompat needs androidx.collection.
            font = context.getResources().getFont(R.font.manrope);
        } catch (Resources.NotFoundException ignored) {
            // The system font stands in when the bundled font cannot be read.
        }
        // Both typefaces must exist before any style call below, since style picks between them.
        regular = font == null ? Typeface.DEFAULT : font;
        bold = Typeface.create(regular, Typeface.BOLD);
        amber = ContextCompat.getColor(context, R.color.obrevex_amber);

        LinearLayout top = new LinearLayout(context);
        top.setGravity(Gravity.CENTER_VERTICAL);
        style(platform, 12, false);
        platform.setSingleLine(true);
        platform.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 lets the platform name take all the space left of the close
        // control, and a long name is ellipsized instead of pushing the control off the card.
        top.addView(platform, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        style(close, 16, true);
        close.setText("✕");
        close.setGravity(Gravity.CENTER);
        close.setContentDescription("Fechar");
        close.setPadding(dp(8), dp(2), dp(4), dp(2));
        close.setOnClickListener(onDismiss);
        top.addView(close, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(top, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        headline.setGravity(Gravity.CENTER_VERTICAL);
        style(value, 24, true);
        style(decision, 15, true);
        headline.addView(value);
        headline.addView(decision);
        addView(headline, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        hour = new Cell("R$/h");
        km = new Cell("R$/km");
        rating = new Cell("Nota");
        figures.addView(hour);
        figures.addView(km);
        figures.addView(rating);
        LayoutParams figuresParams =
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        figuresParams.topMargin = dp(8);
        addView(figures, figuresParams);

        style(trip, 12, false);
        LayoutParams tripParams =
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        tripParams.topMargin = dp(8);
        addView(trip, tripParams);
        style(profit, 13, true);
        addView(profit, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        risk = new RiskAlertOverlayView(context);
        // Starts without an alert, the same state setRiskAreaAlert(null) gives, until the caller
        // supplies one.
        risk.show(null);
        LayoutParams riskParams =
                new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        riskParams.topMargin = dp(8);
        addView(risk, riskParams);
    }

    /** Live card: theme, layout and profit mode come from the config read just before drawing. */
    void showEvaluation(OverflyEvaluation evaluation, LocalOverflyConfig config) {
        // A null evaluation leaves whatever the card showed last.
        if (evaluation == null) return;
        // Without a config the card falls back to the evaluation's own theme, layout and profit
        // mode.
        if (config == null) {
            showEvaluation(evaluation);
            return;
        }
        render(evaluation, config.overflyTheme, config.overflyLayout, config.overflyProfitMode);
    }

    /** Preview card: theme, layout and profit mode come from the evaluation itself. */
    void showEvaluation(OverflyEvaluation evaluation) {
        if (evaluation == null) return;
        render(evaluation, evaluation.overflyTheme, evaluation.overflyLayout,
                evaluation.overflyProfitMode);
    }

    /** Null or an empty alert hides the pill. */
    void setRiskAreaAlert(RiskAddressAlert alert) {
        risk.show(alert);
    }

    private void render(OverflyEvaluation evaluation, String theme, String layout,
            String profitMode) {
        AppAppearance.Palette palette = AppAppearance.palette(theme);
        // Layout params are reset on every render so the same views can switch between the two
        // arrangements.
        arrange("vertical".equals(layout));

        // A fresh background on each render picks up a changed theme's surface and border colors.
        GradientDrawable background = new GradientDrawable();
        background.setColor(palette.surface);
        background.setCornerRadius(dp(16));
        background.setStroke(dp(1), palette.line);
        setBackground(background);

        platform.setText(evaluation.platform);
        platform.setTextColor(palette.muted);
        close.setTextColor(palette.muted);
        value.setText(evaluation.valueCents == null ? MISSING : money(evaluation.valueCents));
        value.setTextColor(palette.ink);
        String label = evaluation.decisionLabel;
        // A blank or whitespace-only label counts as missing, so the decision slot is never empty.
        decision.setText(label == null || label.trim().isEmpty() ? MISSING : label);
        decision.setTextColor(statusColor(evaluation.decisionStatus, palette));

        // The mode decides which rate cells appear: a mode that names hour and km shows R$/h and
        // R$/km and hides Nota.
        String mode = LocalOverflyEvaluator.normalizeCriteriaMode(evaluation.cardMode);
        boolean useHour = counts(mode, "hour");
        boolean useKm = counts(mode, "km");
        boolean useRating = counts(mode, "rating");
        // Rates arrive in cents: 2350 becomes 23.5 and shows as "23,50", and grouping applies from
        // a thousand up, so 123456 shows "1.234,56".
        hour.show(useHour, evaluation.hourRateCents == null
                ? MISSING : decimal(evaluation.hourRateCents / 100d),
                statusColor(evaluation.hourStatus, palette), palette);
        km.show(useKm, evaluation.kmRateCents == null
                ? MISSING : decimal(evaluation.kmRateCents / 100d),
                statusColor(evaluation.kmStatus, palette), palette);
        rating.show(useRating, evaluation.rating == null
                ? MISSING : decimal(evaluation.rating),
                statusColor(evaluation.ratingStatus, palette), palette);
        // When the mode counts none of the three, the whole row is removed so no empty gap is
        // left.
        figures.setVisibility(useHour || useKm || useRating ? VISIBLE : GONE);

        // Each half falls back to the dash on its own: 12.34 km and 18 minutes give "12,3 km · 18
        // min", and a missing distance gives "— · 18 min".
        trip.setText((evaluation.distanceKm == null
                ? MISSING : String.format(BRAZIL, "%.1f km", evaluation.distanceKm))
                + " · " + (evaluation.durationMinutes == null
                ? MISSING : evaluation.durationMinutes + " min"));
        trip.setTextColor(palette.muted);

        // Only "amount" and "percent" pick a value. Any other mode, or an absent value for the
        // chosen mode, hides the profit line.
        Integer profitValue = "amount".equals(profitMode) ? evaluation.profitCents
                : "percent".equals(profitMode) ? evaluation.profitPercent : null;
        if (profitValue == null) {
            profit.setVisibility(GONE);
        } else {
            profit.setText("Lucro " + ("amount".equals(profitMode)
                    ? money(profitValue) : profitValue + "%"));
            // Negative profit is red, and zero or above is green. In amount mode -300 reads "Lucro
            // -R$ 3,00"; in percent mode 15 reads "Lucro 15%".
            profit.setTextColor(profitValue < 0 ? palette.red : palette.green);
            profit.setVisibility(VISIBLE);
        }
    }

    /**
     * Horizontal puts value and decision side by side and the rates in one row of the 320 dp
     * window; vertical stacks both for the 176 dp window.
     */
    private void arrange(boolean vertical) {
        headline.setOrientation(vertical ? VERTICAL : HORIZONTAL);
        value.setLayoutParams(vertical
                ? new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                : new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        decision.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        figures.setOrientation(vertical ? VERTICAL : HORIZONTAL);
        // Every cell must follow the card's orientation, or a stacked card would keep the
        // equal-width weights of the row.
        for (Cell cell : new Cell[] {hour, km, rating}) {
            cell.arrange(vertical);
        }
    }

    /**
     * A null or unrecognized status falls back to the muted color.
     */
    private int statusColor(String status, AppAppearance.Palette palette) {
        if ("good".equals(status)) return palette.green;
        if ("attention".equals(status)) return amber;
        if ("bad".equals(status)) return palette.red;
        return palette.muted;
    }

    /** "all" counts every criterion; other modes name theirs, e.g. "hour-km". */
    private static boolean counts(String mode, String metric) {
        return "all".equals(mode) || LocalOverflyEvaluator.hasMetric(mode, metric);
    }

    /** Brazilian format: 1850 gives "R$ 18,50", -300 gives "-R$ 3,00". */
    private static String money(int cents) {
        // The absolute value is formatted and the minus is prefixed, so the sign sits before the
        // currency symbol.
        return (cents < 0 ? "-" : "") + "R$ " + decimal(Math.abs(cents) / 100d);
    }

    private static String decimal(double value) {
        // Always two decimals, with a dot for thousands and a comma for decimals: 4.9 gives
        // "4,90".
        return String.format(BRAZIL, "%,.2f", value);
    }

    private void style(TextView view, float sizeSp, boolean strong) {
        view.setTextSize(sizeSp);
        view.setTypeface(strong ? bold : regular);
        // Removing the font's extra top and bottom padding keeps the stacked texts close together
        // on the compact card.
        view.setIncludeFontPadding(false);
    }

    private int dp(int value) {
        // Converts dp to pixels rounded to the nearest pixel: 14 at density 2.625 gives 36.75,
        // stored as 37.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** One rate: caption over figure in a row, caption beside figure in a stack. */
    private final class Cell extends LinearLayout {
        private final TextView caption = new TextView(getContext());
        private final TextView figure = new TextView(getContext());

        Cell(String label) {
            super(CopilotOverlayView.this.getContext());
            setPadding(0, dp(2), dp(6), dp(2));
            style(caption, 11, false);
            caption.setText(label);
            style(figure, 16, true);
            figure.setSingleLine(true);
            addView(caption);
            addView(figure);
        }

        void arrange(boolean vertical) {
            // This runs opposite to the card: in a stacked card each cell is a row, and in a row
            // card each cell is a column.
            setOrientation(vertical ? HORIZONTAL : VERTICAL);
            setGravity(vertical ? Gravity.CENTER_VERTICAL : Gravity.NO_GRAVITY);
            // In a row card each of the three cells gets an equal share of the width.
            setLayoutParams(vertical
                    ? new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                    : new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            // In a stacked card the caption's weight pushes the figure to the right end of the
            // row.
            caption.setLayoutParams(vertical
                    ? new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
                    : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }

        void show(boolean counted, String text, int color, AppAppearance.Palette palette) {
            // A hidden cell still gets its text and colors, so it is up to date if a later mode
            // shows it.
            setVisibility(counted ? VISIBLE : GONE);
            caption.setTextColor(palette.muted);
            figure.setText(text);
            figure.setTextColor(color);
        }
    }
}
