/*
 * Tracks, for the whole process, whether the accessibility and notification connections are up. It
 * keeps this in static fields guarded by the class lock, so callers on any thread see consistent
 * values. The mark methods record transitions and heartbeats using a timestamp the caller
 * supplies. snapshot copies all six fields in one locked step, and isCaptureReady reports whether
 * both connections are up at the same time.
 */
package br.com.obrevex.copilot;

final class OverflyRuntimeState {
    private static boolean accessibilityConnected;
    private static boolean notificationConnected;
    /**
     * ChangedAt fields hold the time of the last up or down transition, and heartbeat fields hold
     * the time of the last connect or heartbeat call. Units are whatever callers pass, and 0 means
     * the field was never set.
     */
    private static long accessibilityChangedAt;
    private static long accessibilityHeartbeatAt;
    private static long notificationChangedAt;
    private static long notificationHeartbeatAt;

    private OverflyRuntimeState() {
    }

    /**
     * Example: connected at 100, then a heartbeat at 200, leaves changedAt at 100 and the
     * heartbeat at 200. A later disconnect at 300 sets changedAt to 300 but keeps the heartbeat at
     * 200.
     */
    static synchronized void markAccessibilityConnected(long at) {
        if (!accessibilityConnected) accessibilityChangedAt = at;
        accessibilityConnected = true;
        accessibilityHeartbeatAt = at;
    }

    /**
     * Same body as markAccessibilityConnected, so a heartbeat that arrives while disconnected
     * counts as reconnecting and records a transition time.
     */
    static synchronized void markAccessibilityHeartbeat(long at) {
        if (!accessibilityConnected) accessibilityChangedAt = at;
        accessibilityConnected = true;
        accessibilityHeartbeatAt = at;
    }

    /**
     * Repeated disconnects keep the first transition time, and the heartbeat time is left at the
     * last value seen.
     */
    static synchronized void markAccessibilityDisconnected(long at) {
        if (accessibilityConnected) accessibilityChangedAt = at;
        accessibilityConnected = false;
    }

    static synchronized void markNotificationConnected(long at) {
        if (!notificationConnected) notificationChangedAt = at;
        notificationConnected = true;
        notificationHeartbeatAt = at;
    }

    /**
     * Mirrors the accessibility heartbeat: it also reconnects and records a transition if the
     * state was down.
     */
    static synchronized void markNotificationHeartbeat(long at) {
        if (!notificationConnected) notificationChangedAt = at;
        notificationConnected = true;
        notificationHeartbeatAt = at;
    }

    static synchronized void markNotificationDisconnected(long at) {
        if (notificationConnected) notificationChangedAt = at;
        notificationConnected = false;
    }

    /**
     * Reading all six fields under one lock keeps a snapshot from mixing flags and times from two
     * different updates.
     */
    static synchronized Snapshot snapshot() {
        return new Snapshot(
            accessibilityConnected,
            notificationConnected,
            accessibilityChangedAt,
            accessibilityHeartbeatAt,
            notificationChangedAt,
            notificationHeartbeatAt
        );
    }

    static synchronized boolean isCaptureReady() {
        return accessibilityConnected && notificationConnected;
    }

    /**
     * Returns every field to its initial value, so a later connect records its own time as a
     * transition.
     */
    static synchronized void resetForTests() {
        accessibilityConnected = false;
        notificationConnected = false;
        accessibilityChangedAt = 0;
        accessibilityHeartbeatAt = 0;
        notificationChangedAt = 0;
        notificationHeartbeatAt = 0;
    }

    static final class Snapshot {
        final boolean accessibilityConnected;
        final boolean notificationConnected;
        final long accessibilityChangedAt;
        final long accessibilityHeartbeatAt;
        final long notificationChangedAt;
        final long notificationHeartbeatAt;

        Snapshot(
            boolean accessibilityConnected,
            boolean notificationConnected,
            long accessibilityChangedAt,
            long accessibilityHeartbeatAt,
            long notificationChangedAt,
            long notificationHeartbeatAt
        ) {
            this.accessibilityConnected = accessibilityConnected;
            this.notificationConnected = notificationConnected;
            this.accessibilityChangedAt = accessibilityChangedAt;
            this.accessibilityHeartbeatAt = accessibilityHeartbeatAt;
            this.notificationChangedAt = notificationChangedAt;
            this.notificationHeartbeatAt = notificationHeartbeatAt;
        }
    }
}
