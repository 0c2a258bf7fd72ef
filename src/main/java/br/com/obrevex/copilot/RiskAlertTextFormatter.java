/*
 * Turns an alert into a short label made of its first match, that match's field and a count of the
 * remaining matches.
 */
package br.com.obrevex.copilot;

/** Builds the condensed overlay label for a risk alert. */
public final class RiskAlertTextFormatter {
    private RiskAlertTextFormatter() {
    }

    public static String format(RiskAddressAlert alert) {
        if (alert == null || alert.isEmpty()) return "";
        RiskAddressMatch first = alert.matches.get(0);
        StringBuilder value = new StringBuilder();
        // Uses the rule text first, then the matched text, then a fixed fallback; rule "mercado"
        // on field "destino" with three matches gives "mercado · Destino +2".
        value.append(first.ruleText == null || first.ruleText.trim().isEmpty()
                ? (first.matchedText == null || first.matchedText.trim().isEmpty()
                ? "Área cadastrada" : first.matchedText.trim())
                : first.ruleText.trim())
                .append(" · ").append(fieldLabel(first.fieldLabel));
        if (alert.matches.size() > 1) value.append(" +").append(alert.matches.size() - 1);
        return value.toString();
    }

    private static String fieldLabel(String value) {
        if ("destino".equalsIgnoreCase(value)) return "Destino";
        if ("embarque".equalsIgnoreCase(value)) return "Embarque";
        // Any other non-blank label passes through unchanged and untrimmed.
        return value == null || value.trim().isEmpty() ? "Oferta" : value;
    }
}
