package br.com.obrevex.copilot;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.File;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: loads the web app from the API base URL and answers the page's
 * {"type", "requestId", ...} messages with exactly one {"requestId", "ok", ...} reply each.
 */
public final class MainActivity extends Activity {
    private static final String BRIDGE_NAME = "ObreVexNative";
    private static final String FILE_AUTHORITY = BuildConfig.APPLICATION_ID + ".fileprovider";

    /** A field, so a run without a real WebView can play the page through it. */
    final WebViewCompat.WebMessageListener bridge = this::onMessage;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private WebView web;
    private String base;
    private PlayBillingCoordinator billing;
    private PlayInstallReferrerReader referrer;
    private CopilotSpeech speech;
    /** The proxy of the latest message, used to tell the page about events it did not ask for. */
    private JavaScriptReplyProxy page;

    private final BroadcastReceiver cameraResult = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            String error = intent.getStringExtra(CameraPermissionActivity.EXTRA_ERROR);
            if (page == null) return;
            try {
                JSONObject event = new JSONObject().put("type", "cameraResult");
                if (error == null || error.isEmpty()) event.put("ok", true);
                else event.put("ok", false).put("error", error);
                page.postMessage(event.toString());
            } catch (JSONException ignored) {
            }
        }
    };

    @Override
    protected void onCreate(Bundle state) {
        setTheme("dark".equals(AppAppearance.read(this))
                ? R.style.Theme_ObreVexCopilot_Dark : R.style.Theme_ObreVexCopilot);
        super.onCreate(state);
        billing = new PlayBillingCoordinator(this);
        referrer = new PlayInstallReferrerReader(this, io);
        speech = new CopilotSpeech(this);
        ContextCompat.registerReceiver(this, cameraResult,
                new IntentFilter(CameraPermissionActivity.ACTION_RESULT),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        base = new CopilotSessionStore(this).getApiBaseUrl();
        web = new WebView(this);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setSafeBrowsingEnabled(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view,
                    WebResourceRequest request) {
                return !sameOrigin(request.getUrl());
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return !sameOrigin(Uri.parse(url));
            }
        });
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(web, BRIDGE_NAME, Set.of(origin(Uri.parse(base))), bridge);
        }
        setContentView(web);
        web.loadUrl(base + "/");
    }

    @Override
    public void onBackPressed() {
        if (web != null && web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(cameraResult);
        billing.close();
        io.shutdown();
        speech.release();
        web.destroy();
        super.onDestroy();
    }

    /** Scheme, host and port must equal the base URL's, as in FloatingLaunchOverlay. */
    private boolean sameOrigin(Uri uri) {
        return uri != null && origin(Uri.parse(base)).equals(origin(uri));
    }

    private static String origin(Uri uri) {
        return uri.getScheme() + "://" + uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort());
    }

    private void onMessage(WebView view, WebMessageCompat message, Uri sourceOrigin,
            boolean mainFrame, JavaScriptReplyProxy proxy) {
        JavaScriptReplyProxy reply = onMainThread(proxy);
        page = reply;
        String requestId = "";
        String error;
        try {
            JSONObject m = new JSONObject(message.getData());
            requestId = m.optString("requestId", "");
            JSONObject out = new JSONObject().put("requestId", requestId).put("ok", true);
            if (handle(m.getString("type"), m, out, requestId, reply)) reply.postMessage(out.toString());
            return;
        } catch (JSONException e) {
            error = "Mensagem inválida ou incompleta.";
        } catch (RuntimeException e) {
            error = e.getMessage() == null ? "Não foi possível concluir a ação." : e.getMessage();
        }
        fail(reply, requestId, error);
    }

    /** Runs one message; returns false when the called code answers later by itself. */
    private boolean handle(String type, JSONObject m, JSONObject out, String requestId,
            JavaScriptReplyProxy reply) throws JSONException {
        CopilotSessionStore session = new CopilotSessionStore(this);
        RiskAddressStore risk = new RiskAddressStore(this);
        switch (type) {
            case "setAccount":
                require(AccountContextStore.setActiveAccountId(this, m.getString("accountId")),
                        "Conta inválida.");
                return true;
            case "saveToken": session.saveAccessToken(m.getString("token")); return true;
            case "logout":
                session.clearAccessToken();
                TripRecordingService.stop(this);
                AccountContextStore.clear(this);
                return true;
            case "setPremium":
                PremiumAccessStore.update(this, m.getBoolean("active"), m.getLong("validUntilMs"),
                        m.optString("plan", ""));
                out.put("premium", PremiumAccessStore.hasAccess(this));
                return true;
            case "billingPlans": billing.queryPlans(requestId, reply); return false;
            case "billingPurchase":
                billing.beginPurchase(requestId, m.getString("planCode"),
                        AccountContextStore.activeScope(this), reply);
                return false;
            case "billingRestore": billing.restorePurchases(requestId, reply); return false;
            case "installReferrer": referrer.read(reply, requestId); return false;
            case "setAppearance":
                AppAppearance.save(this, m.getString("theme"));
                out.put("theme", AppAppearance.read(this));
                mainHandler.post(this::recreate); // after the reply below
                return true;
            case "copilotStatus": copilotStatus(out); return true;
            case "setCopilotEnabled":
                CopilotRuntimeStore.setEnabled(this, m.getBoolean("enabled"));
                OfferNotificationService.armForCopilot(this);
                out.put("enabled", CopilotRuntimeStore.isEnabled(this));
                return true;
            case "saveConsent":
                require(CopilotAccessibilityConsentStore.save(this, m.getString("version"),
                        m.getString("acceptedAt")), "Não foi possível registrar o consentimento.");
                return true;
            case "openSettings": openSettings(m.getString("screen")); return true;
            case "shortcut":
                Intent bubble = new Intent(this, JourneyBubbleService.class);
                if (m.getBoolean("on")) ContextCompat.startForegroundService(this, bubble);
                else stopService(bubble);
                return true;
            case "saveCriteria":
                require(new CopilotConfigStore(this).save(m.getJSONObject("config")),
                        "Entre na sua conta para salvar os critérios.");
                return true;
            case "applyPresentation":
                require(new CopilotConfigStore(this).applyPresentationPreferences(
                        m.getString("layout"), m.getString("profitMode"),
                        AccountContextStore.activeScope(this)), "Formato do card inválido.");
                return true;
            case "cardPreview":
                copy(CopilotCardPreviewRenderer.render(this, m.getJSONObject("draft")), out);
                return true;
            case "voicePreview": speech.speakPreview(); return true;
            case "riskSettings": out.put("settings", risk.snapshot()); return true;
            case "riskFlags":
                return riskChanged(out, risk.setAlertFlags(m.getBoolean("address"), m.getBoolean("market")));
            case "riskUpsert":
                return riskChanged(out, risk.upsertRule(m.optString("id", ""),
                        m.getString("category"), m.getString("text")));
            case "riskDelete":
                require(risk.deleteRule(m.getString("id")), "Regra não encontrada.");
                return riskChanged(out, risk.snapshot());
            case "riskClear": return riskChanged(out, risk.clearRules());
            case "riskRestoreDefaults": return riskChanged(out, risk.restoreMarketDefaults());
            case "alerts": out.put("alerts", new CopilotAlertStore(this).snapshot()); return true;
            case "alertsClear": new CopilotAlertStore(this).clear(); return true;
            case "offerHistory":
                io.execute(() -> {
                    try {
                        reply.postMessage(out.put("offers", new OfferEvidenceStore(this).listAsJson()).toString());
                    } catch (JSONException | RuntimeException e) {
                        fail(reply, requestId, "Não foi possível ler o histórico de ofertas.");
                    }
                });
                return false;
            case "diagnostics": break;
            case "diagnosticsEnabled":
                OverflyDiagnosticStore.setEnabled(this, m.getBoolean("enabled"));
                break;
            case "diagnosticsShare":
                share(OverflyDiagnosticStore.latestArchive(this), "application/zip",
                        "Nenhum diagnóstico salvo para compartilhar.");
                break;
            case "diagnosticsClear":
                out.put("deleted", OverflyDiagnosticStore.clearArchives(this));
                break;
            default:
                return camera(type, m, out);
        }
        out.put("diagnostics", OverflyDiagnosticStore.snapshot(this));
        return true;
    }

    /** Dashcam messages; the store refuses (in Portuguese) when no account is active. */
    private boolean camera(String type, JSONObject m, JSONObject out) throws JSONException {
        if (!type.startsWith("camera")) throw new IllegalArgumentException("Mensagem desconhecida: " + type);
        CameraRecordingStore store = new CameraRecordingStore(this);
        switch (type) {
            case "cameraState": break;
            case "cameraList": out.put("recordings", store.listAsJson()); return true;
            case "cameraSettings":
                if (m.has("qualityProfile")) require(store.setQualityProfile(m.getString("qualityProfile")),
                        "Qualidade de vídeo inválida.");
                if (m.has("storageLimitBytes")) require(store.setStorageLimitBytes(m.getLong("storageLimitBytes")),
                        "Limite de armazenamento inválido.");
                if (m.has("segmentDurationMinutes")) require(store.setSegmentDurationMinutes(
                        m.getInt("segmentDurationMinutes")), "Duração do segmento inválida.");
                if (m.has("preferredCamera")) require(store.setPreferredCamera(m.getString("preferredCamera")),
                        "Não foi possível trocar a câmera agora.");
                break;
            case "cameraDelete":
                require(store.deleteRecording(m.getString("filename")), "Gravação não encontrada.");
                out.put("recordings", store.listAsJson());
                return true;
            case "cameraShare":
                share(store.resolveRecordingFile(m.getString("filename")), "video/mp4",
                        "Gravação não encontrada.");
                return true;
            case "cameraClearError": store.clearError(); break;
            default: throw new IllegalArgumentException("Mensagem desconhecida: " + type);
        }
        out.put("camera", store.snapshot());
        return true;
    }

    private void copilotStatus(JSONObject out) throws JSONException {
        boolean notifications = CopilotRuntimeStore.hasNotificationAccess(this);
        boolean accessibility = CopilotRuntimeStore.hasAccessibilityAccess(this);
        String installer = null;
        boolean sideloaded = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                InstallSourceInfo source = getPackageManager().getInstallSourceInfo(getPackageName());
                installer = source.getInstallingPackageName();
                sideloaded = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        && (source.getPackageSource() == PackageInstaller.PACKAGE_SOURCE_LOCAL_FILE
                        || source.getPackageSource() == PackageInstaller.PACKAGE_SOURCE_DOWNLOADED_FILE);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        out.put("enabled", CopilotRuntimeStore.isEnabled(this))
                .put("configured", CopilotRuntimeStore.isConfigured(this))
                .put("operational", CopilotRuntimeStore.isOperational(this))
                .put("overlay", CopilotRuntimeStore.hasOverlayPermission(this))
                .put("notificationAccess", notifications)
                .put("accessibilityAccess", accessibility)
                .put("consent", CopilotAccessibilityConsentStore.hasCurrentConsent(this))
                .put("consentVersion", CopilotAccessibilityConsentStore.CURRENT_VERSION)
                .put("explainRestrictedSettings", CopilotPermissionSetupPolicy.shouldExplainRestrictedSettings(
                        Build.VERSION.SDK_INT, installer, sideloaded, notifications && accessibility))
                .put("platforms", PlatformPresenceStore.snapshot(this));
    }

    private void openSettings(String screen) {
        Uri app = Uri.parse("package:" + getPackageName());
        Intent intent;
        switch (screen) {
            case "overlay": intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, app); break;
            case "notifications": intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS); break;
            case "accessibility": intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS); break;
            case "app": intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, app); break;
            default: throw new IllegalArgumentException("Tela de configurações desconhecida.");
        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            throw new IllegalStateException("Não foi possível abrir as configurações do Android.");
        }
    }

    private void share(File file, String mimeType, String missing) {
        require(file != null && file.isFile(), missing);
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType(mimeType)
                .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, FILE_AUTHORITY, file))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(send, "Compartilhar"));
    }

    /** After a risk rule write: tells OfferNotificationService to reload its cached rules. */
    private boolean riskChanged(JSONObject out, JSONObject settings) throws JSONException {
        sendBroadcast(new Intent(OfferNotificationService.ACTION_RISK_SETTINGS_CHANGED).setPackage(getPackageName()));
        out.put("settings", settings);
        return true;
    }

    private static void require(boolean condition, String error) {
        if (!condition) throw new IllegalArgumentException(error);
    }

    private static void copy(JSONObject from, JSONObject to) throws JSONException {
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            to.put(key, from.get(key));
        }
    }

    private static void fail(JavaScriptReplyProxy reply, String requestId, String error) {
        try {
            reply.postMessage(new JSONObject().put("requestId", requestId).put("ok", false)
                    .put("error", error).toString());
        } catch (JSONException ignored) {
        }
    }

    /** Wraps the page's proxy so every reply, whichever thread the called code uses, posts on main. */
    private JavaScriptReplyProxy onMainThread(JavaScriptReplyProxy proxy) {
        return new JavaScriptReplyProxy() {
            @Override public void postMessage(String message) { run(() -> proxy.postMessage(message)); }
            @Override public void postMessage(byte[] message) { run(() -> proxy.postMessage(message)); }
            private void run(Runnable post) {
                if (Looper.myLooper() == Looper.getMainLooper()) post.run();
                else mainHandler.post(post);
            }
        };
    }
}
