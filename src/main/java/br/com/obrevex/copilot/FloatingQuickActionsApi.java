/*
 * Wraps the copilot's backend HTTP calls and builds the JSON bodies they send. Every endpoint
 * method goes through request(). It checks that the account scope captured at construction is
 * still the active one, then sends the call with the stored base URL and session cookie. On an
 * unauthorized reply it refreshes the token once and repeats the call. The static helpers turn
 * typed input into cents and whole units, build entry and work-session payloads, and format
 * timestamps in the product time zone or in UTC.
 */
package br.com.obrevex.copilot;

import android.content.Context;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FloatingQuickActionsApi {

    /**
     * Time zone for the date and time keys sent to the server; isoTimestamp uses UTC instead.
     */
    private static final String PRODUCT_TIME_ZONE = "America/Sao_Paulo";

    private final Context context;
    /**
     * Scope of the account this instance was created for; every request is refused once the active
     * account no longer matches it.
     */
    private final String accountScope;

    FloatingQuickActionsApi(Context context, String accountScope) {
        // Keeps the application context, so this object does not hold a shorter-lived component
        // such as an Activity alive.
        this.context = context.getApplicationContext();
        // A null scope is stored as an empty string so the equals check in requireCurrentAccount
        // cannot throw; whether an empty scope passes is decided by isValidScope.
        this.accountScope = accountScope == null ? "" : accountScope;
    }

    JSONObject getAccountState() throws IOException, JSONException {
        return request("/api/state", "GET", null);
    }

    JSONObject getCopilotConfig() throws IOException, JSONException {
        return request("/api/copilot/config", "GET", null);
    }

    JSONObject getCurrentJourney() throws IOException, JSONException {
        return request("/api/journeys/current", "GET", null);
    }

    JSONObject getJourneyHistory() throws IOException, JSONException {
        // The limit is fixed in the path, so at most 100 journeys are requested.
        return request("/api/journeys?limit=100", "GET", null);
    }

    JSONObject getDailyMetrics(String dateKey) throws IOException, JSONException {
        // The anchor is appended without URL encoding; a value from dateKey() (yyyy-MM-dd) needs
        // none.
        return request("/api/metrics?period=Hoje&anchor=" + dateKey, "GET", null);
    }

    JSONObject createJourney(long startedAtMillis) throws IOException, JSONException {
        JSONObject body = new JSONObject();
        // startedAt goes out as a UTC ISO-8601 string with milliseconds from isoTimestamp, not in
        // the product time zone.
        body.put("startedAt", isoTimestamp(startedAtMillis));
        body.put("restartOpen", true);
        return request("/api/journeys", "POST", body);
    }

    JSONObject updateJourney(String journeyId, JSONObject body) throws IOException, JSONException {
        // A blank id is rejected before any network call; otherwise the concatenation would send
        // the PATCH to the collection path /api/journeys/.
        if (journeyId == null || journeyId.trim().isEmpty()) {
            throw new IOException("A jornada remota não retornou um identificador.");
        }
        return request("/api/journeys/" + journeyId, "PATCH", body);
    }

    JSONObject createEntry(JSONObject body) throws IOException, JSONException {
        return request("/api/entries", "POST", body);
    }

    JSONObject createWorkSession(JSONObject body) throws IOException, JSONException {
        return request("/api/work-sessions", "POST", body);
    }

    JSONObject updateWorkSession(String sessionId, JSONObject body) throws IOException, JSONException {
        // Same guard as updateJourney: a null or blank session id fails locally with an
        // IOException instead of reaching the network.
        if (sessionId == null || sessionId.trim().isEmpty()) {
            throw new IOException("O registro KM/HR não retornou um identificador.");
        }
        return request("/api/work-sessions/" + sessionId, "PATCH", body);
    }

    JSONObject updateCopilotPreferences(JSONObject body) throws IOException, JSONException {
        return request("/api/copilot/preferences", "PUT", body);
    }

    /**
     * Runs one call and returns its parsed JSON. A fresh session store is opened on each call, and
     * the base URL and cookie are read from it before the first attempt.
     */
    private JSONObject request(
            String path,
            String method,
            JSONObject body
    ) throws IOException, JSONException {
        requireCurrentAccount();
        CopilotSessionStore store = new CopilotSessionStore(context);
        String apiBaseUrl = store.getApiBaseUrl();
        String sessionCookie = store.getSessionCookie();

        try {
            JSONObject response = CopilotApiClient.requestJson(
                    apiBaseUrl,
                    sessionCookie,
                    path,
                    method,
                    body
            );
            // Checked again after the round trip because the active account may have changed while
            // the call was in flight; a reply for the old account is then dropped as an
            // IOException instead of being returned.
            requireCurrentAccount();
            return response;
        } catch (CopilotApiClient.UnauthorizedException unauthorized) {
            // Refresh the access token once and retry the original request.
            JSONObject refreshed = CopilotApiClient.requestJson(
                    apiBaseUrl,
                    sessionCookie,
                    "/api/auth/refresh",
                    "POST",
                    new JSONObject()
            );
            // token is read first and accessToken only when token is absent; a missing or blank
            // value ends in the session-expired IOException and nothing is saved.
            String refreshedToken = refreshed.optString("token", refreshed.optString("accessToken", "")).trim();
            if (refreshedToken.isEmpty()) {
                throw new IOException("A sessão expirou. Abra o ObreVex para entrar novamente.");
            }
            store.saveAccessToken(refreshedToken);
            // The cookie is read from the store again after saving the token rather than reusing
            // sessionCookie, so the retry sends whatever the store now holds. A failure of the
            // refresh call, or a second unauthorized reply from the retry, is not caught here and
            // reaches the caller.
            JSONObject response = CopilotApiClient.requestJson(
                    apiBaseUrl,
                    store.getSessionCookie(),
                    path,
                    method,
                    body
            );
            // Same post-call account check as the first attempt, applied to the retried response.
            requireCurrentAccount();
            return response;
        }
    }

    /**
     * Throws unless an account is active, the captured scope is valid and it equals the active
     * scope; callers learn of an account switch only through this IOException.
     */
    private void requireCurrentAccount() throws IOException {
        if (!AccountContextStore.hasActiveAccount(context)
                || !AccountContextStore.isValidScope(accountScope)
                || !accountScope.equals(AccountContextStore.activeScope(context))) {
            throw new IOException("A conta mudou. Abra o ObreVex e tente novamente na conta correta.");
        }
    }

    /**
     * Builds the body for /api/entries. Only the exact type "income" makes an income; any other
     * type, null included, becomes an expense. Trip count, distance and worked minutes are always
     * sent as zero.
     */
    static JSONObject entryPayload(
            String type,
            long valueCents,
            String description,
            String category,
            String origin,
            String paymentMethod,
            long timestampMillis
    ) throws JSONException, IOException {
        // Accepted range is 1 to 2,000,000,000 cents, the same bound parseMoneyCents enforces.
        if (valueCents <= 0L || valueCents > 2_000_000_000L) {
            throw new IOException("Informe um valor maior que zero.");
        }

        boolean income = "income".equals(type);
        String resolvedDescription = entryDescription(description, income, category, origin);
        // Income always gets the fixed category Corridas whatever category is passed; an expense
        // uses the cleaned category, falling back to Outros.
        String resolvedCategory = income
                ? "Corridas"
                : safeText(category, 60);
        if (resolvedCategory.isEmpty()) {
            resolvedCategory = "Outros";
        }
        // Only income keeps an origin. For an expense this becomes Outro but is never written,
        // since the expense branch below sends a JSON null origin.
        String resolvedOrigin = income
                ? safeText(origin, 60)
                : "";
        if (resolvedOrigin.isEmpty()) {
            resolvedOrigin = "Outro";
        }

        JSONObject body = new JSONObject();
        body.put("type", income ? "income" : "expense");
        body.put("dateKey", dateKey(timestampMillis));
        body.put("time", timeKey(timestampMillis));
        body.put("description", resolvedDescription);
        body.put("category", resolvedCategory);
        body.put("source", "manual");
        body.put("valueCents", valueCents);
        body.put("tripCount", 0);
        body.put("distanceMeters", 0);
        body.put("workedMinutes", 0);
        JSONArray platforms = new JSONArray();
        // An income also gets one platform entry naming its origin with zero trips; an expense
        // sends an empty platformBreakdown array.
        if (income) {
            body.put("origin", resolvedOrigin);
            platforms.put(new JSONObject()
                    .put("platform", resolvedOrigin)
                    .put("trips", 0));
        } else {
            body.put("origin", JSONObject.NULL);
        }
        body.put("platformBreakdown", platforms);

        JSONArray payments = new JSONArray();
        // A blank payment method leaves paymentBreakdown empty; otherwise its single entry carries
        // the whole amount, so the value is never split across methods.
        String resolvedPaymentMethod = safeText(paymentMethod, 30);
        if (!resolvedPaymentMethod.isEmpty()) {
            payments.put(new JSONObject()
                    .put("method", resolvedPaymentMethod)
                    .put("valueCents", valueCents));
        }
        body.put("paymentBreakdown", payments);
        return body;
    }

    /**
     * Picks the description in order: the cleaned description (up to 160 chars) if non-blank; for
     * an expense, the category or Outros; for income, Corrida · plus the origin or Outro. Example:
     * an income with blank description and blank origin gives "Corrida · Outro"; an expense with
     * description "  " and category Pedágio gives "Pedágio".
     */
    static String entryDescription(
            String description,
            boolean income,
            String category,
            String origin
    ) {
        String resolved = safeText(description, 160);
        if (!resolved.isEmpty()) {
            return resolved;
        }
        if (!income) {
            String resolvedCategory = safeText(category, 60);
            return resolvedCategory.isEmpty() ? "Outros" : resolvedCategory;
        }
        String resolvedOrigin = safeText(origin, 60);
        return "Corrida · " + (resolvedOrigin.isEmpty() ? "Outro" : resolvedOrigin);
    }

    /**
     * Builds the body for /api/work-sessions. Negative distance, minutes or trips are rejected,
     * but negative gross or expense amounts are lifted to zero. dateKey is sent as given without
     * checking its format, and accepted and rejected ride counts are always zero.
     */
    static JSONObject workSessionPayload(
            String dateKey,
            long grossCents,
            long expenseCents,
            long distanceMeters,
            long workedMinutes,
            int completedTrips,
            String platform
    ) throws JSONException, IOException {
        if (distanceMeters < 0L || workedMinutes < 0L || completedTrips < 0) {
            throw new IOException("Informe valores válidos de KM, horas e viagens.");
        }
        String resolvedPlatform = safeText(platform, 60);

        JSONObject body = new JSONObject();
        body.put("dateKey", dateKey);
        body.put("revenueCents", Math.max(0L, grossCents));
        body.put("expensesCents", Math.max(0L, expenseCents));
        body.put("distanceMeters", distanceMeters);
        body.put("workedMinutes", workedMinutes);
        body.put("acceptedRides", 0);
        body.put("rejectedRides", 0);
        body.put("completedRides", completedTrips);
        JSONArray platforms = new JSONArray();
        // The platform entry is added only for a non-blank platform and carries the completed-trip
        // count; otherwise platformBreakdown is empty.
        if (!resolvedPlatform.isEmpty()) {
            platforms.put(new JSONObject()
                    .put("platform", resolvedPlatform)
                    .put("trips", completedTrips));
        }
        body.put("platformBreakdown", platforms);
        body.put("source", "manual");
        return body;
    }

    /**
     * Parses typed money into cents. Everything except digits, comma, dot and minus is dropped
     * first, so "R$ 1.234,56" becomes 1.234,56 and then 123456 cents. A leading minus is rejected
     * outright; a minus anywhere else makes BigDecimal fail.
     */
    static long parseMoneyCents(String value) throws IOException {
        String normalized = value == null
                ? ""
                : value.trim().replaceAll("[^0-9,.-]", "");
        if (normalized.isEmpty() || normalized.startsWith("-")) {
            throw new IOException("Informe um valor financeiro válido.");
        }
        // A comma marks decimals; otherwise repeated dots or a dot followed by exactly three digits mark thousands.
        if (normalized.indexOf(',') >= 0) {
            // Example: 1.234,56 becomes 1234.56 and 12,5 becomes 12.5. Two commas leave two dots,
            // which BigDecimal rejects.
            normalized = normalized.replace(".", "").replace(',', '.');
        } else {
            int firstDot = normalized.indexOf('.');
            int lastDot = normalized.lastIndexOf('.');
            // Several dots are all thousands marks: 1.234.567 becomes 1234567, read as whole
            // units.
            if (firstDot >= 0 && firstDot != lastDot) {
                normalized = normalized.replace(".", "");
            } else if (firstDot >= 0 && normalized.length() - firstDot - 1 == 3) {
                normalized = normalized.replace(".", "");
            }
        }

        try {
            // Rounds half up to two decimals first, so 0,005 gives 1 cent and 0,004 gives 0 cents,
            // which the range check rejects. longValueExact throws past the long range, reported
            // as an invalid amount.
            BigDecimal amount = new BigDecimal(normalized).setScale(2, RoundingMode.HALF_UP);
            long cents = amount.movePointRight(2).longValueExact();
            // This IOException is not one of the caught types, so it reaches the caller with its
            // own message.
            if (cents <= 0L || cents > 2_000_000_000L) {
                throw new IOException("Informe um valor maior que zero.");
            }
            return cents;
        } catch (NumberFormatException | ArithmeticException error) {
            throw new IOException("Informe um valor financeiro válido.");
        }
    }

    /**
     * Parses a decimal typed with a comma or a dot and scales it to a whole number, rounding half
     * up. Example: "12,5" with multiplier 60 gives 750. There is no thousands handling, so 1.234,5
     * becomes 1.234.5 and is rejected. Null, empty or malformed input, a negative value and a
     * result beyond a long all produce errorMessage; -0 has signum 0 and yields 0.
     */
    static long parseNonNegativeDecimal(String value, double multiplier, String errorMessage)
            throws IOException {
        String normalized = value == null ? "" : value.trim().replace(',', '.');
        try {
            BigDecimal parsed = new BigDecimal(normalized);
            if (parsed.signum() < 0) {
                throw new IOException(errorMessage);
            }
            // BigDecimal.valueOf goes through the double's shortest decimal string, so a
            // multiplier such as 0.1 is applied as exactly 0.1 rather than its binary
            // approximation.
            BigDecimal scaled = parsed
                    .multiply(BigDecimal.valueOf(multiplier))
                    .setScale(0, RoundingMode.HALF_UP);
            return scaled.longValueExact();
        } catch (NumberFormatException | ArithmeticException error) {
            throw new IOException(errorMessage);
        }
    }

    static String dateKey(long timestampMillis) {
        // Calendar date in the product time zone, not the device's; near midnight it can differ
        // from the device's local date.
        return format("yyyy-MM-dd", timestampMillis);
    }

    static String timeKey(long timestampMillis) {
        // Hour and minute on a 24-hour clock, in the product time zone.
        return format("HH:mm", timestampMillis);
    }

    static String isoTimestamp(long timestampMillis) {
        // Always UTC with a literal Z suffix and millisecond precision, independent of the product
        // zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(timestampMillis));
    }

    private static String format(String pattern, long timestampMillis) {
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
        // threads; Locale.US keeps the digits ASCII on any device locale.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(PRODUCT_TIME_ZONE));
        return format.format(new Date(timestampMillis));
    }

    private static String safeText(String value, int maxLength) {
        // Trims, then deletes every ASCII control character anywhere in the text ("A\tB" becomes
        // "AB"), then cuts to maxLength UTF-16 chars; null becomes an empty string.
        String safe = value == null ? "" : value.trim().replaceAll("[\\p{Cntrl}]", "");
        return safe.length() > maxLength ? safe.substring(0, maxLength) : safe;
    }
}
