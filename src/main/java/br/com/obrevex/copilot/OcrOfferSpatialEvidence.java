/*
 * Checks, for full-screen OCR of the "uber" package, that the notification's fare appears on a
 * money line placed near a per-km price label. hasCoherentFare gathers every recognized line and
 * takes the per-km lines as anchors. For each anchor it scans the other lines for an amount in
 * cents equal to the notification value whose box passes coherentGeometry. Other packages, missing
 * inputs and screens without per-km labels are accepted. Only a screen that has labels but no
 * matching value line is rejected.
 */
package br.com.obrevex.copilot;

import android.graphics.Rect;

import com.google.mlkit.vision.text.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Evidência geométrica conservadora para OCR de tela inteira da Uber.
 *
 * Quando a leitura contém rótulos de preço por km, o valor da oferta precisa
 * aparecer em outra linha monetária espacialmente ligada a um desses rótulos.
 * Linhas por km, com prefixo "+ R$" ou com "inclu" não contam como valor.
 */
final class OcrOfferSpatialEvidence {

    /**
     * Group 1 takes the amount after R$, either with dot thousands and comma decimals or as plain
     * dot decimals; cents decides how to read it.
     */
    private static final Pattern MONEY = Pattern.compile(
        "R\\$\\s*([0-9.]+(?:,[0-9]{1,2})?|[0-9]+(?:\\.[0-9]{1,2})?)",
        Pattern.CASE_INSENSITIVE
    );
    /**
     * An amount followed by "por km", "por quilômetro" or "/km". Such lines serve as anchors and
     * are never fare candidates.
     */
    private static final Pattern PER_KM = Pattern.compile(
        "R\\$\\s*[0-9.]+(?:,[0-9]{1,2})?\\s*(?:por\\s*(?:km|quil[oô]metro)|/\\s*km)",
        Pattern.CASE_INSENSITIVE
    );
    /**
     * Amounts with a leading "+ R$" are excluded as fare candidates.
     */
    private static final Pattern POSITIVE_PREFIX = Pattern.compile(
        "\\+\\s*R\\$", Pattern.CASE_INSENSITIVE
    );

    private OcrOfferSpatialEvidence() {}

    static boolean hasCoherentFare(
        String packageName,
        Text text,
        OfferNotification notification,
        int frameWidth,
        int frameHeight
    ) {
        // The check applies only when the trimmed, lowercased package is exactly "uber".
        String key = packageName == null ? "" : packageName.trim().toLowerCase(Locale.ROOT);
        if (!"uber".equals(key) || text == null || notification == null || notification.valueCents == null) {
            return true;
        }
        List<Text.Line> lines = new ArrayList<>();
        for (Text.TextBlock block : text.getTextBlocks()) {
            lines.addAll(block.getLines());
        }
        List<Text.Line> perKm = new ArrayList<>();
        for (Text.Line line : lines) {
            if (line != null && PER_KM.matcher(line.getText()).find()) {
                perKm.add(line);
            }
        }
        // Sem rótulo por km não há referência espacial; a leitura é aceita.
        if (perKm.isEmpty()) return true;
        for (Text.Line unitLine : perKm) {
            Rect unit = unitLine.getBoundingBox();
            // An anchor without a box cannot be placed and is skipped; if no anchor has a box, the
            // method ends with false.
            if (unit == null) continue;
            for (Text.Line candidate : lines) {
                // Identity comparison keeps an anchor from being tested as its own fare.
                if (candidate == null || candidate == unitLine) continue;
                String candidateText = candidate.getText();
                if (candidateText == null
                    || PER_KM.matcher(candidateText).find()
                    || POSITIVE_PREFIX.matcher(candidateText).find()
                    || candidateText.toLowerCase(Locale.ROOT).contains("inclu")
                ) {
                    continue;
                }
                Matcher matcher = MONEY.matcher(candidateText);
                // Every amount on the line is tried, so a line holding two prices can still match
                // on the second one.
                while (matcher.find()) {
                    Integer value = cents(matcher.group(1));
                    Rect box = candidate.getBoundingBox();
                    if (
                        notification.valueCents.equals(value)
                        && box != null
                        && coherentGeometry(
                            box.left,
                            box.top,
                            box.right,
                            box.bottom,
                            unit.left,
                            unit.top,
                            unit.right,
                            unit.bottom,
                            frameWidth,
                            frameHeight
                        )
                    ) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The value box must not start below the unit's bottom edge. The gap from the value's bottom
     * to the unit's top, counted as 0 when they overlap, may be at most max(48, 15% of frame
     * height). The left edges may differ by at most max(64, 20% of frame width). For a 1080x2400
     * frame these limits are 360 and 216 pixels.
     */
    static boolean coherentGeometry(
        int valueLeft, int valueTop, int valueRight, int valueBottom,
        int unitLeft, int unitTop, int unitRight, int unitBottom,
        int frameWidth, int frameHeight
    ) {
        // O rótulo por km fica visualmente próximo, abaixo do valor e com a
        // borda esquerda alinhada a ele.
        if (valueTop > unitBottom) return false;
        int verticalGap = Math.max(0, unitTop - valueBottom);
        int maxGap = Math.max(48, (int) Math.round(frameHeight * 0.15d));
        if (verticalGap > maxGap) return false;
        int maxLeftDistance = Math.max(64, (int) Math.round(frameWidth * 0.20d));
        return Math.abs(valueLeft - unitLeft) <= maxLeftDistance;
    }

    /**
     * A comma marks the Brazilian form: dots are dropped as thousands separators and the comma
     * becomes the decimal point. Without a comma, a dot is read as a decimal point. So "1.250,00"
     * becomes 125000, "12.50" becomes 1250, "1.250" becomes 125, and an unparsable value such as
     * "1.2.3" becomes null.
     */
    private static Integer cents(String amount) {
        if (amount == null) return null;
        try {
            String normalized = amount.trim();
            if (normalized.indexOf(',') >= 0) {
                normalized = normalized.replace(".", "").replace(',', '.');
            }
            return (int) Math.round(Double.parseDouble(normalized) * 100d);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }
}
