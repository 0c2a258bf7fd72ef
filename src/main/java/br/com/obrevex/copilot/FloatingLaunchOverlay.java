/*
 * Loads the launch web page into a hidden WebView ahead of time. Once the driver asks and the page
 * has confirmed the session, it adds the page as a full-screen overlay window. Control flows from
 * prepare to preparePage (load the root URL, start an 18-second timeout), then Bridge.ready (the
 * page reports its account), attach (run openFloatingLaunchForm with the requested action) and
 * attachReadyView (add to WindowManager). show may arrive before or after ready, and whichever
 * comes second triggers attach. Every exit goes through finish, which runs once, tears the views
 * down and reports to the Listener.
 */
package br.com.obrevex.copilot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import org.json.JSONObject;

/** Shows the launch form page in an overlay window above the shortcut. */
final class FloatingLaunchOverlay {
    interface Listener {
        void onClosed(boolean createdRecord, String failureMessage);
    }

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final WindowManager windows;
    private final String scope;
    /**
     * Captured once at construction. currentAccount compares it with the live active account, so a
     * switch afterwards closes the overlay.
     */
    private final String accountId;
    private final String base;
    private final Listener listener;

    private WebView web;
    private FrameLayout root;
    /**
     * showRequested means the driver asked, attached means the view is in WindowManager, closed
     * means finish has run and is final, and sessionReady means the page called ready with a
     * matching account.
     */
    private boolean showRequested, attached, closed, sessionReady;
    private String requestedAction = "menu";
    private long preparationStarted;
    /**
     * Written on the main thread but read by Bridge methods, which WebView calls on its own
     * background thread, hence volatile.
     */
    private volatile boolean trusted;

    FloatingLaunchOverlay(Context context, WindowManager windows, String scope,
            Listener listener) {
        this.context = context;
        this.windows = windows;
        this.scope = scope;
        this.accountId = AccountContextStore.activeAccountId(context);
        this.base = new CopilotSessionStore(context).getApiBaseUrl();
        this.listener = listener;
    }

    /**
     * Does nothing once a page exists or after close. A runtime exception while building the
     * WebView closes the overlay with a failure.
     */
    void prepare() {
        if (root != null || closed) return;
        try {
            preparePage();
        } catch (RuntimeException ignored) {
            finish(false, "Não foi possível preparar o lançamento.");
        }
    }

    boolean isShowing() { return showRequested; }

    void show(String action) {
        // && binds tighter than ||, so an unknown action, a changed account or an empty base URL
        // each close the overlay; showing was asked for, so the driver is told why.
        if (!"menu".equals(action) && !"income".equals(action) &&
                !"expense".equals(action) && !"work".equals(action) ||
                !currentAccount() || base.isEmpty()) {
            showRequested = true;
            finish(false, "Abra o ObreVex e confirme sua sessão antes de lançar.");
            return;
        }
        // Repeated show calls and calls after close are ignored. Only the first valid call records
        // the action.
        if (showRequested || closed) return;
        showRequested = true;
        requestedAction = action;
        // Builds the page when prepare was not called earlier. prepare can itself close the
        // overlay, hence the check that follows.
        if (root == null) prepare();
        if (closed) return;
        // When the page has not confirmed yet, Bridge.ready calls attach later, because
        // showRequested is now set.
        if (sessionReady) attach();
        else Toast.makeText(context, "Preparando lançamento…", Toast.LENGTH_SHORT).show();
    }

    private void preparePage() {
        if (!currentAccount() || base.isEmpty()) {
            finish(false, "Abra o ObreVex e confirme sua sessão antes de lançar.");
            return;
        }
        preparationStarted = SystemClock.elapsedRealtime();
        root = new FrameLayout(context);
        root.setBackgroundColor(Color.TRANSPARENT);
        web = new WebView(context);
        web.setBackgroundColor(Color.TRANSPARENT);
        // Stays invisible until attachReadyView, so the page loads without being seen.
        web.setVisibility(View.INVISIBLE);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setSupportZoom(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSafeBrowsingEnabled(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        // The Back-key script below calls the bridge by this global name.
        web.addJavascriptInterface(new Bridge(), "ObreVexShortcut");
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view,
                    WebResourceRequest request) {
                // Returning true cancels the navigation, so the WebView only moves within the
                // origin's root path. The String overload covers the older callback form.
                return !sameOrigin(request.getUrl());
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return !sameOrigin(Uri.parse(url));
            }
            @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                // Each page start re-checks origin and account. trusted gates authorize and the
                // created flag in close.
                trusted = sameOrigin(Uri.parse(url)) && currentAccount();
                if (!trusted) finish(false, "A conta do atalho mudou. Abra o ObreVex novamente.");
            }
            @Override public void onPageFinished(WebView view, String url) {
                Log.d("ObreVex.Launch",
                        "Página de lançamento carregada; aguardando confirmação da sessão.");
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request,
                    WebResourceError error) {
                // Only main-frame failures close the overlay; failed subresources are tolerated.
                if (request.isForMainFrame()) finish(false, "Não foi possível abrir o lançamento. Confira sua conexão.");
            }
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request,
                    WebResourceResponse errorResponse) {
                if (request.isForMainFrame()) finish(false, "Não foi possível abrir o lançamento. Confira sua conexão.");
            }
            @Override public boolean onRenderProcessGone(WebView view,
                    RenderProcessGoneDetail detail) {
                finish(false, "O navegador do lançamento fechou. Tente novamente.");
                // Returning true tells WebView the loss was handled, so the app process is not
                // killed.
                return true;
            }
        });
        // Only the Back key release is consumed; every other key reaches the page.
        web.setOnKeyListener((view, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                // Before the session is ready, Back just closes. Afterwards the page may handle
                // it, otherwise it closes through the bridge without a record.
                if (!sessionReady) finish(false, "");
                else web.evaluateJavascript(
                        "if(typeof handleAppBack==='function')handleAppBack();" +
                                "else ObreVexShortcut.close(false);", null);
                return true;
            }
            return false;
        });
        root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // 18,000 ms is 18 seconds. Bridge.ready cancels this, otherwise timeout closes the
        // overlay.
        main.postDelayed(timeout, 18_000);
        // The requested action is passed later in attach. sameOrigin accepts this URL because it
        // checks the path "/" and ignores the query.
        web.loadUrl(base + "/?floating-launch=menu");
    }

    private final Runnable timeout = () -> finish(false,
            "O lançamento demorou para abrir. Tente novamente.");

    private void attach() {
        // Both show and Bridge.ready call this. The guards make the second caller do the work and
        // the first return.
        if (closed || attached || !showRequested || !sessionReady) return;
        if (!currentAccount()) {
            finish(false, "A conta do atalho mudou. Abra o ObreVex novamente.");
            return;
        }
        // JSONObject.quote turns the theme and the action into quoted JavaScript string literals.
        web.evaluateJavascript("document.documentElement.dataset.appTheme=" +
                JSONObject.quote(AppAppearance.read(context)) +
                ";openFloatingLaunchForm(" + JSONObject.quote(requestedAction) + ");",
                result -> {
                    // The callback is asynchronous, so a close or an account change in the
                    // meantime cancels attaching.
                    if (closed || attached || !currentAccount()) return;
                    // The result arrives as JSON text, so only a literal true from the script
                    // proceeds.
                    if (!"true".equals(result)) {
                        finish(false, "Não foi possível abrir o formulário. Tente novamente.");
                        return;
                    }
                    attachReadyView();
                });
    }

    private void attachReadyView() {
        // A full-screen application overlay, which needs the draw-over-apps permission. If adding
        // it throws, the catch below turns that into a failure.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        try {
            windows.addView(root, params);
            // Set only after addView succeeds, so finish removes the view only when it was really
            // added.
            attached = true;
            web.setVisibility(View.VISIBLE);
            web.requestFocus();
            Log.d("ObreVex.Launch", "Formulário preparado exibido sobre o atalho.");
        } catch (RuntimeException ignored) {
            finish(false, "Não foi possível abrir o lançamento sobre o atalho.");
        }
    }

    /**
     * Scheme, host and port must equal those of base, and the path must be exactly "/". With the
     * same scheme and host, a path of "/x" fails, as does a different scheme; a port of -1 on both
     * sides counts as equal.
     */
    private boolean sameOrigin(Uri uri) {
        Uri expected = Uri.parse(base);
        return uri != null && expected.getScheme() != null &&
                expected.getScheme().equals(uri.getScheme()) &&
                expected.getHost() != null &&
                expected.getHost().equals(uri.getHost()) &&
                expected.getPort() == uri.getPort() &&
                "/".equals(uri.getPath());
    }

    private boolean currentAccount() {
        // Re-read from AccountContextStore on every call, so scope or account changes made while
        // the overlay is open are noticed. An empty captured ID never matches.
        return AccountContextStore.isValidScope(scope) &&
                scope.equals(AccountContextStore.activeScope(context)) &&
                !accountId.isEmpty() &&
                accountId.equals(AccountContextStore.activeAccountId(context));
    }

    private final class Bridge {
        @JavascriptInterface public boolean authorize(String accountForPage) {
            // The page must name the same account this overlay was created for, and the current
            // page must still be trusted.
            return trusted && currentAccount() && accountId.equals(accountForPage);
        }
        @JavascriptInterface public void ready(String accountForPage) {
            // Posted so the state changes happen on the main thread, not the WebView thread.
            main.post(() -> {
                if (closed) return;
                if (!authorize(accountForPage)) {
                    finish(false, "A sessão do atalho não corresponde à conta atual.");
                    return;
                }
                sessionReady = true;
                main.removeCallbacks(timeout);
                Log.d("ObreVex.Launch",
                        "Formulário pronto em " +
                                (SystemClock.elapsedRealtime() -
                                        preparationStarted) + " ms.");
                if (showRequested) attach();
            });
        }
        @JavascriptInterface public void close(boolean created) {
            // A created record is reported only if the page is still trusted and the account is
            // unchanged; otherwise the close counts as without a record.
            main.post(() -> finish(created && trusted && currentAccount(), ""));
        }
        @JavascriptInterface public void fail(String reason) {
            // The page's reason is not shown; a fixed message is used instead.
            main.post(() -> finish(false,
                    "Não foi possível confirmar sua sessão. Abra o ObreVex e tente novamente."));
        }
    }

    void destroy() { finish(false, ""); }

    private void finish(boolean created, String failureMessage) {
        // closed makes finish run once, so later calls from the timeout, the bridge or destroy
        // return immediately.
        if (closed) return;
        closed = true;
        trusted = false;
        // Drops the pending timeout and any posted bridge or attach work.
        main.removeCallbacksAndMessages(null);
        if (web != null) {
            web.stopLoading();
            web.clearFocus();
            web.removeJavascriptInterface("ObreVexShortcut");
        }
        if (root != null) {
            if (attached) {
                // Removal errors are ignored so that teardown and the listener call still happen.
                try { windows.removeView(root); } catch (RuntimeException ignored) {}
            }
            root.removeAllViews();
        }
        if (web != null) web.destroy();
        root = null;
        web = null;
        // A failure message is passed on only when showing was requested, so failures during
        // silent preparation stay quiet.
        listener.onClosed(created, showRequested ? failureMessage : "");
    }
}
