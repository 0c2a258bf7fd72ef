/*
 * Checks an offer's pickup and destination addresses against configured alert rules and returns
 * every distinct hit. The address and each rule text go through the same normalization, and a rule
 * matches when its words appear as a whole-word run inside the address. Pickup and destination
 * rules are checked only against their own field and marked personal; market rules are checked
 * against both fields and are not.
 */
package br.com.obrevex.copilot;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class RiskAddressMatcher {
    private RiskAddressMatcher() {}

    @NonNull
    public static RiskAddressAlert evaluate(
        @Nullable RiskAddressSettings settings,
        @Nullable OfferNotification notification
    ) {
        List<RiskAddressMatch> result = new ArrayList<>();
        // Null settings or a null offer give an empty alert rather than null.
        if (settings == null || notification == null) return new RiskAddressAlert(result);

        // Shared across all four passes, so the same category, field and normalized rule text
        // produce at most one match.
        Set<String> emitted = new HashSet<>();

        if (settings.addressAlertsEnabled) {
            addMatches(result, emitted, settings.rules, RiskAddressRule.CATEGORY_PICKUP, "embarque", notification.pickupAddress, true);
            addMatches(result, emitted, settings.rules, RiskAddressRule.CATEGORY_DESTINATION, "destino", notification.destinationAddress, true);
        }

        if (settings.marketAlertsEnabled) {
            addMatches(result, emitted, settings.rules, RiskAddressRule.CATEGORY_MARKET, "embarque", notification.pickupAddress, false);
            addMatches(result, emitted, settings.rules, RiskAddressRule.CATEGORY_MARKET, "destino", notification.destinationAddress, false);
        }

        return new RiskAddressAlert(result);
    }

    @NonNull
    public static String normalize(@Nullable String value) {
        String source = value == null ? "" : value;
        // Strips accents, lowercases, expands a standalone r., av. or rod. followed by a space,
        // and turns runs of punctuation into single spaces. Example: "Av. São João, 100" becomes
        // "avenida sao joao 100".
        String withoutAccents = Normalizer.normalize(source, Normalizer.Form.NFD)
            .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        return withoutAccents
            .toLowerCase(Locale.ROOT)
            .replaceAll("(?<![a-z0-9])r\\.?\\s+", "rua ")
            .replaceAll("(?<![a-z0-9])av\\.?\\s+", "avenida ")
            .replaceAll("(?<![a-z0-9])rod\\.?\\s+", "rodovia ")
            .replaceAll("[^a-z0-9]+", " ")
            .trim()
            .replaceAll("\\s+", " ");
    }

    private static void addMatches(
        @NonNull List<RiskAddressMatch> target,
        @NonNull Set<String> emitted,
        @NonNull List<RiskAddressRule> rules,
        @NonNull String category,
        @NonNull String fieldLabel,
        @Nullable String rawAddress,
        boolean personalRule
    ) {
        String address = normalize(rawAddress);
        // Addresses and rule texts shorter than three characters after normalizing are skipped.
        if (address.length() < 3) return;

        for (RiskAddressRule rule : rules) {
            if (!category.equals(rule.category)) continue;
            String expression = normalize(rule.text);
            if (expression.length() < 3) continue;
            if (!containsWholeExpression(address, expression)) continue;

            String key = category + "|" + fieldLabel + "|" + expression;
            if (emitted.add(key)) {
                target.add(new RiskAddressMatch(category, fieldLabel, rule.text, rawAddress, personalRule));
            }
        }
    }

    private static boolean containsWholeExpression(@NonNull String addressWords, @NonNull String expression) {
        // Padding both sides with spaces limits hits to whole words: "centro" matches "rua x
        // centro" but not "centronorte".
        return (" " + addressWords + " ").contains(" " + expression + " ");
    }
}
