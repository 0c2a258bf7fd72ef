/*
 * Tracks one offer session per source package through a small state machine and tells the caller
 * what to do with a single on-screen offer card by returning a Transition for each call. Offers
 * enter through candidate and complete, which create, replace or revise sessions. Positive
 * evidence cancels a pending absence. Negative evidence starts a removal countdown that tick or
 * expireAbsence finish once the deadline passes, while incompatible, confirmedAbsent and terminal
 * end a session at once. The displayed card is held in one shared set of displayed fields, so at
 * most one session counts as displayed, and evaluationReady, rendered and renderFailed move it
 * through display. Tokens pin one revision of one session, and calls carrying an outdated token
 * are ignored.
 */
package br.com.obrevex.copilot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class OfferPresenceCoordinator {
    /**
     * Only COMPLETE_OFFER, NOTIFICATION_ACTIVE and OCR_MATCH can refresh a session, and only
     * through the token overload of positive. The other two values leave the session unchanged in
     * both overloads.
     */
    enum PositiveEvidence {
        COMPLETE_OFFER,
        ACCESSIBILITY_HEARTBEAT,
        STRUCTURE_MATCH,
        NOTIFICATION_ACTIVE,
        OCR_MATCH
    }

    /**
     * IDLE is only reported when no session exists. A session starts as CANDIDATE or COMPLETE, is
     * VISIBLE while it is the displayed card, sits in ABSENCE_PENDING during a removal countdown,
     * becomes SUSPENDED_UNVERIFIED when tick expires its card, and ends in FINISHED. A FINISHED
     * session stays in the map until a later candidate or complete call replaces it.
     */
    enum State {
        IDLE,
        CANDIDATE,
        COMPLETE,
        VISIBLE,
        ABSENCE_PENDING,
        SUSPENDED_UNVERIFIED,
        FINISHED
    }

    /**
     * CONFIDENCE_EXPIRED shortens the removal timeout to 500 ms in removalDeadline.
     * CARD_TTL_EXPIRED is set by tick and INCOMPATIBLE_OFFER by incompatible. UNKNOWN replaces a
     * null reason.
     */
    enum NegativeReason {
        HEARTBEAT_TIMEOUT,
        NOTIFICATION_REMOVED,
        NOTIFICATION_NOT_ACTIVE,
        ROOT_NULL,
        PACKAGE_ABSENT,
        STRUCTURE_MISMATCH,
        WINDOW_NOT_FOUND,
        OCR_NO_MATCH,
        OCR_STALE,
        SCREEN_CHANGED,
        INCOMPATIBLE_OFFER,
        CONFIDENCE_EXPIRED,
        CARD_TTL_EXPIRED,
        UNKNOWN
    }

    enum TerminalReason {
        COPILOT_DISABLED,
        USER_DISMISSED,
        OFFER_ACCEPTED,
        OFFER_REJECTED
    }

    enum CommandType {
        NONE,
        OFFER_NEW,
        OFFER_REVISION,
        OFFER_ACTIVATED,
        SHOW,
        UPDATE,
        HIDE
    }

    /**
     * Identifies one revision of one session. current() requires the package, offer id,
     * generation, revision and history id to all match, so every accepted revision invalidates
     * tokens handed out earlier.
     */
    static final class Token {
        final String sourcePackage;
        final long offerId;
        final long generation;
        final int revision;
        final String historyId;

        /**
         * Generates a new random history id, which current() then compares against the session's
         * own random id.
         */
        Token(String sourcePackage, long offerId, long generation, int revision) {
            this(sourcePackage, offerId, generation, revision,
                    UUID.randomUUID().toString());
        }

        Token(String sourcePackage, long offerId, long generation, int revision, String historyId) {
            this.sourcePackage = sourcePackage;
            this.offerId = offerId;
            this.generation = generation;
            this.revision = revision;
            this.historyId = historyId == null ? "" : historyId;
        }

        /**
         * This is the string that negative and confirmedAbsent compare against. It leaves out the
         * history id, so those matches check only package, offer id, generation and revision, for
         * example "com.app:3:3:2".
         */
        String compact() {
            return sourcePackage + ":" + offerId + ":" + generation + ":" + revision;
        }
    }

    /**
     * Every public mutator returns this value. absenceCancelled is true when positive evidence
     * cleared a running countdown. negativeEvidenceAccepted is true only from negative,
     * confirmedAbsent and incompatible.
     */
    static final class Transition {
        final CommandType command;
        final Token token;
        final OfferNotification offer;
        final State from;
        final State to;
        final NegativeReason negativeReason;
        final TerminalReason terminalReason;
        final boolean absenceCancelled;
        final boolean negativeEvidenceAccepted;
        final long absenceSince;
        final long removalDeadline;

        Transition(CommandType command,
                   Token token,
                   OfferNotification offer,
                   State from,
                   State to,
                   NegativeReason negativeReason,
                   TerminalReason terminalReason,
                   boolean absenceCancelled,
                   boolean negativeEvidenceAccepted,
                   long absenceSince,
                   long removalDeadline) {
            this.command = command;
            this.token = token;
            this.offer = offer;
            this.from = from;
            this.to = to;
            this.negativeReason = negativeReason;
            this.terminalReason = terminalReason;
            this.absenceCancelled = absenceCancelled;
            this.negativeEvidenceAccepted = negativeEvidenceAccepted;
            this.absenceSince = absenceSince;
            this.removalDeadline = removalDeadline;
        }

        /**
         * Reports the session's current state under a NONE command, with the caller supplying the
         * starting state. A null session yields IDLE and zero times.
         */
        static Transition none(Session session, State from, boolean absenceCancelled) {
            return new Transition(CommandType.NONE, token(session), session == null ? null : session.offer,
                    from, session == null ? State.IDLE : session.state, session == null ? null : session.negativeReason,
                    null, absenceCancelled, false, session == null ? 0L : session.absenceSince,
                    session == null ? 0L : session.removalDeadline);
        }
    }

    /**
     * A copy of the session fields taken at call time. A missing session gives IDLE, a null token,
     * zero times and an empty event id.
     */
    static final class Snapshot {
        final State state;
        final Token token;
        final OfferNotification offer;
        final long lastPositiveAt;
        final long absenceSince;
        final long removalDeadline;
        final long cardDisplayedAt;
        final long lastStrongEvidenceAt;
        final long cardExpiresAt;
        final NegativeReason negativeReason;
        final String sourceEventId;
        final boolean displayed;

        Snapshot(Session session, boolean displayed) {
            this.state = session == null ? State.IDLE : session.state;
            this.token = token(session);
            this.offer = session == null ? null : session.offer;
            this.lastPositiveAt = session == null ? 0L : session.lastPositiveAt;
            this.absenceSince = session == null ? 0L : session.absenceSince;
            this.removalDeadline = session == null ? 0L : session.removalDeadline;
            this.cardDisplayedAt = session == null ? 0L : session.cardDisplayedAt;
            this.lastStrongEvidenceAt = session == null ? 0L : session.lastStrongEvidenceAt;
            this.cardExpiresAt = session == null ? 0L : session.cardExpiresAt;
            this.negativeReason = session == null ? null : session.negativeReason;
            this.sourceEventId = session == null || session.offer == null
                    || session.offer.sourceEventId == null ? "" : session.offer.sourceEventId;
            this.displayed = displayed;
        }
    }

    /**
     * Holds one session per normalized package key. A different logical offer replaces the whole
     * session instead of mutating it, so the offer id and history id stay fixed for the session's
     * life.
     */
    private static final class Session {
        final String sourcePackage;
        final long offerId;
        final String historyId = UUID.randomUUID().toString();
        long generation;
        int revision;
        /**
         * revisionHash is the hash of the last accepted offer. The two pending fields count how
         * many times a rating-changing hash has been seen while that change still awaits
         * confirmation.
         */
        String revisionHash;
        int pendingRatingFrames;
        String pendingRatingRevisionHash = "";
        OfferNotification offer;
        State state;
        long lastPositiveAt;
        long lastStrongEvidenceAt;
        long absenceSince;
        long cardDisplayedAt;
        long removalDeadline;
        long cardExpiresAt;
        NegativeReason negativeReason;
        /**
         * Set when evaluationReady first stamps cardDisplayedAt. While it is set, rendered
         * replaces that provisional time with the real render time.
         */
        boolean awaitingFirstRender;
        /**
         * Set by tick when the card's visibility window ends. After that, evaluationReady refuses
         * the session and complete only merges data silently.
         */
        boolean presentationExpired;

        Session(String sourcePackage, long offerId, long generation,
                OfferNotification offer, long now) {
            this.sourcePackage = sourcePackage;
            this.offerId = offerId;
            this.generation = generation;
            this.revision = 1;
            // Revision 1 and COMPLETE are the defaults for a real offer; candidate overrides both
            // for a session that has no offer yet.
            this.revisionHash = OfferIdentity.revisionHash(offer);
            this.offer = offer;
            this.state = State.COMPLETE;
            this.lastPositiveAt = now;
            this.lastStrongEvidenceAt = now;
        }
    }

    private final long absenceConfirmationMs;
    private final long minimumCardVisibleMs;
    /**
     * Insertion order is kept, and re-putting an existing key does not move it. tick, terminalAll
     * and activePackages therefore walk packages in the order they first appeared since the last
     * reset.
     */
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    /**
     * Both counters are pre-incremented for each new session and reset together, so the first ids
     * handed out are 1.
     */
    private long nextOfferId;
    private long nextGeneration;
    /**
     * Together these name the single displayed card. An empty package means nothing is shown,
     * which evaluationReady uses to choose SHOW over UPDATE.
     */
    private String displayedPackage = "";
    private long displayedOfferId;
    private int displayedRevision;

    OfferPresenceCoordinator() {
        this(OfferPresencePolicy.ABSENCE_CONFIRMATION_MS, OfferPresencePolicy.MIN_VISIBLE_GUARD_MS);
    }

    OfferPresenceCoordinator(long absenceConfirmationMs, long minimumCardVisibleMs) {
        // Clamped so every absence lasts at least 1 ms and the minimum visible guard is never
        // negative.
        this.absenceConfirmationMs = Math.max(1L, absenceConfirmationMs);
        this.minimumCardVisibleMs = Math.max(0L, minimumCardVisibleMs);
    }

    /**
     * Opens a CANDIDATE session with revision 0 and no offer for an unseen or finished package.
     * Repeating it on a live offerless session counts as positive evidence and clears any absence.
     * Repeating it on a session that already has an offer changes nothing. The command is always
     * NONE.
     */
    synchronized Transition candidate(String sourcePackage, long now) {
        String key = key(sourcePackage);
        if (key.isEmpty()) return emptyTransition();
        Session current = sessions.get(key);
        if (current != null && current.state != State.FINISHED) {
            return current.offer == null
                    ? positiveInternal(current, now)
                    : Transition.none(current, current.state, false);
        }
        Session session = new Session(key, ++nextOfferId, ++nextGeneration, null, now);
        session.revision = 0;
        session.revisionHash = "";
        session.state = State.CANDIDATE;
        sessions.put(key, session);
        return Transition.none(session, State.IDLE, false);
    }

    synchronized Transition complete(String sourcePackage,
                                     OfferNotification offer,
                                     long now) {
        String key = key(sourcePackage);
        // Offers lacking core metrics are dropped before any session is touched.
        if (key.isEmpty() || offer == null || !offer.hasCoreMetrics()) {
            return emptyTransition();
        }
        Session session = sessions.get(key);
        State from = session == null ? State.IDLE : session.state;
        // With no session, a finished one, or a mere candidate, a fresh session with new ids
        // replaces it and OFFER_NEW is returned.
        if (session == null || session.state == State.FINISHED || session.offer == null) {
            Session created = new Session(key, ++nextOfferId, ++nextGeneration, offer, now);
            sessions.put(key, created);
            return new Transition(
                    CommandType.OFFER_NEW,
                    token(created),
                    created.offer,
                    from,
                    created.state,
                    null,
                    null,
                    false,
                    false,
                    0L,
                    0L
            );
        }

        // A different logical offer for the same package also gets a fresh session. Its new offer
        // id means isDisplayed is false for it until evaluationReady runs, even if the old card
        // for this package is still marked displayed.
        if (!OfferIdentity.sameLogicalOffer(key, session.offer, key, offer)) {
            Session created = new Session(key, ++nextOfferId, ++nextGeneration, offer, now);
            sessions.put(key, created);
            return new Transition(
                    CommandType.OFFER_NEW,
                    token(created),
                    created.offer,
                    from,
                    created.state,
                    null,
                    null,
                    false,
                    false,
                    0L,
                    0L
            );
        }

        // The absence is cleared before the hash check, so even an unchanged frame of the same
        // offer cancels a countdown and recomputes the state.
        boolean absenceCancelled = clearAbsence(session, now);
        session.lastStrongEvidenceAt = now;
        OfferNotification merged = OfferIdentity.mergeRevision(session.offer, offer);
        String revisionHash = OfferIdentity.revisionHash(merged);
        // Once the card has timed out, data keeps being merged but no command is issued.
        if (session.presentationExpired) {
            session.offer = merged;
            session.revisionHash = revisionHash;
            return Transition.none(session, from, absenceCancelled);
        }
        boolean wasSuspended = session.state == State.SUSPENDED_UNVERIFIED;
        // An unchanged hash emits OFFER_ACTIVATED when the session was suspended or is not the
        // displayed card, so the caller can evaluate it. A displayed, unchanged card produces
        // NONE.
        if (revisionHash.equals(session.revisionHash)) {
            clearPendingRatingRevision(session);
            session.offer = merged;
            if (wasSuspended) {
                session.state = State.COMPLETE;
                return new Transition(
                        CommandType.OFFER_ACTIVATED,
                        token(session),
                        session.offer,
                        from,
                        session.state,
                        null,
                        null,
                        absenceCancelled,
                        false,
                        0L,
                        0L
                );
            }
            if (!isDisplayed(session)) {
                return new Transition(
                        CommandType.OFFER_ACTIVATED,
                        token(session),
                        session.offer,
                        from,
                        session.state,
                        null,
                        null,
                        absenceCancelled,
                        false,
                        0L,
                        0L
                );
            }
            return Transition.none(session, from, absenceCancelled);
        }

        // A revision that changes the rating must be seen with the same merged hash twice before
        // it is accepted. For example, the first call with hash H sets the frame count to 1 and
        // keeps the confirmed rating, and a second call with H reaches 2 and falls through. A
        // different hash restarts the count at 1.
        if (OfferIdentity.requiresRatingConfirmation(session.offer, merged)) {
            if (revisionHash.equals(session.pendingRatingRevisionHash)) {
                session.pendingRatingFrames += 1;
            } else {
                session.pendingRatingRevisionHash = revisionHash;
                session.pendingRatingFrames = 1;
            }
            if (session.pendingRatingFrames < 2) {
                session.offer = OfferIdentity.mergeKeepingConfirmedRating(session.offer, offer);
                return Transition.none(session, from, absenceCancelled);
            }
        }
        // Accepting the revision bumps the revision, which invalidates older tokens. isDisplayed
        // ignores the revision, so a displayed card stays VISIBLE, and a later evaluationReady
        // sees a newer revision than displayedRevision and issues UPDATE.
        clearPendingRatingRevision(session);
        session.offer = merged;
        session.revisionHash = revisionHash;
        session.revision += 1;
        session.state = isDisplayed(session) ? State.VISIBLE : State.COMPLETE;
        return new Transition(
                CommandType.OFFER_REVISION,
                token(session),
                session.offer,
                from,
                session.state,
                null,
                null,
                absenceCancelled,
                false,
                0L,
                0L
        );
    }

    /**
     * Looks up the session by package only and always returns its current state under NONE without
     * modifying it.
     */
    synchronized Transition positive(String sourcePackage, PositiveEvidence evidence, long now) {
        Session session = sessions.get(key(sourcePackage));
        if (session == null || session.state == State.FINISHED) {
            return emptyTransition();
        }
        // Evidence tied only to the source package never cancels a pending absence.
        if (evidence == PositiveEvidence.ACCESSIBILITY_HEARTBEAT
                || evidence == PositiveEvidence.STRUCTURE_MATCH) {
            return Transition.none(session, session.state, false);
        }
        return Transition.none(session, session.state, false);
    }

    /**
     * Refreshes the session only for a current token and one of the three strong evidence types. A
     * non-blank revisionHash must equal the hash of the session's current offer, and a null or
     * blank value skips that check.
     */
    synchronized Transition positive(Token token,
                                     PositiveEvidence evidence,
                                     String revisionHash,
                                     long now) {
        Session session = current(token);
        if (session == null || session.state == State.FINISHED || session.offer == null) {
            return emptyTransition();
        }
        if (evidence != PositiveEvidence.OCR_MATCH
                && evidence != PositiveEvidence.NOTIFICATION_ACTIVE
                && evidence != PositiveEvidence.COMPLETE_OFFER) {
            return Transition.none(session, session.state, false);
        }
        String expected = revisionHash == null ? "" : revisionHash.trim();
        if (!expected.isEmpty() && !expected.equals(OfferIdentity.revisionHash(session.offer))) {
            return Transition.none(session, session.state, false);
        }
        return positiveInternal(session, now);
    }

    /**
     * Ends the session at once with both absence and removal times set to now. HIDE is returned
     * only if this session was the displayed card.
     */
    synchronized Transition incompatible(Token token, long now) {
        Session session = current(token);
        if (session == null || session.state == State.FINISHED) {
            return emptyTransition();
        }
        State from = session.state;
        boolean displayed = isDisplayed(session);
        session.state = State.FINISHED;
        session.negativeReason = NegativeReason.INCOMPATIBLE_OFFER;
        session.absenceSince = now;
        session.removalDeadline = now;
        if (displayed) {
            clearDisplayed();
        }
        return new Transition(displayed ? CommandType.HIDE : CommandType.NONE, token(session),
                session.offer, from, session.state, NegativeReason.INCOMPATIBLE_OFFER,
                null, false, true, now, now);
    }

    synchronized Transition negative(String sourcePackage,
                                     NegativeReason reason,
                                     String sourceEventId,
                                     long now) {
        // An empty token turns off the token check in the overload below.
        return negative(sourcePackage, reason, sourceEventId, "", now);
    }

    /**
     * Starts or continues a removal countdown. The token is optional here, and a blank one matches
     * any session of the package.
     */
    synchronized Transition negative(String sourcePackage,
                                     NegativeReason reason,
                                     String sourceEventId,
                                     String token,
                                     long now) {
        Session session = sessions.get(key(sourcePackage));
        if (session == null || session.state == State.FINISHED) {
            return emptyTransition();
        }
        if (token != null && !token.trim().isEmpty()
                && !token(session).compact().equals(token.trim())) {
            return Transition.none(session, session.state, false);
        }
        // A removal notice that carries an event id only counts when it names the notification of
        // the current offer. Any other notice is ignored, and so is every such notice when the
        // current offer has no notification key.
        if (reason == NegativeReason.NOTIFICATION_REMOVED
                && sourceEventId != null && !sourceEventId.trim().isEmpty()) {
            String currentEventId = OfferIdentity.notificationKey(
                    session.offer == null ? null : session.offer.sourceEventId);
            if (currentEventId.isEmpty()
                    || !currentEventId.equals(sourceEventId.trim())) {
                return Transition.none(session, session.state, false);
            }
        }
        State from = session.state;
        // Only the first negative signal sets the start time, so repeated evidence does not push
        // the deadline back. The reason is overwritten each time, which can change the timeout.
        if (session.absenceSince <= 0L) {
            session.absenceSince = now;
        }
        session.negativeReason = reason == null
                ? NegativeReason.UNKNOWN
                : reason;
        // Candidate and suspended sessions can enter ABSENCE_PENDING here too. The card is not
        // hidden until the deadline passes in tick or expireAbsence.
        session.removalDeadline = removalDeadline(session);
        session.state = State.ABSENCE_PENDING;
        return new Transition(CommandType.NONE, token(session), session.offer, from, session.state,
                session.negativeReason, null, false, true, session.absenceSince,
                session.removalDeadline);
    }

    /**
     * Finishes the session for the given token, using the same instant as both
     * the removal deadline and the absence start.
     */
    synchronized Transition confirmedAbsent(String sourcePackage,
                                            NegativeReason reason,
                                            String token,
                                            long now) {
        return confirmedAbsent(sourcePackage, reason, token, now, now);
    }

    /**
     * Finishes the session for the given token. The absence start is the given
     * instant when it lies within the removal deadline, otherwise the deadline.
     */
    synchronized Transition confirmedAbsent(String sourcePackage,
                                            NegativeReason reason,
                                            String token,
                                            long removalDeadline,
                                            long absenceSince) {
        Session session = sessions.get(key(sourcePackage));
        if (session == null || session.state == State.FINISHED) {
            return emptyTransition();
        }
        // Unlike negative, a matching non-blank compact token is mandatory here.
        if (token == null || token.trim().isEmpty()
                || !token(session).compact().equals(token.trim())) {
            return Transition.none(session, session.state, false);
        }
        State from = session.state;
        boolean displayed = isDisplayed(session);
        session.negativeReason = reason == null ? NegativeReason.UNKNOWN : reason;
        // Taking a removal deadline of 5000 as an example, an absence start of 4000 is kept, while
        // 0 or 6000 becomes 5000.
        session.absenceSince = absenceSince > 0L && absenceSince <= removalDeadline
                ? absenceSince
                : removalDeadline;
        session.removalDeadline = removalDeadline;
        session.state = State.FINISHED;
        if (displayed) clearDisplayed();
        CommandType command = displayed ? CommandType.HIDE : CommandType.NONE;
        return new Transition(command, token(session), session.offer, from, session.state,
                session.negativeReason, null, false, true, session.absenceSince,
                removalDeadline);
    }

    /**
     * Makes the session the displayed card. The command is SHOW when nothing is displayed and
     * UPDATE when any card is shown, including one from another package.
     */
    synchronized Transition evaluationReady(Token token, long now) {
        Session session = current(token);
        if (session == null || session.offer == null || session.state == State.FINISHED
                || session.presentationExpired) return emptyTransition();
        State from = session.state;
        boolean wasDisplayed = isDisplayed(session);
        CommandType command = displayedPackage.isEmpty()
                ? CommandType.SHOW : CommandType.UPDATE;
        // A card already shown at this revision or a newer one needs no new command.
        if (wasDisplayed && displayedRevision >= session.revision) {
            return Transition.none(session, from, false);
        }
        Session previous = sessions.get(displayedPackage);
        // A card from another package is only demoted to COMPLETE. No HIDE is issued for it,
        // because the returned UPDATE replaces it.
        if (previous != null && previous != session && previous.state == State.VISIBLE) {
            previous.state = State.COMPLETE;
        }
        displayedPackage = session.sourcePackage;
        displayedOfferId = session.offerId;
        displayedRevision = session.revision;
        // The display time is stamped only on first display and stays provisional until rendered
        // reports the real time.
        if (session.cardDisplayedAt <= 0L) {
            session.cardDisplayedAt = now;
            session.awaitingFirstRender = true;
        }
        // A session with a running countdown stays ABSENCE_PENDING. Its deadline is recomputed
        // because the minimum visible window now applies.
        if (session.absenceSince > 0L) {
            session.removalDeadline = removalDeadline(session);
            session.state = State.ABSENCE_PENDING;
        } else {
            session.state = State.VISIBLE;
        }
        return new Transition(command, token(session), session.offer, from, session.state,
                session.negativeReason, null, false, false, session.absenceSince,
                session.removalDeadline);
    }

    /**
     * Checks each session in map order. A displayed card whose visibility window has lapsed is
     * hidden and suspended, and the absence check is skipped for it. Otherwise an ABSENCE_PENDING
     * session whose recomputed deadline has arrived is finished, with HIDE if its package is
     * displayed. Finished sessions remain in the map.
     */
    synchronized List<Transition> tick(long now) {
        if (sessions.isEmpty()) return Collections.emptyList();
        List<Transition> transitions = new ArrayList<>();
        for (Session session : sessions.values()) {
            if (isDisplayed(session)
                    && OfferPresencePolicy.cardVisibilityExpired(now, session.cardDisplayedAt)) {
                State from = session.state;
                session.presentationExpired = true;
                session.negativeReason = NegativeReason.CARD_TTL_EXPIRED;
                session.state = State.SUSPENDED_UNVERIFIED;
                clearDisplayed();
                transitions.add(new Transition(CommandType.HIDE, token(session), session.offer,
                        from, session.state, session.negativeReason, null, false,
                        false, now, now));
                continue;
            }
            if (session.state != State.ABSENCE_PENDING || session.absenceSince <= 0L) continue;
            session.removalDeadline = removalDeadline(session);
            if (now < session.removalDeadline) continue;
            State from = session.state;
            boolean wasDisplayed = session.sourcePackage.equals(displayedPackage);
            session.state = State.FINISHED;
            if (wasDisplayed) clearDisplayed();
            CommandType command = wasDisplayed ? CommandType.HIDE : CommandType.NONE;
            transitions.add(new Transition(command, token(session), session.offer, from,
                    session.state, session.negativeReason, null, false, false,
                    session.absenceSince, session.removalDeadline));
        }
        return transitions;
    }

    /**
     * The timer-driven version of the absence check. It acts only if the token is current, the
     * absence start is unchanged and the recomputed deadline equals the one the timer was armed
     * for. A timer armed before the deadline moved, for example through a reason change or a
     * render, gets NONE.
     */
    synchronized Transition expireAbsence(Token token,
                                          long absenceSince,
                                          long expectedDeadline,
                                          long now) {
        Session session = current(token);
        if (session == null || session.state != State.ABSENCE_PENDING
                || session.absenceSince != absenceSince) {
            return emptyTransition();
        }
        session.removalDeadline = removalDeadline(session);
        if (session.removalDeadline != expectedDeadline || now < session.removalDeadline) {
            return Transition.none(session, session.state, false);
        }
        State from = session.state;
        boolean wasDisplayed = isDisplayed(session);
        session.state = State.FINISHED;
        if (wasDisplayed) clearDisplayed();
        CommandType command = wasDisplayed ? CommandType.HIDE : CommandType.NONE;
        return new Transition(command, token(session), session.offer, from, session.state,
                session.negativeReason, null, false, false, session.absenceSince,
                session.removalDeadline);
    }

    /**
     * Ends a live session in any state. The transition carries the terminal reason and no negative
     * reason, and HIDE is returned when its package holds the displayed card.
     */
    synchronized Transition terminal(String sourcePackage, TerminalReason reason, long now) {
        Session session = sessions.get(key(sourcePackage));
        if (session == null || session.state == State.FINISHED) {
            return emptyTransition();
        }
        State from = session.state;
        boolean wasDisplayed = session.sourcePackage.equals(displayedPackage);
        session.state = State.FINISHED;
        session.absenceSince = now;
        session.removalDeadline = now;
        if (wasDisplayed) clearDisplayed();
        CommandType command = wasDisplayed ? CommandType.HIDE : CommandType.NONE;
        return new Transition(command, token(session), session.offer, from, session.state,
                null, reason, false, false, now, now);
    }

    synchronized List<Transition> terminalAll(TerminalReason reason, long now) {
        List<Transition> transitions = new ArrayList<>();
        // Iterates over a copy of the keys. An empty transition with a null token marks a session
        // that was already finished, so it is left out.
        for (String key : new ArrayList<>(sessions.keySet())) {
            Transition transition = terminal(key, reason, now);
            if (transition.token != null) {
                transitions.add(transition);
            }
        }
        return transitions;
    }

    /**
     * Drops every session and restarts the id counters. Old tokens that reuse the same numbers
     * still fail current() because each new session gets a new random history id.
     */
    synchronized void resetForAccountContextChange() {
        sessions.clear();
        nextOfferId = 0L;
        nextGeneration = 0L;
        clearDisplayed();
    }

    synchronized boolean isCurrent(Token token) {
        return current(token) != null;
    }

    synchronized boolean isDisplayed(Token token) {
        Session session = current(token);
        return session != null && isDisplayed(session);
    }

    /**
     * Undoes display after a failed render. Clearing cardDisplayedAt makes the next
     * evaluationReady treat the card as first shown again. Nothing is returned, so the caller gets
     * no transition.
     */
    synchronized void renderFailed(Token token) {
        Session session = current(token);
        if (session == null || !isDisplayed(session)) return;
        clearDisplayed();
        session.cardDisplayedAt = 0L;
        session.awaitingFirstRender = false;
        session.state = session.absenceSince > 0L
                ? State.ABSENCE_PENDING
                : State.COMPLETE;
    }

    /**
     * The first render after display replaces the provisional display time and sets cardExpiresAt
     * from it. Because the minimum visible window moves with the display time, any pending removal
     * deadline is recomputed.
     */
    synchronized void rendered(Token token, long displayedAt) {
        Session session = current(token);
        if (session == null || !isDisplayed(session)) return;
        if (session.awaitingFirstRender || session.cardDisplayedAt <= 0L) {
            session.cardDisplayedAt = displayedAt;
            session.cardExpiresAt = displayedAt + OfferPresencePolicy.MAX_CARD_VISIBLE_MS;
            session.awaitingFirstRender = false;
        }
        if (session.absenceSince > 0L) {
            session.removalDeadline = removalDeadline(session);
        }
    }

    synchronized Snapshot snapshot(String sourcePackage) {
        Session session = sessions.get(key(sourcePackage));
        return new Snapshot(session, session != null && isDisplayed(session));
    }

    /**
     * When nothing is displayed the empty key matches no session, because candidate and complete
     * reject empty keys, so an IDLE snapshot comes back.
     */
    synchronized Snapshot displayedSnapshot() {
        return snapshot(displayedPackage);
    }

    /**
     * Lists the packages of sessions that are not finished, in map order.
     */
    synchronized List<String> activePackages() {
        List<String> values = new ArrayList<>();
        for (Session session : sessions.values()) {
            if (session.state != State.FINISHED) values.add(session.sourcePackage);
        }
        return values;
    }

    /**
     * Always returns NONE. It only reports through absenceCancelled whether a countdown was
     * running.
     */
    private Transition positiveInternal(Session session, long now) {
        State from = session.state;
        boolean cancelled = clearAbsence(session, now);
        session.lastPositiveAt = now;
        session.lastStrongEvidenceAt = now;
        return Transition.none(session, from, cancelled);
    }

    /**
     * Returns whether an absence was pending and clears all absence data. The state is recomputed
     * as VISIBLE, CANDIDATE or COMPLETE, except that SUSPENDED_UNVERIFIED is left as is.
     */
    private boolean clearAbsence(Session session, long now) {
        boolean pending = session.absenceSince > 0L;
        session.absenceSince = 0L;
        session.removalDeadline = 0L;
        session.negativeReason = null;
        session.lastPositiveAt = now;
        if (session.state != State.SUSPENDED_UNVERIFIED) {
            session.state = isDisplayed(session)
                    ? State.VISIBLE
                    : session.offer == null ? State.CANDIDATE : State.COMPLETE;
        }
        return pending;
    }

    /**
     * The deadline is the absence start plus the timeout, but never earlier than the display time
     * plus the minimum visible time. For example, with a start of 10000, a 3000 ms timeout, a card
     * shown at 9000 and a 5000 ms minimum, the deadline is max(13000, 14000) = 14000.
     */
    private long removalDeadline(Session session) {
        long timeout = session.negativeReason == NegativeReason.CONFIDENCE_EXPIRED
                ? 500L
                : absenceConfirmationMs;
        long result = session.absenceSince + timeout;
        long minimumVisibleUntil = 0L;
        if (session.cardDisplayedAt > 0L) {
            minimumVisibleUntil = session.cardDisplayedAt + minimumCardVisibleMs;
        }
        return Math.max(result, minimumVisibleUntil);
    }

    private static void clearPendingRatingRevision(Session session) {
        session.pendingRatingRevisionHash = "";
        session.pendingRatingFrames = 0;
    }

    /**
     * Returns null for a null token, an unknown package, or any mismatch in offer id, generation,
     * revision or history id.
     */
    private Session current(Token token) {
        if (token == null) return null;
        Session session = sessions.get(key(token.sourcePackage));
        return session != null
                && session.offerId == token.offerId
                && session.generation == token.generation
                && session.revision == token.revision
                && session.historyId.equals(token.historyId) ? session : null;
    }

    /**
     * Compares only the package and offer id, so a session stays displayed across revisions.
     */
    private boolean isDisplayed(Session session) {
        return session != null
                && session.sourcePackage.equals(displayedPackage)
                && session.offerId == displayedOfferId;
    }

    private void clearDisplayed() {
        displayedPackage = "";
        displayedOfferId = 0L;
        displayedRevision = 0;
    }

    private static Token token(Session session) {
        return session == null ? null : new Token(session.sourcePackage, session.offerId,
                session.generation, session.revision, session.historyId);
    }

    /**
     * Keys are trimmed and lower-cased with the root locale, so differently cased package names
     * share one session. Null becomes empty, and empty is rejected by the public entry points.
     */
    private static String key(String packageName) {
        return packageName == null ? "" : packageName.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * The null token marks a call that found no session to act on.
     */
    private static Transition emptyTransition() {
        return new Transition(CommandType.NONE, null, null, State.IDLE, State.IDLE,
                null, null, false, false, 0L, 0L);
    }
}
