package br.com.obrevex.copilot;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the most recent offer evaluations per account, newest first, capped at MAX_ITEMS.
 */
public final class CopilotAlertStore {
    private static final String PREFS = "obrevex_copilot_alerts";
    private static final String ITEMS = "items";
    private static final int MAX_ITEMS = 40;

    private final Context context;

    public CopilotAlertStore(Context context) {
        this.context = context.getApplicationContext();
    }

    private SharedPreferences preferences() {
        // With no active account, all operations do nothing and snapshot() is empty. This avoids
        // the exception from activeScopedPreferencesName.
        if (!AccountContextStore.hasActiveAccount(context)) return null;
        return context.getSharedPreferences(AccountContextStore
                .activeScopedPreferencesName(context, PREFS), Context.MODE_PRIVATE);
    }

    public synchronized void record(OverflyEvaluation evaluation) {
        if (evaluation == null || !evaluation.isRenderable()) return;
        SharedPreferences preferences = preferences();
        if (preferences == null) return;
        JSONArray current = snapshot();
        JSONArray next = new JSONArray();
        try {
            JSONObject item = new JSONObject();
            item.put("id", String.valueOf(System.currentTimeMillis()));
            item.put("createdAt", System.currentTimeMillis());
            item.put("decisionStatus", evaluation.decisionStatus);
            item.put("decisionLabel", evaluation.decisionLabel);
            item.put("valueCents", evaluation.valueCents == null ? JSONObject.NULL : evaluation.valueCents);
            item.put("hourRateCents", evaluation.hourRateCents == null ? JSONObject.NULL : evaluation.hourRateCents);
            item.put("kmRateCents", evaluation.kmRateCents == null ? JSONObject.NULL : evaluation.kmRateCents);
            item.put("rating", evaluation.rating == null ? JSONObject.NULL : evaluation.rating);
            // The new item goes first, then up to 39 older ones. The oldest entries beyond 40 are
            // dropped.
            next.put(item);
            for (int index = 0; index < current.length() && next.length() < MAX_ITEMS; index += 1) {
                next.put(current.getJSONObject(index));
            }
            preferences.edit().putString(ITEMS, next.toString()).apply();
        } catch (JSONException ignored) {
        }
    }

    public synchronized JSONArray snapshot() {
        SharedPreferences preferences = preferences();
        if (preferences == null) return new JSONArray();
        try {
            return new JSONArray(preferences.getString(ITEMS, "[]"));
        } catch (JSONException error) {
            return new JSONArray();
        }
    }

    public synchronized void clear() {
        SharedPreferences preferences = preferences();
        if (preferences != null) preferences.edit().remove(ITEMS).apply();
    }
}
