/*
 * Holds one rule hit on an offer address and turns it into a user-facing sentence; null inputs are
 * stored as empty strings, so displayText never prints null.
 */
package br.com.obrevex.copilot;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class RiskAddressMatch {
    @NonNull
    public final String category;
    @NonNull
    public final String fieldLabel;
    @NonNull
    public final String ruleText;
    @NonNull
    public final String matchedText;
    public final boolean personalRule;

    public RiskAddressMatch(
        @Nullable String category,
        @Nullable String fieldLabel,
        @Nullable String ruleText,
        @Nullable String matchedText,
        boolean personalRule
    ) {
        this.category = category == null ? "" : category;
        this.fieldLabel = fieldLabel == null ? "" : fieldLabel;
        this.ruleText = ruleText == null ? "" : ruleText;
        this.matchedText = matchedText == null ? "" : matchedText;
        this.personalRule = personalRule;
    }

    @NonNull
    public String displayText() {
        // Personal rules show the rule text the user wrote, while market matches show matchedText,
        // which the matcher fills with the whole raw address field.
        if (personalRule) {
            return "Este endereço corresponde a uma regra de alerta criada por você no "
                + fieldLabel
                + ": "
                + ruleText
                + ".";
        }
        return "Possível mercado ou supermercado no " + fieldLabel + ": " + matchedText + ".";
    }
}
