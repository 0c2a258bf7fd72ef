/*
 * Tracks whether the copilot is switched on for the active account and checks the system grants it
 * depends on. The on/off flag lives in account-scoped preferences, and each change is announced by
 * a package-local broadcast carrying the flag and the account scope. isConfigured requires premium
 * access, the flag, and overlay, notification-listener and accessibility access, checked in that
 * order and stopping at the first false. isOperational additionally requires capture readiness.
 * The permission checks ask the system service first and fall back to secure settings when that
 * call fails or finds no match.
 */
package br.com.obrevex.copilot;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;
import android.view.accessibility.AccessibilityManager;

import java.util.List;

final class CopilotRuntimeStore {
    static final String ACTION_STATE_CHANGED =
            "br.com.obrevex.copilot.COPILOT_STATE_CHANGED";
    static final String EXTRA_ENABLED = "enabled";
    static final String EXTRA_ACCOUNT_SCOPE = "account_scope";
    private static final String PREFERENCES =
            "obrevex_copilot_runtime";
    private static final String KEY_ENABLED = "enabled";

    private CopilotRuntimeStore() {
    }

    /**
     * With no active account the copilot counts as off, and a missing key also reads as off.
     */
    static boolean isEnabled(Context context) {
        if (!AccountContextStore.hasActiveAccount(context)) return false;
        SharedPreferences preferences = context.getSharedPreferences(
                AccountContextStore.activeScopedPreferencesName(
                        context, PREFERENCES),
                Context.MODE_PRIVATE);
        return preferences.getBoolean(KEY_ENABLED, false);
    }

    /**
     * With an account, the flag is written; apply updates the in-memory preferences at once, so
     * readers that react to the broadcast see the new value. Without an account, enabling does
     * nothing, but disabling still sends the broadcast with whatever scope activeScope returns.
     */
    static void setEnabled(Context context, boolean enabled) {
        Context appContext = context.getApplicationContext();
        if (AccountContextStore.hasActiveAccount(appContext)) {
            appContext.getSharedPreferences(
                    AccountContextStore.activeScopedPreferencesName(
                            appContext, PREFERENCES),
                    Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean(KEY_ENABLED, enabled)
                    .apply();
        } else if (enabled) {
            return;
        }
        String scope =
                AccountContextStore.activeScope(appContext);
        // setPackage limits delivery to receivers inside this app.
        appContext.sendBroadcast(new Intent(ACTION_STATE_CHANGED)
                .setPackage(appContext.getPackageName())
                .putExtra(EXTRA_ENABLED, enabled)
                .putExtra(EXTRA_ACCOUNT_SCOPE, scope));
    }

    static boolean isConfigured(Context context) {
        return PremiumAccessStore.hasAccess(context)
                && isEnabled(context)
                && hasOverlayPermission(context)
                && hasNotificationAccess(context)
                && hasAccessibilityAccess(context);
    }

    static boolean isOperational(Context context) {
        return isConfigured(context)
                && OverflyRuntimeState.isCaptureReady();
    }

    static boolean hasOverlayPermission(Context context) {
        return Settings.canDrawOverlays(context);
    }

    static boolean hasNotificationAccess(Context context) {
        ComponentName listener = new ComponentName(
                context,
                OfferNotificationService.class);
        // The direct query exists from API 27. A false answer or an exception falls through to the
        // settings check instead of returning false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            NotificationManager notificationManager =
                    context.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                try {
                    if (notificationManager
                            .isNotificationListenerAccessGranted(listener)) {
                        return true;
                    }
                } catch (RuntimeException ignored) {
                    // Fall back to Settings after a platform-side failure.
                }
            }
        }
        String enabledListeners = Settings.Secure.getString(
                context.getContentResolver(),
                "enabled_notification_listeners");
        // The secure setting lists the enabled listener components, and EnabledComponentMatcher
        // decides whether this service is among them.
        return EnabledComponentMatcher.matches(
                enabledListeners,
                listener.getPackageName(),
                listener.getClassName());
    }

    static boolean hasAccessibilityAccess(Context context) {
        ComponentName service = new ComponentName(
                context,
                OfferAccessibilityService.class);
        AccessibilityManager accessibilityManager =
                (AccessibilityManager) context.getSystemService(
                        Context.ACCESSIBILITY_SERVICE);
        try {
            List<AccessibilityServiceInfo> enabledServices =
                    accessibilityManager == null
                            ? null
                            : accessibilityManager
                                    .getEnabledAccessibilityServiceList(
                                            AccessibilityServiceInfo
                                                    .FEEDBACK_ALL_MASK);
            if (enabledServices != null) {
                // Each enabled service is matched first by its id, then by its resolved package
                // and class name joined with a slash; a match on either form counts.
                for (AccessibilityServiceInfo info : enabledServices) {
                    if (info == null) continue;
                    if (EnabledComponentMatcher.matches(
                            info.getId(),
                            service.getPackageName(),
                            service.getClassName())) {
                        return true;
                    }
                    ResolveInfo resolveInfo = info.getResolveInfo();
                    if (resolveInfo != null
                            && resolveInfo.serviceInfo != null
                            && EnabledComponentMatcher.matches(
                                    resolveInfo.serviceInfo.packageName
                                            + "/"
                                            + resolveInfo.serviceInfo.name,
                                    service.getPackageName(),
                                    service.getClassName())) {
                        return true;
                    }
                }
            }
        } catch (RuntimeException ignored) {
            // Use a defensive secure-setting fallback below.
        }

        // A null manager or list, an exception, or no match in the list all lead to this settings
        // fallback.
        int accessibilityEnabled = Settings.Secure.getInt(
                context.getContentResolver(),
                "accessibility_enabled",
                0);
        // Accessibility must be globally on (value 1) before the per-service list is checked. Any
        // other value, including the missing-key default 0, means no access.
        if (accessibilityEnabled != 1) return false;
        String enabledServices = Settings.Secure.getString(
                context.getContentResolver(),
                "enabled_accessibility_services");
        return EnabledComponentMatcher.matches(
                enabledServices,
                service.getPackageName(),
                service.getClassName());
    }
}
