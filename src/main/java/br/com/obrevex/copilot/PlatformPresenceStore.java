/*
 * Remembers when each supported ride platform's package was last seen, and reports which platforms
 * were seen recently. markSeen maps a package to one of three keys and stores the current
 * elapsed-realtime clock in private shared preferences. snapshot reads those times back and builds
 * one JSON entry per key.
 */
package br.com.obrevex.copilot;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PlatformPresenceStore {
    private static final String PREFS = "obrevex_platform_presence";
    /**
     * Example: a platform seen at 10_000 ms and read at 50_000 gives 40_000 < 45_000, so it is
     * connected; read at 60_000 it gives 50_000 and is not.
     */
    private static final long PRESENCE_WINDOW_MS = 45_000;
    /**
     * Fixes both the order and the count of entries in snapshot's array.
     */
    private static final String[] KEYS = new String[] {"uber", "99", "indrive"};

    private PlatformPresenceStore() {
    }

    static void markSeen(Context context, String packageName) {
        String key = keyForPackage(packageName);
        // Packages that map to none of the three keys are ignored, so they never appear in the
        // snapshot.
        if (key == null || context == null) return;
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a later snapshot in this process sees the new time.
        context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong(key, SystemClock.elapsedRealtime())
            .apply();
    }

    static JSONArray snapshot(Context context) {
        JSONArray result = new JSONArray();
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long now = SystemClock.elapsedRealtime();
        for (String key : KEYS) {
            // A key never stored reads as 0, which reports not connected with observedAt 0.
            long seenAt = prefs.getLong(key, 0L);
            JSONObject item = new JSONObject();
            try {
                item.put("key", key);
                // A platform counts as connected if it was seen within the presence window. A time
                // after now was stored before a reboot, so it does not count.
                item.put("connected",
                        seenAt > 0 && now >= seenAt && (now - seenAt) < PRESENCE_WINDOW_MS);
                // This is the raw stored elapsed-realtime value, not a wall-clock time.
                item.put("observedAt", seenAt);
            } catch (JSONException ignored) {
            }
            result.put(item);
        }
        return result;
    }

    private static String keyForPackage(String packageName) {
        String platform = OfferParser.platformForPackage(packageName);
        if (platform == null) return null;
        String normalized = platform.toLowerCase(Locale.ROOT);
        // Checks run in this order: "99" must match exactly, while the other two match as
        // substrings of the lowercased name.
        if (normalized.contains("uber")) return "uber";
        if ("99".equals(normalized)) return "99";
        if (normalized.contains("indrive")) return "indrive";
        return null;
    }
}
