/*
 * Ties a history capture request to the offer seen at request time, and later to the token and
 * history id assigned to it. rememberOffer replaces the stored offer only with a logically
 * different one. bindIdentity attaches a token and history id when source, scope and offer agree
 * and the observation comes within 15 seconds of the request. belongsToActiveIdentity then checks
 * that later evidence still refers to that bound identity and offer. The mutable fields are read
 * and written only in synchronized methods.
 */
package br.com.obrevex.copilot;

/**
 * Contexto de captura de histórico de uma oferta. Liga a identidade
 * (token e id de histórico) à oferta observada na mesma origem e escopo.
 */
final class OfferHistoryCaptureContext {
    /**
     * Janela máxima, a partir de requestedAt, em que uma identidade ainda pode
     * ser vinculada a este contexto.
     */
    static final long IDENTITY_BIND_WINDOW_MS = 15_000L;

    final String sourcePackage;
    final String ownerScope;
    final long generation;
    final long requestedAt;
    /**
     * Starts as given, possibly empty, and is set by the first successful bind; any later bind
     * must repeat the same id.
     */
    private String historyId;
    private final String tokenAtCapture;
    /**
     * Starts equal to tokenAtCapture; once it is non-empty, every bind must supply the same token.
     */
    private String identityToken;
    private OfferNotification offer;

    OfferHistoryCaptureContext(
        String sourcePackage,
        String ownerScope,
        long generation,
        long requestedAt,
        String historyId,
        String tokenAtCapture,
        OfferNotification offer
    ) {
        this.sourcePackage = clean(sourcePackage);
        this.ownerScope = clean(ownerScope);
        this.generation = generation;
        this.requestedAt = requestedAt;
        this.historyId = clean(historyId);
        this.tokenAtCapture = clean(tokenAtCapture);
        this.identityToken = this.tokenAtCapture;
        this.offer = offer;
    }

    synchronized void rememberOffer(OfferNotification evidence) {
        // Evidence for the same logical offer keeps the stored instance, so the earlier reading
        // stays the reference.
        if (evidence == null) return;
        if (
            offer == null
            || !OfferIdentity.sameLogicalOffer(
                sourcePackage,
                offer,
                sourcePackage,
                evidence
            )
        ) offer = evidence;
    }

    synchronized boolean bindIdentity(
        String sourcePackage,
        String ownerScope,
        String token,
        String historyId,
        OfferNotification evidence,
        long observedAt
    ) {
        String normalizedToken = clean(token);
        String normalizedHistoryId = clean(historyId);
        // A bind fails on any mismatch or missing value. With requestedAt 10_000, an observedAt of
        // 25_000 is still inside the window, while 25_001 or 9_999 is rejected.
        if (
            !same(this.sourcePackage, sourcePackage)
            || this.ownerScope.isEmpty()
            || !this.ownerScope.equals(clean(ownerScope))
            || normalizedToken.isEmpty()
            || normalizedHistoryId.isEmpty()
            || evidence == null
            || offer == null
            || observedAt < requestedAt
            || observedAt - requestedAt > IDENTITY_BIND_WINDOW_MS
            || !(
                tokenAtCapture.isEmpty()
                || tokenAtCapture.equals(normalizedToken)
            )
            || !(
                this.historyId.isEmpty()
                || this.historyId.equals(normalizedHistoryId)
            )
            || !(
                identityToken.isEmpty()
                || identityToken.equals(normalizedToken)
            )
            || !OfferIdentity.sameLogicalOffer(
                this.sourcePackage,
                offer,
                sourcePackage,
                evidence
            )
        ) return false;
        this.historyId = normalizedHistoryId;
        identityToken = normalizedToken;
        return true;
    }

    synchronized boolean belongsToActiveIdentity(
        String sourcePackage,
        String ownerScope,
        String token,
        String historyId,
        OfferNotification contextEvidence,
        OfferNotification decisionEvidence
    ) {
        String normalizedToken = clean(token);
        String normalizedHistoryId = clean(historyId);
        // Unlike bindIdentity, this requires the history id and token to be already bound, and
        // both the context and decision evidence must match the stored offer.
        return same(this.sourcePackage, sourcePackage)
            && !this.ownerScope.isEmpty()
            && this.ownerScope.equals(clean(ownerScope))
            && !this.historyId.isEmpty()
            && this.historyId.equals(normalizedHistoryId)
            && !identityToken.isEmpty()
            && identityToken.equals(normalizedToken)
            && offer != null && contextEvidence != null
            && decisionEvidence != null
            && OfferIdentity.sameLogicalOffer(
                this.sourcePackage,
                offer,
                sourcePackage,
                contextEvidence
            )
            && OfferIdentity.sameLogicalOffer(
                this.sourcePackage,
                offer,
                sourcePackage,
                decisionEvidence
            );
    }

    synchronized String historyId() {
        return historyId;
    }

    synchronized OfferNotification offer() {
        return offer;
    }

    /**
     * The comparison ignores case; only the second argument is trimmed here, because stored values
     * were already cleaned in the constructor.
     */
    private static boolean same(String first, String second) {
        return first != null && second != null
            && first.equalsIgnoreCase(second.trim());
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
