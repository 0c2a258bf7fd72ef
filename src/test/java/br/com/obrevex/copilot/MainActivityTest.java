/*
 * Robolectric tests that post JSON messages, each with a type and a requestId, to MainActivity's
 * web message bridge and check the single reply plus the store, broadcast or started component the
 * message changed. setUp points the session at a fixed loopback base URL and sets up the activity.
 * Most tests first send setAccount through signIn, because the stores they check depend on an
 * active account. The static send polls the main looper until a reply arrives, since some replies
 * come from background work, and other tests can reuse it with their own activity and Replies.
 */
package br.com.obrevex.copilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;

import br.com.obrevex.copilot.standin.AndroidKeyStoreStandIn;
import br.com.obrevex.copilot.standin.StandInApiServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** Plays the page against MainActivity's bridge: one reply per message and the store it changed. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The origin that messages claim to come from and that the activity loads. Only the session
     * test swaps in a live server URL.
     */
    private static final String BASE = "http://127.0.0.1:8089";
    private Application app;
    private ActivityController<MainActivity> controller;

    /** The page's side of the reply channel. */
    static final class Replies extends JavaScriptReplyProxy {
        /**
         * Each reply is parsed as JSON as it arrives. A non-JSON or binary reply fails the test at
         * once.
         */
        final List<JSONObject> got = new ArrayList<>();
        @Override public void postMessage(String message) {
            try { got.add(new JSONObject(message)); } catch (JSONException e) { throw new AssertionError(e); }
        }
        @Override public void postMessage(byte[] message) { throw new AssertionError("bytes"); }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        new CopilotSessionStore(app).saveApiBaseUrl(BASE);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    private JSONObject send(String json) throws Exception {
        return send(controller.get(), new Replies(), json);
    }

    static JSONObject send(MainActivity activity, Replies replies, String json) throws Exception {
        // The message is posted as coming from BASE in the main frame, with no WebView needed.
        activity.bridge.onPostMessage(null, new WebMessageCompat(json), Uri.parse(BASE), true, replies);
        // Up to 500 rounds of 10 ms, roughly 5 s, are allowed for the first reply to arrive.
        for (int wait = 0; wait < 500 && replies.got.isEmpty(); wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (replies.got.isEmpty()) Thread.sleep(10);
        }
        // A last idle flushes anything queued with the reply, so a second reply to the same
        // message would be caught by the size check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, replies.got.size());
        return replies.got.get(0);
    }

    private void signIn() throws Exception {
        // Selects the account "driver-1", which the later stores are scoped to.
        assertTrue(send("{\"type\":\"setAccount\",\"requestId\":\"a\",\"accountId\":\"driver-1\"}").getBoolean("ok"));
    }

    private boolean broadcastSent(String action) {
        // Scans every broadcast sent since the application started, not only those since the last
        // message.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) if (action.equals(intent.getAction())) return true;
        return false;
    }

    @Test
    public void loadsTheWebAppOnItsOriginAndRefusesBadMessages() throws Exception {
        // The WebView is expected to be the first child of the content view.
        WebView web = (WebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView shadow = Shadow.extract(web);
        assertEquals(BASE + "/", shadow.getLastLoadedUrl());
        // A URL on another port is a different origin, so it is kept out of the WebView, while a
        // path on BASE loads inside it.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:8090/"));
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(web, BASE + "/corridas"));
        // Even an unknown type gets a reply that echoes its requestId, with ok false.
        JSONObject unknown = send("{\"type\":\"nope\",\"requestId\":\"r1\"}");
        assertEquals("r1", unknown.getString("requestId"));
        assertFalse(unknown.getBoolean("ok"));
        // riskDelete without the rule it needs is rejected with a non-empty error message.
        assertFalse(send("{\"type\":\"riskDelete\",\"requestId\":\"r2\"}").getString("error").isEmpty());
    }

    @Test
    public void sessionKeepsTheTokenTheServerAcceptsAndLogoutClearsIt() throws Exception {
        // This test needs a server that actually checks tokens, so it starts one and re-points the
        // session at it.
        AndroidKeyStoreStandIn.install();
        StandInApiServer server = StandInApiServer.start(0);
        try {
            StandInApiServer.Account account = server.createAccount("driver-1");
            new CopilotSessionStore(app).saveApiBaseUrl(server.baseUrl());
            // An account id made of whitespace is refused.
            JSONObject empty = send("{\"type\":\"setAccount\",\"requestId\":\"e\",\"accountId\":\" \"}");
            assertEquals("Conta inválida.", empty.getString("error"));
            signIn();
            assertTrue(send("{\"type\":\"saveToken\",\"requestId\":\"t\",\"token\":\"" + account.accessToken + "\"}")
                    .getBoolean("ok"));
            // refresh succeeding shows that the saved token is accepted by the server.
            assertTrue(new CopilotConfigStore(app).refresh());
            // Logout empties the stored token and clears the active account.
            assertTrue(send("{\"type\":\"logout\",\"requestId\":\"l\"}").getBoolean("ok"));
            assertEquals("", new CopilotSessionStore(app).getAccessToken());
            assertFalse(AccountContextStore.hasActiveAccount(app));
        } finally {
            server.close();
        }
    }

    @Test
    public void premiumIsStoredAndPlayAnswersUnpaid() throws Exception {
        signIn();
        // The validity is set one day ahead so premium access is current.
        long future = System.currentTimeMillis() + 86_400_000L;
        assertTrue(send("{\"type\":\"setPremium\",\"requestId\":\"p\",\"active\":true,\"validUntilMs\":"
                + future + ",\"plan\":\"monthly\"}").getBoolean("premium"));
        assertTrue(PremiumAccessStore.hasAccess(app));
        // The billing plan list comes back empty and a purchase fails, though its reply still
        // echoes the requestId.
        assertEquals(0, send("{\"type\":\"billingPlans\",\"requestId\":\"q\"}").getJSONArray("plans").length());
        JSONObject purchase = send("{\"type\":\"billingPurchase\",\"requestId\":\"b\",\"planCode\":\"play-monthly\"}");
        assertEquals("b", purchase.getString("requestId"));
        assertFalse(purchase.getBoolean("ok"));
    }

    @Test
    public void installReferrerAnswersEmpty() throws Exception {
        JSONObject reply = send("{\"type\":\"installReferrer\",\"requestId\":\"i\"}");
        assertTrue(reply.getBoolean("ok"));
        assertEquals("", reply.getString("referralCode"));
    }

    @Test
    public void appearanceRecreatesWithTheDarkTheme() throws Exception {
        // The saved theme applies to activities created afterwards: a new activity resolves
        // isLightTheme as 0, meaning dark.
        assertEquals("dark", send("{\"type\":\"setAppearance\",\"requestId\":\"t\",\"theme\":\"dark\"}").getString("theme"));
        TypedValue light = new TypedValue();
        assertTrue(Robolectric.buildActivity(MainActivity.class).setup().get().getTheme()
                .resolveAttribute(android.R.attr.isLightTheme, light, true));
        assertEquals(0, light.data);
    }

    @Test
    public void copilotStatusConsentSwitchAndScreens() throws Exception {
        signIn();
        // Uber was last seen before a reboot: boot time then was later than now.
        app.getSharedPreferences("obrevex_platform_presence", 0).edit()
                .putLong("uber", SystemClock.elapsedRealtime() + 60_000L).commit();
        // The status lists three platforms, and the one seen before the reboot counts as not
        // connected.
        JSONObject status = send("{\"type\":\"copilotStatus\",\"requestId\":\"s\"}");
        assertEquals(CopilotAccessibilityConsentStore.CURRENT_VERSION, status.getString("consentVersion"));
        assertEquals(3, status.getJSONArray("platforms").length());
        assertFalse(status.getJSONArray("platforms").getJSONObject(0).getBoolean("connected"));
        assertFalse(status.getBoolean("consent"));
        // Consent is saved only for the current version, which hasCurrentConsent then confirms.
        send("{\"type\":\"saveConsent\",\"requestId\":\"c\",\"version\":\""
                + CopilotAccessibilityConsentStore.CURRENT_VERSION + "\",\"acceptedAt\":\"2026-09-01T10:00:00Z\"}");
        assertTrue(CopilotAccessibilityConsentStore.hasCurrentConsent(app));
        // Enabling the copilot also broadcasts the arm action to OfferNotificationService.
        assertTrue(send("{\"type\":\"setCopilotEnabled\",\"requestId\":\"e\",\"enabled\":true}").getBoolean("enabled"));
        assertTrue(CopilotRuntimeStore.isEnabled(app));
        assertTrue(broadcastSent(OfferNotificationService.ACTION_ARM_FOR_COPILOT));
        // The "accessibility" screen maps to the system accessibility settings activity.
        send("{\"type\":\"openSettings\",\"requestId\":\"o\",\"screen\":\"accessibility\"}");
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // Turning the shortcut on starts JourneyBubbleService.
        send("{\"type\":\"shortcut\",\"requestId\":\"b\",\"on\":true}");
        assertEquals(JourneyBubbleService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void criteriaAndPresentationAreSaved() throws Exception {
        signIn();
        // A config carrying only targetHourCents is enough for that value to be read back from
        // CopilotConfigStore.
        send("{\"type\":\"saveCriteria\",\"requestId\":\"c\",\"config\":{\"targetHourCents\":4500}}");
        assertEquals(4500, new CopilotConfigStore(app).read().targetHourCents);
        // An unknown layout is refused with ok false, while a valid layout and profit mode are
        // stored.
        assertFalse(send("{\"type\":\"applyPresentation\",\"requestId\":\"x\",\"layout\":\"diagonal\",\"profitMode\":\"none\"}")
                .getBoolean("ok"));
        send("{\"type\":\"applyPresentation\",\"requestId\":\"p\",\"layout\":\"vertical\",\"profitMode\":\"percent\"}");
        assertEquals("vertical", new CopilotConfigStore(app).read().overflyLayout);
        // The preview reply carries the same PNG data URL format as CopilotCardPreviewRenderer.
        assertTrue(send("{\"type\":\"cardPreview\",\"requestId\":\"d\",\"draft\":{\"valueCents\":1500}}")
                .getString("image").startsWith("data:image/png;base64,"));
        assertTrue(send("{\"type\":\"voicePreview\",\"requestId\":\"v\"}").getBoolean("ok"));
    }

    @Test
    public void riskRulesAreWrittenAndAnnounced() throws Exception {
        signIn();
        // A one-letter text is below the minimum of 3 useful characters and is refused with the
        // message asserted below.
        JSONObject refused = send("{\"type\":\"riskUpsert\",\"requestId\":\"r\",\"category\":\"pickup\",\"text\":\"a\"}");
        assertEquals("Informe uma palavra ou expressão com pelo menos 3 caracteres úteis.", refused.getString("error"));
        // An accepted rule announces the change to OfferNotificationService.
        send("{\"type\":\"riskUpsert\",\"requestId\":\"u\",\"category\":\"pickup\",\"text\":\"Rua das Flores\"}");
        assertTrue(broadcastSent(OfferNotificationService.ACTION_RISK_SETTINGS_CHANGED));
        String rules = send("{\"type\":\"riskSettings\",\"requestId\":\"s\"}").getJSONObject("settings")
                .getJSONArray("rules").toString();
        // The rules JSON is passed as the assertion message so a failure shows what was stored.
        assertTrue(rules, rules.contains("Rua das Flores"));
    }

    @Test
    public void historyListsAlertsAndOffers() throws Exception {
        signIn();
        // A freshly signed-in account has neither alerts nor offer history.
        assertEquals(0, send("{\"type\":\"alerts\",\"requestId\":\"a\"}").getJSONArray("alerts").length());
        assertEquals(0, send("{\"type\":\"offerHistory\",\"requestId\":\"h\"}").getJSONArray("offers").length());
    }

    @Test
    public void diagnosticsToggleAndShareTheLatestArchive() throws Exception {
        signIn();
        send("{\"type\":\"diagnosticsEnabled\",\"requestId\":\"d\",\"enabled\":true}");
        assertTrue(OverflyDiagnosticStore.isEnabled(app));
        // Sharing fails while the account has no diagnostic archive.
        assertFalse(send("{\"type\":\"diagnosticsShare\",\"requestId\":\"n\"}").getBoolean("ok"));
        // Archives are looked up in a per-account folder under files, so creating one empty zip
        // there makes sharing succeed.
        File dir = new File(app.getFilesDir(), "overfly-diagnostics/accounts/" + AccountContextStore.activeScope(app));
        assertTrue(dir.mkdirs() && new File(dir, "overfly-diagnostic-20260901-100000-000.zip").createNewFile());
        assertTrue(send("{\"type\":\"diagnosticsShare\",\"requestId\":\"s\"}").getBoolean("ok"));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser wraps a send intent whose stream is a content URI, not a file path.
        assertEquals("content", ((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
    }

    @Test
    public void dashcamSettingsAndPermissionResult() throws Exception {
        signIn();
        JSONObject reply = send("{\"type\":\"cameraSettings\",\"requestId\":\"c\",\"segmentDurationMinutes\":3}");
        assertEquals(3, reply.getJSONObject("camera").getInt("segmentDurationMinutes"));
        assertEquals(3, new CameraRecordingStore(app).snapshot().getInt("segmentDurationMinutes"));
        // A 1-byte storage limit is refused, which leaves the 3-minute segment setting in place.
        assertFalse(send("{\"type\":\"cameraSettings\",\"requestId\":\"x\",\"storageLimitBytes\":1}").getBoolean("ok"));
        // A separate Replies keeps the channel open, so a message pushed later lands at index 1
        // after the cameraList reply at index 0.
        Replies page = new Replies();
        send(controller.get(), page, "{\"type\":\"cameraList\",\"requestId\":\"l\"}");
        // A camera permission result broadcast is forwarded to the page as a cameraResult message
        // carrying the error text.
        app.sendBroadcast(new Intent(CameraPermissionActivity.ACTION_RESULT).setPackage(app.getPackageName())
                .putExtra(CameraPermissionActivity.EXTRA_ERROR, "Sem câmera."));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cameraResult", page.got.get(1).getString("type"));
        assertEquals("Sem câmera.", page.got.get(1).getString("error"));
    }
}
