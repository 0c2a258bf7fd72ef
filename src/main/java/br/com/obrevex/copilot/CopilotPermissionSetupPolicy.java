/*
 * Decides whether setup should explain the restricted-settings step: true only on API 33 or later,
 * for a sideloaded app whose access is not yet allowed and whose installer is not Google Play.
 */
package br.com.obrevex.copilot;

final class CopilotPermissionSetupPolicy {
    private static final int ANDROID_13_API = 33;
    private static final String GOOGLE_PLAY_PACKAGE =
            "com.android.vending";

    private CopilotPermissionSetupPolicy() {
    }

    static boolean shouldExplainRestrictedSettings(
            int apiLevel,
            String installerPackage,
            boolean appIsSideloaded,
            boolean accessAlreadyAllowed) {
        return apiLevel >= ANDROID_13_API
                && appIsSideloaded
                && !accessAlreadyAllowed
                && !GOOGLE_PLAY_PACKAGE.equals(installerPackage);
    }
}
