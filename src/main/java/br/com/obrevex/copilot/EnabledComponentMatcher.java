/*
 * Decides whether a package and class pair appears in a colon-separated list of flattened
 * component names, such as the enabled-services value from Settings. Both sides are normalized the
 * same way before comparing: short class names are expanded with the package, then trimmed and
 * lower-cased. So "com.a/.Svc" matches package "com.a" with class "Svc".
 */
package br.com.obrevex.copilot;

import java.util.Locale;

/** Compares one Android flattened component against the Settings enabled list. */
final class EnabledComponentMatcher {
    private EnabledComponentMatcher() {}

    static boolean matches(String enabledServices, String packageName, String className) {
        // A null or blank list means nothing is enabled.
        if (enabledServices == null || enabledServices.trim().isEmpty()) return false;
        String expectedPackage = canonical(packageName);
        String expectedClass = canonical(normalizeClassName(packageName, className));
        for (String candidate : enabledServices.split(":")) {
            int separator = candidate.indexOf('/');
            // Skips entries with no slash, or with the slash first or last, since they lack a
            // package or a class.
            if (separator <= 0 || separator >= candidate.length() - 1) continue;
            String candidatePackage = candidate.substring(0, separator).trim();
            String candidateClass = candidate.substring(separator + 1).trim();
            if (expectedPackage.equals(canonical(candidatePackage)) &&
                    expectedClass.equals(canonical(normalizeClassName(candidatePackage, candidateClass)))) {
                return true;
            }
        }
        return false;
    }

    private static String normalizeClassName(String packageName, String className) {
        if (className == null) return "";
        String value = className.trim();
        if (value.startsWith(".")) return (packageName == null ? "" : packageName) + value;
        // A bare name without dots is treated as relative to the package, like a leading dot:
        // "Svc" under "com.a" becomes "com.a.Svc".
        if (value.indexOf('.') < 0 && packageName != null && !packageName.isEmpty()) {
            return packageName + "." + value;
        }
        return value;
    }

    private static String canonical(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
