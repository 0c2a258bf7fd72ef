/*
 * Holds the API base address in unscoped preferences and the access token in SecureTokenStore, and
 * from them builds the Cookie header for API calls. The base address has its trailing slashes
 * stripped on both write and read. That address selects which WebView cookies getSessionCookie
 * collects, and the stored token then overrides any cookie token.
 */
package br.com.obrevex.copilot;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CopilotSessionStore {
    private static final String PREFS = "obrevex_copilot_session";
    private static final String API_BASE_URL = "api_base_url";

    private final SharedPreferences preferences;
    private final SecureTokenStore secureTokenStore;

    public CopilotSessionStore(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        secureTokenStore = new SecureTokenStore(context.getApplicationContext());
    }

    public String getApiBaseUrl() {
        // When nothing is stored, the built-in default address is used, so the result is empty
        // only if a blank or slash-only value was saved.
        return trimTrailingSlash(preferences.getString(API_BASE_URL, "https://app.service.example"));
    }

    public void saveApiBaseUrl(String value) {
        preferences.edit().putString(API_BASE_URL, trimTrailingSlash(value)).apply();
    }

    public void clearApiBaseUrl() {
        // Removing the key makes getApiBaseUrl return the default address again.
        preferences.edit().remove(API_BASE_URL).apply();
    }

    /**
     * Returns empty when there is no base URL. Cookies from the base and refresh paths merge in
     * first-seen name order, later values replacing earlier ones. The stored access token
     * overrides any cookie value, giving for example "session=a; obrevex_access_token=b".
     */
    public String getSessionCookie() {
        String apiBaseUrl = getApiBaseUrl();
        if (apiBaseUrl.isEmpty()) return "";
        Map<String, String> cookieValues = new LinkedHashMap<>();
        CookieManager cookies = CookieManager.getInstance();
        addSessionCookies(cookieValues, cookies.getCookie(apiBaseUrl));
        addSessionCookies(
                cookieValues,
                cookies.getCookie(apiBaseUrl + "/api/auth/refresh"));
        String accessToken = getAccessToken();
        if (!accessToken.isEmpty()) {
            cookieValues.put("obrevex_access_token", accessToken);
        }
        StringBuilder session = new StringBuilder();
        for (Map.Entry<String, String> cookie : cookieValues.entrySet()) {
            if (session.length() > 0) session.append("; ");
            session.append(cookie.getKey())
                    .append('=')
                    .append(cookie.getValue());
        }
        return session.toString();
    }

    private static void addSessionCookies(
            Map<String, String> cookieValues,
            String cookie) {
        // Keeps only the session cookie and the two token cookies, and skips parts with no name
        // before '=' or with an empty value. So "session=a; theme=x; obrevex_refresh_token=" adds
        // only session=a, and an empty value never replaces an earlier one.
        if (cookie == null || cookie.trim().isEmpty()) return;
        for (var part : cookie.split(";")) {
            var separator = part.indexOf('=');
            if (separator <= 0) continue;
            String name = part.substring(0, separator).trim();
            if (!"obrevex_access_token".equals(name)
                    && !"obrevex_refresh_token".equals(name)
                    && !"session".equals(name)) continue;
            String value = part.substring(separator + 1).trim();
            if (!value.isEmpty()) cookieValues.put(name, value);
        }
    }

    public String getAccessToken() {
        return secureTokenStore.read();
    }

    public void saveAccessToken(String value) {
        // Null becomes empty and surrounding whitespace is trimmed; the write is skipped when the
        // result equals the stored token.
        String normalized = value == null ? "" : value.trim();
        if (normalized.equals(getAccessToken())) return;
        secureTokenStore.save(normalized);
    }

    public void clearAccessToken() {
        secureTokenStore.clear();
    }

    private static String trimTrailingSlash(String value) {
        // Trims whitespace, then strips every trailing slash, so " a/b// " becomes "a/b"; null
        // gives empty.
        String result = value == null ? "" : value.trim();
        while (result.endsWith("/") && result.length() > 0) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }
}
