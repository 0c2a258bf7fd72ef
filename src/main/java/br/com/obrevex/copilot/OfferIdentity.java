/*
 * Decides whether a newly captured offer notification is a recapture of an already accepted offer
 * or a new one, and merges recaptures. sameLogicalOffer first requires a matching canonical key,
 * platform and value. It then accepts an identical revisionHash, or tolerates metric drift unless
 * a related pair of metrics both change materially. mergeRevision and mergeKeepingConfirmedRating
 * combine two captures field by field, and the hash helpers turn fields into hex String.hashCode
 * values. canonical() is the shared normalization that keeps accents, case and punctuation out of
 * every text comparison, and all methods are static and hold no state.
 */
package br.com.obrevex.copilot;

import java.text.Normalizer;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Regras puras para separar uma nova corrida de uma mesma corrida
 * recapturada.
 */
final class OfferIdentity {
    /**
     * Holds static helpers only, so it cannot be instantiated.
     */
    private OfferIdentity() {
    }

    /**
     * Key, platform and value must match exactly after canonicalization, and a null candidate
     * value never matches. Beyond that, the offer counts as the same unless two related metrics
     * move materially together, so one noisy reading does not split it.
     */
    static boolean sameLogicalOffer(
            String candidateKey,
            OfferNotification candidate,
            String acceptedKey,
            OfferNotification accepted
    ) {
        if (candidate == null || accepted == null) return false;
        if (!canonical(candidateKey).equals(canonical(acceptedKey))) return false;
        if (!canonical(candidate.platform).equals(canonical(accepted.platform))) return false;
        if (candidate.valueCents == null || !candidate.valueCents.equals(accepted.valueCents)) return false;
        // When the rounded metrics are identical, the tolerance checks below are skipped.
        if (revisionHash(candidate).equals(revisionHash(accepted))) return true;

        // Example: totals of 10.0 km/20 min against 12.5 km/25 min differ by 2.5 km (20% of 12.5)
        // and 5 min (20% of 25). Both exceed 1.0/0.18 and 3/0.18, so the capture is treated as a
        // different offer.
        boolean totalsDifferent = materiallyDifferent(
                candidate.totalDistanceKm(), accepted.totalDistanceKm(), 1.0, 0.18
        ) && materiallyDifferent(
                candidate.totalDurationMinutes(), accepted.totalDurationMinutes(), 3, 0.18
        );
        boolean pickupDifferent = materiallyDifferent(
                candidate.pickupDistanceKm, accepted.pickupDistanceKm, 0.6, 0.20
        ) && materiallyDifferent(
                candidate.pickupDurationMinutes, accepted.pickupDurationMinutes, 2, 0.20
        );
        boolean tripDifferent = materiallyDifferent(
                candidate.tripDistanceKm, accepted.tripDistanceKm, 1.0, 0.18
        ) && materiallyDifferent(
                candidate.tripDurationMinutes, accepted.tripDurationMinutes, 3, 0.18
        );
        // The cross pairs catch the pickup and trip legs changing together, for example distance
        // shifting between legs, even when the durations stay put.
        boolean pickupTripDistanceFlip = materiallyDifferent(
                candidate.pickupDistanceKm, accepted.pickupDistanceKm, 0.6, 0.20
        ) && materiallyDifferent(
                candidate.tripDistanceKm, accepted.tripDistanceKm, 1.0, 0.18
        );
        boolean pickupTripDurationFlip = materiallyDifferent(
                candidate.pickupDurationMinutes, accepted.pickupDurationMinutes, 2, 0.20
        ) && materiallyDifferent(
                candidate.tripDurationMinutes, accepted.tripDurationMinutes, 3, 0.18
        );
        return !(totalsDifferent || pickupDifferent || tripDifferent
                || pickupTripDistanceFlip || pickupTripDurationFlip);
    }

    /**
     * Uses only key, platform and value, so every revision of the same offer shares this hash; a
     * null value renders as "null".
     */
    static String identityHash(String key, OfferNotification notification) {
        if (notification == null) return "";
        return Integer.toHexString(
                (canonical(key) + "|" + canonical(notification.platform)
                        + "|" + notification.valueCents).hashCode()
        );
    }

    /**
     * Distances are rounded to 3 decimals and rating to 2 so floating noise does not change the
     * hash. Missing Double fields render as empty text and missing Integer fields as "null", while
     * the separators keep each field in its own position.
     */
    static String revisionHash(OfferNotification notification) {
        if (notification == null) return "";
        return Integer.toHexString((
                notification.valueCents
                        + "|" + rounded(notification.totalDistanceKm(), 3)
                        + "|" + notification.totalDurationMinutes()
                        + "|" + rounded(notification.pickupDistanceKm, 3)
                        + "|" + rounded(notification.tripDistanceKm, 3)
                        + "|" + notification.pickupDurationMinutes
                        + "|" + notification.tripDurationMinutes
                        + "|" + rounded(notification.rating, 2)
        ).hashCode());
    }

    /**
     * Missing or blank addresses never conflict; only a real mismatch at either end does.
     */
    static boolean addressesConflict(OfferNotification existing, OfferNotification fresh) {
        if (existing == null || fresh == null) return false;
        return conflicts(existing.pickupAddress, fresh.pickupAddress)
                || conflicts(existing.destinationAddress, fresh.destinationAddress);
    }

    static String addressRevisionHash(OfferNotification notification) {
        if (notification == null) return "";
        return Integer.toHexString((
                canonical(notification.pickupAddress)
                        + "|" + canonical(notification.destinationAddress)
        ).hashCode());
    }

    /**
     * Returns true only when both ratings exist and differ at two decimals, for example 4.87
     * against 4.9; a missing rating on either side never asks for confirmation.
     */
    static boolean requiresRatingConfirmation(
            OfferNotification existing,
            OfferNotification fresh
    ) {
        if (existing == null || fresh == null || existing.rating == null || fresh.rating == null) {
            return false;
        }
        return !rounded(existing.rating, 2).equals(rounded(fresh.rating, 2));
    }

    /**
     * Works like mergeRevision, but the rating is always taken from existing, even when existing
     * has none. With no existing capture, the fresh one is returned as is.
     */
    static OfferNotification mergeKeepingConfirmedRating(
            OfferNotification existing,
            OfferNotification fresh
    ) {
        OfferNotification merged = mergeRevision(existing, fresh);
        if (existing == null || merged == null) return merged;
        return new OfferNotification(
                merged.valueCents, merged.distanceKm, merged.durationMinutes,
                merged.pickupDistanceKm, merged.tripDistanceKm,
                merged.pickupDurationMinutes, merged.tripDurationMinutes,
                existing.rating, merged.sourceEventId, merged.platform,
                merged.pickupAddress, merged.destinationAddress
        );
    }

    /**
     * Mescla uma nova captura da mesma oferta. Os dados mais recentes
     * prevalecem; trechos de embarque e viagem ausentes na revisão são
     * preservados da captura anterior somente quando os totais coincidem.
     */
    static OfferNotification mergeRevision(
            OfferNotification existing,
            OfferNotification fresh
    ) {
        if (existing == null) return fresh;
        if (fresh == null) return existing;
        // Totals must agree within 0.05 km and have equal, non-null durations; a missing duration
        // on either side makes sameTotal false, so missing legs stay empty instead of being
        // copied. Example: existing legs of 2 km + 8 km and a fresh 10.03 km total with the same
        // duration keep both legs, and the merged total reads 10 km again.
        boolean sameTotal = close(existing.totalDistanceKm(), fresh.totalDistanceKm(), 0.05)
                && equal(existing.totalDurationMinutes(), fresh.totalDurationMinutes());
        Double mergedPickupDistance = fresh.pickupDistanceKm != null
                ? fresh.pickupDistanceKm
                : sameTotal ? existing.pickupDistanceKm : null;
        // Follows the same rule as the pickup leg, written the other way round: fresh wins when
        // present or when the totals differ.
        Double mergedTripDistance = fresh.tripDistanceKm != null || !sameTotal
                ? fresh.tripDistanceKm
                : existing.tripDistanceKm;
        Integer mergedPickupDuration = fresh.pickupDurationMinutes != null
                ? fresh.pickupDurationMinutes
                : sameTotal ? existing.pickupDurationMinutes : null;
        Integer mergedTripDuration = fresh.tripDurationMinutes != null || !sameTotal
                ? fresh.tripDurationMinutes
                : existing.tripDurationMinutes;
        // Stored totals always come from fresh, and text fields fall back to existing only when
        // the fresh value is blank.
        return new OfferNotification(
                fresh.valueCents, fresh.distanceKm, fresh.durationMinutes,
                mergedPickupDistance, mergedTripDistance,
                mergedPickupDuration, mergedTripDuration,
                fresh.rating != null ? fresh.rating : existing.rating,
                empty(fresh.sourceEventId) ? existing.sourceEventId : fresh.sourceEventId,
                empty(fresh.platform) ? existing.platform : fresh.platform,
                empty(fresh.pickupAddress) ? existing.pickupAddress : fresh.pickupAddress,
                empty(fresh.destinationAddress)
                        ? existing.destinationAddress : fresh.destinationAddress
        );
    }

    /**
     * Strips the last colon-delimited segment, so "abc:12:3" gives "abc:12". Blank ids and ids
     * starting with "accessibility:" give "", and a colon only at position 0 keeps the whole
     * string.
     */
    static String notificationKey(String sourceEventId) {
        String trimmed = sourceEventId == null ? "" : sourceEventId.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("accessibility:")) return "";
        int separator = trimmed.lastIndexOf(':');
        return separator > 0 ? trimmed.substring(0, separator) : trimmed;
    }

    /**
     * After canonicalization, equal strings or one containing the other are not a conflict;
     * otherwise a conflict is a Jaccard token overlap below 0.70. Example: "rua a 10" and "rua b
     * 10" share 2 of 4 distinct tokens, giving 0.5, so they conflict.
     */
    private static boolean conflicts(String expected, String actual) {
        if (empty(expected) || empty(actual)) return false;
        String left = canonical(expected);
        String right = canonical(actual);
        if (left.equals(right) || left.contains(right) || right.contains(left)) return false;
        Set<String> leftTokens = tokens(left);
        Set<String> rightTokens = tokens(right);
        Set<String> intersection = new HashSet<>(leftTokens);
        intersection.retainAll(rightTokens);
        Set<String> union = new HashSet<>(leftTokens);
        union.addAll(rightTokens);
        double overlap = union.isEmpty() ? 0 : intersection.size() * 1.0 / union.size();
        return overlap < 0.70;
    }

    private static Set<String> tokens(String value) {
        Set<String> result = new HashSet<>();
        for (String token : value.split(" ")) {
            if (!token.isEmpty()) result.add(token);
        }
        return result;
    }

    /**
     * Returns false when either side is missing, so unknown values never count as matching.
     */
    private static boolean close(Double left, Double right, double tolerance) {
        return left != null && right != null && Math.abs(left - right) <= tolerance;
    }

    private static boolean equal(Integer left, Integer right) {
        return left != null && left.equals(right);
    }

    /**
     * Missing, non-finite or non-positive values count as not different, so absent data alone
     * cannot mark a new offer. Both the absolute delta and the delta relative to the larger value
     * must exceed their thresholds.
     */
    private static boolean materiallyDifferent(
            Number candidateNumber,
            Number acceptedNumber,
            double absoluteThreshold,
            double relativeThreshold
    ) {
        if (candidateNumber == null || acceptedNumber == null) return false;
        double candidate = candidateNumber.doubleValue();
        double accepted = acceptedNumber.doubleValue();
        if (!Double.isFinite(candidate) || !Double.isFinite(accepted)
                || candidate <= 0 || accepted <= 0) return false;
        double absoluteDelta = Math.abs(candidate - accepted);
        double relativeDelta = absoluteDelta / Math.max(candidate, accepted);
        return absoluteDelta > absoluteThreshold && relativeDelta > relativeThreshold;
    }

    /**
     * NFD decomposition plus mark removal drops accents, then each run of non-alphanumerics
     * becomes one space, so "São Paulo-SP" becomes "sao paulo sp"; null gives "".
     */
    private static String canonical(String value) {
        if (value == null) return "";
        String normalized = Normalizer.normalize(value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", " ")
                .trim();
        return normalized.replaceAll("\\s+", " ");
    }

    /**
     * Example: 2.3456 at 3 decimals gives 2346 / 1000.0 = 2.346; null or non-finite input gives
     * "".
     */
    private static String rounded(Double value, int decimals) {
        if (value == null || !Double.isFinite(value)) return "";
        double factor = Math.pow(10, decimals);
        return String.valueOf(Math.round(value * factor) / factor);
    }

    private static boolean empty(String value) {
        return value == null || value.trim().isEmpty();
    }
}
