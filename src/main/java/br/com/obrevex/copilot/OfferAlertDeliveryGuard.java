/*
 * Keeps a single active alert dispatch. Each begin issues a ticket with a fresh, increasing id and
 * replaces the previous ticket, so only the latest one is accepted. A null token clears the active
 * ticket. invalidate with a ticket clears it only while that ticket is still active, so a stale
 * ticket cannot cancel a newer dispatch.
 */
package br.com.obrevex.copilot;

/**
 * Aceita apenas o despacho de alerta mais recente para o token ativo.
 */
final class OfferAlertDeliveryGuard {
    static final class Ticket {
        final OfferPresenceCoordinator.Token token;
        final long dispatchId;

        Ticket(OfferPresenceCoordinator.Token token, long dispatchId) {
            this.token = token;
            this.dispatchId = dispatchId;
        }

        String compact() {
            return token == null ? "" : token.compact() + ":alert:" + dispatchId;
        }
    }

    private long nextDispatchId;
    private Ticket active;

    synchronized Ticket begin(OfferPresenceCoordinator.Token token) {
        if (token == null) {
            active = null;
            return null;
        }
        // Pre-increment makes ids start at 1, and two begins for the same token still produce
        // tickets that differ.
        active = new Ticket(token, ++nextDispatchId);
        return active;
    }

    synchronized boolean accepts(Ticket ticket) {
        return ticket != null && active != null
            && active.dispatchId == ticket.dispatchId
            && sameToken(active.token, ticket.token);
    }

    synchronized void invalidate(Ticket ticket) {
        if (ticket != null && accepts(ticket)) active = null;
    }

    synchronized void invalidate() {
        active = null;
    }

    private static boolean sameToken(
        OfferPresenceCoordinator.Token first,
        OfferPresenceCoordinator.Token second
    ) {
        return first != null
            && second != null
            && first.offerId == second.offerId
            && first.generation == second.generation
            && first.revision == second.revision
            && first.sourcePackage.equals(second.sourcePackage);
    }
}
