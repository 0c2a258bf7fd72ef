/*
 * Allows one screenshot capture at a time. request() issues a ticket only when none is active;
 * otherwise it parks the request in a single pending slot, where a newer request replaces the
 * older one. Calling complete() or expire() with the active ticket frees the gate and promotes the
 * pending request to a new ticket, which the caller must then run. Invalidation leaves the active
 * ticket owned but no longer accepted, so its result can be ignored while it is still released
 * normally.
 */
package br.com.obrevex.copilot;

import java.util.Locale;

/** Serializes screenshots and merges only undispatched evidence. */
final class ScreenshotCaptureGate {
    static final class Ticket {
        /**
         * Comes from a counter that grows with each ticket and is not reset by reset(), so a
         * ticket issued before a reset never matches a later one.
         */
        final long requestId;
        final String sourcePackage;
        final long generation;
        final long requestedAt;
        /**
         * The earliest evidence time carried for this capture, which can be earlier than
         * requestedAt when pending requests were merged.
         */
        final long firstEvidenceAt;
        /**
         * Equals requestedAt for a ticket issued directly, and the caller's nextStartedAt for one
         * promoted from pending.
         */
        final long startedAt;

        Ticket(long requestId, String sourcePackage, long generation,
               long requestedAt, long firstEvidenceAt, long startedAt) {
            this.requestId = requestId;
            this.sourcePackage = sourcePackage == null ? "" : sourcePackage;
            this.generation = generation;
            this.requestedAt = requestedAt;
            this.firstEvidenceAt = firstEvidenceAt;
            this.startedAt = startedAt;
        }

        String compact() {
            // Package com.app, request 7 and generation 2 give "com.app:7:2".
            return sourcePackage + ":" + requestId + ":" + generation;
        }
    }

    private static final class Pending {
        final String sourcePackage;
        final long generation;
        final long requestedAt;
        final long firstEvidenceAt;

        Pending(String sourcePackage, long generation, long requestedAt,
                long firstEvidenceAt) {
            this.sourcePackage = sourcePackage == null ? "" : sourcePackage;
            this.generation = generation;
            this.requestedAt = requestedAt;
            this.firstEvidenceAt = firstEvidenceAt;
        }
    }

    private long nextRequestId;
    private Ticket active;
    private Pending pending;
    /**
     * Set once the active ticket is invalidated; accepts() then rejects that ticket while owns()
     * still matches it.
     */
    private boolean activeInvalidated;

    synchronized Ticket request(String sourcePackage, long generation,
                                long requestedAt) {
        // Passes requestedAt as the evidence time, so a positive requestedAt never inherits
        // earlier pending evidence.
        return request(sourcePackage, generation, requestedAt, requestedAt);
    }

    synchronized Ticket request(String sourcePackage, long generation,
                                long requestedAt, long firstEvidenceAt) {
        long evidenceAt = firstEvidenceAt > 0L ? firstEvidenceAt : requestedAt;
        if (active != null) {
            String key = key(sourcePackage);
            // A positive evidence time wins; otherwise a pending request for the same package key
            // and generation keeps its evidence time. With pending evidence 100, a new request at
            // 150 with no evidence keeps 100 but takes requestedAt 150.
            long mergedEvidence = firstEvidenceAt > 0L ? firstEvidenceAt
                    : pending != null && pending.generation == generation
                    && key(pending.sourcePackage).equals(key)
                    ? pending.firstEvidenceAt : evidenceAt;
            pending = new Pending(sourcePackage, generation, requestedAt, mergedEvidence);
            // Null means the request was queued, not started.
            return null;
        }
        active = new Ticket(++nextRequestId, sourcePackage, generation,
                requestedAt, evidenceAt, requestedAt);
        activeInvalidated = false;
        return active;
    }

    synchronized Ticket complete(Ticket ticket, long nextStartedAt) {
        // A stale or unknown ticket changes nothing and gets null.
        if (!same(active, ticket)) return null;
        active = null;
        activeInvalidated = false;
        if (pending == null) return null;
        Pending next = pending;
        pending = null;
        // The promoted request gets a fresh id, so the finished ticket can no longer complete it.
        active = new Ticket(++nextRequestId, next.sourcePackage, next.generation,
                next.requestedAt, next.firstEvidenceAt, nextStartedAt);
        return active;
    }

    /** Releases an expired ticket the same way as a completed one. */
    synchronized Ticket expire(Ticket ticket, long nextStartedAt) {
        return complete(ticket, nextStartedAt);
    }

    synchronized Ticket invalidatePackage(String sourcePackage) {
        String key = key(sourcePackage);
        // Only the active ticket and pending request of this package key are affected; a returned
        // active ticket still has to be completed or expired to free the gate.
        Ticket invalidated = active != null && key(active.sourcePackage).equals(key)
                ? active : null;
        if (invalidated != null) {
            activeInvalidated = true;
        }
        if (pending != null && key(pending.sourcePackage).equals(key)) {
            pending = null;
        }
        return invalidated;
    }

    synchronized Ticket invalidateAll() {
        Ticket invalidated = active;
        // The flag is cleared when nothing is active; in both cases the pending request is
        // dropped.
        activeInvalidated = invalidated != null;
        pending = null;
        return invalidated;
    }

    synchronized void reset() {
        // Drops everything without promoting the pending request; a capture still running
        // afterwards no longer owns the gate.
        active = null;
        pending = null;
        activeInvalidated = false;
    }

    synchronized Ticket active() {
        return active;
    }

    synchronized boolean accepts(Ticket ticket) {
        return same(active, ticket) && !activeInvalidated;
    }

    synchronized boolean owns(Ticket ticket) {
        return same(active, ticket);
    }

    synchronized int pendingCount() {
        return pending == null ? 0 : 1;
    }

    private static boolean same(Ticket left, Ticket right) {
        return left != null && right != null
                && left.requestId == right.requestId
                && left.generation == right.generation
                && key(left.sourcePackage).equals(key(right.sourcePackage));
    }

    private static String key(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
