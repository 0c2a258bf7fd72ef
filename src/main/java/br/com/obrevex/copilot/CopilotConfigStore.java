/*
 * Keeps the overlay criteria as a JSON string in per-account SharedPreferences, next to a revision
 * counter that each write increments. read parses the stored JSON into a LocalOverflyConfig and
 * falls back to defaults field by field. It falls back to defaults entirely when there is no
 * account, no data or unreadable data. Local writes and the remote refresh share one static lock
 * and recheck, before and after committing, that their scope is still the active account. refresh
 * fetches the server copy outside the lock and stores it only if no local write bumped the
 * revision in the meantime.
 */
package br.com.obrevex.copilot;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONObject;

public final class CopilotConfigStore {
    private static final String TAG = "ObreVex.Overfly";
    private static final String PREFS = "obrevex_copilot_config";
    private static final String CONFIG = "config";
    private static final String REVISION = "revision";
    /**
     * Static, so writes through different CopilotConfigStore instances still serialize against
     * each other.
     */
    private static final Object WRITE_LOCK = new Object();

    private final Context context;

    public CopilotConfigStore(Context context) {
        this.context = context.getApplicationContext();
    }

    private SharedPreferences preferences() {
        // Null when no account is active; read treats this as nothing stored.
        if (!AccountContextStore.hasActiveAccount(context)) return null;
        return context.getSharedPreferences(
                AccountContextStore.activeScopedPreferencesName(context, PREFS),
                Context.MODE_PRIVATE);
    }

    public LocalOverflyConfig read() {
        LocalOverflyConfig defaults = LocalOverflyConfig.defaults();
        SharedPreferences preferences = preferences();
        if (preferences == null) return defaults;
        var raw = preferences.getString(CONFIG, "");
        if (raw == null || raw.trim().isEmpty()) return defaults;
        try {
            return parseConfig(new JSONObject(raw), defaults);
        } catch (Exception error) {
            Log.w(TAG, "Configuração local inválida: " + error.getClass().getSimpleName());
            return defaults;
        }
    }

    /**
     * Each field falls back to its default when missing or unconvertible. When
     * attentionPassengerRating is absent, it becomes the effective minimum rating minus 0.2,
     * floored at 0. A stored minimum of 4.7 gives about 4.5, and a minimum of 0.1 gives 0.
     */
    static LocalOverflyConfig parseConfig(JSONObject value, LocalOverflyConfig defaults) {
        return new LocalOverflyConfig(
                value.optString("criteriaMode", defaults.criteriaMode),
                value.optInt("targetHourCents", defaults.targetHourCents),
                value.optInt("attentionHourCents", defaults.attentionHourCents),
                value.optInt("targetKmCents", defaults.targetKmCents),
                value.optInt("attentionKmCents", defaults.attentionKmCents),
                value.optDouble("minPassengerRating", defaults.minPassengerRating),
                value.optDouble(
                        "attentionPassengerRating",
                        Math.max(
                                0,
                                value.optDouble(
                                        "minPassengerRating",
                                        defaults.minPassengerRating) - 0.2)),
                value.optBoolean("voiceAlerts", defaults.voiceAlerts),
                value.optBoolean("soundAlerts", defaults.soundAlerts),
                value.optBoolean("vibrationAlerts", defaults.vibrationAlerts),
                value.optString("soundProfile", defaults.soundProfile),
                value.optBoolean("superEnabled", defaults.superEnabled),
                value.optInt(
                        "superMultiplierPercent",
                        defaults.superMultiplierPercent),
                optionalDouble(
                        value,
                        "superRatingMin",
                        defaults.superRatingMin),
                optionalDouble(
                        value,
                        "fuelCostPerKmExactCents",
                        defaults.fuelCostPerKmExactCents),
                optionalDouble(
                        value,
                        "fixedCostPerKmExactCents",
                        defaults.fixedCostPerKmExactCents),
                value.optString(
                        "overflyProfitMode",
                        defaults.overflyProfitMode),
                value.optString(
                        "overflyTheme",
                        defaults.overflyTheme),
                value.optString(
                        "overflyLayout",
                        defaults.overflyLayout),
                value.optString(
                        "criteriaVersion",
                        defaults.criteriaVersion));
    }

    /**
     * Unlike a plain optDouble, this also rejects NaN and infinite values. So JSON null, or text
     * such as "abc" that reads as NaN, returns the fallback, which may itself be null.
     */
    private static Double optionalDouble(
            JSONObject value, String name, Double fallback) {
        if (!value.has(name) || value.isNull(name)) {
            return fallback;
        }
        var parsed = value.optDouble(name, Double.NaN);
        return Double.isFinite(parsed) ? parsed : fallback;
    }

    /**
     * Returns true only when the server sent a config object and it was stored, or when a newer
     * local write already exists. Any exception, including a network failure, leaves local data
     * unchanged and returns false.
     */
    public boolean refresh() {
        try {
            String scope = AccountContextStore.activeScope(context);
            if (!AccountContextStore.isValidScope(scope)) return false;
            SharedPreferences preferences = context.getSharedPreferences(
                    AccountContextStore.scopedPreferencesName(PREFS, scope),
                    Context.MODE_PRIVATE);
            long startingRevision;
            synchronized (WRITE_LOCK) {
                // The revision is read under the lock, but the network call below runs unlocked,
                // so local saves are not blocked while the request waits.
                if (!scope.equals(AccountContextStore.activeScope(context))) return false;
                startingRevision = preferences.getLong(REVISION, 0);
            }
            JSONObject payload = new FloatingQuickActionsApi(context, scope)
                    .getCopilotConfig();
            var remote = payload.optJSONObject(CONFIG);
            return remote != null && saveRefreshed(remote, scope, startingRevision);
        } catch (Exception error) {
            Log.i(TAG, "Configuração local mantida: " + error.getClass().getSimpleName());
            return false;
        }
    }

    public boolean save(JSONObject config) {
        return save(config, AccountContextStore.activeScope(context));
    }

    /**
     * Increments the revision, so an in-flight refresh will discard its older server copy. A false
     * result after a successful commit means the account changed meanwhile; the write itself stays
     * in place.
     */
    public boolean save(JSONObject config, String scope) {
        if (config == null
                || !AccountContextStore.isValidScope(scope)
                || !scope.equals(AccountContextStore.activeScope(context))) {
            return false;
        }
        synchronized (WRITE_LOCK) {
            SharedPreferences preferences = context.getSharedPreferences(
                    AccountContextStore.scopedPreferencesName(PREFS, scope),
                    Context.MODE_PRIVATE);
            // Rechecked inside the lock, because the active account may have switched while this
            // thread waited for it.
            if (!scope.equals(AccountContextStore.activeScope(context))) return false;
            long revision = preferences.getLong(REVISION, 0) + 1;
            boolean saved = preferences.edit()
                    .putString(CONFIG, config.toString())
                    .putLong(REVISION, revision)
                    .commit();
            return saved && scope.equals(AccountContextStore.activeScope(context));
        }
    }

    private boolean saveRefreshed(
            JSONObject config,
            String scope,
            long startingRevision) {
        if (config == null || !AccountContextStore.isValidScope(scope)) {
            return false;
        }
        synchronized (WRITE_LOCK) {
            if (!scope.equals(AccountContextStore.activeScope(context))) return false;
            SharedPreferences preferences = context.getSharedPreferences(
                    AccountContextStore.scopedPreferencesName(PREFS, scope),
                    Context.MODE_PRIVATE);
            long revision = preferences.getLong(REVISION, 0);
            // A local write happened after refresh read the revision. For example, refresh started
            // at 3 and a save moved it to 4, so the server copy is dropped and the local one kept.
            // The result then only reports whether some config is stored.
            if (revision != startingRevision) {
                return preferences.contains(CONFIG);
            }
            boolean saved = preferences.edit()
                    .putString(CONFIG, config.toString())
                    .putLong(REVISION, revision + 1)
                    .commit();
            return saved && scope.equals(AccountContextStore.activeScope(context));
        }
    }

    public boolean applyPresentationPreferences(
            String layout,
            String profitMode,
            String scope) {
        // Only the listed layout and profit-mode values are accepted. Anything else, including
        // null, returns false before storage is touched.
        if ((!"horizontal".equals(layout)
                        && !"vertical".equals(layout))
                || (!"none".equals(profitMode)
                        && !"percent".equals(profitMode)
                        && !"amount".equals(profitMode))
                || !AccountContextStore.isValidScope(scope)
                || !scope.equals(AccountContextStore.activeScope(context))) {
            return false;
        }
        synchronized (WRITE_LOCK) {
            SharedPreferences preferences = context.getSharedPreferences(
                    AccountContextStore.scopedPreferencesName(PREFS, scope),
                    Context.MODE_PRIVATE);
            if (!scope.equals(AccountContextStore.activeScope(context))) {
                return false;
            }
            try {
                var raw = preferences.getString(CONFIG, "");
                // Merges into the stored JSON so other criteria keep their values. With nothing
                // stored, it writes a config holding only these two keys, and read fills in the
                // rest from defaults.
                JSONObject config = raw == null || raw.trim().isEmpty()
                        ? new JSONObject()
                        : new JSONObject(raw);
                config.put("overflyLayout", layout);
                config.put("overflyProfitMode", profitMode);
                if (!scope.equals(AccountContextStore.activeScope(context))) {
                    return false;
                }
                // Bumping the revision makes an in-flight refresh discard its server copy, so this
                // change is not overwritten.
                long revision = preferences.getLong(REVISION, 0) + 1;
                if (!preferences.edit()
                        .putString(CONFIG, config.toString())
                        .putLong(REVISION, revision)
                        .commit()) {
                    return false;
                }
                return scope.equals(AccountContextStore.activeScope(context));
            } catch (Exception error) {
                Log.w(
                        TAG,
                        "Não foi possível aplicar o formato do card localmente: "
                                + error.getClass().getSimpleName());
                return false;
            }
        }
    }
}
