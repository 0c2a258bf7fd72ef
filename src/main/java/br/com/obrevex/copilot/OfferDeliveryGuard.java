/*
 * Decides whether an alert tagged with a compact token may be delivered. A blank token is always
 * accepted. Otherwise the snapshot must not be FINISHED and must carry a token whose compact form
 * equals the tag.
 */
package br.com.obrevex.copilot;

/** Ponto de decisão puro usado pelo alerta. */
final class OfferDeliveryGuard {
    private OfferDeliveryGuard() {}

    static boolean accepts(
        OfferPresenceCoordinator.Snapshot snapshot,
        String compactToken
    ) {
        String token = compactToken == null
            ? "" : compactToken.trim();
        if (token.isEmpty()) return true;
        return snapshot != null
            && snapshot.token != null
            && snapshot.state
                != OfferPresenceCoordinator.State.FINISHED
            && token.equals(snapshot.token.compact());
    }
}
