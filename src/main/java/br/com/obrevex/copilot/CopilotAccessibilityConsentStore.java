package br.com.obrevex.copilot;

import android.content.Context;
import android.content.SharedPreferences;

/** Consentimento limitado a cada conta autenticada. */
final class CopilotAccessibilityConsentStore {
    /**
     * Stored consent only counts if it carries exactly this version, so changing this constant
     * invalidates consent for every account.
     */
    static final String CURRENT_VERSION = "2026-08-31-v1";

    private static final String PREFERENCES =
            "obrevex_copilot_accessibility_consent";
    private static final String VERSION_KEY = "version";
    private static final String ACCEPTED_AT_KEY = "accepted_at";

    private CopilotAccessibilityConsentStore() { }

    /**
     * Needs an active account, a matching version and a non-blank acceptance time. Otherwise it
     * returns false.
     */
    static boolean hasCurrentConsent(Context context) {
        if (!AccountContextStore.hasActiveAccount(context)) return false;
        String scope = AccountContextStore.activeScope(context);
        if (!AccountContextStore.isValidScope(scope)) return false;
        SharedPreferences preferences = preferences(context, scope);
        return CURRENT_VERSION.equals(
                preferences.getString(VERSION_KEY, ""))
                && !preferences.getString(ACCEPTED_AT_KEY, "")
                        .trim().isEmpty();
    }

    /**
     * Rejects any version other than CURRENT_VERSION and any blank acceptedAt.
     */
    static boolean save(Context context, String version, String acceptedAt) {
        if (!AccountContextStore.hasActiveAccount(context)) return false;
        if (!CURRENT_VERSION.equals(version)
                || acceptedAt == null || acceptedAt.trim().isEmpty()) {
            return false;
        }
        String scope = AccountContextStore.activeScope(context);
        if (!AccountContextStore.isValidScope(scope)) return false;
        if (!scope.equals(AccountContextStore.activeScope(context))) {
            return false;
        }
        preferences(context, scope).edit()
                .putString(VERSION_KEY, CURRENT_VERSION)
                .putString(ACCEPTED_AT_KEY, acceptedAt.trim())
                .apply();
        // Returns false if the active account changed while the consent was being written to the
        // previous account's file.
        return scope.equals(AccountContextStore.activeScope(context));
    }

    private static SharedPreferences preferences(
            Context context, String scope) {
        return context.getApplicationContext().getSharedPreferences(
                AccountContextStore.scopedPreferencesName(
                        PREFERENCES, scope),
                Context.MODE_PRIVATE);
    }
}
