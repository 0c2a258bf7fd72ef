package br.com.obrevex.copilot;

/**
 * Uma notificação ativa só conta como conteúdo completo quando vem do mesmo
 * pacote da oferta, repete a mesma chave e a oferta interpretada tem as
 * métricas principais.
 */
final class OfferSpecificEvidence {
    private OfferSpecificEvidence() {}

    static boolean activeNotificationHasCompleteContent(
            String offerPackage,
            String offerEventId,
            String notificationPackage,
            String notificationKey,
            OfferNotification parsed) {
        // An empty key is rejected below, so two missing keys never count as a match; package
        // comparison ignores case.
        String offerNotificationKey = OfferIdentity.notificationKey(offerEventId);
        return offerPackage != null
                && notificationPackage != null
                && offerPackage.equalsIgnoreCase(notificationPackage)
                && !offerNotificationKey.isEmpty()
                && offerNotificationKey.equals(notificationKey)
                && parsed != null
                && parsed.hasCoreMetrics();
    }
}
