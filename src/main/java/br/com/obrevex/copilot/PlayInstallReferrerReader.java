/*
 * Reads Play install referrer data for a web page and answers through a JavaScriptReplyProxy with
 * JSON holding a referral code, install start time, nonce, signature and issue time. A valid
 * result is cached in private preferences, so later reads answer from the cache without contacting
 * Play, while an invalid cache is cleared and read again. The referrer is fetched on ioExecutor
 * after the InstallReferrerClient connects, parsed as URL query parameters and kept only when all
 * four referral values pass validation. Every reply carries ok true; when nothing usable is found
 * the fields are empty strings and nulls.
 */
package br.com.obrevex.copilot;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.webkit.JavaScriptReplyProxy;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.util.Locale;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

final class PlayInstallReferrerReader {
  private static final String PREFS = "obrevex_install_referrer";
  private static final String REFERRAL_CODE = "referral_code";
  private static final String INSTALL_STARTED_AT = "install_started_at";
  private static final String REFERRAL_NONCE = "referral_nonce";
  private static final String REFERRAL_SIGNATURE = "referral_signature";
  private static final String REFERRAL_ISSUED_AT = "referral_issued_at";

  private final Context appContext;
  private final SharedPreferences preferences;
  /**
   * Runs the blocking getInstallReferrer call off the listener callback.
   */
  private final Executor ioExecutor;

  PlayInstallReferrerReader(Context context, Executor ioExecutor) {
    // The application context is kept so the reader does not hold a shorter-lived context.
    appContext = context.getApplicationContext();
    preferences = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    this.ioExecutor = ioExecutor;
  }

  void read(JavaScriptReplyProxy replyProxy, String requestId) {
    String storedCode = preferences.getString(REFERRAL_CODE, "");
    long storedStartedAt = preferences.getLong(INSTALL_STARTED_AT, 0L);
    // The cache counts only when a code is stored; then the nonce must be 32 and the signature 64
    // lowercase hex characters and both timestamps positive, otherwise all five keys are removed
    // and Play is queried again.
    if (!storedCode.isEmpty()) {
      String storedNonce = preferences.getString(REFERRAL_NONCE, "");
      String storedSignature = preferences.getString(REFERRAL_SIGNATURE, "");
      long storedIssuedAt = preferences.getLong(REFERRAL_ISSUED_AT, 0L);
      if (storedNonce.matches("[a-f0-9]{32}")
          && storedSignature.matches("[a-f0-9]{64}")
          && storedStartedAt > 0L
          && storedIssuedAt > 0L) {
        respond(
            replyProxy,
            requestId,
            true,
            storedCode,
            storedStartedAt,
            storedNonce,
            storedSignature,
            storedIssuedAt);
        return;
      }
      clear();
    }
    InstallReferrerClient client = InstallReferrerClient.newBuilder(appContext).build();
    client.startConnection(
        new InstallReferrerStateListener() {
          @Override
          public void onInstallReferrerSetupFinished(int responseCode) {
            // If the service cannot be reached, the client is closed and an empty answer is sent,
            // with both timestamps as JSON null.
            if (responseCode != InstallReferrerClient.InstallReferrerResponse.OK) {
              close(client);
              respond(replyProxy, requestId, true, "", 0L, "", "", 0L);
              return;
            }
            try {
              ioExecutor.execute(
                  () -> {
                    String code = "";
                    long startedAt = 0L;
                    String nonce = "";
                      String signature = "";
                      long issuedAt = 0L;
                    try {
                      ReferrerDetails details = client.getInstallReferrer();
                      String value = details == null ? "" : details.getInstallReferrer();
                      // The raw referrer is a query string such as "utm_source=x&utm_medium=y", so
                      // it is appended after "?" to a URL and read with getQueryParameter; a blank
                      // referrer gives a null Uri and empty values.
                      Uri referrer =
                          value == null || value.trim().isEmpty()
                              ? null
                              : Uri.parse("https://obrevex.invalid/?" + value.trim());
                      code = referralCode(referrer);
                        // Nonce, signature and issue time come from utm_term, sig and utm_content.
                        nonce = queryValue(referrer, "utm_term");
                        signature = queryValue(referrer, "sig");
                        issuedAt = parsePositiveLong(queryValue(referrer, "utm_content"));
                      // Play reports the install start in seconds, turned here into milliseconds,
                      // e.g. 12 s becomes 12000; it is reported even when the referral is
                      // rejected.
                      startedAt = details != null ? details.getInstallBeginTimestampSeconds() * 1000L : 0L;
                      // The four referral values are stored together or not at all; a rejected
                      // referral is blanked so this check passes no partial set to the page.
                      if (!code.isEmpty() && nonce.matches("[a-f0-9]{32}")
                          && signature.matches("[a-f0-9]{64}") && issuedAt > 0L) {
                        preferences
                            .edit()
                            .putString(REFERRAL_CODE, code)
                            .putLong(INSTALL_STARTED_AT, startedAt)
                            .putString(REFERRAL_NONCE, nonce)
                            .putString(REFERRAL_SIGNATURE, signature)
                            .putLong(REFERRAL_ISSUED_AT, issuedAt)
                            .apply();
                      } else {
                        code = "";
                        nonce = "";
                        signature = "";
                        issuedAt = 0L;
                      }
                    } catch (Exception ignored) {
                      // A falha de referência não deve impedir o uso normal do app.
                    } finally {
                      // The connection is ended on every outcome of the read, before replying.
                      close(client);
                    }
                    respond(replyProxy, requestId, true, code, startedAt, nonce, signature, issuedAt);
                  });
            } catch (RuntimeException ignored) {
              close(client);
              respond(replyProxy, requestId, true, "", 0L, "", "", 0L);
            }
          }

          @Override
          public void onInstallReferrerServiceDisconnected() {
            // A conexão será estabelecida novamente em uma nova leitura.
          }
        });
  }

  /**
   * Removes the cached referral so the next read goes back to Play; apply writes asynchronously.
   */
  void clear() {
    preferences.edit().remove(REFERRAL_CODE)
        .remove(INSTALL_STARTED_AT)
        .remove(REFERRAL_NONCE)
        .remove(REFERRAL_SIGNATURE)
        .remove(REFERRAL_ISSUED_AT)
        .apply();
  }

  /**
   * utm_source must be "obrevex" and utm_medium "affiliate", ignoring case. The campaign is
   * lowercased and trimmed, then must be 3 to 32 letters, digits or hyphens, starting with a
   * letter or digit. E.g. " Ab-12 " becomes "ab-12".
   */
  private static String referralCode(Uri referrer) {
    if (referrer == null) {
      return "";
    }
    // String.valueOf turns a missing parameter into the text "null", so an absent source or medium
    // fails the checks below.
    String source = String.valueOf(referrer.getQueryParameter("utm_source"));
    String medium = String.valueOf(referrer.getQueryParameter("utm_medium"));
    String campaign = String.valueOf(referrer.getQueryParameter("utm_campaign"));
    if (!"obrevex".equalsIgnoreCase(source) || !"affiliate".equalsIgnoreCase(medium)) {
      return "";
    }
    String normalized =
        campaign.toLowerCase(Locale.ROOT).trim();
    if (!normalized.matches("[a-z0-9][a-z0-9-]{2,31}")) {
      return "";
    }
    return normalized;
  }

  private static String queryValue(Uri referrer, String name) {
    // A missing parameter yields the text "null", which fails the hex patterns and, for the issue
    // time, the number parse.
    return referrer == null ? "" : String.valueOf(referrer.getQueryParameter(name));
  }

  /**
   * Non-numbers and values of zero or less become 0, e.g. "42" gives 42 while "-5" and "null" give
   * 0; callers read 0 as absent.
   */
  private static long parsePositiveLong(String value) {
    try {
      long parsed = Long.parseLong(value);
      return parsed > 0 ? parsed : 0L;
    } catch (NumberFormatException ignored) {
      return 0L;
    }
  }

  private static void close(InstallReferrerClient client) {
    try {
      client.endConnection();
    } catch (RuntimeException ignored) {
      // O cliente já pode estar encerrado.
    }
  }

  private static void respond(
      JavaScriptReplyProxy replyProxy,
      String requestId,
      boolean ok,
      String referralCode,
      long installStartedAt,
      String referralNonce,
      String referralSignature,
      long referralIssuedAt) {
    if (replyProxy == null) {
      return;
    }
    JSONObject response = new JSONObject();
    try {
      // Timestamps of zero or less are sent as JSON null rather than 0.
      response.put("requestId", requestId)
          .put("ok", ok)
          .put("referralCode", referralCode)
          .put("installStartedAt", installStartedAt > 0L ? installStartedAt : JSONObject.NULL)
          .put("referralNonce", referralNonce)
          .put("referralSignature", referralSignature)
          .put("referralIssuedAt", referralIssuedAt > 0L ? referralIssuedAt : JSONObject.NULL);
    } catch (JSONException ignored) {
      // Os campos preenchidos aqui são primitivos e não devem causar falha em JSONObject.
    }
    replyProxy.postMessage(response.toString());
  }
}
