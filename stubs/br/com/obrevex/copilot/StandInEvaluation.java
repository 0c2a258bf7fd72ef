// Part of the stand-in API server (br.com.obrevex.copilot.standin): the one public entry it needs
// into the app's package-private config parsing, so the server evaluates offers with the app's own
// rules instead of repeating them.
package br.com.obrevex.copilot;

import org.json.JSONObject;

/** Evaluates a posted offer against an account's config as LocalOverflyEvaluator does. */
public final class StandInEvaluation {
    private StandInEvaluation() {
    }

    /** Returns null when the offer has no positive value, as the evaluator does. */
    public static OverflyEvaluation evaluate(JSONObject offer, JSONObject config) {
        OfferNotification notification = new OfferNotification(
                CopilotApiClient.nullableInteger(offer, "valueCents"),
                CopilotApiClient.nullableDouble(offer, "distanceKm"),
                CopilotApiClient.nullableInteger(offer, "durationMinutes"),
                CopilotApiClient.nullableDouble(offer, "pickupDistanceKm"),
                CopilotApiClient.nullableDouble(offer, "tripDistanceKm"),
                CopilotApiClient.nullableInteger(offer, "pickupDurationMinutes"),
                CopilotApiClient.nullableInteger(offer, "tripDurationMinutes"),
                CopilotApiClient.nullableDouble(offer, "rating"),
                offer.optString("sourceEventId", null),
                offer.optString("platform", null),
                null,
                null);
        return LocalOverflyEvaluator.evaluate(notification,
                CopilotConfigStore.parseConfig(config, LocalOverflyConfig.defaults()));
    }
}
