/*
 * Decides whether a parsed OCR offer is the current offer, an already confirmed new one, or still
 * unconfirmed. record first clears its window whenever the generation or committed token changes.
 * It then tries these steps in order: no parse, a match with the current offer, a match with the
 * offer awaiting commit, two shortcuts that confirm at once, and finally a sliding window where
 * two agreeing readings among the last three confirm. A CONFIRMED_NEW outcome stores the offer as
 * awaiting commit. committed adopts the new key and clears that pending offer. All state changes
 * happen under the instance lock.
 */
package br.com.obrevex.copilot;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Evita que uma leitura isolada de OCR reinicie a exibição de uma oferta.
 * Dois itens logicamente compatíveis são suficientes; leituras divergentes
 * continuam sendo tratadas como parciais/ambíguas.
 */
final class OcrOfferConsensus {

    enum Decision {
        CURRENT,
        PENDING,
        CONFIRMED_NEW,
        AWAITING_COMMIT
    }

    /**
     * Result of one reading. observations counts the readings considered, matchingObservations how
     * many of them agreed, and rejectedOutliers how many were discarded. firstObservedAt is the
     * time of the earliest agreeing reading, or 0 when nothing was parsed.
     */
    static final class Outcome {
        final Decision decision;
        final OfferNotification offer;
        final int observations;
        final int matchingObservations;
        final int rejectedOutliers;
        final long firstObservedAt;

        Outcome(
            Decision decision,
            OfferNotification offer,
            int observations,
            int matchingObservations,
            int rejectedOutliers,
            long firstObservedAt
        ) {
            this.decision = decision;
            this.offer = offer;
            this.observations = observations;
            this.matchingObservations = matchingObservations;
            this.rejectedOutliers = rejectedOutliers;
            this.firstObservedAt = firstObservedAt;
        }
    }

    /**
     * A new offer needs REQUIRED_MATCHES agreeing readings among the WINDOW_SIZE most recent ones
     * kept.
     */
    private static final int WINDOW_SIZE = 3;
    private static final int REQUIRED_MATCHES = 2;

    private long generation = Long.MIN_VALUE;
    /**
     * Token the caller last committed; together with generation it keys the window, and a change
     * to either one discards older readings.
     */
    private String committedToken = "";
    private final Deque<Observation> recent = new ArrayDeque<>();
    /**
     * Offer already confirmed as new but not yet committed. Further readings of it answer
     * AWAITING_COMMIT instead of confirming it again.
     */
    private OfferNotification awaitingCommit;

    synchronized Outcome record(
        String packageName,
        long generation,
        String offerToken,
        OfferNotification current,
        OfferNotification parsed,
        long observedAt
    ) {
        // Overload with canonical identity not authoritative, which disables the immediate
        // confirmation when there is no current offer.
        return record(
            packageName,
            generation,
            offerToken,
            current,
            parsed,
            observedAt,
            false
        );
    }

    synchronized Outcome record(
        String packageName,
        long generation,
        String offerToken,
        OfferNotification current,
        OfferNotification parsed,
        long observedAt,
        boolean canonicalIdentityAuthoritative
    ) {
        String token = offerToken == null ? "" : offerToken.trim();
        if (this.generation != generation || !committedToken.equals(token)) {
            this.generation = generation;
            committedToken = token;
            recent.clear();
            awaitingCommit = null;
        }
        // A frame without a parse reports the window size and leaves the window as it is.
        if (parsed == null) {
            return new Outcome(
                Decision.PENDING, null, recent.size(), 0, 0, 0L
            );
        }
        if (
            current != null
            && OfferIdentity.sameLogicalOffer(
                packageName,
                current,
                packageName,
                parsed
            )
        ) {
            // Readings of other offers still in the window count as rejected once the current
            // offer is seen again.
            int rejected = recent.size();
            recent.clear();
            awaitingCommit = null;
            return new Outcome(
                Decision.CURRENT, parsed, 0, 1, rejected, observedAt
            );
        }
        if (
            awaitingCommit != null
            && OfferIdentity.sameLogicalOffer(
                packageName,
                awaitingCommit,
                packageName,
                parsed
            )
        ) {
            // The fixed counts (0 observations, 2 matches) report a confirmation reached earlier;
            // the window is not changed.
            return new Outcome(
                Decision.AWAITING_COMMIT,
                awaitingCommit,
                0,
                2,
                0,
                observedAt
            );
        }
        // Com identidade canônica autoritativa e sem oferta atual, uma leitura
        // com métricas principais confirma a oferta nova sem aguardar consenso.
        if (
            current == null
            && canonicalIdentityAuthoritative
            && parsed.hasCoreMetrics()
        ) {
            int rejected = recent.size();
            recent.clear();
            awaitingCommit = parsed;
            return new Outcome(
                Decision.CONFIRMED_NEW, parsed, 1, 1, rejected, observedAt
            );
        }
        // Valor diferente com rota materialmente diferente (>0.2km ou >1min)
        // confirma imediatamente sem aguardar o consenso de REQUIRED_MATCHES frames.
        if (
            current != null
            && current.valueCents != null
            && parsed.valueCents != null
            && !current.valueCents.equals(parsed.valueCents)
            && hasMaterialRouteChange(current, parsed)
        ) {
            // Same bookkeeping as the canonical shortcut: the discarded window is reported as
            // rejected, and the offer waits for commit.
            int rejected = recent.size();
            recent.clear();
            awaitingCommit = parsed;
            return new Outcome(
                Decision.CONFIRMED_NEW, parsed, 1, 1, rejected, observedAt
            );
        }

        // Appending and then trimming keeps only the three newest readings, so a reading from four
        // frames back no longer counts.
        recent.addLast(new Observation(parsed, observedAt));
        while (recent.size() > WINDOW_SIZE) recent.removeFirst();
        // Every window entry, including the reading just added, is compared against the newest
        // parse.
        List<Observation> matching = new ArrayList<>();
        for (Observation observation : recent) {
            if (
                OfferIdentity.sameLogicalOffer(
                    packageName,
                    observation.offer,
                    packageName,
                    parsed
                )
            ) {
                matching.add(observation);
            }
        }
        // With a window of [A, B, C] where no two readings agree, only C can match and the result
        // is PENDING. firstObservedAt is the oldest matching reading's time, or observedAt when
        // none match.
        if (matching.size() < REQUIRED_MATCHES) {
            return new Outcome(
                Decision.PENDING,
                parsed,
                recent.size(),
                matching.size(),
                0,
                matching.isEmpty()
                    ? observedAt : matching.get(0).observedAt
            );
        }
        awaitingCommit = parsed;
        // With a window of [B, A, A2] where A2 matches A, there are 2 matches and 1 rejected,
        // observations is 3, and firstObservedAt comes from A.
        int rejected = recent.size() - matching.size();
        long firstObservedAt = matching.get(0).observedAt;
        // Clearing the window means a repeat of the same offer is answered by the awaitingCommit
        // check rather than being confirmed twice.
        recent.clear();
        return new Outcome(
            Decision.CONFIRMED_NEW,
            parsed,
            matching.size() + rejected,
            matching.size(),
            rejected,
            firstObservedAt
        );
    }

    /**
     * True when both sides have a distance that differs by more than 0.2 km, or a duration that
     * differs by more than 1 minute. A missing value on either side disables that check. For
     * example, 5.0 vs 5.3 km is material, while 12 vs 13 min is not.
     */
    private static boolean hasMaterialRouteChange(
        OfferNotification current,
        OfferNotification parsed
    ) {
        Double currentDistance = current == null ? null : current.totalDistanceKm();
        Double parsedDistance = parsed == null ? null : parsed.totalDistanceKm();
        Integer currentDuration = current == null ? null : current.totalDurationMinutes();
        Integer parsedDuration = parsed == null ? null : parsed.totalDurationMinutes();
        boolean distanceChanged =
            currentDistance != null && parsedDistance != null
                && Math.abs(currentDistance - parsedDistance) > 0.2;
        boolean durationChanged =
            currentDuration != null && parsedDuration != null
                && Math.abs(currentDuration - parsedDuration) > 1;
        return distanceChanged || durationChanged;
    }

    /**
     * Adopts the applied key directly, so the next record call with this generation and token
     * keeps the window it has just cleared. The offer argument is not stored.
     */
    synchronized void committed(
        long generation,
        String offerToken,
        OfferNotification offer
    ) {
        this.generation = generation;
        this.committedToken =
            offerToken == null ? "" : offerToken.trim();
        recent.clear();
        this.awaitingCommit = null;
    }

    synchronized void reset() {
        generation = Long.MIN_VALUE;
        committedToken = "";
        recent.clear();
        awaitingCommit = null;
    }

    private static final class Observation {
        final OfferNotification offer;
        final long observedAt;

        Observation(OfferNotification offer, long observedAt) {
            this.offer = offer;
            this.observedAt = observedAt;
        }
    }
}
