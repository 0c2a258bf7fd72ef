/*
 * Records, per source package normalized by trim and lowercase, the latest absence timestamp, and
 * rejects positive events at or before it. Non-positive timestamps are ignored by markAbsence and
 * always accepted by acceptsPositive.
 */
package br.com.obrevex.copilot;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Guarda, por origem, o instante da última ausência registrada e rejeita
 * eventos positivos daquela origem que não sejam posteriores a ela.
 */
final class OfferDeliverySequenceGuard {
    private final Map<String, Long> latestAbsenceByPackage = new HashMap<>();

    synchronized void markAbsence(String sourcePackage, long timestampMs) {
        if (timestampMs <= 0L) return;
        String key = key(sourcePackage);
        long current = latestAbsenceByPackage.containsKey(key)
            ? latestAbsenceByPackage.get(key) : 0L;
        // The stored time only moves forward. For example, after marking 1000, a positive event at
        // 1000 is rejected and one at 1001 is accepted.
        if (timestampMs > current) latestAbsenceByPackage.put(key, timestampMs);
    }

    synchronized boolean acceptsPositive(
        String sourcePackage,
        long timestampMs
    ) {
        if (timestampMs <= 0L) return true;
        Long latestAbsence = latestAbsenceByPackage.get(key(sourcePackage));
        return latestAbsence == null || timestampMs > latestAbsence;
    }

    synchronized long latestAbsence(String sourcePackage) {
        Long value = latestAbsenceByPackage.get(key(sourcePackage));
        return value == null ? 0L : value;
    }

    private static String key(String sourcePackage) {
        return sourcePackage == null
            ? "" : sourcePackage.trim().toLowerCase(Locale.ROOT);
    }
}
