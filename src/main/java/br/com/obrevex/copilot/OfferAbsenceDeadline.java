/*
 * Captures the ABSENCE_PENDING removal deadline of an offer as a Ticket, built from a coordinator
 * transition or snapshot, so that a later snapshot can be checked against it. Both factories
 * return null unless the state is ABSENCE_PENDING with a token and with positive absence and
 * deadline times. matches holds only while a snapshot is still ABSENCE_PENDING for an equal token
 * with both timestamps unchanged. A renewed or ended absence therefore makes an older ticket
 * stale.
 */
package br.com.obrevex.copilot;

/**
 * Bilhete imutável do prazo de remoção de uma oferta em ABSENCE_PENDING.
 * Ele permite comparar o estado capturado com um snapshot posterior.
 */
final class OfferAbsenceDeadline {
    private OfferAbsenceDeadline() {}

    static final class Ticket {
        final OfferPresenceCoordinator.Token token;
        final long absenceSince;
        final long removalDeadline;

        Ticket(
            OfferPresenceCoordinator.Token token,
            long absenceSince,
            long removalDeadline
        ) {
            this.token = token;
            this.absenceSince = absenceSince;
            this.removalDeadline = removalDeadline;
        }

        boolean matches(OfferPresenceCoordinator.Snapshot snapshot) {
            return snapshot != null
                && snapshot.token != null
                && token != null
                && snapshot.state == OfferPresenceCoordinator.State
                    .ABSENCE_PENDING
                && sameToken(token, snapshot.token)
                && snapshot.absenceSince == absenceSince
                && snapshot.removalDeadline == removalDeadline;
        }

        /**
         * Colon-joined key built from the token and both timestamps; the factories only build
         * tickets whose token is non-null.
         */
        String compact() {
            return token.compact() + ":" + absenceSince
                + ":" + removalDeadline;
        }
    }

    static Ticket from(
        OfferPresenceCoordinator.Transition transition
    ) {
        if (
            transition == null
            || transition.token == null
            || transition.to !=
                OfferPresenceCoordinator.State.ABSENCE_PENDING
            || transition.absenceSince <= 0L
            || transition.removalDeadline <= 0L
        ) {
            return null;
        }
        return new Ticket(
            transition.token,
            transition.absenceSince,
            transition.removalDeadline
        );
    }

    static Ticket from(
        OfferPresenceCoordinator.Snapshot snapshot
    ) {
        if (
            snapshot == null
            || snapshot.token == null
            || snapshot.state !=
                OfferPresenceCoordinator.State.ABSENCE_PENDING
            || snapshot.absenceSince <= 0L
            || snapshot.removalDeadline <= 0L
        ) {
            return null;
        }
        return new Ticket(
            snapshot.token,
            snapshot.absenceSince,
            snapshot.removalDeadline
        );
    }

    /**
     * Tokens are equal when id, generation, revision and source package all match; the package
     * comparison is exact, including case.
     */
    private static boolean sameToken(
        OfferPresenceCoordinator.Token first,
        OfferPresenceCoordinator.Token second
    ) {
        return first.offerId == second.offerId
            && first.generation == second.generation
            && first.revision == second.revision
            && first.sourcePackage.equals(second.sourcePackage);
    }
}
