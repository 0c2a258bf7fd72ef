/*
 * Keeps the active account's premium status, an active flag, a valid-until time in milliseconds
 * and a plan name, in a preferences file scoped through AccountContextStore. With no active
 * account, update does nothing, hasAccess returns false and plan returns the empty string.
 */
package br.com.obrevex.copilot;

import android.content.Context;
import android.content.SharedPreferences;

final class PremiumAccessStore {
  private static final String PREFERENCES = "obrevex_premium_access";
  private static final String KEY_ACTIVE = "active";
  private static final String KEY_VALID_UNTIL_MS = "valid_until_ms";
  private static final String KEY_PLAN = "plan";

  private PremiumAccessStore() {
    // Esta classe contém apenas operações estáticas.
  }

  /**
   * Synchronized and written with commit, so the values are on disk when update returns; a
   * negative validUntilMs is stored as 0 and a null plan as empty.
   */
  static synchronized void update(
      Context context, boolean active, long validUntilMs, String plan) {
    if (!AccountContextStore.hasActiveAccount(context)) {
      return;
    }
    preferences(context)
        .edit()
        .putBoolean(KEY_ACTIVE, active)
        .putLong(KEY_VALID_UNTIL_MS, Math.max(0L, validUntilMs))
        .putString(KEY_PLAN, plan == null ? "" : plan.trim())
        .commit();
  }

  static boolean hasAccess(Context context) {
    if (!AccountContextStore.hasActiveAccount(context)) {
      return false;
    }
    SharedPreferences preferences = preferences(context);
    // Access needs both the active flag and an expiry strictly after the current time, so a stored
    // 0 grants no access.
    return preferences.getBoolean(KEY_ACTIVE, false)
        && preferences.getLong(KEY_VALID_UNTIL_MS, 0L) > System.currentTimeMillis();
  }

  static String plan(Context context) {
    if (!AccountContextStore.hasActiveAccount(context)) {
      return "";
    }
    return preferences(context).getString(KEY_PLAN, "");
  }

  private static SharedPreferences preferences(Context context) {
    return context.getApplicationContext().getSharedPreferences(
        AccountContextStore.activeScopedPreferencesName(context, PREFERENCES),
        Context.MODE_PRIVATE);
  }
}
