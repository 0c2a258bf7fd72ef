package br.com.obrevex.copilot;

/**
 * Uma notificação ativa só conta como conteúdo completo quando vem do mesmo
 * pacote da oferta, repete a mesma chave e a oferta interpretada tem as
 * métricas principais.
 */
final class OfferSpecificEvidence {
    private OfferSpecificEvidence() {}

    static boolean activeNotificationHasCompleteContent(
            String eventPackage,
            String eventText,
            String sourcePackage,
            String fingerprint,
            OfferNotification parsed) {
        // An empty key is rejected below, so two missing keys never count as a match; package
        // comparison ignores case.
        String eventFingerprint = OfferIdentity.notificationKey(eventText);
        return eventPackage != null
                && sourcePackage != null
                && eventPackage.equalsIgnoreCase(sourcePackage)
                && !eventFingerprint.isEmpty()
                && eventFingerprint.equals(fingerprint)
                && parsed != null
                && parsed.hasCoreMetrics();
    }
}
