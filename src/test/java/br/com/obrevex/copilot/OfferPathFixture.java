/*
 * Base of the offer-path tests. Before each test it resets runtime state, starts a local API
 * server and points the app at it. It then grants account, premium, copilot, consent, overlay,
 * listener and accessibility settings, and creates and connects the notification listener and the
 * accessibility reader. Helpers show a window to the reader, find the overlay card among the
 * window manager's views, read its visible texts and pump loopers. tearDown destroys both services
 * before closing the server.
 */
package br.com.obrevex.copilot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import br.com.obrevex.copilot.standin.StandInApiServer;

import java.io.IOException;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Shared setup of the offer-path tests: a copilot ready to show offers with both services
 * connected, and the card's text.
 */
abstract class OfferPathFixture {
  static final String UBER = "com.ubercab.driver";
  Application app;
  StandInApiServer server;
  ServiceController<OfferNotificationService> listener;
  ServiceController<OfferAccessibilityService> reader;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // The settings are written before the services are created, so both see a ready copilot when
    // they connect.
    server = readyCopilot(app);
    listener = connectListener();
    reader = connectReader();
    // Lets the work that connecting posted run before the test begins.
    settle();
  }

  @After
  public void tearDown() {
    reader.destroy();
    // Services go down before the server, so nothing they do on shutdown finds the server closed.
    listener.destroy();
    server.close();
  }

  /**
   * Account, premium, copilot on, consent and the overlay and listener permissions; returns the
   * stand-in server the app now points at.
   */
  static StandInApiServer readyCopilot(Application app) throws IOException {
    // Clears OverflyRuntimeState so nothing an earlier test left carries over.
    OverflyRuntimeState.resetForTests();
    StandInApiServer server = StandInApiServer.start(0);
    new CopilotSessionStore(app).saveApiBaseUrl(server.baseUrl());
    AccountContextStore.setActiveAccountId(app, "driver-1");
    // Premium expires one day after now, 86,400,000 ms.
    PremiumAccessStore.update(app, true, System.currentTimeMillis() + 86_400_000L, "pro");
    CopilotRuntimeStore.setEnabled(app, true);
    CopilotAccessibilityConsentStore.save(app, CopilotAccessibilityConsentStore.CURRENT_VERSION,
        "2026-09-01T10:00:00Z");
    ShadowSettings.setCanDrawOverlays(true);
    shadowOf(app.getSystemService(NotificationManager.class)).setNotificationListenerAccessGranted(
        new ComponentName(app, OfferNotificationService.class), true);
    // The reader counts as enabled through secure settings: the global switch plus the
    // package/class entry in the enabled list.
    Settings.Secure.putInt(app.getContentResolver(), "accessibility_enabled", 1);
    Settings.Secure.putString(app.getContentResolver(), "enabled_accessibility_services",
        app.getPackageName() + "/" + OfferAccessibilityService.class.getName());
    return server;
  }

  static ServiceController<OfferNotificationService> connectListener() {
    ServiceController<OfferNotificationService> listener =
        Robolectric.buildService(OfferNotificationService.class).create();
    // Calling the connect callback by hand runs the setup the system would run after binding.
    listener.get().onListenerConnected();
    return listener;
  }

  static ServiceController<OfferAccessibilityService> connectReader() {
    ServiceController<OfferAccessibilityService> reader =
        Robolectric.buildService(OfferAccessibilityService.class).create();
    reader.get().onServiceConnected();
    return reader;
  }

  /** Puts a window of packageName holding the texts in front and tells the reader. */
  static void showScreen(OfferAccessibilityService reader, String packageName, String... texts) {
    // Root and children carry the package; children get text only, with no bounds or class.
    AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
    root.setPackageName(packageName);
    root.setClassName("android.widget.FrameLayout");
    for (String text : texts) {
      AccessibilityNodeInfo child = AccessibilityNodeInfo.obtain();
      child.setPackageName(packageName);
      child.setText(text);
      shadowOf(root).addChild(child);
    }
    // The tree becomes the reader's active window, and the window-state event prompts the reader
    // to read it.
    shadowOf(reader).setRootInActiveWindow(root);
    AccessibilityEvent event =
        AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
    event.setPackageName(packageName);
    reader.onAccessibilityEvent(event);
    settle();
  }

  static View card() {
    ShadowWindowManagerImpl windowManager = Shadow.extract(
        RuntimeEnvironment.getApplication().getSystemService(WindowManager.class));
    // Returns the first CopilotOverlayView attached, or null when none is; tests treat null as the
    // card being hidden.
    for (View view : windowManager.getViews()) {
      if (view instanceof CopilotOverlayView) {
        return view;
      }
    }
    return null;
  }

  /** The texts the card shows, one per line. */
  static String cardText() {
    StringBuilder text = new StringBuilder();
    collectText(card(), text);
    return text.toString();
  }

  private static void collectText(View view, StringBuilder text) {
    // Views that are not VISIBLE are skipped with their subtrees, so hidden rows add no text; a
    // null card gives empty text.
    if (view == null || view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView) {
      text.append(((TextView) view).getText()).append('\n');
    }
    if (view instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
        collectText(((ViewGroup) view).getChildAt(index), text);
      }
    }
  }

  static void advance(long millis) {
    // Moves the main looper's clock forward, running tasks due within millis, then settles the
    // other loopers.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    settle();
  }

  /** Runs the main and the services' own loopers until all are idle. */
  static void settle() {
    // Six rounds let work one looper posts to another run; a longer chain of hand-offs would be
    // left pending.
    for (int round = 0; round < 6; round++) {
      for (Looper looper : ShadowLooper.getAllLoopers()) {
        shadowOf(looper).idle();
      }
    }
  }
}
