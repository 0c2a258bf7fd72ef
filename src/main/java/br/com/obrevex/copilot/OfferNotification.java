/*
 * Holds the metrics of one captured ride offer as an immutable value. Each shorter constructor
 * fills defaults and delegates down to the twelve-argument one, which drops non-positive leg
 * values, defaults a blank platform to "Outra" and tidies addresses. Totals are derived from the
 * pickup and trip legs when both exist and otherwise fall back to the stored totals, and
 * hasCoreMetrics validates that combination. The same metrics serialize with the source id through
 * toJson or without it through toEvaluationJson.
 */
package br.com.obrevex.copilot;

import org.json.JSONException;
import org.json.JSONObject;

public final class OfferNotification {
    public final Integer valueCents;
    public final Double distanceKm;
    public final Integer durationMinutes;
    public final Double pickupDistanceKm;
    public final Double tripDistanceKm;
    public final Integer pickupDurationMinutes;
    public final Integer tripDurationMinutes;
    public final Double rating;
    public final String sourceEventId;
    public final String platform;
    public final String pickupAddress;
    public final String destinationAddress;

    public OfferNotification(
            Integer valueCents,
            Double distanceKm,
            Integer durationMinutes,
            Double rating,
            String sourceEventId
    ) {
        this(valueCents, distanceKm, durationMinutes, rating, sourceEventId, "Outra");
    }

    public OfferNotification(
            Integer valueCents,
            Double distanceKm,
            Integer durationMinutes,
            Double rating,
            String sourceEventId,
            String platform
    ) {
        this(
                valueCents,
                distanceKm,
                durationMinutes,
                rating,
                sourceEventId,
                platform,
                null,
                null
        );
    }

    public OfferNotification(
            Integer valueCents,
            Double distanceKm,
            Integer durationMinutes,
            Double rating,
            String sourceEventId,
            String platform,
            String pickupAddress,
            String destinationAddress
    ) {
        // Without a leg breakdown, the whole ride becomes the trip leg with no pickup.
        // totalDistanceKm and totalDurationMinutes then fall back to the stored totals, which the
        // trip fields mirror.
        this(
                valueCents, distanceKm, durationMinutes,
                null, distanceKm,
                null, durationMinutes,
                rating, sourceEventId, platform,
                pickupAddress, destinationAddress
        );
    }

    public OfferNotification(
            Integer valueCents,
            Double totalDistanceKm,
            Integer totalDurationMinutes,
            Double pickupDistanceKm,
            Double tripDistanceKm,
            Integer pickupDurationMinutes,
            Integer tripDurationMinutes,
            Double rating,
            String sourceEventId,
            String platform,
            String pickupAddress,
            String destinationAddress
    ) {
        // Totals and rating are stored as given, without the positivity check the legs get;
        // hasCoreMetrics is where totals are checked.
        this.valueCents = valueCents;
        this.distanceKm = totalDistanceKm;
        this.durationMinutes = totalDurationMinutes;
        this.pickupDistanceKm = validPositive(pickupDistanceKm);
        this.tripDistanceKm = validPositive(tripDistanceKm);
        this.pickupDurationMinutes = validPositiveInteger(pickupDurationMinutes);
        this.tripDurationMinutes = validPositiveInteger(tripDurationMinutes);
        this.rating = rating;
        this.sourceEventId = sourceEventId;
        // A null or blank platform becomes "Outra", so platform is never null and can be written
        // to JSON directly.
        this.platform = platform == null || platform.trim().isEmpty()
                ? "Outra"
                : platform;
        this.pickupAddress = cleanAddress(pickupAddress);
        this.destinationAddress = cleanAddress(destinationAddress);
    }

    public JSONObject toJson() throws JSONException {
        return metricsJson(true);
    }

    public JSONObject toEvaluationJson() throws JSONException {
        return metricsJson(false);
    }

    /**
     * Null fields are written as JSONObject.NULL, so every metric key is always present.
     * sourceEventId is added only when requested and non-null, which keeps evaluation output
     * independent of the event that produced it.
     */
    private JSONObject metricsJson(boolean includeSource) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("valueCents", valueCents == null ? JSONObject.NULL : valueCents);
        object.put("distanceKm", distanceKm == null ? JSONObject.NULL : distanceKm);
        object.put("durationMinutes", durationMinutes == null ? JSONObject.NULL : durationMinutes);
        object.put("pickupDistanceKm",
                pickupDistanceKm == null ? JSONObject.NULL : pickupDistanceKm);
        object.put("tripDistanceKm",
                tripDistanceKm == null ? JSONObject.NULL : tripDistanceKm);
        object.put("pickupDurationMinutes",
                pickupDurationMinutes == null ? JSONObject.NULL : pickupDurationMinutes);
        object.put("tripDurationMinutes",
                tripDurationMinutes == null ? JSONObject.NULL : tripDurationMinutes);
        object.put("rating", rating == null ? JSONObject.NULL : rating);
        if (includeSource && sourceEventId != null) {
            object.put("sourceEventId", sourceEventId);
        }
        object.put("platform", platform);
        return object;
    }

    /**
     * The leg sum takes precedence over the stored total only when both legs exist; for example,
     * 1.5 + 6.0 gives 7.5 even if distanceKm holds 7.3.
     */
    public Double totalDistanceKm() {
        if (pickupDistanceKm != null && tripDistanceKm != null) {
            return pickupDistanceKm + tripDistanceKm;
        }
        return distanceKm;
    }

    public Integer totalDurationMinutes() {
        if (pickupDurationMinutes != null && tripDurationMinutes != null) {
            return pickupDurationMinutes + tripDurationMinutes;
        }
        return durationMinutes;
    }

    /** Indica se há valor, distância e duração totais válidos com trechos consistentes. */
    public boolean hasCoreMetrics() {
        Double totalDistance = totalDistanceKm();
        Integer totalDuration = totalDurationMinutes();
        // Legs are consistent with no pickup data at all, the shape the shorter constructors
        // produce, or with all four leg values; for example, a pickup distance without its
        // duration fails. Value, total distance and total duration must also be positive, and the
        // distance finite.
        return ((pickupDistanceKm == null && pickupDurationMinutes == null)
                || (pickupDistanceKm != null && tripDistanceKm != null
                && pickupDurationMinutes != null && tripDurationMinutes != null))
                && valueCents != null && valueCents > 0
                && totalDistance != null && Double.isFinite(totalDistance) && totalDistance > 0
                && totalDuration != null && totalDuration > 0;
    }

    /**
     * Collapses whitespace runs to one space and turns blank input into null, so later address
     * checks treat it as absent.
     */
    private static String cleanAddress(String value) {
        if (value == null) return null;
        String cleaned = value.trim().replaceAll("\\s+", " ");
        return cleaned.isEmpty() ? null : cleaned;
    }

    /**
     * Non-finite or non-positive legs become null, so they are treated as unknown rather than as
     * measured values.
     */
    private static Double validPositive(Double value) {
        if (value == null || !Double.isFinite(value) || value <= 0) return null;
        return value;
    }

    private static Integer validPositiveInteger(Integer value) {
        if (value == null || value <= 0) return null;
        return value;
    }
}
