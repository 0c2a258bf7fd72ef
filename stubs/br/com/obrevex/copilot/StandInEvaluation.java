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
                integer(offer, "valueCents"),
                number(offer, "distanceKm"),
                integer(offer, "durationMinutes"),
                number(offer, "pickupDistanceKm"),
                number(offer, "tripDistanceKm"),
                integer(offer, "pickupDurationMinutes"),
                integer(offer, "tripDurationMinutes"),
                number(offer, "rating"),
                offer.optString("sourceEventId", null),
                offer.optString("platform", null),
                null,
                null);
        return LocalOverflyEvaluator.evaluate(notification,
                CopilotConfigStore.parseConfig(config, LocalOverflyConfig.defaults()));
    }

    private static Integer integer(JSONObject object, String key) {
        return object.isNull(key) ? null : object.optInt(key);
    }

    private static Double number(JSONObject object, String key) {
        return object.isNull(key) ? null : object.optDouble(key);
    }
}
