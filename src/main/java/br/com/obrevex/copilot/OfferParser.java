/*
 * Turns ride and delivery offer text into an OfferNotification holding value in cents, total and
 * per-leg distance and duration, rating and addresses. The text comes either from a posted
 * notification's extras, joined by notificationContent, or from accessibility screen text.
 * parseTextInternal decides whether the text is an offer using marker regexes and picks one money
 * amount. It then takes the legs from parseRouteMetrics and the addresses from extractAddress,
 * with inferRouteAddresses as a fallback. inspectAccessibilityText gathers every candidate figure
 * of a screen frame into AccessibilityFrameEvidence, which grades how strongly that frame refers
 * to an offer already parsed. All shared state is static final compiled patterns and an
 * unmodifiable package map, so the methods need no call order.
 */
package br.com.obrevex.copilot;

import android.app.Notification;
import android.os.Bundle;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class OfferParser {
    /**
     * Group 1 takes either a comma-decimal amount with optional dot thousands ("1.234,56") or a
     * dot-decimal one ("12.50"). The first alternative already absorbs any run of digits and dots,
     * so parseMoneyValue decides whether a dot is a thousands or a decimal separator.
     */
    private static final Pattern MONEY = Pattern.compile("R\\$\\s*([0-9.]+(?:,[0-9]{1,2})?|[0-9]+(?:\\.[0-9]{1,2})?)", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the number with a dot or comma decimal, group 2 the unit; the trailing \b keeps
     * "5 min" from being read as five metres, since "m" followed by "i" has no word boundary.
     */
    private static final Pattern DISTANCE = Pattern.compile("([0-9]+(?:[.,][0-9]+)?)\\s*(km|quil[oô]metros?|m|metros?)\\b", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is hours, group 2 minutes written with a unit after the hours, group 3 bare minutes
     * after the hours ("1h20"), and group 4 a standalone minute count; durationValue combines
     * them.
     */
    private static final Pattern DURATION_TOKEN = Pattern.compile(
            "(?:(\\d{1,2})\\s*h(?:oras?)?(?:\\s*(?:(\\d{1,2})\\s*(?:min|mins|minutos?)|(\\d{1,2})(?!\\s*(?:km|quil[oô]metros?))))?|([0-9]{1,3})\\s*(?:min|mins|minutos?))",
            Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is up to three characters from digits, I, L, l and | with no letter or digit before
     * them, group 2 the minute unit with its leading spaces, so only tokens right before a minute
     * unit are candidates for repair.
     */
    private static final Pattern OCR_DURATION_TOKEN = Pattern.compile(
            "(?i)(?<![\\p{L}\\p{N}])([0-9Il|]{1,3})(\\s*(?:min|mins|minutos?)\\b)");
    /**
     * A rating keyword or star, then up to 14 non-digit characters, then a value from 0 to 5 with
     * at most one decimal digit.
     */
    private static final Pattern RATING = Pattern.compile("(?:nota|rating|★|estrela)[^0-9]{0,14}([0-5](?:[.,][0-9])?)", Pattern.CASE_INSENSITIVE);
    /**
     * Matches a rating followed by a trip count, as in "4,95 • 120 corridas"; group 1 is the
     * rating.
     */
    private static final Pattern RATING_WITH_TRIP_COUNT = Pattern.compile(
            "([0-5][.,][0-9]{1,2})\\s*(?:[•·|]\\s*)?[0-9]{1,5}\\s*(?:corridas?|viagens?)", Pattern.CASE_INSENSITIVE);
    /**
     * An amount followed by "por km" or "/km"; its presence marks a structured card, and
     * parseStructuredCardMoney takes the amount before it.
     */
    private static final Pattern PER_KM_RATE = Pattern.compile(
            "R\\$\\s*[0-9.]+(?:,[0-9]{1,2})?\\s*(?:por\\s*(?:km|quil[oô]metro)|/\\s*km)", Pattern.CASE_INSENSITIVE);
    /**
     * A rating followed by a count in parentheses, as in "4,92 (310)".
     */
    private static final Pattern RATING_WITH_PARENTHESES = Pattern.compile(
            "([0-5][.,][0-9]{1,2})\\s*\\(\\s*[0-9]{1,5}\\s*\\)", Pattern.CASE_INSENSITIVE);
    /**
     * Anchored at the start and applied to the 48 characters after an amount, so only text right
     * after it counts, as in "R$ 1,80/km" or "R$ 2,00 incluído".
     */
    private static final Pattern AUXILIARY_MONEY_SUFFIX = Pattern.compile(
            "^\\s*(?:(?:(?:por|p\\s*/|/)\\s*)?(?:km|quil[oô]metros?)\\b|inclu[ií]d[oa]s?)", Pattern.CASE_INSENSITIVE);
    /**
     * Anchored at the end and applied to the 48 characters before an amount, as in "valor por km:
     * R$ 1,80".
     */
    private static final Pattern AUXILIARY_MONEY_PREFIX = Pattern.compile(
            "(?is)(?:(?:ganho|valor)\\s*)?(?:(?:por|p\\s*/|/)\\s*(?:km|quil[oô]metros?)|(?:km|quil[oô]metros?)\\s*[:\\-])\\s*$");
    /**
     * The label must start the text or follow a line break, pipe or bullet, and be followed by a
     * separator or line break. Group 1 is lazy and stops at the next line break, pipe, bullet,
     * destination label or end, so "Embarque\nRua A\nDestino: B" yields "Rua A".
     */
    private static final Pattern PICKUP_ADDRESS = Pattern.compile(
            "(?is)(?:^|[\\r\\n|\\u2022])\\s*(?:embarque|origem|pickup|pickup location|buscar em|retirar em)\\s*"
                    + "(?:[:\\-\\u2013\\u2014]\\s*|[\\r\\n]+\\s*)(.+?)"
                    + "(?=\\s*(?:destino|dropoff|destination|entrega)\\s*(?:[:\\-\\u2013\\u2014]|[\\r\\n])|"
                    + "[\\r\\n|\\u2022]|$)");
    /**
     * Same layout as PICKUP_ADDRESS; the value ends at the next line break, pipe, bullet or end of
     * text.
     */
    private static final Pattern DESTINATION_ADDRESS = Pattern.compile(
            "(?is)(?:^|[\\r\\n|\\u2022])\\s*(?:destino|dropoff|destination|entrega)\\s*"
                    + "(?:[:\\-\\u2013\\u2014]\\s*|[\\r\\n]+\\s*)(.+?)(?=[\\r\\n|\\u2022]|$)");
    /**
     * In multiline mode this matches a whole line of the form "N min (X km) …", which
     * inferRouteAddresses uses as the boundary between route legs.
     */
    private static final Pattern ROUTE_LEG_LINE = Pattern.compile(
            "(?im)^\\s*[0-9]{1,3}\\s*(?:min|mins|minutos?)\\s*\\([^\\r\\n)]*"
                    + "(?:km|quil[oô]metros?|m|metros?)[^\\r\\n)]*\\)[^\\r\\n]*$");
    /**
     * Line prefixes that end an inferred address: warning badges, card labels, decision buttons,
     * an R$ amount, or a rating followed by a bullet.
     */
    private static final Pattern ROUTE_ADDRESS_NOISE = Pattern.compile(
            "(?i)^(?:área\\s+de\\s+risco|corrida\\s+(?:longa|turbinada)|aceitar|recusar|rejeitar|cart[aã]o\\s+verif|R\\$|[0-5][.,][0-9]\\s*[•·|])");
    /**
     * Offer wording for notification text; when it is present, the amount nearest to one of its
     * matches becomes the value.
     */
    private static final Pattern NOTIFICATION_OFFER_MARKER = Pattern.compile(
            "(?:nova\\s+(?:corrida|viagem|chamada|entrega|solicita(?:ção|cao)|pedido)|novo\\s+pedido"
                    + "|(?:corrida|viagem|entrega)\\s+(?:dispon[ií]vel|nova)|aceitar|aceite|embarque|destino"
                    + "|pickup|dropoff|ride\\s+request|trip\\s+request|buscar\\s+(?:passageir[oa]|pedido)"
                    + "|coleta)", Pattern.CASE_INSENSITIVE);
    /**
     * A wider offer wording for accessibility text that also includes buttons and route labels;
     * any match lets parseTextInternal pick the amount nearest to a marker.
     */
    private static final Pattern ACCESSIBILITY_OFFER_MARKER = Pattern.compile(
            "(?:aceitar|aceite|recusar|rejeitar|nova\\s+(?:corrida|viagem|chamada|entrega|solicita(?:ção|cao)|pedido)"
                    + "|novo\\s+pedido|(?:corrida|viagem|entrega|pedido)\\s+dispon[ií]vel|corrida\\s+(?:longa|turbinada)"
                    + "|embarque|origem|destino|pickup|dropoff|destination|ride\\s+request|trip\\s+request"
                    + "|buscar\\s+(?:passageir[oa]|pedido)|coleta|retirar\\s+em|entrega|entregar\\s+em)",
            Pattern.CASE_INSENSITIVE);
    /**
     * Decision button labels; together with a distance, duration or route labels they let
     * accessibility text through the gate.
     */
    private static final Pattern ACCESSIBILITY_DECISION_MARKER = Pattern.compile(
            "(?:aceitar|aceite|recusar|rejeitar)", Pattern.CASE_INSENSITIVE);
    /**
     * Headline wording; on its own it lets accessibility text through the gate and keeps a
     * completed-trip text from being dropped.
     */
    private static final Pattern ACCESSIBILITY_HEADLINE_MARKER = Pattern.compile(
            "(?:nova\\s+(?:corrida|viagem|chamada|entrega|solicita(?:ção|cao)|pedido)|novo\\s+pedido"
                    + "|(?:corrida|viagem|entrega|pedido)\\s+dispon[ií]vel|corrida\\s+(?:longa|turbinada)"
                    + "|ride\\s+request|trip\\s+request)", Pattern.CASE_INSENSITIVE);
    /**
     * Pickup labels; these count as route markers only together with a destination label.
     */
    private static final Pattern ACCESSIBILITY_PICKUP_MARKER = Pattern.compile(
            "(?:embarque|origem|pickup|buscar\\s+(?:passageir[oa]|pedido)|coleta|retirar\\s+em)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern ACCESSIBILITY_DESTINATION_MARKER = Pattern.compile(
            "(?:destino|dropoff|destination|entrega|entregar\\s+em)", Pattern.CASE_INSENSITIVE);
    /**
     * Platform-specific wording; when it matches on that platform it replaces
     * ACCESSIBILITY_OFFER_MARKER as the anchor for choosing the amount.
     */
    private static final Pattern UBER_ACCESSIBILITY_OFFER_MARKER = Pattern.compile(
            "(?:seu\\s+pre[cç]o|contraproposta|selecionar|(?:carro\\s+)?exclusiv[oa])", Pattern.CASE_INSENSITIVE);
    /**
     * Wording of a finished trip or of earnings, which parseTextInternal drops unless a decision
     * marker or headline is also present.
     */
    private static final Pattern COMPLETED_EVENT_MARKER = Pattern.compile(
            "(?:(?:corrida|viagem|entrega|pedido)\\s+(?:conclu[ií]d[ao]|finalizad[ao]|encerrad[ao])"
                    + "|ganhos?\\s+da\\s+(?:corrida|viagem)|voc[eê]\\s+ganhou)",
            Pattern.CASE_INSENSITIVE);
    /**
     * Words that mark the amount after them as a bonus, balance or goal; isPromotionalAmount looks
     * for them earlier on the amount's line.
     */
    private static final Pattern PROMOTIONAL_MONEY_CONTEXT = Pattern.compile(
            "(?:ganhe\\s+at[eé]|recompensa|promo(?:ç|c)[aã]o|desafio|saldo|carteira|meta)",
            Pattern.CASE_INSENSITIVE);
    /**
     * Maps each package name to the platform label stored on offers; platformForPackage lowercases
     * the name before looking it up.
     */
    private static final Map<String, String> SUPPORTED_PACKAGES = Collections.unmodifiableMap(new HashMap<String, String>() {{
        put("com.ubercab.driver", "Uber");
        put("com.ubercab.driver.partner", "Uber");
        put("com.ninetynine.driver", "99");
        put("com.taxis99", "99");
        put("com.taxis99.driver", "99");
        put("com.app99.driver", "99");
        put("br.com.ifood.driver", "iFood");
        put("br.com.ifood.driver.app", "iFood");
        put("com.ifood.driver", "iFood");
        put("br.com.ifood.driverapp", "iFood");
        put("com.rappi.driver", "Rappi");
        put("com.indrive.driver", "inDrive");
        put("sinet.startup.indriver", "inDrive");
        put("sinet.startup.inDriver", "inDrive");
        put("com.lalamove.driver", "Lalamove");
        put("com.lalamove.driver.android", "Lalamove");
        put("com.loggi.driver", "Loggi");
        put("com.loggi.driverapp", "Loggi");
    }});

    private OfferParser() {}

    /**
     * True exactly when platformForPackage finds a label for the name.
     */
    public static boolean isSupportedPackage(String packageName) {
        return platformForPackage(packageName) != null;
    }

    /**
     * Returns null for a null or unlisted name; Locale.ROOT makes the lowercasing independent of
     * the device language.
     */
    public static String platformForPackage(String packageName) {
        if (packageName == null) return null;
        return SUPPORTED_PACKAGES.get(packageName.toLowerCase(Locale.ROOT));
    }

    /** Package names whose notifications are parsed as offers. */
    public static String[] supportedPackages() {
        // The order follows HashMap iteration and is unspecified.
        return SUPPORTED_PACKAGES.keySet().toArray(new String[0]);
    }

    /**
     * Returns null for a null notification, an unlisted package or missing extras. The key joins
     * the notification key with the content fingerprint, so the same slot posting new text gets a
     * new key.
     */
    public static OfferNotification parse(StatusBarNotification sbn) {
        if (sbn == null) return null;
        String platform = platformForPackage(sbn.getPackageName());
        if (platform == null) return null;
        Notification n = sbn.getNotification();
        if (n == null || n.extras == null) return null;
        String content = notificationContent(n);
        return parseText(content, sbn.getKey() + ":" + fingerprint(sbn), platform);
    }

    /** Hash of the package name and the complete notification text. */
    public static String fingerprint(StatusBarNotification sbn) {
        if (sbn == null) return "";
        Notification n = sbn.getNotification();
        String source = (sbn.getPackageName() == null ? "" : sbn.getPackageName())
                + "\n" + notificationContent(n);
        return Integer.toHexString(source.hashCode());
    }

    /**
     * Joins title, text, big text, sub text, info, summary, text lines and then each message's
     * text and sender, one part per line. The line breaks matter because the address patterns and
     * isAuxiliaryMoney work line by line.
     */
    private static String notificationContent(Notification n) {
        if (n == null || n.extras == null) return "";
        StringBuilder source = new StringBuilder();
        appendContentPart(source, n.extras.getCharSequence(Notification.EXTRA_TITLE));
        appendContentPart(source, n.extras.getCharSequence(Notification.EXTRA_TEXT));
        appendContentPart(source, n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
        appendContentPart(source, n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
        appendContentPart(source, n.extras.getCharSequence(Notification.EXTRA_INFO_TEXT));
        appendContentPart(source, n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT));
        CharSequence[] lines = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        if (lines != null) {
            for (CharSequence line : lines) appendContentPart(source, line);
        }
        // Messages are read as Bundles with "text" and "sender" keys; entries of any other type
        // are skipped.
        Parcelable[] messages = n.extras.getParcelableArray(Notification.EXTRA_MESSAGES);
        if (messages != null) {
            for (Parcelable message : messages) {
                if (message instanceof Bundle) {
                    Bundle bundle = (Bundle) message;
                    appendContentPart(source, bundle.getCharSequence("text"));
                    appendContentPart(source, bundle.getCharSequence("sender"));
                }
            }
        }
        return source.toString();
    }

    private static void appendContentPart(StringBuilder source, CharSequence part) {
        // Blank parts are dropped; the duplicate check below wraps both sides in newlines so it
        // only matches whole lines, and "Rua A" is kept even after "Rua AB" was added.
        if (part == null || part.toString().trim().isEmpty()) return;
        // A part repeating one already joined (big text echoing the text) would read as a second leg.
        if (("\n" + source + "\n").contains("\n" + part + "\n")) return;
        // The separator goes only between parts, so the result has no leading line break.
        if (source.length() > 0) source.append('\n');
        source.append(part);
    }

    /**
     * Text without a known platform is labelled "Outra".
     */
    public static OfferNotification parseText(String content, String key) {
        return parseText(content, key, "Outra");
    }

    public static OfferNotification parseText(String content, String key, String platform) {
        return parseTextInternal(content, key, platform, false);
    }

    /**
     * The accessibility path adds OCR repair of minute tokens, a stricter offer gate, a required
     * distance and duration, and address inference from route leg lines.
     */
    public static OfferNotification parseAccessibilityText(String content, String key, String platform) {
        return parseTextInternal(content, key, platform, true);
    }

    /**
     * Collects the money, distance, duration and address candidates of an accessibility
     * frame, together with whether the frame carries an offer marker.
     */
    static AccessibilityFrameEvidence inspectAccessibilityText(String content) {
        // display keeps line breaks for money and address matching, flat is one line for marker
        // checks, and analysisFlat is flat with OCR-repaired minute tokens for distances and
        // durations.
        String display = content == null ? "" : content.trim();
        String flat = display
                .replace('\n', ' ')
                .replace('\r', ' ')
                .replace('\u00A0', ' ')
                .trim();
        String analysisFlat = normalizeDurationOcrTokens(flat);
        // && binds tighter than ||, so pickup and destination labels count as an anchor only when
        // both are present.
        boolean hasOfferAnchor = ACCESSIBILITY_DECISION_MARKER.matcher(flat).find()
                || ACCESSIBILITY_HEADLINE_MARKER.matcher(flat).find()
                || UBER_ACCESSIBILITY_OFFER_MARKER.matcher(flat).find()
                || ACCESSIBILITY_PICKUP_MARKER.matcher(flat).find()
                    && ACCESSIBILITY_DESTINATION_MARKER.matcher(flat).find();

        // Unlike parseTextInternal, every positive amount that is not promotional or auxiliary is
        // kept. The \r and no-break-space replacements keep the length unchanged, so the match
        // positions still index into display for the filters.
        List<Integer> values = new ArrayList<>();
        Matcher money = MONEY.matcher(display.replace('\r', ' ').replace('\u00A0', ' '));
        while (money.find()) {
            Integer value = parseMoneyValue(money.group(1));
            if (value == null || value <= 0
                    || isPromotionalAmount(display, money.start(), null)
                    || isAuxiliaryMoney(display, money.start(), money.end())) continue;
            values.add(value);
        }

        // Every positive distance is kept. With more than one, their sum rounded to three decimals
        // is appended, so "2,1 km" and "8,4 km" give [2.1, 8.4, 10.5] and an offer's total can
        // match too.
        List<Double> distances = new ArrayList<>();
        double distanceTotal = 0.0;
        Matcher distance = DISTANCE.matcher(analysisFlat);
        while (distance.find()) {
            Double value = distanceValue(distance);
            if (value == null || value <= 0) continue;
            distances.add(value);
            distanceTotal += value;
        }
        if (distances.size() > 1) {
            distances.add(Math.round(distanceTotal * 1000d) / 1000d);
        }

        // Same as distances: "5 min" and "18 min" give [5, 18, 23].
        List<Integer> durations = new ArrayList<>();
        int durationTotal = 0;
        Matcher duration = DURATION_TOKEN.matcher(analysisFlat);
        while (duration.find()) {
            Integer value = durationValue(duration);
            if (value == null || value <= 0) continue;
            durations.add(value);
            durationTotal += value;
        }
        if (durations.size() > 1) durations.add(durationTotal);

        // Labelled addresses come first; route leg lines fill only the side that is still missing.
        String pickup = extractAddress(display, PICKUP_ADDRESS);
        String destination = extractAddress(display, DESTINATION_ADDRESS);
        if (pickup == null || destination == null) {
            String[] route = inferRouteAddresses(display);
            if (pickup == null) pickup = route[0];
            if (destination == null) destination = route[1];
        }
        return new AccessibilityFrameEvidence(values, distances, durations,
                pickup, destination, hasOfferAnchor);
    }

    /** Hash of the platform, value and route figures of an offer. */
    public static String offerFingerprint(OfferNotification offer) {
        // A null platform becomes "null", null Doubles become "" through rounded, and null
        // Integers concatenate as "null". Distances are rounded first so tiny floating differences
        // do not change the hash.
        if (offer == null) return "";
        String value = String.valueOf(offer.platform).toLowerCase(Locale.ROOT)
                + '|' + offer.valueCents
                + '|' + rounded(offer.distanceKm, 2)
                + '|' + offer.durationMinutes
                + '|' + rounded(offer.pickupDistanceKm, 3)
                + '|' + rounded(offer.tripDistanceKm, 3)
                + '|' + offer.pickupDurationMinutes
                + '|' + offer.tripDurationMinutes;
        return Integer.toHexString(value.hashCode());
    }

    /** Weighted count of the route/rating details the offer exposes. */
    static int offerCompleteness(OfferNotification offer) {
        // Distance and duration weigh 4 each, and rating and each address 1, for at most 11;
        // distance, duration and pickup address score 9.
        if (offer == null) return 0;
        return (offer.distanceKm == null ? 0 : 4)
                + (offer.durationMinutes == null ? 0 : 4)
                + (offer.rating == null ? 0 : 1)
                + (offer.pickupAddress == null ? 0 : 1)
                + (offer.destinationAddress == null ? 0 : 1);
    }

    private static OfferNotification parseTextInternal(String content, String key, String platform,
                                                       boolean fromAccessibility) {
        // Notification and accessibility text share this pipeline; fromAccessibility switches the
        // marker set, the money choice and the stricter gates below.
        String display = content == null ? "" : content.trim();
        String flat = display
                .replace('\n', ' ')
                .replace('\r', ' ')
                .replace('\u00A0', ' ')
                .trim();
        // OCR repair applies only to accessibility text; notification text is used as posted.
        String analysisFlat = fromAccessibility ? normalizeDurationOcrTokens(flat) : flat;
        // Keeps line breaks so isAuxiliaryMoney and isPromotionalAmount can find the amount's line
        // start; the money positions are taken from this same string, so they stay aligned.
        String analysisDisplay = display
                .replace('\r', ' ')
                .replace('\u00A0', ' ')
                .trim();
        // Blank or null content is not an offer.
        if (flat.length() == 0) return null;
        // On Uber screens the Uber-specific markers take the place of the generic offer markers.
        boolean hasUberOfferMarker = "Uber".equalsIgnoreCase(platform)
                && UBER_ACCESSIBILITY_OFFER_MARKER.matcher(flat).find();
        Pattern activeOfferMarker = hasUberOfferMarker
                ? UBER_ACCESSIBILITY_OFFER_MARKER
                : ACCESSIBILITY_OFFER_MARKER;
        // True when the generic accessibility wording matches or the platform-specific marker
        // applies.
        boolean hasAccessibilityOfferMarker = ACCESSIBILITY_OFFER_MARKER.matcher(flat).find()
                || hasUberOfferMarker;
        boolean hasDecisionMarker = ACCESSIBILITY_DECISION_MARKER.matcher(flat).find();
        boolean hasOfferHeadline = ACCESSIBILITY_HEADLINE_MARKER.matcher(flat).find();
        boolean hasRouteMarkers = ACCESSIBILITY_PICKUP_MARKER.matcher(flat).find()
                && ACCESSIBILITY_DESTINATION_MARKER.matcher(flat).find();
        boolean hasNotificationOfferMarker = NOTIFICATION_OFFER_MARKER.matcher(flat).find();
        // Counts every match, unlike parseRouteMetrics, which stops after two legs.
        int distanceMatches = matchCount(DISTANCE, analysisFlat);
        int durationMatches = matchCount(DURATION_TOKEN, analysisFlat);
        RouteMetrics route = parseRouteMetrics(analysisFlat);
        Double distance = route.totalDistanceKm;
        Integer duration = route.totalDurationMinutes;
        Double rating = parseRating(flat);
        // A card counts as structured with a per-km rate plus at least one distance and duration,
        // or with a rating and trip count plus at least two distances and durations, one per leg.
        boolean hasStructuredCardFacts = (PER_KM_RATE.matcher(flat).find()
                && distanceMatches >= 1 && durationMatches >= 1)
                || ((RATING_WITH_PARENTHESES.matcher(flat).find()
                    || RATING_WITH_TRIP_COUNT.matcher(flat).find())
                && distanceMatches >= 2 && durationMatches >= 2);
        // Accessibility text only yields a value next to an offer marker or on a structured card;
        // a lone R$ amount is not taken as an offer value.
        Integer valueCents = fromAccessibility
                ? (hasAccessibilityOfferMarker
                    ? parseMoneyNearestMarker(analysisDisplay, activeOfferMarker)
                    : (hasStructuredCardFacts ? parseStructuredCardMoney(analysisDisplay) : null))
                : (hasNotificationOfferMarker
                    ? parseMoneyNearestMarker(analysisDisplay, NOTIFICATION_OFFER_MARKER)
                    : parseNonPromotionalMoney(analysisDisplay));
        if (COMPLETED_EVENT_MARKER.matcher(flat).find()
                && !hasDecisionMarker && !hasOfferHeadline) {
            // A completed trip is not an offer unless a decision marker or headline is shown.
            return null;
        }
        // Accessibility text passes on any of these: a decision button with a distance, duration
        // or both route labels, a headline, the platform marker, structured card facts, or both
        // route labels with a distance or duration.
        if (fromAccessibility && !(hasDecisionMarker && (distance != null || duration != null
                || hasRouteMarkers)) && !hasOfferHeadline && !hasUberOfferMarker
                && !hasStructuredCardFacts
                && !(hasRouteMarkers && (distance != null || duration != null))) {
            return null;
        }
        // Without a positive value there is no offer, whatever else was found.
        if (valueCents == null || valueCents <= 0) return null;
        // Notification text with no distance and no duration still counts as an offer when an
        // offer marker is present.
        if (distance == null && duration == null
                && !hasNotificationOfferMarker && !hasAccessibilityOfferMarker) return null;
        // An accessibility offer needs both a positive distance and a positive duration.
        if (fromAccessibility && (distance == null || distance <= 0
                || duration == null || duration <= 0)) return null;
        // Inference from route leg lines runs only for accessibility text; notification offers
        // keep only labelled addresses.
        String pickupAddress = extractAddress(display, PICKUP_ADDRESS);
        String destinationAddress = extractAddress(display, DESTINATION_ADDRESS);
        if (fromAccessibility && (pickupAddress == null || destinationAddress == null)) {
            String[] inferred = inferRouteAddresses(display);
            if (pickupAddress == null) pickupAddress = inferred[0];
            if (destinationAddress == null) destinationAddress = inferred[1];
        }
        return new OfferNotification(valueCents, distance, duration,
                route.pickupDistanceKm, route.tripDistanceKm, route.pickupDurationMinutes,
                route.tripDurationMinutes, rating, key, platform, pickupAddress, destinationAddress);
    }

    /**
     * Returns "" for null; 3.14159 at two decimals gives "3.14", and 2.0 gives "2.0".
     */
    private static String rounded(Double value, int decimals) {
        if (value == null) return "";
        double scale = Math.pow(10d, decimals);
        return String.valueOf(Math.round(value * scale) / scale);
    }

    /**
     * Holds the candidate figures of one accessibility frame as built by inspectAccessibilityText
     * and grades whether that frame shows a given offer.
     */
    static final class AccessibilityFrameEvidence {
        /**
         * NONE means no evidence, WEAK one matching figure, STRONG two figures or an address, and
         * INCOMPATIBLE a value or route that contradicts the offer.
         */
        enum ReferenceStrength { NONE, WEAK, STRONG, INCOMPATIBLE }
        final List<Integer> valueCandidatesCents;
        final List<Double> distanceCandidatesKm;
        final List<Integer> durationCandidatesMinutes;
        final String pickupAddress;
        final String destinationAddress;
        final boolean hasOfferAnchor;

        AccessibilityFrameEvidence(List<Integer> valueCandidatesCents,
                                   List<Double> distanceCandidatesKm,
                                   List<Integer> durationCandidatesMinutes,
                                   String pickupAddress,
                                   String destinationAddress,
                                   boolean hasOfferAnchor) {
            this.valueCandidatesCents = valueCandidatesCents;
            this.distanceCandidatesKm = distanceCandidatesKm;
            this.durationCandidatesMinutes = durationCandidatesMinutes;
            this.pickupAddress = pickupAddress;
            this.destinationAddress = destinationAddress;
            this.hasOfferAnchor = hasOfferAnchor;
        }

        /**
         * Counts only WEAK or STRONG; NONE and INCOMPATIBLE are both false.
         */
        boolean references(OfferNotification notification) {
            ReferenceStrength strength = referenceStrength(notification);
            return strength == ReferenceStrength.WEAK || strength == ReferenceStrength.STRONG;
        }

        /**
         * A frame without an offer anchor grades NONE. Amounts shown on the frame must include the
         * offer's value, or the grade is INCOMPATIBLE; a frame showing no amount is not excluded.
         * For example, a matching value plus a 22-minute candidate against a 23-minute offer
         * scores 2 and grades STRONG.
         */
        ReferenceStrength referenceStrength(OfferNotification notification) {
            if (notification == null) return ReferenceStrength.NONE;
            if (!hasOfferAnchor) return ReferenceStrength.NONE;
            boolean valueMatches = notification.valueCents != null
                    && valueCandidatesCents.contains(notification.valueCents);
            // With no amounts shown, valueMatches is false, so the score can come only from
            // distance and duration.
            boolean noValueShown = valueCandidatesCents.isEmpty();
            if (!noValueShown && !valueMatches) {
                return ReferenceStrength.INCOMPATIBLE;
            }
            // Each of the offer's total, pickup and trip distances is tried against every
            // candidate, including the appended sum.
            boolean distanceMatches = matchesDistance(notification.totalDistanceKm())
                    || matchesDistance(notification.pickupDistanceKm)
                    || matchesDistance(notification.tripDistanceKm);
            boolean durationMatches = matchesDuration(notification.totalDurationMinutes())
                    || matchesDuration(notification.pickupDurationMinutes)
                    || matchesDuration(notification.tripDurationMinutes);
            boolean addressMatches = matchesAddress(pickupAddress, notification.pickupAddress)
                    || matchesAddress(destinationAddress, notification.destinationAddress);
            // Both addresses known on each side but neither matching means a different route.
            if (routePairConflicts(notification)) {
                return ReferenceStrength.INCOMPATIBLE;
            }
            // One point each for value, distance and duration, so the score ranges from 0 to 3.
            int score = (valueMatches ? 1 : 0) + (distanceMatches ? 1 : 0)
                    + (durationMatches ? 1 : 0);
            // A matching address alone is enough for a strong reference.
            if (addressMatches || score >= 2) return ReferenceStrength.STRONG;
            if (score == 1) return ReferenceStrength.WEAK;
            // No anchor-matched figure and no address match leaves no evidence.
            return ReferenceStrength.NONE;
        }

        /**
         * Needs all four addresses; when either side lacks one, nothing conflicts.
         */
        private boolean routePairConflicts(OfferNotification notification) {
            if (pickupAddress == null || destinationAddress == null
                    || notification.pickupAddress == null || notification.destinationAddress == null) {
                return false;
            }
            return !matchesAddress(pickupAddress, notification.pickupAddress)
                    && !matchesAddress(destinationAddress, notification.destinationAddress);
        }

        /**
         * A tolerance of 0.2 km lets 8.35 match 8.4; null or non-positive offer values never
         * match.
         */
        private boolean matchesDistance(Double value) {
            if (value == null || value <= 0) return false;
            for (Double candidate : distanceCandidatesKm) {
                if (candidate != null && Math.abs(candidate - value) <= 0.2d) return true;
            }
            return false;
        }

        /**
         * A tolerance of one minute lets 22 match 23.
         */
        private boolean matchesDuration(Integer value) {
            if (value == null || value <= 0) return false;
            for (Integer candidate : durationCandidatesMinutes) {
                if (candidate != null && Math.abs(candidate - value) <= 1) return true;
            }
            return false;
        }

        /**
         * Both sides are lowercased and their whitespace collapsed. They must be at least six
         * characters long and then be equal or contain one another, so "Rua das Flores, 120"
         * matches "rua das flores", while a short fragment like "rua" matches nothing.
         */
        private static boolean matchesAddress(String observed, String stored) {
            String observedNorm = normalizedFingerprintPart(observed);
            String storedNorm = normalizedFingerprintPart(stored);
            return observedNorm.length() >= 6 && storedNorm.length() >= 6
                    && (observedNorm.equals(storedNorm)
                        || observedNorm.contains(storedNorm)
                        || storedNorm.contains(observedNorm));
        }
    }

    /**
     * Null becomes "", so a missing address fails the length check in matchesAddress.
     */
    private static String normalizedFingerprintPart(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT)
                .replaceAll("\\s+", " ").trim();
    }

    /**
     * Uses only the first match. It collapses whitespace, strips leading and trailing spaces,
     * commas, colons and hyphens, and rejects results shorter than two characters.
     */
    private static String extractAddress(String content, Pattern marker) {
        if (content == null || content.trim().isEmpty()) return null;
        Matcher match = marker.matcher(content);
        if (!match.find()) return null;
        String value = match.group(1)
                .replaceAll("\\s+", " ")
                .replaceAll("^[\\s,:-]+|[\\s,:-]+$", "")
                .trim();
        return value.length() < 2 ? null : value;
    }

    /**
     * Takes the text following the first two route leg lines ("N min (X km)") as the
     * pickup and destination addresses.
     */
    private static String[] inferRouteAddresses(String content) {
        // Index 0 holds the pickup address and index 1 the destination; either stays null when
        // there are too few leg lines or the segment cleans to nothing.
        String[] result = new String[]{null, null};
        if (content == null || content.trim().isEmpty()) return result;
        Matcher marker = ROUTE_LEG_LINE.matcher(content);
        List<Integer> starts = new ArrayList<>();
        List<Integer> ends = new ArrayList<>();
        // A third leg line is collected only to mark where the second segment ends.
        while (marker.find() && starts.size() < 3) {
            starts.add(marker.start());
            ends.add(marker.end());
        }
        // For "4 min (1,2 km)\nRua A, 10\n18 min (8 km)\nAv. B\nAceitar", segment 0 gives "Rua A,
        // 10" and segment 1 gives "Av. B", where the "Aceitar" line stops the cleaning.
        for (int i = 0; i < Math.min(2, starts.size()); i++) {
            int segmentStart = ends.get(i);
            int segmentEnd = i + 1 < starts.size() ? starts.get(i + 1) : content.length();
            result[i] = cleanInferredAddress(content.substring(segmentStart, segmentEnd));
        }
        return result;
    }

    private static String cleanInferredAddress(String segment) {
        // Each line has bullets, pipes and punctuation trimmed from its ends. A noise line ends
        // the address, a line without a letter (say "120") is skipped, and the kept lines are
        // joined with spaces.
        StringBuilder value = new StringBuilder();
        for (String line : segment.split("[\\r\\n]+")) {
            String clean = line.replaceAll("^[\\s•·|,:-]+|[\\s•·|,:-]+$", "").trim();
            if (clean.isEmpty()) continue;
            if (ROUTE_ADDRESS_NOISE.matcher(clean).find()) break;
            if (!clean.matches(".*[A-Za-zÀ-ÿ].*")) continue;
            if (value.length() > 0) value.append(' ');
            value.append(clean);
            // Stops adding lines once the address reaches 160 characters.
            if (value.length() >= 160) break;
        }
        String address = value.toString().replaceAll("\\s+", " ").trim();
        // Results under four characters are dropped, and the rest are capped at 240 characters.
        if (address.length() < 4) return null;
        return address.substring(0, Math.min(address.length(), 240));
    }

    /**
     * Returns the first positive amount; when none is positive, the first parsed amount (zero), or
     * null if nothing parsed.
     */
    private static Integer parseMoney(String content) {
        Matcher matcher = MONEY.matcher(content);
        Integer fallback = null;
        while (matcher.find()) {
            Integer value = parseMoneyValue(matcher.group(1));
            if (value == null) continue;
            if (fallback == null) fallback = value;
            if (value > 0) return value;
        }
        return fallback;
    }

    /**
     * Returns the first positive amount that is neither promotional nor auxiliary, in text order.
     */
    private static Integer parseNonPromotionalMoney(String display) {
        Matcher matcher = MONEY.matcher(display);
        while (matcher.find()) {
            Integer value = parseMoneyValue(matcher.group(1));
            if (value == null || value <= 0
                    || isPromotionalAmount(display, matcher.start(), null)
                    || isAuxiliaryMoney(display, matcher.start(), matcher.end())) continue;
            return value;
        }
        return null;
    }

    /**
     * Applies the same filters as parseNonPromotionalMoney; parseStructuredCardMoney falls back to
     * it.
     */
    private static Integer parsePrimaryMoney(String display) {
        Matcher matcher = MONEY.matcher(display);
        while (matcher.find()) {
            Integer value = parseMoneyValue(matcher.group(1));
            if (value == null || value <= 0
                    || isPromotionalAmount(display, matcher.start(), null)
                    || isAuxiliaryMoney(display, matcher.start(), matcher.end())) continue;
            return value;
        }
        return null;
    }

    private static Integer parseStructuredCardMoney(String display) {
        Matcher perKm = PER_KM_RATE.matcher(display);
        if (!perKm.find()) return parsePrimaryMoney(display);
        // Take the last valid amount before the per-kilometre rate.
        String beforeRate = display.substring(0, perKm.start());
        Matcher matcher = MONEY.matcher(beforeRate);
        Integer latest = null;
        while (matcher.find()) {
            Integer value = parseMoneyValue(matcher.group(1));
            if (value == null || value <= 0
                    || isPromotionalAmount(display, matcher.start(), null)
                    || isAuxiliaryMoney(display, matcher.start(), matcher.end())) continue;
            latest = value;
        }
        // Without a valid amount before the rate, the first valid amount anywhere is used.
        return latest != null ? latest : parsePrimaryMoney(display);
    }

    /**
     * Returns null when the marker never matches. Otherwise each valid amount is scored by its
     * character distance to the nearest marker start; the strict < keeps the earlier amount on
     * ties. In "Nova corrida R$ 18,50 … Ganhe até R$ 50" the first amount is nearer and also not
     * promotional, giving 1850.
     */
    private static Integer parseMoneyNearestMarker(String display, Pattern marker) {
        Matcher markerMatcher = marker.matcher(display);
        List<Integer> markers = new ArrayList<>();
        while (markerMatcher.find()) markers.add(markerMatcher.start());
        if (markers.isEmpty()) return null;

        Matcher matcher = MONEY.matcher(display);
        Integer bestValue = null;
        int bestDistance = Integer.MAX_VALUE;
        while (matcher.find()) {
            Integer value = parseMoneyValue(matcher.group(1));
            if (value == null || value <= 0
                    || isPromotionalAmount(display, matcher.start(), marker)
                    || isAuxiliaryMoney(display, matcher.start(), matcher.end())) continue;
            int distance = Integer.MAX_VALUE;
            for (int markerStart : markers) {
                distance = Math.min(distance, Math.abs(matcher.start() - markerStart));
            }
            if (distance < bestDistance) {
                bestDistance = distance;
                bestValue = value;
            }
        }
        return bestValue;
    }

    /**
     * An amount is auxiliary when a '+' sits within four characters before it on the same line,
     * when per-km or "included" wording follows it, or when per-km wording ends right before it.
     * The prefix and suffix windows are 48 characters and may cross lines.
     */
    private static boolean isAuxiliaryMoney(String display, int start, int end) {
        int previousBreak = display.lastIndexOf('\n', Math.max(0, start - 1));
        String beforeInSameLine = display.substring(Math.max(previousBreak + 1, start - 4), start);
        if (beforeInSameLine.indexOf('+') >= 0) return true;
        String after = display.substring(end, Math.min(display.length(), end + 48));
        if (AUXILIARY_MONEY_SUFFIX.matcher(after).find()) return true;
        String before = display.substring(Math.max(0, start - 48), start);
        return AUXILIARY_MONEY_PREFIX.matcher(before).find();
    }

    private static boolean isPromotionalAmount(String display, int amountStart, Pattern marker) {
        // With start 0, lastIndexOf searches from index 0, and a missing break gives -1, so the
        // context then starts at the text start.
        int previousBreak = display.lastIndexOf('\n', Math.max(0, amountStart - 1));
        // The context runs back to the line start, but at most 96 characters.
        String localContext = display.substring(Math.max(previousBreak + 1, amountStart - 96),
                amountStart);
        int promotionStart = lastMatchStart(PROMOTIONAL_MONEY_CONTEXT, localContext);
        if (promotionStart < 0) return false;
        int markerStart = marker == null ? -1 : lastMatchStart(marker, localContext);
        // The amount is promotional when the last promotional word comes after the last marker;
        // with a null marker, markerStart is -1, so any promotional word counts. "Ganhe até R$ 40"
        // is promotional; "Desafio … Nova corrida R$ 20" is not.
        return promotionStart > markerStart;
    }

    /**
     * Returns -1 when the pattern never matches.
     */
    private static int lastMatchStart(Pattern pattern, String value) {
        Matcher matcher = pattern.matcher(value);
        int result = -1;
        while (matcher.find()) result = matcher.start();
        return result;
    }

    /**
     * Returns cents. "1.234,56" gives 123456, "12,5" gives 1250, "12.50" gives 1250 and "1.500"
     * gives 150000. A captured "." alone fails Double.parseDouble and yields null.
     */
    private static Integer parseMoneyValue(String value) {
        if (value == null) return null;
        value = value.trim();
        try {
            value = value.replace(" ", "");
            // With a comma present, dots are thousands separators and the comma is the decimal
            // point.
            if (value.indexOf(',') >= 0) {
                value = value.replace(".", "").replace(',', '.');
            } else if (value.indexOf('.') >= 0) {
                int decimalStart = value.indexOf('.');
                int decimals = value.length() - decimalStart - 1;
                // Several dots, or one dot followed by three digits, are thousands separators.
                if (value.indexOf('.') != value.lastIndexOf('.') || decimals == 3) {
                    value = value.replace(".", "");
                }
            }
            // Math.round before the cast keeps 12.35 from becoming 1234 through binary rounding.
            return (int) Math.round(Double.parseDouble(value) * 100);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /** The first distance found in the text. */
    private static Double parseDistance(String content) {
        Matcher m = DISTANCE.matcher(content);
        return m.find() ? distanceValue(m) : null;
    }

    /** Sum of every valid distance found in the text. */
    private static Double parseTotalDistance(String content) {
        Matcher matcher = DISTANCE.matcher(content);
        double total = 0.0;
        int count = 0;
        while (matcher.find()) {
            Double value = distanceValue(matcher);
            if (value == null || value <= 0) continue;
            total += value;
            count++;
        }
        return count == 0 ? null : Math.round(total * 100d) / 100d;
    }

    /** The first duration found in the text. */
    private static Integer parseDuration(String content) {
        Matcher m = DURATION_TOKEN.matcher(content);
        return m.find() ? durationValue(m) : null;
    }

    /** Sum of every valid duration found in the text. */
    private static Integer parseTotalDuration(String content) {
        Matcher matcher = DURATION_TOKEN.matcher(content);
        int total = 0;
        int count = 0;
        while (matcher.find()) {
            Integer value = durationValue(matcher);
            if (value == null || value <= 0) continue;
            total += value;
            count++;
        }
        return count == 0 ? null : total;
    }

    /**
     * Parses up to two route legs (pickup, then trip). A single leg is taken as the
     * trip. Multiple legs whose distance and duration counts do not line up are
     * treated as ambiguous.
     */
    private static RouteMetrics parseRouteMetrics(String content) {
        // Only the first two positive distances and durations are taken, since the loop stops once
        // two are held.
        ArrayList<Double> distances = new ArrayList<>();
        for (Matcher matcher = DISTANCE.matcher(content);
             matcher.find() && distances.size() < 2;) {
            Double value = distanceValue(matcher);
            if (value != null && value > 0) distances.add(value);
        }
        ArrayList<Integer> durations = new ArrayList<>();
        for (Matcher matcher = DURATION_TOKEN.matcher(content);
             matcher.find() && durations.size() < 2;) {
            Integer value = durationValue(matcher);
            if (value != null && value > 0) durations.add(value);
        }
        // Two distances with one duration, or the reverse, cannot be paired to legs, so every
        // figure becomes null.
        boolean ambiguous = (distances.size() > 1 || durations.size() > 1)
                && distances.size() != durations.size();
        if (ambiguous) return RouteMetrics.incomplete();
        // "5 min (1,2 km) … 20 min (8,3 km)" gives pickup 1.2 km and 5 min, trip 8.3 km and 20
        // min, and totals of 9.5 km and 25 min. With one leg, the pickup stays null.
        Double pickupDistance = distances.size() >= 2 ? distances.get(0) : null;
        Double tripDistance = distances.size() >= 2 ? distances.get(1) : first(distances);
        Integer pickupDuration = durations.size() >= 2 ? durations.get(0) : null;
        Integer tripDuration = durations.size() >= 2 ? durations.get(1) : first(durations);
        Double total = null;
        if (!distances.isEmpty()) {
            double value = 0d;
            for (double part : distances) value += part;
            // Rounds to three decimals, so 1.2 + 8.3 reports 9.5 rather than a long binary
            // fraction.
            total = Math.round(value * 1000d) / 1000d;
        }
        Integer totalMinutes = null;
        if (!durations.isEmpty()) {
            int value = 0;
            for (int part : durations) value += part;
            totalMinutes = value;
        }
        return new RouteMetrics(total, totalMinutes,
                pickupDistance, tripDistance, pickupDuration, tripDuration);
    }

    private static Integer durationValue(Matcher m) {
        // "45 min" uses group 4 and gives 45; "1h20" gives 80 from groups 1 and 3; "2 horas" gives
        // 120. The groups hold at most three digits, so parseInt cannot overflow.
        if (m.group(4) != null) return Integer.parseInt(m.group(4));
        int hours = m.group(1) == null ? 0 : Integer.parseInt(m.group(1));
        String minuteValue = m.group(m.group(2) == null ? 3 : 2);
        int minutes = minuteValue == null ? 0 : Integer.parseInt(minuteValue);
        return hours * 60 + minutes;
    }

    private static Double distanceValue(Matcher m) {
        Double value = parseDecimal(m.group(1));
        if (value == null) return null;
        // Units starting with "m" are metres, so "850 m" becomes 0.85 km; "km" and "quilômetros"
        // stay as they are.
        String unit = m.group(2) == null ? "km" : m.group(2).toLowerCase(Locale.ROOT);
        if (unit.startsWith("m") && !unit.startsWith("mi")) value /= 1000.0;
        return value;
    }

    private static <T> T first(ArrayList<T> values) {
        return values.isEmpty() ? null : values.get(0);
    }

    /**
     * The first pattern that matches wins: keyword, then a count in parentheses, then a trip
     * count; "nota 4,9" gives 4.9.
     */
    private static Double parseRating(String content) {
        Matcher m = RATING.matcher(content);
        if (m.find()) return parseDecimal(m.group(1));
        Matcher tripRating = RATING_WITH_PARENTHESES.matcher(content);
        if (tripRating.find()) return parseDecimal(tripRating.group(1));
        Matcher countedRating = RATING_WITH_TRIP_COUNT.matcher(content);
        return countedRating.find() ? parseDecimal(countedRating.group(1)) : null;
    }

    private static int matchCount(Pattern pattern, String content) {
        int count = 0;
        for (Matcher matcher = pattern.matcher(content); matcher.find();) count++;
        return count;
    }

    /**
     * Repairs common OCR confusions only when a duration unit is adjacent: letters
     * are never converted outside the duration context.
     */
    static String normalizeDurationOcrTokens(String content) {
        // A token changes only when it follows no letter or digit and mixes digits with I, L, l
        // or |.
        // "I5 min" becomes "15 min", but "II min" is left alone. Replacements keep the text
        // length.
        if (content == null || content.isEmpty()) return content == null ? "" : content;
        // "l2 min" becomes "12 min" and "I5 min" becomes "15 min"; tokens without a digit, or
        // without a confusable letter, are copied unchanged.
        Matcher matcher = OCR_DURATION_TOKEN.matcher(content);
        StringBuffer normalized = new StringBuffer();
        while (matcher.find()) {
            String value = matcher.group(1);
            boolean hasDigit = value.matches(".*[0-9].*");
            boolean hasConfusedLetter = value.matches(".*[ILl|].*");
            if (hasDigit && hasConfusedLetter) {
                String cleaned = value.replace('I', '1').replace('L', '1')
                        .replace('l', '1').replace('|', '1');
                matcher.appendReplacement(normalized,
                        Matcher.quoteReplacement(cleaned + matcher.group(2)));
            } else {
                matcher.appendReplacement(normalized, Matcher.quoteReplacement(matcher.group()));
            }
        }
        matcher.appendTail(normalized);
        return normalized.toString();
    }

    /**
     * Accepts a comma or a dot as the decimal point; unparsable text gives null.
     */
    private static Double parseDecimal(String value) {
        try { return Double.parseDouble(value.replace(',', '.')); }
        catch (NumberFormatException ignored) { return null; }
    }

    /**
     * Totals plus per-leg figures; a single leg fills only the trip fields and leaves the pickup
     * fields null.
     */
    private static final class RouteMetrics {
        final Double totalDistanceKm;
        final Integer totalDurationMinutes;
        final Double pickupDistanceKm;
        final Double tripDistanceKm;
        final Integer pickupDurationMinutes;
        final Integer tripDurationMinutes;

        RouteMetrics(Double totalDistanceKm, Integer totalDurationMinutes,
                     Double pickupDistanceKm, Double tripDistanceKm,
                     Integer pickupDurationMinutes, Integer tripDurationMinutes) {
            this.totalDistanceKm = totalDistanceKm;
            this.totalDurationMinutes = totalDurationMinutes;
            this.pickupDistanceKm = pickupDistanceKm;
            this.tripDistanceKm = tripDistanceKm;
            this.pickupDurationMinutes = pickupDurationMinutes;
            this.tripDurationMinutes = tripDurationMinutes;
        }

        /**
         * Takes the first distance and duration as both the total and the trip, with no pickup
         * leg.
         */
        static RouteMetrics single(String content) {
            Double distance = parseDistance(content);
            Integer duration = parseDuration(content);
            return new RouteMetrics(distance, duration, null, distance, null, duration);
        }

        /**
         * All fields null; parseRouteMetrics returns this when legs cannot be paired, which leaves
         * parseTextInternal with no distance or duration.
         */
        static RouteMetrics incomplete() {
            return new RouteMetrics(null, null, null, null, null, null);
        }
    }
}
