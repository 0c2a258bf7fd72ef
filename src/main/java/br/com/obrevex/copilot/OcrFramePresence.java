/*
 * Turns each OCR frame into a presence verdict for the offer on screen. classify compares a parsed
 * offer against the known offer; when nothing was parsed, it uses the frame's reference evidence
 * instead, and it yields a FrameState. record then applies that state to per-instance memory keyed
 * by generation and offer token, and returns a Result. Only two authoritative NO_OFFER frames in a
 * row for the same key give CONFIRMED_ABSENT. Every other state except the weak partial restarts
 * that run. The synchronized methods share one counter across threads.
 */
package br.com.obrevex.copilot;

final class OcrFramePresence {

    enum FrameState {
        COMPLETE_CURRENT,
        PARTIAL_CURRENT_STRONG,
        PARTIAL_CURRENT_WEAK,
        NEW_OFFER,
        INCOMPATIBLE_OFFER,
        NO_OFFER,
        INVALID_OR_STALE
    }

    enum Result {
        NEUTRAL,
        PRESENT,
        STRONG_PARTIAL,
        WEAK_PARTIAL,
        NEW_OFFER,
        INCOMPATIBLE_OFFER,
        CONFIRMED_ABSENT
    }

    /**
     * Long.MIN_VALUE together with an empty token means no offer is being tracked; reset restores
     * exactly these values.
     */
    private long generation = Long.MIN_VALUE;
    private String offerToken = "";
    /**
     * Length of the current run of authoritative NO_OFFER frames for the tracked key; record keeps
     * it between 0 and 2.
     */
    private int consecutiveEmptyFrames;

    static FrameState classify(
        String knownPackage,
        OfferNotification known,
        OfferNotification parsed,
        OfferParser.AccessibilityFrameEvidence evidence
    ) {
        // A parsed offer decides by itself: the same logical offer as the known one is
        // COMPLETE_CURRENT, and anything else, including the case with no known offer, is
        // NEW_OFFER.
        if (parsed != null) {
            return known != null
                && OfferIdentity.sameLogicalOffer(knownPackage, known, knownPackage, parsed)
                ? FrameState.COMPLETE_CURRENT
                : FrameState.NEW_OFFER;
        }
        // With no parse and no known offer there is nothing to measure evidence against, so the
        // frame becomes INVALID_OR_STALE, which record answers with NEUTRAL.
        if (known == null) return FrameState.INVALID_OR_STALE;
        // Missing evidence counts as strength NONE, so the frame ends up as NO_OFFER.
        OfferParser.AccessibilityFrameEvidence.ReferenceStrength strength = evidence == null
            ? OfferParser.AccessibilityFrameEvidence.ReferenceStrength.NONE
            : evidence.referenceStrength(known);
        switch (strength) {
            case STRONG:
                return FrameState.PARTIAL_CURRENT_STRONG;
            case WEAK:
                return FrameState.PARTIAL_CURRENT_WEAK;
            case INCOMPATIBLE:
                return FrameState.INCOMPATIBLE_OFFER;
            case NONE:
            default:
                return FrameState.NO_OFFER;
        }
    }

    /**
     * Overload that treats every NO_OFFER frame as authoritative for absence.
     */
    synchronized Result record(long generation, String token, FrameState state) {
        return record(generation, token, state, true);
    }

    synchronized Result record(
        long generation,
        String token,
        FrameState state,
        boolean authoritativeForAbsence
    ) {
        // Stale or missing states leave the key and the counter untouched.
        if (state == null || state == FrameState.INVALID_OR_STALE) {
            return Result.NEUTRAL;
        }
        String normalized = token == null ? "" : token.trim();
        // A blank token drops all tracking, so the next frame with a real token starts a fresh run
        // from zero.
        if (normalized.isEmpty()) {
            reset();
            return Result.NEUTRAL;
        }
        // A different generation or token means a different offer, so the empty-frame run restarts
        // before the state is applied.
        if (this.generation != generation || !offerToken.equals(normalized)) {
            this.generation = generation;
            offerToken = normalized;
            consecutiveEmptyFrames = 0;
        }
        switch (state) {
            case COMPLETE_CURRENT:
                consecutiveEmptyFrames = 0;
                return Result.PRESENT;
            case PARTIAL_CURRENT_STRONG:
                consecutiveEmptyFrames = 0;
                return Result.STRONG_PARTIAL;
            case PARTIAL_CURRENT_WEAK:
                // Leitura parcial fraca não zera a contagem de frames vazios.
                return Result.WEAK_PARTIAL;
            case NEW_OFFER:
                consecutiveEmptyFrames = 0;
                return Result.NEW_OFFER;
            case INCOMPATIBLE_OFFER:
                consecutiveEmptyFrames = 0;
                return Result.INCOMPATIBLE_OFFER;
            case NO_OFFER:
                // A non-authoritative absence neither advances the run nor resets it.
                if (!authoritativeForAbsence) return Result.NEUTRAL;
                // Counts go 0 -> 1 (NEUTRAL) -> 2 (CONFIRMED_ABSENT) and then stay at 2. Every
                // further NO_OFFER keeps returning CONFIRMED_ABSENT until a resetting state or a
                // key change arrives.
                consecutiveEmptyFrames = Math.min(2, consecutiveEmptyFrames + 1);
                return consecutiveEmptyFrames >= 2
                    ? Result.CONFIRMED_ABSENT : Result.NEUTRAL;
            default:
                return Result.NEUTRAL;
        }
    }

    synchronized void reset() {
        generation = Long.MIN_VALUE;
        offerToken = "";
        consecutiveEmptyFrames = 0;
    }

    synchronized int consecutiveEmptyFrames() {
        return consecutiveEmptyFrames;
    }
}
