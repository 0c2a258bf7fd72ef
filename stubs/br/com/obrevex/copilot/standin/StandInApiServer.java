// Stand-in for the ObreVex API server: the /api calls the app makes, answered on loopback by the
// JDK's own HTTP server from in-memory state per account. Tests start it in-process; a run can
// start it alone with main (see the README). The web pages the real server also serves are not
// rebuilt here.
package br.com.obrevex.copilot.standin;

import br.com.obrevex.copilot.LocalOverflyConfig;
import br.com.obrevex.copilot.OverflyEvaluation;
import br.com.obrevex.copilot.StandInEvaluation;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-memory API server bound to 127.0.0.1. Accounts and their tokens are made by the caller of
 * createAccount; every /api call needs one of those access tokens, except the refresh call, which
 * needs the refresh token.
 */
public final class StandInApiServer {
    /** Tokens issued for one account by createAccount. */
    public static final class Account {
        public final String accountId;
        public final String accessToken;
        public final String refreshToken;

        private Account(String accountId, String accessToken, String refreshToken) {
            this.accountId = accountId;
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
        }
    }

    /** What one account has stored; journeys are kept newest first. */
    private static final class State {
        final String accountId;
        JSONObject config;
        int criteriaRevision = 1;
        final List<JSONObject> journeys = new ArrayList<>();
        final List<JSONObject> rides = new ArrayList<>();
        final List<JSONObject> entries = new ArrayList<>();
        final List<JSONObject> workSessions = new ArrayList<>();

        State(String accountId) {
            this.accountId = accountId;
        }
    }

    private record Reply(int status, JSONObject body, String setCookie) {
        Reply(int status, JSONObject body) {
            this(status, body, null);
        }
    }

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, State> accounts = new HashMap<>();
    private final Map<String, String> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    private long nextId = 1;

    private StandInApiServer(HttpServer server) {
        this.server = server;
    }

    /** Starts on 127.0.0.1 at the port given, or an ephemeral one for 0. */
    public static StandInApiServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        StandInApiServer standIn = new StandInApiServer(http);
        http.createContext("/", standIn::handle);
        http.start();
        return standIn;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void close() {
        server.stop(0);
    }

    /** Creates the account with the default criteria and issues its first tokens. */
    public synchronized Account createAccount(String accountId) {
        State state = new State(accountId);
        state.config = defaultConfig();
        accounts.put(accountId, state);
        String access = token("at");
        String refresh = token("rt");
        accessTokens.put(access, accountId);
        refreshTokens.put(refresh, accountId);
        return new Account(accountId, access, refresh);
    }

    /** Makes the access token stop working, as an expired one does. */
    public synchronized void expireAccessToken(String token) {
        accessTokens.remove(token);
    }

    public synchronized JSONObject config(String accountId) {
        return copy(state(accountId).config);
    }

    public synchronized JSONArray journeys(String accountId) {
        return copy(state(accountId).journeys);
    }

    public synchronized JSONArray rides(String accountId) {
        return copy(state(accountId).rides);
    }

    /** Each request received as "METHOD /path" (no query), in order. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
                reply = route(exchange, body.trim().isEmpty() ? new JSONObject() : new JSONObject(body));
            }
        } catch (JSONException error) {
            reply = new Reply(400, message("Corpo JSON inválido."));
        }
        byte[] bytes = reply.body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (reply.setCookie != null) exchange.getResponseHeaders().add("Set-Cookie", reply.setCookie);
        exchange.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private Reply route(HttpExchange exchange, JSONObject body) throws JSONException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> cookies = cookies(exchange);
        if ("POST".equals(method) && "/api/auth/refresh".equals(path)) return refresh(cookies);
        State state = authenticated(exchange, cookies);
        if (state == null) return new Reply(401, message("Sessão expirada ou inválida."));
        String route = method + " " + path;
        switch (route) {
            case "GET /api/copilot/config":
                return new Reply(200, new JSONObject().put("config", copy(state.config)));
            case "PUT /api/copilot/preferences":
                return updatePreferences(state, body);
            case "POST /api/overfly/evaluate":
                return evaluate(state, body);
            case "POST /api/rides":
                return new Reply(200, copy(store(state.rides, body)));
            case "POST /api/journey-offers/current":
                return new Reply(200, copy(body));
            case "POST /api/journeys":
                return new Reply(200, new JSONObject().put("journey", copy(createJourney(state, body))));
            case "GET /api/journeys":
                int limit = Math.max(0, parseInt(query(exchange, "limit"), state.journeys.size()));
                return new Reply(200, new JSONObject().put("journeys",
                        copy(state.journeys.subList(0, Math.min(limit, state.journeys.size())))));
            case "GET /api/journeys/current":
                JSONObject current = openJourney(state);
                return new Reply(200, new JSONObject().put("journey", current == null ? JSONObject.NULL : copy(current)));
            case "POST /api/entries":
                return new Reply(200, new JSONObject().put("entry", copy(store(state.entries, body))));
            case "POST /api/work-sessions":
                return new Reply(200, new JSONObject().put("workSession", copy(store(state.workSessions, body))));
            case "GET /api/metrics":
                return metrics(state, query(exchange, "period"), query(exchange, "anchor"));
            case "GET /api/state":
                // No subscription is ever active here; the billing stand-in answers unpaid.
                return new Reply(200, new JSONObject()
                        .put("accountId", state.accountId)
                        .put("subscription", new JSONObject().put("active", false).put("status", "inactive")));
            default:
                break;
        }
        if ("PATCH".equals(method) && path.startsWith("/api/journeys/")) {
            JSONObject journey = patch(state.journeys, path.substring("/api/journeys/".length()), body);
            return journey == null ? new Reply(404, message("Jornada não encontrada."))
                    : new Reply(200, new JSONObject().put("journey", copy(journey)));
        }
        if ("PATCH".equals(method) && path.startsWith("/api/work-sessions/")) {
            JSONObject session = patch(state.workSessions, path.substring("/api/work-sessions/".length()), body);
            return session == null ? new Reply(404, message("Registro KM/HR não encontrado."))
                    : new Reply(200, new JSONObject().put("workSession", copy(session)));
        }
        return new Reply(404, message("Rota não encontrada."));
    }

    /** A valid refresh token gets a new access token; the account's older ones stop working. */
    private Reply refresh(Map<String, String> cookies) throws JSONException {
        String accountId = refreshTokens.get(cookies.getOrDefault("obrevex_refresh_token", ""));
        if (accountId == null) return new Reply(401, message("Sessão expirada. Entre novamente."));
        accessTokens.values().removeIf(accountId::equals);
        String access = token("at");
        accessTokens.put(access, accountId);
        return new Reply(200, new JSONObject().put("token", access),
                "obrevex_access_token=" + access + "; Path=/; HttpOnly");
    }

    /** Looks for an issued access token in the Bearer header, then the session cookies. */
    private State authenticated(HttpExchange exchange, Map<String, String> cookies) {
        List<String> candidates = new ArrayList<>();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Bearer ")) {
            candidates.add(authorization.substring("Bearer ".length()).trim());
        }
        candidates.add(cookies.get("session"));
        candidates.add(cookies.get("obrevex_access_token"));
        for (String candidate : candidates) {
            String accountId = candidate == null ? null : accessTokens.get(candidate);
            if (accountId != null) return accounts.get(accountId);
        }
        return null;
    }

    /** Merges the body's config keys (those the config already has) and bumps criteriaVersion. */
    private Reply updatePreferences(State state, JSONObject body) throws JSONException {
        for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (state.config.has(key) && !"criteriaVersion".equals(key)) state.config.put(key, body.get(key));
        }
        state.criteriaRevision++;
        state.config.put("criteriaVersion", "standin-" + state.criteriaRevision);
        return new Reply(200, new JSONObject().put("config", copy(state.config)));
    }

    private Reply evaluate(State state, JSONObject offer) throws JSONException {
        OverflyEvaluation result = StandInEvaluation.evaluate(offer, state.config);
        if (result == null) return new Reply(422, message("Oferta sem valor para avaliar."));
        JSONObject evaluation = new JSONObject()
                .put("valueCents", orNull(result.valueCents))
                .put("hourRateCents", orNull(result.hourRateCents))
                .put("kmRateCents", orNull(result.kmRateCents))
                .put("rating", orNull(result.rating))
                .put("statuses", new JSONObject()
                        .put("hour", result.hourStatus).put("km", result.kmStatus)
                        .put("rating", result.ratingStatus))
                .put("decisionStatus", result.decisionStatus)
                .put("decisionLabel", result.decisionLabel)
                .put("cardMode", result.cardMode)
                .put("superRace", result.superRace)
                .put("superStatus", result.superStatus)
                .put("distanceKm", orNull(result.distanceKm))
                .put("durationMinutes", orNull(result.durationMinutes))
                .put("platform", result.platform)
                .put("profitPercent", orNull(result.profitPercent))
                .put("profitCents", orNull(result.profitCents))
                .put("overflyProfitMode", result.overflyProfitMode);
        return new Reply(200, new JSONObject()
                .put("evaluation", evaluation)
                .put("voiceAlerts", result.voiceAlerts)
                .put("soundAlerts", result.soundAlerts)
                .put("vibrationAlerts", result.vibrationAlerts)
                .put("soundProfile", result.soundProfile)
                .put("overflyTheme", result.overflyTheme)
                .put("overflyLayout", result.overflyLayout)
                .put("criteriaVersion", result.criteriaVersion));
    }

    /** Starts an active journey; restartOpen first completes any journey still open. */
    private JSONObject createJourney(State state, JSONObject body) throws JSONException {
        String startedAt = body.optString("startedAt", "");
        if (body.optBoolean("restartOpen", false)) {
            for (JSONObject open = openJourney(state); open != null; open = openJourney(state)) {
                open.put("status", "completed").put("pausedAt", JSONObject.NULL).put("endedAt", startedAt);
            }
        }
        JSONObject journey = new JSONObject()
                .put("id", "journey-" + nextId++)
                .put("status", "active")
                .put("startedAt", startedAt)
                .put("pausedAt", JSONObject.NULL)
                .put("pausedSegments", new JSONArray())
                .put("totalPausedMs", 0);
        state.journeys.add(0, journey);
        return journey;
    }

    private static JSONObject openJourney(State state) {
        for (JSONObject journey : state.journeys) {
            if (!"completed".equals(journey.optString("status"))) return journey;
        }
        return null;
    }

    /** Today's totals ("Hoje" at anchor) from the entries, work sessions and rides of that day. */
    private static Reply metrics(State state, String period, String anchor) throws JSONException {
        if (!"Hoje".equals(period) || anchor == null || anchor.isEmpty()) {
            return new Reply(400, message("Período inválido."));
        }
        long income = 0, expenses = 0, trips = 0, distance = 0, minutes = 0, rides = 0;
        for (JSONObject entry : state.entries) {
            if (!anchor.equals(entry.optString("dateKey"))) continue;
            if ("income".equals(entry.optString("type"))) income += entry.optLong("valueCents");
            else expenses += entry.optLong("valueCents");
            trips += entry.optLong("tripCount");
            distance += entry.optLong("distanceMeters");
            minutes += entry.optLong("workedMinutes");
        }
        for (JSONObject session : state.workSessions) {
            if (!anchor.equals(session.optString("dateKey"))) continue;
            income += session.optLong("revenueCents");
            expenses += session.optLong("expensesCents");
            trips += session.optLong("completedRides");
            distance += session.optLong("distanceMeters");
            minutes += session.optLong("workedMinutes");
        }
        for (JSONObject ride : state.rides) {
            if (anchor.equals(ride.optString("dateKey"))) rides++;
        }
        return new Reply(200, new JSONObject()
                .put("period", period)
                .put("anchor", anchor)
                .put("incomeCents", income)
                .put("expensesCents", expenses)
                .put("netCents", income - expenses)
                .put("trips", trips)
                .put("distanceMeters", distance)
                .put("workedMinutes", minutes)
                .put("ridesSeen", rides));
    }

    private JSONObject store(List<JSONObject> list, JSONObject body) throws JSONException {
        JSONObject item = copy(body).put("id", String.valueOf(nextId++));
        list.add(item);
        return item;
    }

    private static JSONObject patch(List<JSONObject> list, String id, JSONObject body) throws JSONException {
        for (JSONObject item : list) {
            if (!id.equals(item.optString("id"))) continue;
            for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!"id".equals(key)) item.put(key, body.get(key));
            }
            return item;
        }
        return null;
    }

    /** Every key CopilotConfigStore.parseConfig reads, valued as the app's defaults. */
    private static JSONObject defaultConfig() {
        LocalOverflyConfig defaults = LocalOverflyConfig.defaults();
        try {
            return new JSONObject()
                    .put("criteriaMode", defaults.criteriaMode)
                    .put("targetHourCents", defaults.targetHourCents)
                    .put("attentionHourCents", defaults.attentionHourCents)
                    .put("targetKmCents", defaults.targetKmCents)
                    .put("attentionKmCents", defaults.attentionKmCents)
                    .put("minPassengerRating", defaults.minPassengerRating)
                    .put("attentionPassengerRating", defaults.attentionPassengerRating)
                    .put("voiceAlerts", defaults.voiceAlerts)
                    .put("soundAlerts", defaults.soundAlerts)
                    .put("vibrationAlerts", defaults.vibrationAlerts)
                    .put("soundProfile", defaults.soundProfile)
                    .put("superEnabled", defaults.superEnabled)
                    .put("superMultiplierPercent", defaults.superMultiplierPercent)
                    .put("superRatingMin", orNull(defaults.superRatingMin))
                    .put("fuelCostPerKmExactCents", orNull(defaults.fuelCostPerKmExactCents))
                    .put("fixedCostPerKmExactCents", orNull(defaults.fixedCostPerKmExactCents))
                    .put("overflyProfitMode", defaults.overflyProfitMode)
                    .put("overflyTheme", defaults.overflyTheme)
                    .put("overflyLayout", defaults.overflyLayout)
                    .put("criteriaVersion", "standin-1");
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    private static Map<String, String> cookies(HttpExchange exchange) {
        Map<String, String> cookies = new HashMap<>();
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", Collections.emptyList())) {
            for (String part : header.split(";")) {
                int equals = part.indexOf('=');
                if (equals > 0) cookies.putIfAbsent(part.substring(0, equals).trim(), part.substring(equals + 1).trim());
            }
        }
        return cookies;
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getQuery();
        if (query == null) return null;
        for (String part : query.split("&")) {
            if (part.startsWith(name + "=")) return part.substring(name.length() + 1);
        }
        return null;
    }

    private static int parseInt(String value, int fallback) {
        try {
            return value == null ? fallback : Integer.parseInt(value);
        } catch (NumberFormatException error) {
            return fallback;
        }
    }

    private State state(String accountId) {
        State state = accounts.get(accountId);
        if (state == null) throw new IllegalArgumentException("Unknown account: " + accountId);
        return state;
    }

    private String token(String prefix) {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder(prefix).append('_');
        for (byte value : bytes) token.append(String.format("%02x", value & 0xff));
        return token.toString();
    }

    private static Object orNull(Object value) {
        return value == null ? JSONObject.NULL : value;
    }

    private static JSONObject message(String text) {
        try {
            return new JSONObject().put("message", text);
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    private static JSONObject copy(JSONObject value) {
        try {
            return new JSONObject(value.toString());
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    private static JSONArray copy(List<JSONObject> values) {
        JSONArray array = new JSONArray();
        for (JSONObject value : values) array.put(copy(value));
        return array;
    }

    /** Args: [port, default 0] [account id, default "demo"]. Runs until the process is killed. */
    public static void main(String[] args) throws IOException {
        StandInApiServer standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        Account account = standIn.createAccount(args.length > 1 ? args[1] : "demo");
        System.out.println("Base URL: " + standIn.baseUrl());
        System.out.println("Account: " + account.accountId);
        System.out.println("Access token: " + account.accessToken);
        System.out.println("Refresh token: " + account.refreshToken);
    }
}
