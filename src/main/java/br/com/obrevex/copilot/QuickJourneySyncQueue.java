/*
 * Keeps a per-account, persisted queue of journey start and stop events and replays them against
 * the journey API on one background thread. Enqueueing stores the event in SharedPreferences under
 * a shared lock and then schedules a drain. The drain reads the head event, finds or creates the
 * matching remote journey, completes it for stop events, and only then removes that head. Results
 * go to the listener on the main thread, a full drain broadcasts a data change, and a failed drain
 * with events still queued schedules a silent retry thirty seconds later.
 */
package br.com.obrevex.copilot;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class QuickJourneySyncQueue {
    /**
     * Receives an empty errorMessage when the queue drained fully and a user-facing message
     * otherwise; calls from the drain arrive on the main thread, while validation failures in
     * enqueue call it directly on the caller's thread.
     */
    interface Listener {
        void onComplete(String accountScope, String errorMessage);
    }

    private static final String PREFERENCES = "obrevex_quick_journey_sync";
    private static final String QUEUE_KEY = "events";
    private static final long RETRY_DELAY_MS = 30_000L;
    /**
     * Guards every read-modify-write of the stored queue, since callers append on their own thread
     * while the drain removes entries on the executor thread.
     */
    private static final Object STORE_LOCK = new Object();
    /**
     * A single worker thread runs drains one after another, so two drains never process the same
     * head event at the same time.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private QuickJourneySyncQueue() {}

    static void enqueueStart(
        @NonNull Context context,
        @Nullable String accountScope,
        long startedAtMs,
        @Nullable Listener listener
    ) {
        // A start event carries zero as its end time, and that zero also takes part in duplicate
        // detection.
        enqueue(context, accountScope, "start", startedAtMs, 0L, listener);
    }

    static void enqueueStop(
        @NonNull Context context,
        @Nullable String accountScope,
        long startedAtMs,
        long endedAtMs,
        @Nullable Listener listener
    ) {
        enqueue(context, accountScope, "stop", startedAtMs, endedAtMs, listener);
    }

    static void retryPending(
        @NonNull Context context,
        @Nullable String accountScope,
        @Nullable Listener listener
    ) {
        // Returns without calling the listener when the scope is invalid or nothing is queued.
        if (!AccountContextStore.isValidScope(accountScope) || !hasPending(context, accountScope)) {
            return;
        }
        sync(context, accountScope, listener);
    }

    private static void enqueue(
        @NonNull Context context,
        @Nullable String accountScope,
        @NonNull String action,
        long startedAtMs,
        long endedAtMs,
        @Nullable Listener listener
    ) {
        if (!AccountContextStore.isValidScope(accountScope) || startedAtMs <= 0L) {
            notify(listener, accountScope, "Não foi possível preparar a sincronização da Jornada.");
            return;
        }

        JSONObject event = new JSONObject();
        try {
            event.put("action", action);
            event.put("startedAtMs", startedAtMs);
            // Negative end times are stored as zero, the same clamped value contains compares
            // against.
            event.put("endedAtMs", Math.max(0L, endedAtMs));
        } catch (JSONException ignored) {
            notify(listener, accountScope, "Não foi possível preparar a sincronização da Jornada.");
            return;
        }

        synchronized (STORE_LOCK) {
            SharedPreferences preferences = preferences(context, accountScope);
            JSONArray queue = readQueue(preferences);
            // An identical action with the same start and end is not stored twice, but the write
            // and the sync below still happen, so a repeated call still starts a drain.
            if (!contains(queue, action, startedAtMs, endedAtMs)) {
                queue.put(event);
            }
            // apply writes to disk asynchronously, but later reads through the same
            // SharedPreferences see the new value at once, so the drain finds the event.
            preferences.edit().putString(QUEUE_KEY, queue.toString()).apply();
        }
        sync(context, accountScope, listener);
    }

    private static void sync(
        @NonNull Context context,
        @Nullable String accountScope,
        @Nullable Listener listener
    ) {
        // The background task holds the application context rather than the caller's, which may be
        // gone by the time it runs.
        Context appContext = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            String error = drain(appContext, accountScope);
            // Only a complete drain broadcasts; a drain that synced some events before failing
            // does not.
            if (error.isEmpty()) {
                JourneyBubbleService.broadcastQuickDataChanged(appContext, accountScope);
            }
            if (listener != null) {
                // The retry below passes a null listener, so only the first attempt reports to its
                // caller.
                MAIN.post(() -> listener.onComplete(accountScope, error));
            }
            // Retries chain: each failed retry with events left schedules another thirty seconds
            // later, until a drain succeeds or the queue empties.
            if (!error.isEmpty() && hasPending(appContext, accountScope)) {
                MAIN.postDelayed(
                    () -> sync(appContext, accountScope, null),
                    RETRY_DELAY_MS
                );
            }
        });
    }

    private static String drain(@NonNull Context context, @Nullable String accountScope) {
        FloatingQuickActionsApi api = new FloatingQuickActionsApi(context, accountScope);
        try {
            while (true) {
                JSONObject event = peek(context, accountScope);
                // peek also yields null when the first element is not a JSON object, which ends
                // the drain as if the queue were empty.
                if (event == null) return "";

                long startedAtMs = event.optLong("startedAtMs", 0L);
                long endedAtMs = event.optLong("endedAtMs", 0L);
                // A zero or negative start ends the drain with this message and leaves the event
                // at the head.
                if (startedAtMs <= 0L) {
                    throw new IOException("O horário da Jornada não é válido.");
                }

                // Looking up before creating means a start event retried after its journey was
                // created, but before it was removed, reuses that journey instead of creating
                // another.
                JSONObject journey = findJourney(api, startedAtMs);
                if (journey == null) {
                    JSONObject created = api.createJourney(startedAtMs);
                    journey = created.optJSONObject("journey");
                    if (journey == null) {
                        throw new IOException("A Jornada não retornou um registro para sincronizar.");
                    }
                }

                // Stop events update only journeys not already completed; a start event needs
                // nothing beyond the journey existing.
                if ("stop".equals(event.optString("action"))
                    && !"completed".equals(journey.optString("status", ""))) {
                    JSONObject completed = completedJourney(journey, startedAtMs, endedAtMs);
                    api.updateJourney(journey.optString("id", ""), completed);
                }

                // Removal checks that the head is still this same event; otherwise the drain fails
                // and the retry path takes over.
                if (!removeFirst(context, accountScope, event)) {
                    throw new IOException("A fila de sincronização da Jornada foi alterada. Tente novamente.");
                }
            }
        } catch (IOException | JSONException | RuntimeException err) {
            // Any failure, including runtime errors from the API, becomes a message string, with a
            // generic one when the message is missing or blank.
            String message = err.getMessage();
            return message == null || message.trim().isEmpty()
                ? "O histórico da Jornada ainda não foi sincronizado."
                : message;
        }
    }

    /**
     * Fetches the whole journey history for each event and returns the first journey whose start
     * lies within one second of the queued start, or null. Example: a server start of 10_000 ms
     * matches a queued 10_800 ms (difference 800) but not 11_200 ms (difference 1_200).
     */
    @Nullable
    private static JSONObject findJourney(
        @NonNull FloatingQuickActionsApi api,
        long startedAtMs
    ) throws IOException, JSONException {
        JSONObject history = api.getJourneyHistory();
        JSONArray journeys = history.optJSONArray("journeys");
        if (journeys == null) return null;

        for (int index = 0; index < journeys.length(); index++) {
            JSONObject journey = journeys.optJSONObject(index);
            if (journey == null) continue;
            long existingStart = timestampMillis(journey.opt("startedAt"));
            if (Math.abs(existingStart - startedAtMs) <= 1_000L) {
                return journey;
            }
        }
        return null;
    }

    @NonNull
    private static JSONObject completedJourney(
        @NonNull JSONObject source,
        long startedAtMs,
        long endedAtMs
    ) throws JSONException {
        // Round-tripping through text gives a deep copy, so the source journey is left unchanged.
        JSONObject target = new JSONObject(source.toString());
        // The end falls back to the current time for events without one and is never earlier than
        // the start.
        long endTimestamp = Math.max(startedAtMs, endedAtMs > 0L ? endedAtMs : System.currentTimeMillis());
        JSONArray segments = target.optJSONArray("pausedSegments");
        if (segments == null) segments = new JSONArray();
        long totalPausedMs = Math.max(0L, target.optLong("totalPausedMs", 0L));
        long pausedAtMs = timestampMillis(target.opt("pausedAt"));
        // A journey still paused has that open pause closed at the end time and counted. Example:
        // pausedAt 4_000 and end 10_000 add a segment and 6_000 ms to totalPausedMs; a pause after
        // the end, or one that does not parse, adds nothing.
        if (pausedAtMs > 0L && pausedAtMs <= endTimestamp) {
            segments.put(new JSONObject()
                .put("startedAt", target.optString("pausedAt", ""))
                .put("endedAt", FloatingQuickActionsApi.isoTimestamp(endTimestamp)));
            totalPausedMs += endTimestamp - pausedAtMs;
        }

        target.put("status", "completed");
        target.put("pausedAt", JSONObject.NULL);
        target.put("endedAt", FloatingQuickActionsApi.isoTimestamp(endTimestamp));
        target.put("totalPausedMs", totalPausedMs);
        target.put("pausedSegments", segments);
        return target;
    }

    /**
     * Numbers are taken as epoch milliseconds as they are; strings are parsed as ISO-8601 with an
     * offset and then as an instant, and empty, "null" or unparsable input gives 0.
     */
    static long timestampMillis(@Nullable Object raw) {
        if (raw instanceof Number) {
            return ((Number) raw).longValue();
        }
        String value = raw == null ? "" : String.valueOf(raw).trim();
        if (value.isEmpty() || "null".equalsIgnoreCase(value)) return 0L;
        try {
            return OffsetDateTime.parse(value).toInstant().toEpochMilli();
        } catch (RuntimeException ignored) {
            try {
                return Instant.parse(value).toEpochMilli();
            } catch (RuntimeException alsoIgnored) {
                return 0L;
            }
        }
    }

    private static boolean hasPending(@NonNull Context context, @Nullable String accountScope) {
        synchronized (STORE_LOCK) {
            return readQueue(preferences(context, accountScope)).length() > 0;
        }
    }

    @Nullable
    private static JSONObject peek(@NonNull Context context, @Nullable String accountScope) {
        synchronized (STORE_LOCK) {
            JSONArray queue = readQueue(preferences(context, accountScope));
            // Returns null for an empty queue or a non-object first element.
            return queue.optJSONObject(0);
        }
    }

    private static boolean removeFirst(
        @NonNull Context context,
        @Nullable String accountScope,
        @NonNull JSONObject expected
    ) {
        synchronized (STORE_LOCK) {
            SharedPreferences preferences = preferences(context, accountScope);
            JSONArray queue = readQueue(preferences);
            JSONObject first = queue.optJSONObject(0);
            // Compares by action, start and end rather than object identity, since the event was
            // read in an earlier locked section.
            if (first == null || !sameEvent(first, expected)) return false;
            // Rebuilding the array drops the head together with any entries that are not JSON
            // objects.
            JSONArray updated = new JSONArray();
            for (int index = 1; index < queue.length(); index++) {
                JSONObject item = queue.optJSONObject(index);
                if (item != null) updated.put(item);
            }
            preferences.edit().putString(QUEUE_KEY, updated.toString()).apply();
            return true;
        }
    }

    private static boolean contains(
        @NonNull JSONArray queue,
        @NonNull String action,
        long startedAtMs,
        long endedAtMs
    ) {
        for (int index = 0; index < queue.length(); index++) {
            JSONObject item = queue.optJSONObject(index);
            if (item != null
                && action.equals(item.optString("action"))
                && item.optLong("startedAtMs") == startedAtMs
                && item.optLong("endedAtMs") == Math.max(0L, endedAtMs)) {
                return true;
            }
        }
        return false;
    }

    private static boolean sameEvent(@NonNull JSONObject first, @NonNull JSONObject second) {
        return first.optString("action").equals(second.optString("action"))
            && first.optLong("startedAtMs") == second.optLong("startedAtMs")
            && first.optLong("endedAtMs") == second.optLong("endedAtMs");
    }

    @NonNull
    private static JSONArray readQueue(@NonNull SharedPreferences preferences) {
        try {
            // A missing key reads as an empty array; unreadable content also yields an empty
            // array, which the next write then replaces.
            return new JSONArray(preferences.getString(QUEUE_KEY, "[]"));
        } catch (JSONException | RuntimeException ignored) {
            return new JSONArray();
        }
    }

    @NonNull
    private static SharedPreferences preferences(
        @NonNull Context context,
        @Nullable String accountScope
    ) {
        // The file name comes from the account scope, so which queue is read and written depends
        // on the scope passed in.
        String name = AccountContextStore.scopedPreferencesName(PREFERENCES, accountScope);
        return context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static void notify(
        @Nullable Listener listener,
        @Nullable String accountScope,
        @NonNull String message
    ) {
        // Unlike the drain path, this reports synchronously on the calling thread.
        if (listener != null) listener.onComplete(accountScope, message);
    }
}
