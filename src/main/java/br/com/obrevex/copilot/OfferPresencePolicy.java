package br.com.obrevex.copilot;

/**
 * Prazos e regras de tempo usados para decidir se uma oferta continua presente
 * na tela e quando o card pode ser removido.
 */
final class OfferPresencePolicy {
    private OfferPresencePolicy() {}

    /** Quantas divergências de estrutura seguidas confirmam a mudança de tela. */
    static final int STRUCTURE_MISMATCH_CONFIRMATIONS = 2;
    /** Duração da confiança obtida para o card. */
    static final long CARD_CONFIDENCE_LEASE_MS = 1500L;
    /** Idade a partir da qual a presença vista pela acessibilidade expira. */
    static final long ACCESSIBILITY_STALE_AFTER_MS = 240L;
    /** Intervalo de verificação periódica. */
    static final long POLL_INTERVAL_MS = 350L;
    /** Tempo entre a última presença vista e a remoção confirmada. */
    static final long ABSENCE_CONFIRMATION_MS = 1200L;
    /** Nunca manter um card confirmado por mais que este tempo. */
    static final long MAX_CARD_VISIBLE_MS = 8000L;
    /** Guarda mínima contra falso pisca logo depois da detecção. */
    static final long MIN_VISIBLE_GUARD_MS = 0L;
    /** Tempo máximo de espera pelo retorno de uma captura de tela. */
    static final long SCREENSHOT_CALLBACK_TIMEOUT_MS = 750L;
    /** Meta de latência da leitura por OCR. */
    static final long OCR_TARGET_LATENCY_MS = 1500L;
    static final long OCR_RESULT_MAX_AGE_MS = 2000L;
    static final long PIPELINE_MAX_LATENCY_MS = 2000L;
    /** Intervalo da verificação de confiança. */
    static final long CONFIDENCE_PROBE_MS = 500L;

    /**
     * Returns the earliest time the card may be removed, never earlier than now; a non-positive
     * now is treated as zero.
     */
    static long confirmedRemovalAt(long now, long lastSeen) {
        // An unset lastSeen gives Long.MAX_VALUE, so removal is never confirmed. Example: lastSeen
        // 10000 and now 10500 give max(11200, 10500) = 11200.
        long base = lastSeen <= 0L ? Long.MAX_VALUE : lastSeen + ABSENCE_CONFIRMATION_MS;
        long safeNow = now <= 0L ? 0L : now;
        return Math.max(base, safeNow);
    }

    static boolean accessibilityPresenceExpired(long now, long lastSeen) {
        // An unset timestamp counts as expired; an age of exactly 240 ms is already stale.
        return lastSeen <= 0L || now - lastSeen >= ACCESSIBILITY_STALE_AFTER_MS;
    }

    static boolean cardVisibilityExpired(long now, long firstSeen) {
        // Unlike the other checks, an unset firstSeen never expires.
        return firstSeen > 0L && now - firstSeen >= MAX_CARD_VISIBLE_MS;
    }

    static boolean confidenceExpired(long now, long lastConfident) {
        return lastConfident <= 0L || now - lastConfident >= CARD_CONFIDENCE_LEASE_MS;
    }

    static boolean minimumVisibleGuardActive(long removeAt, long visibleSince) {
        return visibleSince > 0L
                && removeAt - visibleSince < MIN_VISIBLE_GUARD_MS;
    }


    static boolean ocrResultExpired(long now, long completedAt) {
        // Strict comparison: a result exactly 2000 ms old is still usable.
        return completedAt <= 0L || now - completedAt > OCR_RESULT_MAX_AGE_MS;
    }

    static boolean pipelineExpired(long now, long eventAt) {
        return eventAt <= 0L || now - eventAt > PIPELINE_MAX_LATENCY_MS;
    }
}
