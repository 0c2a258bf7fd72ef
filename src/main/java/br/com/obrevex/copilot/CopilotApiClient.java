package br.com.obrevex.copilot;

import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/** Cliente HTTP mínimo com limites curtos. */
public final class CopilotApiClient {
    /**
     * Short limits keep a slow server from holding the caller for long. The worst case is about
     * 2.5 s to connect plus 3.5 s per read.
     */
    private static final int CONNECT_TIMEOUT_MS = 2500;
    private static final int READ_TIMEOUT_MS = 3500;

    private CopilotApiClient() {
    }

    /** Erro tipado para respostas 401. */
    static final class UnauthorizedException extends IOException {
        UnauthorizedException(String message) {
            super(message);
        }
    }

    /**
     * Missing "statuses" makes all three criteria "empty". Some settings are taken from the
     * response first and others from the evaluation first.
     */
    public static OverflyEvaluation evaluate(String baseUrl, String cookie, OfferNotification offer) throws IOException, JSONException {
        final JSONObject response = request(baseUrl, cookie, "/api/overfly/evaluate", "POST", offer.toEvaluationJson());
        final JSONObject evaluation = response.optJSONObject("evaluation");
        if (evaluation == null) throw new IOException("Resposta de avaliação inválida.");
        final JSONObject statuses = evaluation.optJSONObject("statuses");
        return new OverflyEvaluation(
                nullableInteger(evaluation, "valueCents"),
                nullableInteger(evaluation, "hourRateCents"),
                nullableInteger(evaluation, "kmRateCents"),
                nullableDouble(evaluation, "rating"),
                statuses == null ? "empty" : statuses.optString("hour", "empty"),
                statuses == null ? "empty" : statuses.optString("km", "empty"),
                statuses == null ? "empty" : statuses.optString("rating", "empty"),
                evaluation.optString("decisionStatus", "empty"),
                evaluation.optString("decisionLabel", "—"),
                evaluation.optString("cardMode", "both"),
                response.optBoolean("voiceAlerts", false),
                response.optBoolean("soundAlerts", false),
                response.optBoolean("vibrationAlerts", false),
                response.optString("soundProfile", "bell"),
                evaluation.optBoolean("superRace", false),
                evaluation.optString("superStatus", "not_configured"),
                nullableDouble(evaluation, "distanceKm"),
                nullableInteger(evaluation, "durationMinutes"),
                evaluation.optString("platform", "ObreVex"),
                nullableInteger(evaluation, "profitPercent"),
                nullableInteger(evaluation, "profitCents"),
                evaluation.optString("overflyProfitMode", response.optString("overflyProfitMode", "none")),
                response.optString("overflyTheme", "dark"),
                response.optString("overflyLayout", evaluation.optString("overflyLayout", "horizontal")),
                response.optString("criteriaVersion", evaluation.optString("criteriaVersion", ""))
        );
    }

    public static JSONObject fetchConfig(String baseUrl, String cookie) throws IOException, JSONException {
        return request(baseUrl, cookie, "/api/copilot/config", "GET", null).optJSONObject("config");
    }

    public static JSONObject recordRide(String baseUrl, String cookie, OfferNotification offer) throws IOException, JSONException {
        final JSONObject body = offer.toJson();
        body.put("status", "unknown");
        body.put("source", "overfly");
        final Date now = new Date();
        // SimpleDateFormat is not thread-safe, so new instances are made per call. Date and time
        // always use São Paulo time, whatever the device zone is.
        final SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        date.setTimeZone(TimeZone.getTimeZone("America/Sao_Paulo"));
        final SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.US);
        time.setTimeZone(TimeZone.getTimeZone("America/Sao_Paulo"));
        body.put("dateKey", date.format(now));
        body.put("time", time.format(now));
        // An unknown value is sent as 0 cents rather than null.
        body.put("valueCents", offer.valueCents == null ? 0 : offer.valueCents);
        return request(baseUrl, cookie, "/api/rides", "POST", body);
    }

    /** Envia a oferta atual da jornada. */
    public static JSONObject recordJourneyOffer(String baseUrl, String cookie, OfferNotification offer) throws IOException, JSONException {
        return request(baseUrl, cookie, "/api/journey-offers/current", "POST", offer.toJson());
    }

    /** Faz uma requisição JSON genérica com os mesmos limites e autenticação do piloto. */
    static JSONObject requestJson(String baseUrl, String cookie, String path, String method,
            JSONObject body) throws IOException, JSONException {
        return request(baseUrl, cookie, path, method, body);
    }

    /**
     * Returns the first cookie named obrevex_access_token or session, URL-decoded. For example,
     * "a=1; session=ab%3D" gives "ab=". If that cookie is empty, the result is "" and later
     * cookies are not searched. Parts with no name before '=' are skipped.
     */
    static String tokenFromCookie(String cookie) {
        if (cookie == null || cookie.trim().isEmpty()) return "";
        for (String part : cookie.split(";")) {
            final int equals = part.indexOf('=');
            if (equals <= 0) continue;
            final String name = part.substring(0, equals).trim();
            if (!"obrevex_access_token".equals(name) && !"session".equals(name)) continue;
            final String token = part.substring(equals + 1).trim();
            if (token.isEmpty()) return "";
            try {
                return URLDecoder.decode(token, StandardCharsets.UTF_8.name()).trim();
            } catch (IllegalArgumentException | IOException error) {
                // A malformed percent-escape returns the raw, undecoded value.
                return token;
            }
        }
        return "";
    }

    /**
     * Throws IOException for a missing base URL or cookie, a non-2xx status, or an empty body. A
     * 401 throws UnauthorizedException so callers can tell an expired session apart.
     */
    private static JSONObject request(String baseUrl, String cookie, String path, String method, JSONObject body) throws IOException, JSONException {
        if (baseUrl == null || baseUrl.trim().isEmpty()) throw new IOException("Servidor do ObreVex não encontrado.");
        if (cookie == null || cookie.trim().isEmpty()) throw new IOException("Sessão do ObreVex não conectada.");
        final String safePath = path == null ? "/" : path.startsWith("/") ? path : "/" + path;
        final URL url = new URL(trimTrailingSlash(baseUrl) + safePath);
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            // The session goes out both as the Cookie header and, when a token is found, as a
            // Bearer Authorization header.
            connection.setRequestProperty("Cookie", cookie.trim());
            final String token = tokenFromCookie(cookie);
            if (!token.isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                final byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
            }
            final int status = connection.getResponseCode();
            // Refresh cookies are stored only on success and before the body is read, so a later
            // body failure does not lose them.
            if (status >= 200 && status < 300 && "/api/auth/refresh".equals(safePath)) {
                persistRefreshCookies(trimTrailingSlash(baseUrl) + safePath, connection);
            }
            // Codes of 400 and above have their body on the error stream. getErrorStream can
            // return null, which read() turns into "".
            final String responseBody = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            if (status < 200 || status >= 300) {
                final String fallback = status == 401
                        ? "Sessão expirada. Abra o ObreVex e entre novamente."
                        : "Servidor respondeu " + status + ".";
                // The server's "message" wins, then its "error", then the fallback built from the
                // status code.
                String message = fallback;
                try {
                    final JSONObject parsed = new JSONObject(responseBody);
                    final String serverMessage = parsed.optString("message", "").trim();
                    final String serverError = parsed.optString("error", "").trim();
                    if (!serverMessage.isEmpty()) message = serverMessage;
                    else if (!serverError.isEmpty()) message = serverError;
                } catch (JSONException ignored) {
                    // Corpo não-JSON: mantém a mensagem baseada no código HTTP.
                }
                if (status == 401) throw new UnauthorizedException(message);
                throw new IOException(message);
            }
            // A 2xx response with an empty body, such as a 204, is treated as an error.
            if (responseBody.trim().isEmpty()) throw new IOException("Resposta vazia do ObreVex.");
            return new JSONObject(responseBody);
        } finally {
            connection.disconnect();
        }
    }

    /** Grava no CookieManager os cookies devolvidos pelo refresh. */
    private static void persistRefreshCookies(String refreshUrl, HttpURLConnection connection) {
        try {
            final Map<String, List<String>> headers = connection.getHeaderFields();
            if (headers == null) return;
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                // HttpURLConnection lists the status line under a null key. Header names are
                // compared without regard to case.
                if (entry.getKey() == null || !"set-cookie".equalsIgnoreCase(entry.getKey()) || entry.getValue() == null) continue;
                for (String value : entry.getValue()) {
                    if (value != null && !value.trim().isEmpty()) {
                        CookieManager.getInstance().setCookie(refreshUrl, value);
                    }
                }
            }
            // flush() writes the cookies to storage so they survive the process ending.
            CookieManager.getInstance().flush();
        } catch (RuntimeException ignored) {
            // Falha ao gravar cookies é ignorada; não registra valores de cookie.
        }
    }

    private static String read(InputStream input) throws IOException {
        if (input == null) return "";
        final StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            // Lines are joined without separators. That is harmless for JSON but changes text with
            // newlines in it.
            for (String line = reader.readLine(); line != null; line = reader.readLine()) builder.append(line);
        }
        return builder.toString();
    }

    static Integer nullableInteger(JSONObject object, String key) {
        // isNull is also true for a missing key. A non-numeric value becomes 0, not null.
        return object.isNull(key) ? null : object.optInt(key);
    }

    static Double nullableDouble(JSONObject object, String key) {
        return object.isNull(key) ? null : object.optDouble(key);
    }

    private static String trimTrailingSlash(String value) {
        String trimmed = value == null ? "" : value.trim();
        while (trimmed.endsWith("/") && trimmed.length() > 0) trimmed = trimmed.substring(0, trimmed.length() - 1);
        return trimmed;
    }
}
