/*
 * Listens to notifications posted, removed and still active for supported packages, and to in-app
 * broadcasts that carry offers read from the screen. It turns complete offers into a floating card
 * with optional sound, vibration and voice alerts. Parsed offers are queued to a dedicated
 * lifecycle thread, where an OfferPresenceCoordinator returns transitions that decide whether a
 * card is shown, updated or hidden; the card, alert playback and touch dragging run on the main
 * thread. Each complete offer is evaluated locally, then checked remotely on a small thread pool.
 * Stale work is dropped by comparing presentation tokens, capture sequences and alert tickets,
 * while absence deadlines and a periodic poll confirm when an offer has gone.
 */
package br.com.obrevex.copilot;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public final class OfferNotificationService extends NotificationListenerService {
    private static final String TAG = "ObreVex.Overfly";
    /**
     * Sent by armForCopilot to this app only; armReceiver then refreshes config and replays active
     * notifications, but only while the copilot is operational.
     */
    static final String ACTION_ARM_FOR_COPILOT = "br.com.obrevex.copilot.ARM_OVERFLY_FOR_COPILOT";
    /**
     * Action for an offer read outside notifications; accessibilityOfferReceiver rebuilds an
     * OfferNotification from the EXTRA_* keys declared below.
     */
    static final String ACTION_ACCESSIBILITY_OFFER = "br.com.obrevex.copilot.ACCESSIBILITY_OFFER";
    /**
     * Makes riskSettingsReceiver reload the cached risk settings and re-evaluate the banner of the
     * card currently on screen.
     */
    static final String ACTION_RISK_SETTINGS_CHANGED =
            "br.com.obrevex.copilot.RISK_SETTINGS_CHANGED";
    private static final boolean RISK_ADDRESSES_ENABLED = true;
    /**
     * Gap in dp kept between the card and the screen edges; preferredOverlayWidth doubles it
     * because the width must leave room on both sides.
     */
    private static final int OVERLAY_SCREEN_MARGIN_DP = 8;
    /**
     * Preferred card widths in dp for the horizontal and vertical layouts; preferredOverlayWidth
     * shrinks them on screens narrower than the width plus margins.
     */
    static final int OVERLAY_WIDTH_HORIZONTAL_DP = 320;
    static final int OVERLAY_WIDTH_VERTICAL_DP = 176;
    private static final int OVERLAY_TOP_MARGIN_DP = 12;
    /**
     * Travel in dp a finger must cover before a touch becomes a drag, so small jitters during a
     * tap do not move the card.
     */
    private static final int OVERLAY_DRAG_SLOP_DP = 6;
    /**
     * Passed in dp to OverlayPositioning.shouldTemporarilyHide when a drag ends, to decide whether
     * the released x position dismisses the card.
     */
    private static final int OVERLAY_HIDE_THRESHOLD_DP = 16;
    /**
     * Extra keys shared by the identity broadcasts this service sends and the offer broadcasts it
     * receives, so renaming one changes both directions.
     */
    static final String EXTRA_PICKUP_ADDRESS = "pickup_address";
    static final String EXTRA_DESTINATION_ADDRESS = "destination_address";
    static final String EXTRA_SOURCE_EVENT_AT = "source_event_at";
    static final String EXTRA_VALUE_CENTS = "value_cents";
    static final String EXTRA_DISTANCE_KM = "distance_km";
    static final String EXTRA_DURATION_MINUTES = "duration_minutes";
    static final String EXTRA_PICKUP_DISTANCE_KM = "pickup_distance_km";
    static final String EXTRA_TRIP_DISTANCE_KM = "trip_distance_km";
    static final String EXTRA_PICKUP_DURATION_MINUTES = "pickup_duration_minutes";
    static final String EXTRA_TRIP_DURATION_MINUTES = "trip_duration_minutes";
    static final String EXTRA_RATING = "rating";
    static final String EXTRA_SOURCE_PACKAGE = "source_package";
    static final String EXTRA_SOURCE_EVENT_ID = "source_event_id";
    /**
     * Timing extras of a screen capture; any that are missing are read as -1 and shown as -1 in
     * the render log.
     */
    static final String EXTRA_CAPTURE_STARTED_AT = "capture_started_at";
    static final String EXTRA_CAPTURE_QUEUE_MS = "capture_queue_ms";
    static final String EXTRA_FRAME_CAPTURE_MS = "frame_capture_ms";
    static final String EXTRA_ML_KIT_MS = "ml_kit_ms";
    static final String EXTRA_PARSER_TO_PIPELINE_MS = "parser_to_pipeline_ms";
    /**
     * Alternative key for the parser delay, read only when EXTRA_PARSER_TO_PIPELINE_MS is absent
     * from the intent.
     */
    static final String EXTRA_PARSER_TO_MAIN_MS = "parser_to_main_ms";

    /**
     * Main-thread handler: the card window, alert playback, drag state and the render step of
     * applyEvaluation all run through it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Three workers shared by remote evaluations and config refreshes, so a slow network call does
     * not block the lifecycle thread.
     */
    private final ExecutorService requests = Executors.newFixedThreadPool(3);
    /**
     * A single thread, so the offer, evaluation and outcome writes for one history id run in the
     * order they were queued.
     */
    private final ExecutorService offerHistoryWrites = Executors.newSingleThreadExecutor();
    /**
     * Together with configRefreshQueued keeps at most one config refresh running and folds
     * requests made meanwhile into a single follow-up run.
     */
    private final AtomicBoolean configRefreshInFlight = new AtomicBoolean(false);
    private final AtomicBoolean configRefreshQueued = new AtomicBoolean(false);
    /**
     * Holds the per-package offer state; the Transition values it returns drive every show, update
     * and hide decision in this service.
     */
    private final OfferPresenceCoordinator presenceCoordinator = new OfferPresenceCoordinator();
    /**
     * Compares the capture sequence of positive evidence against absences recorded with
     * markAbsence, so a capture older than a confirmed absence cannot revive the offer.
     */
    private final OfferDeliverySequenceGuard deliverySequenceGuard =
            new OfferDeliverySequenceGuard();
    /**
     * Issues tickets for alert playback; canDeliverAlert requires the guard to still accept the
     * ticket, so invalidate() is what silences delayed pulses and speech.
     */
    private final OfferAlertDeliveryGuard alertDeliveryGuard = new OfferAlertDeliveryGuard();
    /**
     * Time of the last logged positive-evidence event per package key, used by
     * recordPositiveEvidence to throttle logging; read and written from lifecycle work.
     */
    private final Map<String, Long> lastPositiveLogByPackage = new HashMap<>();
    /**
     * Running remote evaluation per raw source package name; a newer offer for the same package
     * cancels the earlier future. Touched from the lifecycle and main threads.
     */
    private final Map<String, Future<?>> remoteRequests =
            new ConcurrentHashMap<>();
    /**
     * Compact token last sent for ride recording per raw package name; markRemoteSync compares
     * against it so the same token is not recorded twice in a row.
     */
    private final Map<String, String> remotelySyncedRevisions = new ConcurrentHashMap<>();
    /**
     * Pipeline timestamps for the current token per package key, read only to build latency logs
     * when the card renders.
     */
    private final Map<String, OfferTiming> timingsByPackage = new ConcurrentHashMap<>();
    /**
     * Pending absence-deadline callback per package key, kept so a newer ticket can replace it and
     * so it can be removed from the handler.
     */
    private final Map<String, AbsenceTimerRegistration> absenceTimersByPackage =
            new HashMap<>();
    /**
     * Compact token of the newest offer presented or revised; empty means none. Written on the
     * lifecycle thread and read by main-thread render and alert checks, hence volatile.
     */
    private volatile String latestPresentationToken = "";
    /**
     * Looper thread that serialises coordinator transitions, absence timers and presence polling;
     * null before onCreate and after onDestroy.
     */
    private HandlerThread lifecycleThread;
    private Handler lifecycleHandler;
    /**
     * True while verifyOfferPresence is posted, so schedulePresenceCheck never queues a second
     * poll on top of the first.
     */
    private boolean presenceCheckScheduled;
    private CopilotOverlayView overlay;
    private CopilotSpeech speech;
    private CopilotConfigStore configStore;
    private OfferEvidenceStore offerEvidenceStore;
    private RiskAddressStore riskAddressStore;
    /**
     * Risk settings read from the store; null makes the next complete offer read them again before
     * matching.
     */
    private volatile RiskAddressSettings cachedRiskSettings;
    private WindowManager windowManager;
    private WindowManager.LayoutParams overlayParams;
    /**
     * The tone generator and its pending pulse and release callbacks for the alert now playing,
     * kept so stopAlertSound can cancel and release them together.
     */
    private ToneGenerator activeAlertTone;
    private Runnable activeAlertTonePulse;
    private Runnable activeAlertToneRelease;
    /**
     * The vibrator used for the current alert, remembered so stopAlertVibration cancels only a
     * vibration this service started.
     */
    private Vibrator activeAlertVibrator;
    /**
     * Finger and window positions captured on ACTION_DOWN; every drag move is applied as an offset
     * from these starting values.
     */
    private float overlayDragStartRawX;
    private float overlayDragStartRawY;
    private int overlayDragStartX;
    private int overlayDragStartY;
    private boolean overlayDragging;
    /**
     * Each flag is set only after its registration succeeded, so onDestroy unregisters exactly the
     * receivers that were registered.
     */
    private boolean accessibilityReceiverRegistered;
    private boolean copilotReceiverRegistered;
    private boolean accountContextReceiverRegistered;
    private boolean riskSettingsReceiverRegistered;
    private boolean armReceiverRegistered;

    /**
     * Creates the lifecycle thread first because postLifecycle, the absence timers and the poll
     * all need its handler, then builds the stores and loads risk settings once. Five app-private
     * receivers are registered, each in its own try block so one failure only logs and leaves the
     * rest working. A config refresh starts straight away when the runtime is already configured.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        lifecycleThread = new HandlerThread("ObreVex-Overfly-Lifecycle");
        lifecycleThread.start();
        lifecycleHandler = new Handler(lifecycleThread.getLooper());
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        speech = new CopilotSpeech(this);
        configStore = new CopilotConfigStore(this);
        offerEvidenceStore = new OfferEvidenceStore(this);
        riskAddressStore = new RiskAddressStore(this);
        cachedRiskSettings = riskAddressStore.read();
        try {
            IntentFilter filter = new IntentFilter(ACTION_ACCESSIBILITY_OFFER);
            // One receiver takes three actions, full offers, negative evidence and offer evidence,
            // and onReceive tells them apart by action.
            filter.addAction("br.com.obrevex.copilot.ACCESSIBILITY_NEGATIVE_EVIDENCE");
            filter.addAction("br.com.obrevex.copilot.ACCESSIBILITY_OFFER_EVIDENCE");
            ContextCompat.registerReceiver(this, accessibilityOfferReceiver, filter,
                    ContextCompat.RECEIVER_NOT_EXPORTED);
            accessibilityReceiverRegistered = true;
        } catch (RuntimeException error) {
            Log.w(TAG, "Integração de ofertas visíveis indisponível: "
                    + error.getClass().getSimpleName());
        }
        try {
            ContextCompat.registerReceiver(this, copilotStateReceiver,
                    new IntentFilter("br.com.obrevex.copilot.COPILOT_STATE_CHANGED"),
                    ContextCompat.RECEIVER_NOT_EXPORTED);
            copilotReceiverRegistered = true;
        } catch (RuntimeException error) {
            Log.w(TAG, "Estado do Copiloto indisponível: "
                    + error.getClass().getSimpleName());
        }
        try {
            ContextCompat.registerReceiver(this, accountContextReceiver,
                    new IntentFilter("br.com.obrevex.copilot.ACCOUNT_CONTEXT_CHANGED"),
                    ContextCompat.RECEIVER_NOT_EXPORTED);
            accountContextReceiverRegistered = true;
        } catch (RuntimeException error) {
            Log.w(TAG, "Troca segura de conta indisponível: "
                    + error.getClass().getSimpleName());
        }
        try {
            ContextCompat.registerReceiver(this, riskSettingsReceiver,
                    new IntentFilter(ACTION_RISK_SETTINGS_CHANGED),
                    ContextCompat.RECEIVER_NOT_EXPORTED);
            riskSettingsReceiverRegistered = true;
        } catch (RuntimeException error) {
            Log.w(TAG, "Risk settings cache unavailable: "
                    + error.getClass().getSimpleName());
        }
        try {
            IntentFilter filter = new IntentFilter(ACTION_ARM_FOR_COPILOT);
            filter.addAction("br.com.obrevex.copilot.REQUEST_CURRENT_OFFER_STATE");
            ContextCompat.registerReceiver(this, armReceiver, filter,
                    ContextCompat.RECEIVER_NOT_EXPORTED);
            armReceiverRegistered = true;
        } catch (RuntimeException error) {
            Log.w(TAG, "Ativação imediata do Overfly indisponível: "
                    + error.getClass().getSimpleName());
        }
        if (CopilotRuntimeStore.isConfigured(this)) {
            refreshConfigAsync();
        }
    }

    /**
     * Static entry point for other components: asks the system to rebind this listener, then
     * broadcasts arm requests both to this service and to the accessibility side. Both broadcasts
     * are limited to this package and are sent even when the rebind request throws.
     */
    public static void armForCopilot(Context context) {
        Context application = context.getApplicationContext();
        try {
            // Built from the application context so no caller's short-lived context is held by the
            // request.
            ComponentName listener = new ComponentName(application, OfferNotificationService.class);
            requestRebind(listener);
        } catch (RuntimeException error) {
            Log.w(TAG, "Não foi possível reconectar o leitor de notificações: "
                    + error.getClass().getSimpleName());
        }
        application.sendBroadcast(new Intent(ACTION_ARM_FOR_COPILOT).setPackage(application.getPackageName()));
        application.sendBroadcast(new Intent("br.com.obrevex.copilot.ACCESSIBILITY_ARM_FOR_COPILOT")
                .setPackage(application.getPackageName()));
    }

    /**
     * Marks the listener connected in runtime state and diagnostics before the operational check,
     * so status stays accurate even while the copilot is off. When operational it refreshes
     * config, replays notifications already showing and asks the accessibility side to arm.
     */
    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        OverflyRuntimeState.markNotificationConnected(SystemClock.elapsedRealtime());
        JourneyBubbleService.syncCopilotRuntimeState(this);
        OverflyDiagnosticStore.recordTechnicalEvent(this, "notification_runtime",
                "listener_connected", "ready=true");
        if (!CopilotRuntimeStore.isOperational(this)) {
            return;
        }
        refreshConfigAsync();
        scanActiveNotifications();
        sendBroadcast(new Intent("br.com.obrevex.copilot.ACCESSIBILITY_ARM_FOR_COPILOT")
                .setPackage(getPackageName()));
    }

    /**
     * Records the disconnect and asks the system to rebind whenever the copilot is configured,
     * even if not operational; a failing rebind request is ignored.
     */
    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        OverflyRuntimeState.markNotificationDisconnected(SystemClock.elapsedRealtime());
        JourneyBubbleService.syncCopilotRuntimeState(this);
        OverflyDiagnosticStore.recordTechnicalEvent(this, "notification_runtime",
                "listener_disconnected", "ready=false");
        if (!CopilotRuntimeStore.isConfigured(this)) {
            return;
        }
        try {
            requestRebind(new ComponentName(this, OfferNotificationService.class));
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Replays every active notification of a supported package as if it had just been posted: each
     * one asks for a visual rescan, and those that parse go to handleOffer with now as event time.
     * Unlike onNotificationPosted there is no age limit. A throwing getActiveNotifications ends
     * the scan without effect.
     */
    private void scanActiveNotifications() {
        if (!CopilotRuntimeStore.isOperational(this)) {
            return;
        }
        StatusBarNotification[] notifications;
        try {
            notifications = getActiveNotifications();
        } catch (RuntimeException ignored) {
            return;
        }
        if (notifications == null) {
            return;
        }
        for (StatusBarNotification notification : notifications) {
            if (notification == null
                    || !OfferParser.isSupportedPackage(notification.getPackageName())) {
                continue;
            }
            requestVisualRescan(notification.getPackageName());
            OfferNotification offer = OfferParser.parse(notification);
            if (offer != null) {
                handleOffer(offer, notification.getPackageName(),
                        SystemClock.elapsedRealtime(), null);
            }
        }
    }

    /**
     * The heartbeat is recorded for every non-null notification before any filter, so liveness
     * reflects all listener traffic. Supported, recent notifications request a visual rescan even
     * when they do not parse; parsed offers go to handleOffer.
     */
    @Override
    public void onNotificationPosted(StatusBarNotification notification) {
        if (notification == null) {
            return;
        }
        OverflyRuntimeState.markNotificationHeartbeat(SystemClock.elapsedRealtime());
        if (!CopilotRuntimeStore.isOperational(this)) {
            return;
        }
        if (!OfferParser.isSupportedPackage(notification.getPackageName())) {
            return;
        }
        Log.d(TAG, "[OVERFLY] Event received package=" + notification.getPackageName());
        // Post time is wall-clock milliseconds, so the age uses currentTimeMillis: posted at 1 000
        // 000 with now at 1 050 000 gives 50 000, above 45 000.
        if (System.currentTimeMillis() - notification.getPostTime() > 45_000L) {
            // Ignora notificações postadas há mais de 45 segundos.
            return;
        }
        requestVisualRescan(notification.getPackageName());
        OfferNotification offer = OfferParser.parse(notification);
        if (offer == null) {
            return;
        }
        // From here on every timing uses elapsedRealtime, the clock shared by the lifecycle work
        // and the latency logs.
        handleOffer(offer, notification.getPackageName(), SystemClock.elapsedRealtime(), null);
    }

    /**
     * Removal is passed on as weak negative evidence keyed by the notification key; the
     * coordinator decides whether it hides anything, and the rescan lets screen capture confirm.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification notification) {
        if (notification == null || !OfferParser.isSupportedPackage(notification.getPackageName())) {
            return;
        }
        publishNegative(notification.getPackageName(), OfferPresenceCoordinator.NegativeReason.NOTIFICATION_REMOVED,
                notification.getKey());
        requestVisualRescan(notification.getPackageName());
    }

    /**
     * Notification path: no capture timing and an empty expected token, which skips the delivery
     * check in processCompleteOffer.
     */
    private void handleOffer(OfferNotification offer, String sourcePackage, long eventAt,
            CaptureTiming captureTiming) {
        handleOffer(offer, sourcePackage, eventAt, captureTiming, "");
    }

    /**
     * Runs on the caller's thread and drops offers when the copilot is not operational or no
     * positive value was read. Incomplete offers only move the coordinator toward a candidate
     * state and ask for another capture; complete ones are stamped with the parse time and queued
     * to processCompleteOffer on the lifecycle thread.
     */
    private void handleOffer(OfferNotification offer, String sourcePackage, long eventAt,
            CaptureTiming captureTiming, String expectedOfferToken) {
        if (!CopilotRuntimeStore.isOperational(this)) {
            return;
        }
        // A null or zero value means no fare was read, e.g. a receiver default of 0, so such
        // offers never reach the coordinator.
        if (offer == null || offer.valueCents == null || offer.valueCents <= 0) {
            return;
        }
        if (!offer.hasCoreMetrics()) {
            // Posted like every other coordinator update so the candidate step is ordered with the
            // transitions already queued.
            postLifecycle(() -> applyPresenceTransition(
                    presenceCoordinator.candidate(sourcePackage, SystemClock.elapsedRealtime())));
            OverflyDiagnosticStore.recordTechnicalEvent(this, "notification_parser",
                    "incomplete_offer", "package=" + sourcePackage);
            Log.d(TAG, "[OVERFLY] Leitura parcial ignorada; aguardando tarifa, km e minutos.");
            requestVisualRescan(sourcePackage);
            return;
        }
        long parsedAt = SystemClock.elapsedRealtime();
        postLifecycle(() -> processCompleteOffer(offer, sourcePackage, eventAt,
                parsedAt, captureTiming, expectedOfferToken));
    }

    /**
     * Runs on the lifecycle thread. Stale positives are dropped by capture sequence and, when a
     * token is expected, by the current snapshot; the offer is then fed to the coordinator and its
     * command chooses the branch. A new identity discards older work; a revision or re-activation
     * keeps it but resets alerts and re-announces the identity; any other command only keeps
     * polling. Offers that get through are risk-checked, evaluated locally, rendered when
     * display-ready and, except re-activations, sent for remote checking.
     */
    private void processCompleteOffer(
            OfferNotification offer,
            String sourcePackage,
            long eventAt,
            long parsedAt,
            CaptureTiming captureTiming,
            String expectedOfferToken
    ) {
        if (!CopilotRuntimeStore.isOperational(this)) {
            return;
        }
        long receivedAt = SystemClock.elapsedRealtime();
        // Notification offers carry no capture timing and use sequence 0 in the stale-positive
        // check.
        long captureSequence = captureTiming == null ? 0L : captureTiming.captureSequence;
        if (!deliverySequenceGuard.acceptsPositive(sourcePackage, captureSequence)) {
            OverflyDiagnosticStore.recordTechnicalEvent(this, "pipeline", "ignored_stale_positive",
                    "package=" + packageKey(sourcePackage)
                            + ";captureSequence=" + captureSequence
                            + ";latestAbsenceSequence="
                            + deliverySequenceGuard.latestAbsence(sourcePackage)
                            + ";ignoredStalePositive=true");
            return;
        }
        // Time the offer waited in the lifecycle queue after parsing, floored at 0, e.g. parsed at
        // 5 000 and received at 5 012 gives 12.
        long deliveryToLifecycleMs = Math.max(0L, receivedAt - parsedAt);
        // Only screen-capture offers that name a token are matched against the current snapshot;
        // an empty token skips this check.
        String acceptedToken = expectedOfferToken == null ? "" : expectedOfferToken.trim();
        if (!acceptedToken.isEmpty()) {
            OfferPresenceCoordinator.Snapshot snapshot =
                    presenceCoordinator.snapshot(sourcePackage);
            if (!OfferDeliveryGuard.accepts(snapshot, acceptedToken)) {
                OverflyDiagnosticStore.recordTechnicalEvent(this, "pipeline",
                        "stale_offer_delivery_ignored",
                        "package=" + packageKey(sourcePackage)
                                + ";evidenceToken=" + acceptedToken
                                + ";currentToken=" + (snapshot.token == null
                                ? "" : snapshot.token.compact()));
                return;
            }
        }
        String packageKey = packageKey(sourcePackage);
        // Logged floored at 0, e.g. an event at 1 000 parsed at 1 120 logs 120.
        long detectionMs = parsedAt - eventAt;
        OverflyDiagnosticStore.recordTechnicalEvent(this, "pipeline", "detected",
                "package=" + packageKey + ";detectionMs=" + Math.max(0L, detectionMs));
        // The coordinator compares the offer with what it holds for the package and returns a
        // transition whose command selects everything below.
        OfferPresenceCoordinator.Transition transition =
                presenceCoordinator.complete(sourcePackage, offer, receivedAt);
        if (transition.command == OfferPresenceCoordinator.CommandType.OFFER_NEW
                || transition.command == OfferPresenceCoordinator.CommandType.OFFER_REVISION
                || transition.command == OfferPresenceCoordinator.CommandType.OFFER_ACTIVATED) {
            // Saved before the transition is applied, and on the single history thread, so the
            // offer row is queued ahead of any evaluation or outcome write for the same history
            // id.
            saveOfferHistory(transition.offer, transition.token);
        }
        applyPresenceTransition(transition);
        // A new identity cancels the old offer's remote work, timing and alerts; revisions and
        // re-activations keep remote work but still stop alerts in progress.
        if (transition.command == OfferPresenceCoordinator.CommandType.OFFER_NEW) {
            rememberLatestPresentation(transition.token);
            invalidatePreviousOfferWork(transition);
        } else if (transition.command == OfferPresenceCoordinator.CommandType.OFFER_REVISION
                || transition.command == OfferPresenceCoordinator.CommandType.OFFER_ACTIVATED) {
            rememberLatestPresentation(transition.token);
            invalidateAlertDelivery("presentation_"
                    + transition.command.name().toLowerCase(Locale.ROOT));
            broadcastOfferIdentity(transition, false);
        }
        // Commands other than new, revision or activation change nothing to evaluate, so only the
        // poll is kept alive.
        if (transition.command != OfferPresenceCoordinator.CommandType.OFFER_NEW
                && transition.command != OfferPresenceCoordinator.CommandType.OFFER_REVISION
                && transition.command != OfferPresenceCoordinator.CommandType.OFFER_ACTIVATED) {
            schedulePresenceCheck();
            return;
        }
        boolean newOffer = transition.command == OfferPresenceCoordinator.CommandType.OFFER_NEW;
        boolean activation =
                transition.command == OfferPresenceCoordinator.CommandType.OFFER_ACTIVATED;
        if (newOffer) {
            // Clears the previous offer's risk banner on the main thread before the new evaluation
            // is rendered.
            mainHandler.post(this::clearRiskAlertImmediately);
        }
        OfferPresenceCoordinator.Token token = transition.token;
        OfferNotification presentationOffer = transition.offer;
        long parserEnteredLifecycleAt = SystemClock.elapsedRealtime();
        // Keeps the earliest event time seen for this token, so latency logs measure from the
        // first sighting rather than a later repeat.
        rememberEarliestTiming(sourcePackage, new OfferTiming(token.compact(), eventAt,
                parsedAt, parserEnteredLifecycleAt, captureTiming, deliveryToLifecycleMs));
        OverflyDiagnosticStore.recordTechnicalEvent(this, "presence", "complete_offer",
                diagnosticDetail(transition,
                        "identity=" + OfferIdentity.identityHash(sourcePackage, presentationOffer)
                                + ";fingerprint=" + OfferIdentity.revisionHash(presentationOffer)
                                + ";detectionMs=" + Math.max(0L, detectionMs)));
        long riskCheckStartedAt = SystemClock.elapsedRealtime();
        // Uses the cache when present; a null cache, as after an account change, triggers one
        // read. The alert computed here is only logged, and applyEvaluation computes it again for
        // the card.
        RiskAddressSettings riskSettings = cachedRiskSettings;
        if (riskSettings == null) {
            riskSettings = riskAddressStore.read();
            cachedRiskSettings = riskSettings;
        }
        RiskAddressAlert riskAlert =
                RiskAddressMatcher.evaluate(riskSettings, presentationOffer);
        long riskCheckLatencyMs = SystemClock.elapsedRealtime() - riskCheckStartedAt;
        Log.d(TAG, "[OVERFLY-RISK] token=" + token.compact()
                + " pickupPresent=" + (presentationOffer.pickupAddress != null)
                + " destinationPresent=" + (presentationOffer.destinationAddress != null)
                + " matches=" + riskAlert.matches.size()
                + " riskCheckLatency=" + riskCheckLatencyMs + "ms");
        // Config is read for each offer, so criteria edits take effect on the next offer without
        // restarting the service.
        LocalOverflyConfig localConfig = configStore.read();
        long evaluationStartedAt = SystemClock.elapsedRealtime();
        OverflyEvaluation localEvaluation =
                LocalOverflyEvaluator.evaluate(presentationOffer, localConfig);
        long localEvaluationMs =
                Math.max(0L, SystemClock.elapsedRealtime() - evaluationStartedAt);
        // Evaluation time is stored only if the timing entry still belongs to this token; a newer
        // token's entry is left untouched.
        OfferTiming timing = timingsByPackage.get(packageKey);
        if (timing != null && token.compact().equals(timing.tokenKey)) {
            timing.evaluationMs = localEvaluationMs;
        }
        boolean displayReady = localEvaluation != null && localEvaluation.isDisplayReady();
        OverflyDiagnosticStore.recordEvaluation(this, "local_evaluation",
                presentationOffer, localEvaluation, false);
        Log.d(TAG, "[OVERFLY] Local evaluation token=" + token.compact()
                + " value=" + presentationOffer.valueCents
                + " totalKm=" + presentationOffer.totalDistanceKm()
                + " totalMin=" + presentationOffer.totalDurationMinutes()
                + " criteriaVersion=" + localConfig.criteriaVersion
                + " localEvaluationMs=" + localEvaluationMs);
        OverflyDiagnosticStore.recordTechnicalEvent(this, "pipeline", "local_evaluation",
                "token=" + token.compact()
                        + ";durationMs=" + localEvaluationMs
                        + ";decision=" + decision(localEvaluation));
        // Offers that are not display-ready still go to remote verification below; they just draw
        // no card.
        if (!displayReady) {
            OverflyDiagnosticStore.recordTechnicalEvent(this, "local_evaluation",
                    "not_display_ready", "token=" + token.compact()
                            + ";criteriaVersion=" + localConfig.criteriaVersion);
        } else {
            // newOffer decides whether alerts may play, so revisions and re-activations update the
            // card silently.
            applyEvaluation(token, presentationOffer, localEvaluation, newOffer);
        }
        // Ofertas apenas reativadas não são reenviadas para verificação remota.
        if (!activation) {
            startRemoteVerification(token, presentationOffer, localEvaluation, localConfig.criteriaVersion);
        }
        // Keeps the poll running for every path that reached evaluation.
        schedulePresenceCheck();
    }

    /**
     * Called when the coordinator reports a new identity for a package. Cancels that package's
     * remote request with interruption, forgets its sync and timing data, voids pending alerts and
     * clears the risk banner, while leaving the card in place for the next render to replace. Runs
     * before rememberEarliestTiming in processCompleteOffer, so the new token's timing is stored
     * after the old one is dropped, then broadcasts the new identity with identity_replaced true.
     */
    private void invalidatePreviousOfferWork(OfferPresenceCoordinator.Transition transition) {
        if (transition == null || transition.token == null) {
            return;
        }
        String packageName = transition.token.sourcePackage;
        Future<?> request = remoteRequests.remove(packageName);
        if (request != null) {
            request.cancel(true);
        }
        remotelySyncedRevisions.remove(packageName);
        timingsByPackage.remove(packageKey(packageName));
        invalidateAlertDelivery("presentation_new");
        mainHandler.post(this::clearRiskAlertImmediately);
        OverflyDiagnosticStore.recordTechnicalEvent(this, "presence", "identity_invalidated",
                diagnosticDetail(transition,
                        "old_async_work_cancelled=true;overlay_preserved_for_atomic_update=true"));
        broadcastOfferIdentity(transition, true);
    }

    /**
     * Ignores transitions that lack a token or an offer.
     */
    private void broadcastOfferIdentity(
            OfferPresenceCoordinator.Transition transition,
            boolean identityReplaced
    ) {
        if (transition == null || transition.token == null || transition.offer == null) {
            return;
        }
        broadcastOfferIdentity(transition.token, transition.offer, identityReplaced);
    }

    /**
     * Announces the confirmed offer to this app's own components. Value and totals are unboxed, so
     * a null there would throw; the optional parts are added only when present, leaving receivers
     * to test hasExtra for each.
     */
    private void broadcastOfferIdentity(
            OfferPresenceCoordinator.Token token,
            OfferNotification offer,
            boolean identityReplaced
    ) {
        if (token == null || offer == null) {
            return;
        }
        Intent intent = new Intent("br.com.obrevex.copilot.OFFER_IDENTITY_CONFIRMED")
                .setPackage(getPackageName())
                .putExtra("rescan_package", token.sourcePackage)
                .putExtra("offer_token", token.compact())
                .putExtra("offer_history_id", token.historyId)
                .putExtra("offer_fingerprint",
                        OfferIdentity.revisionHash(offer))
                .putExtra("identity_replaced", identityReplaced)
                .putExtra(EXTRA_VALUE_CENTS, offer.valueCents.intValue())
                .putExtra(EXTRA_DISTANCE_KM,
                        offer.totalDistanceKm().doubleValue())
                .putExtra(EXTRA_DURATION_MINUTES,
                        offer.totalDurationMinutes().intValue());
        if (offer.pickupDistanceKm != null) {
            intent.putExtra(EXTRA_PICKUP_DISTANCE_KM, offer.pickupDistanceKm);
        }
        if (offer.tripDistanceKm != null) {
            intent.putExtra(EXTRA_TRIP_DISTANCE_KM, offer.tripDistanceKm);
        }
        if (offer.pickupDurationMinutes != null) {
            intent.putExtra(EXTRA_PICKUP_DURATION_MINUTES, offer.pickupDurationMinutes);
        }
        if (offer.tripDurationMinutes != null) {
            intent.putExtra(EXTRA_TRIP_DURATION_MINUTES, offer.tripDurationMinutes);
        }
        if (offer.rating != null) {
            intent.putExtra(EXTRA_RATING, offer.rating);
        }
        if (offer.pickupAddress != null) {
            intent.putExtra(EXTRA_PICKUP_ADDRESS, offer.pickupAddress);
        }
        if (offer.destinationAddress != null) {
            intent.putExtra(EXTRA_DESTINATION_ADDRESS, offer.destinationAddress);
        }
        sendBroadcast(intent);
    }

    /**
     * Answers REQUEST_CURRENT_OFFER_STATE by re-sending the identity of each package the
     * coordinator tracks that has both a token and an offer, with identity_replaced false. It runs
     * on the main thread, posted by armReceiver.
     */
    private void broadcastCurrentOfferState() {
        for (String packageName : presenceCoordinator.activePackages()) {
            OfferPresenceCoordinator.Snapshot snapshot =
                    presenceCoordinator.snapshot(packageName);
            if (snapshot.token != null && snapshot.offer != null) {
                broadcastOfferIdentity(snapshot.token, snapshot.offer, false);
            }
        }
    }

    /**
     * Queues the offer under the token's history id in the active account scope. Nothing is
     * written without a history id or a valid scope, and the scope is read at submission, so a
     * later account switch does not redirect this write.
     */
    private void saveOfferHistory(
            OfferNotification offer,
            OfferPresenceCoordinator.Token token
    ) {
        if (offerEvidenceStore == null || offer == null || token == null
                || token.historyId == null || token.historyId.isEmpty()) {
            return;
        }
        String accountScope = AccountContextStore.activeScope(this);
        if (!AccountContextStore.isValidScope(accountScope)) {
            return;
        }
        offerHistoryWrites.execute(() -> offerEvidenceStore.saveOffer(
                offer,
                token.historyId,
                accountScope));
    }

    /**
     * Same scope and ordering rules as saveOfferHistory, attaching the evaluation that passed the
     * render checks.
     */
    private void saveOfferEvaluation(
            String historyId,
            OverflyEvaluation evaluation
    ) {
        if (offerEvidenceStore == null || historyId == null || historyId.isEmpty()
                || evaluation == null) {
            return;
        }
        String accountScope = AccountContextStore.activeScope(this);
        if (!AccountContextStore.isValidScope(accountScope)) {
            return;
        }
        offerHistoryWrites.execute(() -> offerEvidenceStore.saveEvaluation(
                historyId,
                accountScope,
                evaluation));
    }

    /**
     * Records accepted or rejected for a history id, queued after the earlier writes for that id
     * on the same thread.
     */
    private void saveOfferOutcome(String historyId, String outcome) {
        if (offerEvidenceStore == null || historyId == null || historyId.isEmpty()) {
            return;
        }
        String accountScope = AccountContextStore.activeScope(this);
        if (!AccountContextStore.isValidScope(accountScope)) {
            return;
        }
        offerHistoryWrites.execute(() -> offerEvidenceStore.saveOutcome(
                historyId,
                accountScope,
                outcome));
    }

    /**
     * Applies screen-capture evidence about the offer already tracked. On the lifecycle thread the
     * token must equal the current snapshot token and the capture sequence must pass the stale
     * check. Match evidence refreshes presence; accepted and rejected save the outcome and end the
     * offer; incompatible reports a mismatch; unknown types change nothing but still reschedule
     * polling.
     */
    private void handleAccessibilityOfferEvidence(Intent intent) {
        String packageName = intent.getStringExtra("rescan_package");
        String evidenceToken = intent.getStringExtra("offer_token");
        String evidenceType =
                intent.getStringExtra("evidence_type");
        // Sequence 0 when the sender omitted it.
        long evidenceCaptureSequence = intent.getLongExtra(
                "capture_sequence", 0L);
        if (!OfferParser.isSupportedPackage(packageName) || evidenceToken == null) {
            return;
        }
        postLifecycle(() -> {
            OfferPresenceCoordinator.Snapshot snapshot =
                    presenceCoordinator.snapshot(packageName);
            // Read inside lifecycle work so the snapshot already includes transitions queued
            // before this evidence; evidence for another or older token is dropped.
            if (snapshot.token == null || !evidenceToken.equals(snapshot.token.compact())) {
                return;
            }
            if (!deliverySequenceGuard.acceptsPositive(packageName, evidenceCaptureSequence)) {
                OverflyDiagnosticStore.recordTechnicalEvent(this, "pipeline",
                        "ignored_stale_positive",
                        "package=" + packageKey(packageName)
                                + ";captureSequence=" + evidenceCaptureSequence
                                + ";latestAbsenceSequence="
                                + deliverySequenceGuard.latestAbsence(packageName)
                                + ";ignoredStalePositive=true");
                return;
            }
            long now = SystemClock.elapsedRealtime();
            // Complete and strong partial reads count as the same match evidence; the fingerprint
            // goes to the coordinator for comparison.
            if ("complete_current".equals(evidenceType)
                    || "strong_partial".equals(evidenceType)) {
                OfferPresenceCoordinator.Transition transition =
                        presenceCoordinator.positive(snapshot.token,
                                OfferPresenceCoordinator.PositiveEvidence.OCR_MATCH,
                                intent.getStringExtra("offer_fingerprint"),
                                now);
                applyPresenceTransition(transition);
                recordPositiveEvidence(packageName,
                        OfferPresenceCoordinator.PositiveEvidence.OCR_MATCH,
                        transition, now);
            } else if ("offer_accepted".equals(evidenceType)) {
                // The outcome uses the history id from the snapshot read above, and is queued
                // before the terminal transition ends the offer.
                saveOfferOutcome(snapshot.token.historyId, "accepted");
                applyPresenceTransition(presenceCoordinator.terminal(packageName,
                        OfferPresenceCoordinator.TerminalReason.OFFER_ACCEPTED, now));
            } else if ("offer_rejected".equals(evidenceType)) {
                saveOfferOutcome(snapshot.token.historyId, "rejected");
                applyPresenceTransition(presenceCoordinator.terminal(packageName,
                        OfferPresenceCoordinator.TerminalReason.OFFER_REJECTED, now));
            } else if ("incompatible_offer".equals(evidenceType)) {
                applyPresenceTransition(
                        presenceCoordinator.incompatible(snapshot.token, now));
            }
            schedulePresenceCheck();
        });
    }

    /**
     * Keeps at most one remote request per package: the previous future is removed and cancelled
     * with interruption before the new one is submitted and stored.
     */
    private void startRemoteVerification(
            OfferPresenceCoordinator.Token token,
            OfferNotification offer,
            OverflyEvaluation localEvaluation,
            String criteriaVersion
    ) {
        Future<?> previous = remoteRequests.remove(token.sourcePackage);
        if (previous != null) {
            previous.cancel(true);
        }
        Future<?> request = requests.submit(
                () -> evaluateOffer(token, offer, localEvaluation, criteriaVersion));
        remoteRequests.put(token.sourcePackage, request);
    }

    /**
     * Runs on a worker thread. Calls the remote evaluator with the stored session, drops the
     * result if the token is no longer current, then logs parity with the local evaluation: a
     * same-version divergence is logged as an error, and a version mismatch or unavailable result
     * triggers a config refresh on this worker. Finally the ride is recorded once per token. Any
     * exception is logged and swallowed so the worker stays usable.
     */
    private void evaluateOffer(
            OfferPresenceCoordinator.Token token,
            OfferNotification offer,
            OverflyEvaluation localEvaluation,
            String localCriteriaVersion
    ) {
        try {
            CopilotSessionStore sessionStore = new CopilotSessionStore(this);
            String apiUrl = sessionStore.getApiBaseUrl();
            String cookie = sessionStore.getSessionCookie();
            OverflyEvaluation remoteEvaluation =
                    CopilotApiClient.evaluate(apiUrl, cookie, offer);
            // Checked after the network call because a newer offer may have replaced this one
            // while the call was in flight.
            if (!presenceCoordinator.isCurrent(token)) {
                OverflyDiagnosticStore.recordTechnicalEvent(this, "remote_evaluation",
                        "stale_ignored", "token=" + token.compact());
                return;
            }
            OverflyDiagnosticStore.recordEvaluation(this, "remote_evaluation",
                    offer, remoteEvaluation, false);
            EvaluationParity.Result parityResult =
                    EvaluationParity.compare(localEvaluation, remoteEvaluation);
            String remoteCriteriaVersion = remoteEvaluation == null
                    || remoteEvaluation.criteriaVersion == null ? "" : remoteEvaluation.criteriaVersion;
            if (parityResult == EvaluationParity.Result.DIVERGENCE_SAME_VERSION) {
                OverflyDiagnosticStore.recordTechnicalEvent(this, "remote_evaluation",
                        "decision_divergence_same_version",
                        "token=" + token.compact()
                                + ";criteriaVersion=" + localCriteriaVersion
                                + ";local=" + decision(localEvaluation)
                                + ";remote=" + decision(remoteEvaluation));
                Log.e(TAG, "[OVERFLY] DECISION_DIVERGENCE_SAME_VERSION token=" + token.compact()
                        + " criteriaVersion=" + localCriteriaVersion);
            } else if (parityResult == EvaluationParity.Result.VERSION_MISMATCH
                    || parityResult == EvaluationParity.Result.UNAVAILABLE) {
                OverflyDiagnosticStore.recordTechnicalEvent(this, "remote_evaluation",
                        "criteria_version_mismatch", "token=" + token.compact()
                                + ";local=" + localCriteriaVersion
                                + ";remote=" + remoteCriteriaVersion);
                // Called directly on this worker, so it bypasses the in-flight flags that
                // refreshConfigAsync uses.
                configStore.refresh();
            } else {
                OverflyDiagnosticStore.recordTechnicalEvent(this, "remote_evaluation",
                        "parity_confirmed", "token=" + token.compact()
                                + ";criteriaVersion=" + localCriteriaVersion);
            }
            // Currency is checked again because the logging and refresh above take time;
            // markRemoteSync then lets only the first completion for a token record the ride.
            if (presenceCoordinator.isCurrent(token) && markRemoteSync(token)) {
                sendRide(token, apiUrl, cookie, offer);
            }
        } catch (Exception error) {
            OverflyDiagnosticStore.recordTechnicalEvent(this, "remote_evaluation", "failed",
                    "token=" + token.compact()
                            + ";error=" + error.getClass().getSimpleName());
            Log.w(TAG, "[OVERFLY] API não confirmou a oferta: "
                    + error.getClass().getSimpleName());
        }
    }

    /**
     * Posts the render to the main thread. There the token must still be the latest presentation
     * and current in the coordinator, the evaluation display-ready, the runtime operational and
     * overlay permission granted. evaluationReady then picks SHOW or UPDATE, and any other command
     * draws nothing. A render draws the card, re-reads risk settings, sizes the window, reports
     * rendered and syncs the absence timer; a failure reports renderFailed instead. Alerts play
     * only when shouldSpeak and the presentation is still current.
     */
    private void applyEvaluation(
            OfferPresenceCoordinator.Token expectedToken,
            OfferNotification evaluatedOffer,
            OverflyEvaluation evaluation,
            boolean shouldSpeak
    ) {
        long postedAt = SystemClock.elapsedRealtime();
        mainHandler.post(() -> {
            // How long the render waited in the main queue after the lifecycle thread posted it.
            long lifecycleToMainMs = Math.max(0L, SystemClock.elapsedRealtime() - postedAt);
            if (!isLatestPresentation(expectedToken)) {
                return;
            }
            if (!presenceCoordinator.isCurrent(expectedToken)
                    || evaluation == null
                    || !evaluation.isDisplayReady()
                    || !CopilotRuntimeStore.isOperational(this)
                    || !Settings.canDrawOverlays(this)) {
                return;
            }
            // Saved once the checks pass and before evaluationReady, so history keeps the
            // evaluation even when no card is drawn or drawing fails.
            saveOfferEvaluation(expectedToken.historyId, evaluation);
            long overlayStartedAt = SystemClock.elapsedRealtime();
            OfferPresenceCoordinator.Transition transition =
                    presenceCoordinator.evaluationReady(expectedToken, SystemClock.elapsedRealtime());
            applyPresenceTransition(transition);
            if (transition.command != OfferPresenceCoordinator.CommandType.SHOW
                    && transition.command != OfferPresenceCoordinator.CommandType.UPDATE) {
                return;
            }
            ensureOverlay();
            // ensureOverlay leaves overlay null when the window cannot be added, and the
            // coordinator is told through renderFailed.
            if (overlay == null) {
                presenceCoordinator.renderFailed(expectedToken);
                OverflyDiagnosticStore.recordTechnicalEvent(this, "overlay",
                        "render_failed", diagnosticDetail(transition,
                                "reason=window_unavailable"));
                return;
            }
            // Timing is used only when it belongs to this exact token; otherwise each latency in
            // the log reads -1.
            OfferTiming pipelineTiming = timingsByPackage.get(packageKey(expectedToken.sourcePackage));
            if (pipelineTiming != null && !expectedToken.compact().equals(pipelineTiming.tokenKey)) {
                pipelineTiming = null;
            }
            LocalOverflyConfig currentConfig = configStore.read();
            try {
                overlay.showEvaluation(evaluation, currentConfig);
                // Settings are re-read here rather than taken from the cache, so the banner
                // reflects edits made since the lifecycle check; the cache is updated on the way.
                RiskAddressSettings riskSettings = riskAddressStore.read();
                cachedRiskSettings = riskSettings;
                RiskAddressAlert riskAlert =
                        RiskAddressMatcher.evaluate(riskSettings, evaluatedOffer);
                overlay.setRiskAreaAlert(riskAlert);
                resizeOverlayForLayout(currentConfig.overflyLayout);
                updateOverlayLayout();
                presenceCoordinator.rendered(expectedToken, SystemClock.elapsedRealtime());
                // The snapshot taken after rendered decides whether an absence timer should run
                // for this package now.
                syncAbsenceTimer(presenceCoordinator.snapshot(expectedToken.sourcePackage),
                        "rendered");
            } catch (RuntimeException error) {
                presenceCoordinator.renderFailed(expectedToken);
                OverflyDiagnosticStore.recordTechnicalEvent(this, "overlay",
                        "render_failed", diagnosticDetail(transition,
                                "reason=" + error.getClass().getSimpleName()));
                return;
            }
            long overlayShowMs = Math.max(0L, SystemClock.elapsedRealtime() - overlayStartedAt);
            String renderEvent = transition.command == OfferPresenceCoordinator.CommandType.SHOW
                    ? "card_displayed" : "card_updated";
            long overlayDrawnAt = SystemClock.elapsedRealtime();
            // -1 means unknown, when there is no timing or no positive event time; an event at 10
            // 000 drawn at 10 350 gives 350.
            long offerToOverlayMs = pipelineTiming != null && pipelineTiming.eventAt > 0L
                    ? Math.max(0L, overlayDrawnAt - pipelineTiming.eventAt) : -1L;
            OverflyDiagnosticStore.recordTechnicalEvent(this, "overlay", renderEvent,
                    diagnosticDetail(transition,
                            "decision=" + evaluation.decisionStatus
                                    + ";criteriaVersion=" + evaluation.criteriaVersion
                                    + ";layout=" + currentConfig.overflyLayout
                                    + ";profitMode=" + currentConfig.overflyProfitMode
                                    + ";firstOfferFrameAt="
                                    + (pipelineTiming == null ? -1L : pipelineTiming.eventAt)
                                    + ";overlayShownAt=" + overlayDrawnAt
                                    + ";captureSequence="
                                    + (pipelineTiming == null ? 0L : pipelineTiming.captureSequence)
                                    + ";firstEventAt="
                                    + (pipelineTiming == null ? -1L : pipelineTiming.eventAt)
                                    + ";captureStartedAt="
                                    + (pipelineTiming == null ? -1L : pipelineTiming.captureStartedAt)
                                    + ";queueWaitMs="
                                    + (pipelineTiming == null ? -1L : pipelineTiming.captureQueueMs)
                                    + ";frameCaptureMs="
                                    + (pipelineTiming == null ? -1L : pipelineTiming.frameCaptureMs)
                                    + ";mlKitMs="
                                    + (pipelineTiming == null ? -1L : pipelineTiming.mlKitMs)
                                    + ";parserToPipelineMs="
                                    + (pipelineTiming == null ? -1L : pipelineTiming.parserToPipelineMs)
                                    + ";deliveryToLifecycleMs=" + (pipelineTiming == null
                                    ? -1L : pipelineTiming.deliveryToLifecycleMs)
                                    + ";evaluationMs=" + (pipelineTiming == null
                                    ? -1L : pipelineTiming.evaluationMs)
                                    + ";lifecycleToMainMs=" + lifecycleToMainMs
                                    + ";showMs=" + overlayShowMs
                                    + ";offerToOverlayMs=" + offerToOverlayMs));
            // OfferTiming holds the lifecycle entry time in parsedAt and the parse time in
            // detectedAt, so renderLatency counts from lifecycle entry and totalLatency from
            // parsing.
            long renderLatencyMs = pipelineTiming == null
                    ? -1L
                    : overlayDrawnAt - pipelineTiming.parsedAt;
            long totalLatencyMs = pipelineTiming == null
                    ? -1L
                    : overlayDrawnAt - pipelineTiming.detectedAt;
            Log.d(TAG, "[OVERFLY] Overlay "
                    + renderEvent
                    + " token=" + expectedToken.compact()
                    + " renderLatency=" + renderLatencyMs
                    + "ms totalLatency=" + totalLatencyMs
                    + "ms offerToOverlayMs=" + offerToOverlayMs + "ms");
            // A fresh ticket is taken for each alert; if it cannot deliver, it is voided and
            // anything still playing from an earlier ticket is stopped.
            if (shouldSpeak && isAlertPresentationCurrent(expectedToken)) {
                OfferAlertDeliveryGuard.Ticket alertTicket = alertDeliveryGuard.begin(expectedToken);
                if (!canDeliverAlert(alertTicket)) {
                    alertDeliveryGuard.invalidate(alertTicket);
                    stopAlertPlayback();
                } else {
                    if (evaluation.soundAlerts) {
                        playAlertSound(evaluation.soundProfile, alertTicket);
                    }
                    if (evaluation.vibrationAlerts) {
                        vibrateAlert(alertTicket);
                    }
                    if (evaluation.voiceAlerts) {
                        // With sound, speech waits for the tone pattern to end: 430 ms for the
                        // pulse profile, 280 ms for the others.
                        long voiceDelayMs = evaluation.soundAlerts
                                ? voiceDelayAfterSound(evaluation.soundProfile)
                                : 0L;
                        if (voiceDelayMs > 0L) {
                            // The status is captured now; the delayed callback re-checks the
                            // ticket, so speech is skipped if the offer changed or was hidden
                            // meanwhile.
                            String decisionStatus = evaluation.decisionStatus;
                            mainHandler.postDelayed(() -> {
                                if (canDeliverAlert(alertTicket) && speech != null) {
                                    speech.speakDecisionNow(decisionStatus);
                                }
                            }, voiceDelayMs);
                        } else if (canDeliverAlert(alertTicket) && speech != null) {
                            speech.speakDecisionNow(evaluation.decisionStatus);
                        }
                    }
                }
            }
            // The alert store records every rendered evaluation, whether or not any alert played.
            new CopilotAlertStore(this).record(evaluation);
            schedulePresenceCheck();
        });
    }

    /**
     * Asks this app's screen-capture side to look at the package again; sent only to this package.
     */
    private void requestVisualRescan(String packageName) {
        sendBroadcast(new Intent("br.com.obrevex.copilot.VISUAL_RESCAN")
                .setPackage(getPackageName())
                .putExtra("rescan_package", packageName));
    }

    /**
     * Single-flight refresh. The first caller claims the in-flight flag and submits the work;
     * callers that find it busy set the queued flag, and the finishing worker clears in-flight,
     * then starts one more run if the flag was set. Several calls during one run thus lead to a
     * single follow-up. If submission fails, the flag is released so later calls can try again.
     */
    private void refreshConfigAsync() {
        if (!configRefreshInFlight.compareAndSet(false, true)) {
            configRefreshQueued.set(true);
            // The running refresh may have checked the queued flag before it was set; then the
            // follow-up starts here.
            if (!configRefreshInFlight.get() && configRefreshQueued.compareAndSet(true, false)) {
                refreshConfigAsync();
            }
            return;
        }
        try {
            requests.execute(() -> {
                try {
                    configStore.refresh();
                } finally {
                    configRefreshInFlight.set(false);
                    if (configRefreshQueued.compareAndSet(true, false)) {
                        refreshConfigAsync();
                    }
                }
            });
        } catch (RuntimeException ignored) {
            configRefreshInFlight.set(false);
        }
    }

    /**
     * Drops everything tied to the previous account: presentation token, alert tickets,
     * coordinator state, remote work, caches, absence timers and polling. It goes to the front of
     * the lifecycle queue, so it runs before lifecycle work already queued, and the hide and alert
     * stop go to the front of the main queue.
     */
    private void resetForAccountContextChange() {
        Runnable resetWork = () -> {
            latestPresentationToken = "";
            alertDeliveryGuard.invalidate();
            OverflyDiagnosticStore.onAccountContextChanged();
            presenceCoordinator.resetForAccountContextChange();
            cancelAllRemoteRequests();
            lastPositiveLogByPackage.clear();
            remotelySyncedRevisions.clear();
            timingsByPackage.clear();
            // Null forces the next complete offer to read the risk settings again.
            cachedRiskSettings = null;
            // Callbacks are removed from the handler before the map is cleared; otherwise they
            // would still fire and be ignored by fireAbsenceTimer only as unregistered.
            for (AbsenceTimerRegistration registration : absenceTimersByPackage.values()) {
                if (registration != null) {
                    Handler handler = lifecycleHandler;
                    if (handler != null) {
                        handler.removeCallbacks(registration.callback);
                    }
                }
            }
            absenceTimersByPackage.clear();
            stopPresenceCheck();
            mainHandler.postAtFrontOfQueue(this::stopAlertPlayback);
            mainHandler.postAtFrontOfQueue(this::hideOverlay);
        };
        Handler handler = lifecycleHandler;
        if (handler != null) {
            handler.postAtFrontOfQueue(resetWork);
        } else {
            mainHandler.post(resetWork);
        }
    }

    /**
     * Ends every tracked offer with COPILOT_DISABLED and applies each terminal transition, so
     * hides and finish broadcasts still go out. It then clears remote work, caches, absence timers
     * and polling, and hides the card on the main thread. The presentation token is cleared first,
     * so any render already queued on the main thread fails its latest-presentation check.
     */
    private void deactivateCopilot() {
        postLifecycle(() -> {
            latestPresentationToken = "";
            invalidateAlertDelivery("copilot_disabled");
            long now = SystemClock.elapsedRealtime();
            for (OfferPresenceCoordinator.Transition transition : presenceCoordinator.terminalAll(
                    OfferPresenceCoordinator.TerminalReason.COPILOT_DISABLED, now)) {
                applyPresenceTransition(transition);
            }
            cancelAllRemoteRequests();
            lastPositiveLogByPackage.clear();
            remotelySyncedRevisions.clear();
            timingsByPackage.clear();
            cancelAllAbsenceTimers("copilot_disabled");
            stopPresenceCheck();
            mainHandler.post(this::hideOverlay);
        });
    }

    private void publishNegative(
            String packageName,
            OfferPresenceCoordinator.NegativeReason reason,
            String sourceEventId
    ) {
        // Weak negative with no token, no empty frames, no sequence and no first empty-frame time.
        publishNegative(packageName, reason, sourceEventId, "", 0, 0L, 0L);
    }

    /**
     * Turns negative evidence into a coordinator transition on the lifecycle thread. OCR no-match
     * with at least two empty frames, or package-absent evidence bound to a token, counts as
     * confirmed absence and goes to confirmedAbsent with the first empty-frame time; anything else
     * goes to negative. Example: one empty frame stays a plain negative, two confirm.
     */
    private void publishNegative(
            String packageName,
            OfferPresenceCoordinator.NegativeReason reason,
            String sourceEventId,
            String expectedOfferToken,
            int ocrEmptyFrames,
            long captureSequence,
            long firstNoOfferFrameAt
    ) {
        if (!OfferParser.isSupportedPackage(packageName)) {
            return;
        }
        postLifecycle(() -> {
            long now = SystemClock.elapsedRealtime();
            boolean ocrConfirmation = reason ==
                    OfferPresenceCoordinator.NegativeReason.OCR_NO_MATCH && ocrEmptyFrames >= 2;
            boolean boundNotificationConfirmation = reason ==
                    OfferPresenceCoordinator.NegativeReason.PACKAGE_ABSENT
                    && expectedOfferToken != null && !expectedOfferToken.trim().isEmpty();
            // Confirmed OCR absence records its capture sequence so that positive captures taken
            // before it are rejected later.
            if (ocrConfirmation) {
                deliverySequenceGuard.markAbsence(packageName, captureSequence);
            }
            OfferPresenceCoordinator.Transition transition = ocrConfirmation
                    || boundNotificationConfirmation
                    ? presenceCoordinator.confirmedAbsent(packageName, reason,
                    expectedOfferToken, now, firstNoOfferFrameAt)
                    : presenceCoordinator.negative(packageName, reason, sourceEventId, expectedOfferToken, now);
            applyPresenceTransition(transition);
            schedulePresenceCheck();
        });
    }

    /**
     * Throttles positive-evidence logs to one per package per second, except transitions that
     * cancelled an absence, which are always logged. Example: logged at 5 000, skipped at 5 600,
     * logged again at 6 000.
     */
    private void recordPositiveEvidence(
            String packageName,
            OfferPresenceCoordinator.PositiveEvidence evidence,
            OfferPresenceCoordinator.Transition transition,
            long now
    ) {
        if (transition == null || transition.token == null) {
            return;
        }
        String key = packageKey(packageName);
        Long previous = lastPositiveLogByPackage.get(key);
        boolean important = transition.absenceCancelled;
        if (!important && previous != null && now - previous < 1_000L) {
            return;
        }
        lastPositiveLogByPackage.put(key, now);
        OverflyDiagnosticStore.recordTechnicalEvent(this, "presence", "positive_evidence",
                diagnosticDetail(transition, "evidence=" + evidence.name()));
    }

    /**
     * Ends whichever offer is displayed, used when the user closes or drags away the card; does
     * nothing when no card is displayed.
     */
    private void terminalDisplayed(OfferPresenceCoordinator.TerminalReason reason) {
        postLifecycle(() -> {
            OfferPresenceCoordinator.Snapshot displayed =
                    presenceCoordinator.displayedSnapshot();
            if (displayed.token == null) {
                return;
            }
            applyPresenceTransition(presenceCoordinator.terminal(displayed.token.sourcePackage,
                    reason, SystemClock.elapsedRealtime()));
        });
    }

    /**
     * Central consumer of coordinator transitions, always executed on the lifecycle thread and
     * re-posting itself from elsewhere. Transitions for a token that is no longer current are
     * dropped. Notable ones are traced and the absence timer is synced; non-HIDE transitions stop
     * there, after sending the finish broadcast when clearsCaptureStateAfter is true. HIDE cancels
     * the package's remote work and timing and posts the window removal to the front of the main
     * queue.
     */
    private void applyPresenceTransition(OfferPresenceCoordinator.Transition transition) {
        if (transition == null || transition.token == null) {
            return;
        }
        if (!isLifecycleThread()) {
            postLifecycle(() -> applyPresenceTransition(transition));
            return;
        }
        if (!presenceCoordinator.isCurrent(transition.token)) {
            return;
        }
        // A transition with no state change, no flags and command NONE is not logged, keeping the
        // diagnostic store quiet during polling.
        boolean shouldTrace = transition.from != transition.to
                || transition.absenceCancelled
                || transition.negativeEvidenceAccepted
                || transition.command != OfferPresenceCoordinator.CommandType.NONE;
        if (shouldTrace) {
            OverflyDiagnosticStore.recordTechnicalEvent(this, "presence",
                    transition.absenceCancelled
                            ? "absence_cancelled"
                            : transition.negativeEvidenceAccepted
                            ? "negative_evidence"
                            : transition.command.name().toLowerCase(Locale.ROOT),
                    diagnosticDetail(transition, ""));
        }
        syncAbsenceTimer(transition);
        boolean finalizesCaptureState = clearsCaptureStateAfter(transition);
        if (transition.command != OfferPresenceCoordinator.CommandType.HIDE) {
            if (finalizesCaptureState) {
                broadcastCaptureStateFinished(transition);
            }
            return;
        }
        String packageName = transition.token.sourcePackage;
        OfferPresenceCoordinator.Snapshot currentDisplayed =
                presenceCoordinator.displayedSnapshot();
        // Presentation and alerts are cleared only when this token is the displayed one or nothing
        // is displayed, so hiding an older token does not silence a newer card.
        if (currentDisplayed.token == null
                || currentDisplayed.token.compact().equals(transition.token.compact())) {
            clearLatestPresentation(transition.token);
            invalidateAlertDelivery("presentation_hidden");
        }
        Future<?> request = remoteRequests.remove(packageName);
        if (request != null) {
            request.cancel(true);
        }
        timingsByPackage.remove(packageKey(packageName));
        String reason = transition.terminalReason != null
                ? transition.terminalReason.name().toLowerCase(Locale.ROOT)
                : String.valueOf(transition.negativeReason).toLowerCase(Locale.ROOT);
        // When the transition does not clear capture state, such as a TTL expiry, the capture side
        // keeps its sequence and receives no finish broadcast.
        boolean preserveCaptureSequence = !finalizesCaptureState;
        // Front of queue so the hide is not delayed behind queued renders; the displayed token is
        // checked again on the main thread because a newer card may have been shown since.
        mainHandler.postAtFrontOfQueue(() -> {
            OfferPresenceCoordinator.Snapshot displayed =
                    presenceCoordinator.displayedSnapshot();
            if (displayed.token != null
                    && !displayed.token.compact().equals(transition.token.compact())) {
                OverflyDiagnosticStore.recordTechnicalEvent(this, "overlay",
                        "stale_hide_ignored", diagnosticDetail(transition,
                                "displayedToken=" + displayed.token.compact()));
                if (!preserveCaptureSequence) {
                    broadcastCaptureStateFinished(transition);
                }
                return;
            }
            hideOverlay();
            long overlayHiddenAt = SystemClock.elapsedRealtime();
            // -1 when no absence start is known; absence since 2 000 and hidden at 2 900 gives
            // 900.
            long absenceToHideMs = transition.absenceSince <= 0L
                    ? -1L
                    : Math.max(0L, overlayHiddenAt - transition.absenceSince);
            OverflyDiagnosticStore.recordTechnicalEvent(this, "overlay", "overlay_hidden",
                    diagnosticDetail(transition,
                            "reason=" + reason
                                    + ";firstNoOfferFrameAt=" + transition.absenceSince
                                    + ";absenceConfirmedAt=" + transition.removalDeadline
                                    + ";overlayHiddenAt=" + overlayHiddenAt
                                    + ";absenceToHideMs=" + absenceToHideMs));
            // The absence logs are written only for hides without a terminal reason that also
            // clear capture state, which are absence confirmations.
            if (transition.terminalReason == null && !preserveCaptureSequence) {
                OverflyDiagnosticStore.recordTechnicalEvent(this, "presence",
                        "absence_confirmed", diagnosticDetail(transition, "reason=" + reason));
                OverflyDiagnosticStore.recordTechnicalEvent(this, "presence",
                        "absence_timer_hidden", diagnosticDetail(transition,
                                "absenceToHideMs=" + absenceToHideMs));
            }
            if (!preserveCaptureSequence) {
                broadcastCaptureStateFinished(transition);
            }
        });
    }

    /**
     * True only for transitions into FINISHED; decides whether the capture side is told the
     * package's offer is over.
     */
    static boolean clearsCaptureStateAfter(OfferPresenceCoordinator.Transition transition) {
        // A expiração do card por TTL não finaliza o estado de captura.
        return transition != null
                && transition.to == OfferPresenceCoordinator.State.FINISHED
                && transition.negativeReason
                != OfferPresenceCoordinator.NegativeReason.CARD_TTL_EXPIRED;
    }

    /**
     * Tells this app's capture side that the package's offer is finished, with the terminal
     * reason, or else the negative reason, in lower case; a null negative reason becomes the text
     * null.
     */
    private void broadcastCaptureStateFinished(
            OfferPresenceCoordinator.Transition transition
    ) {
        if (transition == null || transition.token == null) {
            return;
        }
        String reason = transition.terminalReason != null
                ? transition.terminalReason.name().toLowerCase(Locale.ROOT)
                : String.valueOf(transition.negativeReason).toLowerCase(Locale.ROOT);
        sendBroadcast(new Intent("br.com.obrevex.copilot.OFFER_FINISHED_CONFIRMED")
                .setPackage(getPackageName())
                .putExtra("rescan_package",
                        transition.token.sourcePackage)
                .putExtra("negative_reason", reason));
    }

    /**
     * Keeps the package's absence timer in line with a transition. A deadline ticket from
     * OfferAbsenceDeadline schedules or keeps the timer; otherwise the timer is cancelled when the
     * state is not ABSENCE_PENDING, the absence was cancelled, or the command hides or starts a
     * new offer. A pending state with no ticket leaves any existing timer alone.
     */
    private void syncAbsenceTimer(OfferPresenceCoordinator.Transition transition) {
        if (transition == null || transition.token == null) {
            return;
        }
        if (!isLifecycleThread()) {
            postLifecycle(() -> syncAbsenceTimer(transition));
            return;
        }
        OfferAbsenceDeadline.Ticket ticket = OfferAbsenceDeadline.from(transition);
        if (ticket != null) {
            scheduleAbsenceTimer(ticket, "transition");
            return;
        }
        if (transition.to != OfferPresenceCoordinator.State.ABSENCE_PENDING
                || transition.absenceCancelled
                || transition.command == OfferPresenceCoordinator.CommandType.HIDE
                || transition.command == OfferPresenceCoordinator.CommandType.OFFER_NEW) {
            cancelAbsenceTimer(transition.token.sourcePackage,
                    transition.absenceCancelled ? "positive_evidence"
                            : "state_" + transition.to.name().toLowerCase(Locale.ROOT));
        }
    }

    /**
     * Snapshot form used after rendering: with no ticket there is no deadline to wait for, so any
     * timer is cancelled.
     */
    private void syncAbsenceTimer(
            OfferPresenceCoordinator.Snapshot snapshot,
            String scheduledAfter
    ) {
        if (snapshot == null || snapshot.token == null) {
            return;
        }
        if (!isLifecycleThread()) {
            postLifecycle(() -> syncAbsenceTimer(snapshot, scheduledAfter));
            return;
        }
        OfferAbsenceDeadline.Ticket ticket = OfferAbsenceDeadline.from(snapshot);
        if (ticket == null) {
            cancelAbsenceTimer(snapshot.token.sourcePackage, "snapshot_" + scheduledAfter);
        } else {
            scheduleAbsenceTimer(ticket, scheduledAfter);
        }
    }

    /**
     * Idempotent per ticket: a registration with the same compact ticket is kept, a different one
     * is cancelled and replaced. The delay is the time left to the deadline, floored at 0; a
     * deadline of 12 000 at now 11 200 gives 800 ms.
     */
    private void scheduleAbsenceTimer(
            OfferAbsenceDeadline.Ticket ticket,
            String reason
    ) {
        String key = packageKey(ticket.token.sourcePackage);
        AbsenceTimerRegistration current = absenceTimersByPackage.get(key);
        if (current != null && current.ticket.compact().equals(ticket.compact())) {
            return;
        }
        if (current != null) {
            cancelAbsenceTimer(key, "rescheduled_" + reason);
        }
        Runnable callback = () -> fireAbsenceTimer(ticket);
        AbsenceTimerRegistration registration =
                new AbsenceTimerRegistration(ticket, callback);
        absenceTimersByPackage.put(key, registration);
        long delayMs = Math.max(0L, ticket.removalDeadline - SystemClock.elapsedRealtime());
        Handler handler = lifecycleHandler;
        if (handler != null) {
            handler.postDelayed(callback, delayMs);
        }
        OverflyDiagnosticStore.recordTechnicalEvent(this, "presence", "absence_timer_scheduled",
                "token=" + ticket.token.compact()
                        + ";absenceSince=" + ticket.absenceSince
                        + ";removalDeadline=" + ticket.removalDeadline
                        + ";delayMs=" + delayMs
                        + ";reason=" + reason);
    }

    /**
     * Accepts a package name or an existing map key; packageKey gives the same result for both, so
     * cancelAllAbsenceTimers can pass keys directly.
     */
    private void cancelAbsenceTimer(String packageName, String reason) {
        String key = packageKey(packageName);
        AbsenceTimerRegistration registration = absenceTimersByPackage.remove(key);
        if (registration == null) {
            return;
        }
        Handler handler = lifecycleHandler;
        if (handler != null) {
            handler.removeCallbacks(registration.callback);
        }
        OverflyDiagnosticStore.recordTechnicalEvent(this, "presence", "absence_timer_cancelled",
                "token=" + registration.ticket.token.compact()
                        + ";absenceSince=" + registration.ticket.absenceSince
                        + ";removalDeadline=" + registration.ticket.removalDeadline
                        + ";reason=" + reason);
    }

    private void cancelAllAbsenceTimers(String reason) {
        // Iterates over a copy because cancelAbsenceTimer removes entries from the map during the
        // loop.
        for (String key : new ArrayList<>(absenceTimersByPackage.keySet())) {
            cancelAbsenceTimer(key, reason);
        }
    }

    /**
     * Runs on the lifecycle handler at the deadline. The callback must still be the registered one
     * and the ticket must match the current snapshot; an early wake-up reschedules for the
     * remainder. Only then is the coordinator asked to expire the absence, and only a transition
     * to FINISHED is applied.
     */
    private void fireAbsenceTimer(OfferAbsenceDeadline.Ticket ticket) {
        String key = packageKey(ticket.token.sourcePackage);
        AbsenceTimerRegistration current = absenceTimersByPackage.get(key);
        if (current == null || !current.ticket.compact().equals(ticket.compact())) {
            OverflyDiagnosticStore.recordTechnicalEvent(this, "presence",
                    "absence_timer_stale_ignored",
                    "token=" + ticket.token.compact() + ";reason=registration_replaced");
            return;
        }
        // Removed before the checks so the early-callback reschedule below registers anew; if the
        // entry stayed, scheduleAbsenceTimer would find the same ticket and return without
        // posting.
        absenceTimersByPackage.remove(key);
        long now = SystemClock.elapsedRealtime();
        OverflyDiagnosticStore.recordTechnicalEvent(this, "presence", "absence_timer_fired",
                "token=" + ticket.token.compact()
                        + ";absenceSince=" + ticket.absenceSince
                        + ";removalDeadline=" + ticket.removalDeadline
                        + ";now=" + now);
        OfferPresenceCoordinator.Snapshot snapshot =
                presenceCoordinator.snapshot(ticket.token.sourcePackage);
        if (!ticket.matches(snapshot)) {
            OverflyDiagnosticStore.recordTechnicalEvent(this, "presence",
                    "absence_timer_stale_ignored",
                    "token=" + ticket.token.compact() + ";reason=session_mismatch");
            return;
        }
        if (now < ticket.removalDeadline) {
            // Disparo antes do prazo: reagenda para o restante do intervalo.
            scheduleAbsenceTimer(ticket, "early_callback");
            return;
        }
        OfferPresenceCoordinator.Transition transition =
                presenceCoordinator.expireAbsence(ticket.token, ticket.absenceSince,
                        ticket.removalDeadline, now);
        if (transition.token == null
                || transition.to != OfferPresenceCoordinator.State.FINISHED) {
            OverflyDiagnosticStore.recordTechnicalEvent(this, "presence",
                    "absence_timer_stale_ignored",
                    "token=" + ticket.token.compact() + ";reason=coordinator_rejected");
            return;
        }
        OverflyDiagnosticStore.recordTechnicalEvent(this, "presence", "absence_timer_confirmed",
                diagnosticDetail(transition, "firedAt=" + now));
        applyPresenceTransition(transition);
    }

    /**
     * Maps a broadcast reason name to the enum, ignoring case and surrounding spaces; blank or
     * unknown names become UNKNOWN instead of throwing.
     */
    private OfferPresenceCoordinator.NegativeReason parseNegativeReason(String reason) {
        if (reason == null || reason.trim().isEmpty()) {
            return OfferPresenceCoordinator.NegativeReason.UNKNOWN;
        }
        try {
            return OfferPresenceCoordinator.NegativeReason.valueOf(reason.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unsupported) {
            return OfferPresenceCoordinator.NegativeReason.UNKNOWN;
        }
    }

    /**
     * Builds the semicolon-separated key=value text used in presence and overlay logs; the
     * transition must carry a token. Absence fields appear only when positive, and extra only when
     * non-empty.
     */
    private String diagnosticDetail(OfferPresenceCoordinator.Transition transition, String extra) {
        StringBuilder detail = new StringBuilder()
                .append("token=").append(transition.token.compact())
                .append(";platform=")
                .append(OfferParser.platformForPackage(transition.token.sourcePackage))
                .append(";from=").append(transition.from)
                .append(";to=").append(transition.to);
        if (transition.negativeReason != null) {
            detail.append(";negativeReason=").append(transition.negativeReason);
        }
        if (transition.absenceSince > 0L) {
            detail.append(";absenceSince=").append(transition.absenceSince);
        }
        if (transition.removalDeadline > 0L) {
            detail.append(";removalDeadline=").append(transition.removalDeadline);
        }
        if (extra != null && !extra.isEmpty()) {
            detail.append(';').append(extra);
        }
        return detail.toString();
    }

    /**
     * Returns false when the stored token for the package equals this one, and otherwise stores it
     * and returns true. Example: A then A gives true, false; A, B, A gives true each time.
     */
    private boolean markRemoteSync(OfferPresenceCoordinator.Token token) {
        String compactToken = token.compact();
        String previous = remotelySyncedRevisions.putIfAbsent(token.sourcePackage, compactToken);
        if (previous != null && previous.equals(compactToken)) {
            return false;
        }
        remotelySyncedRevisions.put(token.sourcePackage, compactToken);
        return true;
    }

    /**
     * Cancels with interruption, which sendRide checks before each of its uploads.
     */
    private void cancelAllRemoteRequests() {
        for (Future<?> request : remoteRequests.values()) {
            if (request != null) {
                request.cancel(true);
            }
        }
        remoteRequests.clear();
    }

    /**
     * Text for logs; a null evaluation or status prints null.
     */
    private String decision(OverflyEvaluation evaluation) {
        return evaluation == null || evaluation.decisionStatus == null
                ? "null" : evaluation.decisionStatus;
    }

    /**
     * Normalises package names for map keys: trimmed, lower-case, null as empty. remoteRequests
     * and remotelySyncedRevisions are keyed by the raw name instead.
     */
    private String packageKey(String packageName) {
        return packageName == null ? "" : packageName.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Replaces the stored timing when there is none, it belongs to another token, its event time
     * is not positive, or the new event is earlier; otherwise the older entry and its evaluation
     * time stay. Example: stored 900 and new 1 000 keeps 900, new 800 replaces it.
     */
    private void rememberEarliestTiming(String packageName, OfferTiming timing) {
        timingsByPackage.compute(packageKey(packageName), (key, current) -> {
            if (current == null || !current.tokenKey.equals(timing.tokenKey)
                    || current.eventAt <= 0L || current.eventAt > timing.eventAt) {
                return timing;
            }
            return current;
        });
    }

    /**
     * Falls back to the main thread when the lifecycle handler is missing, as before onCreate or
     * after onDestroy, so the work still runs, though off the lifecycle thread.
     */
    private void postLifecycle(Runnable work) {
        Handler handler = lifecycleHandler;
        if (handler != null) {
            handler.post(work);
        } else {
            mainHandler.post(work);
        }
    }

    /**
     * Compares the current looper with the lifecycle thread's; false whenever the thread is
     * absent.
     */
    private boolean isLifecycleThread() {
        return lifecycleThread != null && Looper.myLooper() == lifecycleThread.getLooper();
    }

    /**
     * Main-thread helper that removes the risk banner from an existing card and relays the window;
     * no card means nothing to do.
     */
    private void clearRiskAlertImmediately() {
        if (overlay == null) {
            return;
        }
        overlay.setRiskAreaAlert(null);
        updateOverlayLayout();
    }

    /**
     * Stores the compact token of the presentation allowed to render and alert; null clears it.
     */
    private void rememberLatestPresentation(OfferPresenceCoordinator.Token token) {
        latestPresentationToken = token == null ? "" : token.compact();
    }

    private boolean isLatestPresentation(OfferPresenceCoordinator.Token token) {
        return token != null && token.compact().equals(latestPresentationToken);
    }

    /**
     * Clears only when the token still matches, so hiding an older offer leaves a newer
     * presentation intact.
     */
    private void clearLatestPresentation(OfferPresenceCoordinator.Token token) {
        if (isLatestPresentation(token)) {
            latestPresentationToken = "";
        }
    }

    /**
     * Checked once before taking an alert ticket: latest presentation, current in the coordinator
     * and displayed.
     */
    private boolean isAlertPresentationCurrent(OfferPresenceCoordinator.Token token) {
        return isLatestPresentation(token)
                && presenceCoordinator.isCurrent(token)
                && presenceCoordinator.isDisplayed(token);
    }

    /**
     * Checked before every alert step, including the second pulse and delayed speech, so an
     * invalidation, newer offer, hide or shutdown in between silences the rest.
     */
    private boolean canDeliverAlert(OfferAlertDeliveryGuard.Ticket ticket) {
        return ticket != null
                && alertDeliveryGuard.accepts(ticket)
                && isLatestPresentation(ticket.token)
                && presenceCoordinator.isCurrent(ticket.token)
                && presenceCoordinator.isDisplayed(ticket.token)
                && CopilotRuntimeStore.isOperational(this);
    }

    /**
     * Voids outstanding tickets and stops playback from the front of the main queue, ahead of any
     * delayed pulse or speech callback.
     */
    private void invalidateAlertDelivery(String reason) {
        alertDeliveryGuard.invalidate();
        OverflyDiagnosticStore.recordTechnicalEvent(this, "alert_delivery",
                "invalidated", "reason=" + reason);
        mainHandler.postAtFrontOfQueue(this::stopAlertPlayback);
    }

    /**
     * Main-thread stop for all three alert channels.
     */
    private void stopAlertPlayback() {
        stopAlertSound();
        stopAlertVibration();
        if (speech != null) {
            speech.stopNow();
        }
    }

    /**
     * Pending pulse and release callbacks are removed before the tone is released, so neither runs
     * against a released generator; the field is cleared first so later releaseAlertTone calls for
     * it do nothing.
     */
    private void stopAlertSound() {
        if (activeAlertTonePulse != null) {
            mainHandler.removeCallbacks(activeAlertTonePulse);
        }
        if (activeAlertToneRelease != null) {
            mainHandler.removeCallbacks(activeAlertToneRelease);
        }
        activeAlertTonePulse = null;
        activeAlertToneRelease = null;
        ToneGenerator tone = activeAlertTone;
        activeAlertTone = null;
        if (tone == null) {
            return;
        }
        try {
            tone.stopTone();
        } catch (RuntimeException ignored) {
        }
        try {
            tone.release();
        } catch (RuntimeException ignored) {
        }
    }

    private void releaseAlertTone(ToneGenerator tone) {
        if (tone == null || tone != activeAlertTone) {
            // Uma liberação atrasada não pode encerrar um ToneGenerator criado para a
            // apresentação posterior.
            return;
        }
        stopAlertSound();
    }

    /**
     * Cancels only a vibration this service started; the field is cleared before cancelling so a
     * second call does nothing.
     */
    private void stopAlertVibration() {
        Vibrator vibrator = activeAlertVibrator;
        activeAlertVibrator = null;
        if (vibrator == null) {
            return;
        }
        try {
            vibrator.cancel();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Plays at volume 80 on the notification stream. The default profile gives one 180 ms tone
     * released after 240 ms; pulse gives a 120 ms tone, a second 120 ms beep at 190 ms and a
     * release 150 ms later, at 340 ms. soft uses the acknowledgement tone for the first beep. The
     * ticket is checked again after creating the generator and before the second pulse.
     */
    private void playAlertSound(String profile, OfferAlertDeliveryGuard.Ticket ticket) {
        if (!canDeliverAlert(ticket)) {
            return;
        }
        // Any earlier tone is stopped first, so only one generator is active at a time.
        stopAlertSound();
        final ToneGenerator tone;
        try {
            tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
        } catch (RuntimeException error) {
            Log.w(TAG, "Som de alerta indisponível: "
                    + error.getClass().getSimpleName());
            return;
        }
        activeAlertTone = tone;
        boolean dualPulse = "pulse".equals(profile);
        int toneType = "soft".equals(profile)
                ? ToneGenerator.TONE_PROP_ACK
                : ToneGenerator.TONE_PROP_BEEP;
        if (!canDeliverAlert(ticket)) {
            releaseAlertTone(tone);
            return;
        }
        int firstDurationMs = dualPulse ? 120 : 180;
        try {
            tone.startTone(toneType, firstDurationMs);
        } catch (RuntimeException error) {
            releaseAlertTone(tone);
            Log.w(TAG, "Som de alerta indisponível: "
                    + error.getClass().getSimpleName());
            return;
        }
        if (dualPulse) {
            activeAlertTonePulse = () -> {
                activeAlertTonePulse = null;
                if (!canDeliverAlert(ticket)) {
                    releaseAlertTone(tone);
                    return;
                }
                try {
                    tone.startTone(ToneGenerator.TONE_PROP_BEEP, 120);
                } catch (RuntimeException error) {
                    releaseAlertTone(tone);
                    Log.w(TAG, "Segundo pulso indisponível: " + error.getClass().getSimpleName());
                    return;
                }
                activeAlertToneRelease = () -> releaseAlertTone(tone);
                mainHandler.postDelayed(activeAlertToneRelease, 150L);
            };
            mainHandler.postDelayed(activeAlertTonePulse, 190L);
        } else {
            activeAlertToneRelease = () -> releaseAlertTone(tone);
            mainHandler.postDelayed(activeAlertToneRelease, 240L);
        }
    }

    /**
     * Speech starts after the tone ends: 430 ms against the pulse release at 340 ms, 280 ms
     * against the single-tone release at 240 ms.
     */
    static long voiceDelayAfterSound(String profile) {
        return "pulse".equals(profile) ? 430L : 280L;
    }

    /**
     * One 140 ms vibration at default amplitude, skipped when the device has no vibrator; the
     * vibrator is remembered so stopAlertVibration can cancel it.
     */
    private void vibrateAlert(OfferAlertDeliveryGuard.Ticket ticket) {
        if (!canDeliverAlert(ticket)) {
            return;
        }
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) {
            return;
        }
        stopAlertVibration();
        activeAlertVibrator = vibrator;
        try {
            vibrator.vibrate(VibrationEffect.createOneShot(140L, VibrationEffect.DEFAULT_AMPLITUDE));
        } catch (RuntimeException error) {
            activeAlertVibrator = null;
            Log.w(TAG, "Vibração de alerta indisponível: "
                    + error.getClass().getSimpleName());
        }
    }

    /**
     * Runs on the remote worker after evaluation. Interruption and currency are checked before
     * each of the two uploads, so a cancelled future or newer offer stops the second; a failing
     * upload is logged and the next one is still attempted.
     */
    private void sendRide(
            OfferPresenceCoordinator.Token token,
            String apiUrl,
            String cookie,
            OfferNotification offer
    ) {
        if (Thread.currentThread().isInterrupted() || !presenceCoordinator.isCurrent(token)) {
            return;
        }
        try {
            CopilotApiClient.recordRide(apiUrl, cookie, offer);
        } catch (Exception error) {
            Log.w(TAG, "Não foi possível registrar a corrida: "
                    + error.getClass().getSimpleName());
        }
        if (Thread.currentThread().isInterrupted() || !presenceCoordinator.isCurrent(token)) {
            return;
        }
        try {
            CopilotApiClient.recordJourneyOffer(apiUrl, cookie, offer);
        } catch (Exception error) {
            Log.w(TAG, "Não foi possível registrar a oferta na Jornada: "
                    + error.getClass().getSimpleName());
        }
    }

    /**
     * Lazily creates and attaches the card window: not focusable, laid out in screen coordinates,
     * sized for the layout and placed below the status bar plus the top margin. The close callback
     * ends the displayed offer as user-dismissed. If addView is refused, both fields are reset so
     * callers see overlay null.
     */
    private void ensureOverlay() {
        if (overlay != null || windowManager == null || !Settings.canDrawOverlays(this)) {
            return;
        }
        overlay = new CopilotOverlayView(this,
                view -> terminalDisplayed(OfferPresenceCoordinator.TerminalReason.USER_DISMISSED));
        overlay.setOnTouchListener((view, event) -> handleOverlayTouch(event));
        int screenWidth = screenWidthPx();
        // Defaults are used when the config store is absent.
        LocalOverflyConfig layoutConfig = configStore == null
                ? LocalOverflyConfig.defaults() : configStore.read();
        int overlayWidth = preferredOverlayWidth(layoutConfig.overflyLayout, screenWidth);
        overlayParams = new WindowManager.LayoutParams(
                overlayWidth,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        overlayParams.gravity = Gravity.TOP | Gravity.START;
        overlayParams.x = preferredOverlayX(layoutConfig.overflyLayout, screenWidth, overlayWidth);
        overlayParams.y = statusBarInsetPx() + dp(OVERLAY_TOP_MARGIN_DP);
        try {
            windowManager.addView(overlay, overlayParams);
        } catch (WindowManager.BadTokenException | SecurityException error) {
            Log.w(TAG, "Overlay indisponível: " + error.getClass().getSimpleName());
            overlay = null;
            overlayParams = null;
        }
    }

    /**
     * Preferred width capped at the screen width minus both margins and at least 1 px. At density
     * 2 a horizontal card wants 640 px; on a 600 px screen it gets 600 − 32 = 568.
     */
    private int preferredOverlayWidth(String layout, int screenWidth) {
        int preferred = dp("vertical".equals(layout)
                ? OVERLAY_WIDTH_VERTICAL_DP
                : OVERLAY_WIDTH_HORIZONTAL_DP);
        int margin = dp(OVERLAY_SCREEN_MARGIN_DP * 2);
        return Math.max(1, Math.min(preferred, screenWidth - margin));
    }

    /**
     * Vertical cards sit against the right edge with one margin but never left of that margin; at
     * density 2 a 1080 px screen with a 352 px card gives 712. Horizontal cards are centred by
     * OverlayPositioning.
     */
    private int preferredOverlayX(String layout, int screenWidth, int overlayWidth) {
        if ("vertical".equals(layout)) {
            int margin = dp(OVERLAY_SCREEN_MARGIN_DP);
            return Math.max(margin, screenWidth - overlayWidth - margin);
        }
        return OverlayPositioning.centeredX(screenWidth, overlayWidth);
    }

    /**
     * Re-applies width and x when they differ from the preferred values, and skips the window
     * update when both already match. Because x is compared too, a card dragged sideways goes back
     * to its preferred x on the next render.
     */
    private void resizeOverlayForLayout(String layout) {
        if (overlay == null || overlayParams == null || windowManager == null) {
            return;
        }
        int screenWidth = screenWidthPx();
        int overlayWidth = preferredOverlayWidth(layout, screenWidth);
        int overlayX = preferredOverlayX(layout, screenWidth, overlayWidth);
        if (overlayParams.width == overlayWidth && overlayParams.x == overlayX) {
            return;
        }
        overlayParams.width = overlayWidth;
        overlayParams.x = overlayX;
        try {
            windowManager.updateViewLayout(overlay, overlayParams);
        } catch (RuntimeException error) {
            Log.w(TAG, "Redimensionamento do overlay indisponível: "
                    + error.getClass().getSimpleName());
        }
    }

    /**
     * Drag handling for the card. DOWN records the start points; MOVE starts dragging only after
     * the slop, then moves the window by the finger offset, clamped to the screen. UP after a drag
     * dismisses the card when OverlayPositioning.shouldTemporarilyHide accepts the x position or
     * its centre left the screen vertically, and otherwise snaps it back into view. CANCEL never
     * dismisses, and every event is consumed.
     */
    private boolean handleOverlayTouch(MotionEvent event) {
        if (overlay == null || overlayParams == null || windowManager == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                overlayDragStartRawX = event.getRawX();
                overlayDragStartRawY = event.getRawY();
                overlayDragStartX = overlayParams.x;
                overlayDragStartY = overlayParams.y;
                overlayDragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float deltaX = event.getRawX() - overlayDragStartRawX;
                float deltaY = event.getRawY() - overlayDragStartRawY;
                // At density 2 the slop is 12 px, so a move of 6 px right and 8 px down, distance
                // 10, is still not a drag.
                if (!overlayDragging && Math.hypot(deltaX, deltaY) >= dp(OVERLAY_DRAG_SLOP_DP)) {
                    overlayDragging = true;
                }
                if (!overlayDragging) {
                    return true;
                }
                // Before the first layout pass the view reports 0, so the window width and a 120
                // dp height are used instead.
                int overlayWidth = overlay.getWidth() > 0
                        ? overlay.getWidth()
                        : overlayParams.width;
                int overlayHeight = overlay.getHeight() > 0
                        ? overlay.getHeight()
                        : dp(120);
                overlayParams.x = OverlayPositioning.clampDragX(
                        overlayDragStartX + Math.round(deltaX),
                        overlayWidth,
                        screenWidthPx());
                // Vertical bounds keep the card below the status bar and above the bottom margin.
                int minimumY = statusBarInsetPx() + dp(OVERLAY_SCREEN_MARGIN_DP);
                int maximumY = screenHeightPx() - dp(OVERLAY_SCREEN_MARGIN_DP);
                overlayParams.y = OverlayPositioning.clampY(
                        overlayDragStartY + Math.round(deltaY),
                        minimumY,
                        maximumY,
                        overlayHeight);
                updateOverlayLayout();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean wasDragging = overlayDragging;
                overlayDragging = false;
                if (wasDragging) {
                    int releaseWidth = overlay.getWidth() > 0
                            ? overlay.getWidth()
                            : overlayParams.width;
                    int releaseHeight = overlay.getHeight() > 0
                            ? overlay.getHeight()
                            : dp(120);
                    // The centre uses the unclamped finger offset, so moving past the top or
                    // bottom can count as off-screen even though the window was clamped. Example:
                    // start y 100, finger moved −400, height 200 gives a centre of −200.
                    int releaseCenterY = overlayDragStartY
                            + Math.round(event.getRawY() - overlayDragStartRawY)
                            + releaseHeight / 2;
                    int screenHeight = screenHeightPx();
                    boolean verticallyOff = releaseCenterY < 0
                            || releaseCenterY > screenHeight;
                    if (event.getActionMasked() == MotionEvent.ACTION_UP
                            && (OverlayPositioning.shouldTemporarilyHide(
                            overlayParams.x,
                            releaseWidth,
                            screenWidthPx(),
                            dp(OVERLAY_HIDE_THRESHOLD_DP)) || verticallyOff)) {
                        terminalDisplayed(OfferPresenceCoordinator.TerminalReason.USER_DISMISSED);
                        return true;
                    }
                    // Mantém o card dentro da área visível da tela.
                    overlayParams.x = OverlayPositioning.clampVisibleX(
                            overlayParams.x,
                            releaseWidth,
                            screenWidthPx());
                    updateOverlayLayout();
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * Pushes overlayParams to the window; an IllegalArgumentException, raised when the view is not
     * attached, is only logged.
     */
    private void updateOverlayLayout() {
        if (overlay == null || overlayParams == null || windowManager == null) {
            return;
        }
        try {
            windowManager.updateViewLayout(overlay, overlayParams);
        } catch (IllegalArgumentException error) {
            Log.w(TAG, "Não foi possível mover o Overfly: " + error.getClass().getSimpleName());
        }
    }

    /**
     * Detaches the card and drops both references, so the next render creates a new window through
     * ensureOverlay.
     */
    private void hideOverlay() {
        if (overlay != null && windowManager != null) {
            overlay.setRiskAreaAlert(null);
            try {
                windowManager.removeView(overlay);
            } catch (IllegalArgumentException ignored) {
                // A janela já pode ter sido removida pelo Android; a referência ainda deve ser limpa.
            }
        }
        overlay = null;
        overlayParams = null;
    }

    /**
     * Runs on the lifecycle thread and posts at most one poll, and only while the coordinator
     * tracks an active package; each poll reschedules itself, so polling stops once no package is
     * active.
     */
    private void schedulePresenceCheck() {
        if (!isLifecycleThread()) {
            postLifecycle(this::schedulePresenceCheck);
            return;
        }
        if (presenceCheckScheduled || presenceCoordinator.activePackages().isEmpty()) {
            return;
        }
        presenceCheckScheduled = true;
        Handler handler = lifecycleHandler;
        if (handler != null) {
            handler.postDelayed(verifyOfferPresence, OfferPresencePolicy.POLL_INTERVAL_MS);
        }
    }

    /**
     * Also runs on the lifecycle thread, so clearing the flag cannot race with
     * schedulePresenceCheck.
     */
    private void stopPresenceCheck() {
        if (!isLifecycleThread()) {
            postLifecycle(this::stopPresenceCheck);
            return;
        }
        Handler handler = lifecycleHandler;
        if (handler != null) {
            handler.removeCallbacks(verifyOfferPresence);
        }
        presenceCheckScheduled = false;
    }

    /**
     * Periodic check for each active package whose offer came from a notification. If the same
     * notification still parses to the same revision, positive evidence is applied; if it parses
     * to a different revision, it is processed as a new complete offer; if it is gone, a
     * NOTIFICATION_NOT_ACTIVE negative is applied. The coordinator's tick transitions follow, then
     * the next poll is scheduled.
     */
    private final Runnable verifyOfferPresence = () -> {
        // Cleared first so the schedulePresenceCheck call at the end can post the next run.
        presenceCheckScheduled = false;
        if (!CopilotRuntimeStore.isOperational(this)) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        for (String packageName : presenceCoordinator.activePackages()) {
            OfferPresenceCoordinator.Snapshot snapshot =
                    presenceCoordinator.snapshot(packageName);
            if (snapshot.sourceEventId.startsWith("accessibility:")) {
                // Ofertas capturadas pela acessibilidade não são conferidas pela notificação ativa.
                continue;
            }
            OfferNotification activeOffer = activeNotificationOffer(snapshot);
            if (activeOffer != null) {
                String activeRevision = OfferIdentity.revisionHash(activeOffer);
                if (activeRevision.equals(OfferIdentity.revisionHash(snapshot.offer))) {
                    OfferPresenceCoordinator.Transition transition = presenceCoordinator.positive(
                            snapshot.token,
                            OfferPresenceCoordinator.PositiveEvidence.NOTIFICATION_ACTIVE,
                            OfferIdentity.revisionHash(snapshot.offer),
                            now);
                    applyPresenceTransition(transition);
                    recordPositiveEvidence(packageName,
                            OfferPresenceCoordinator.PositiveEvidence.NOTIFICATION_ACTIVE,
                            transition, now);
                    continue;
                }
                // Called directly because this runnable already runs on the lifecycle handler; now
                // serves as both event time and parse time.
                processCompleteOffer(activeOffer, packageName, now, now, null, "");
                continue;
            }
            applyPresenceTransition(presenceCoordinator.negative(packageName,
                    OfferPresenceCoordinator.NegativeReason.NOTIFICATION_NOT_ACTIVE,
                    "", now));
        }
        for (OfferPresenceCoordinator.Transition transition : presenceCoordinator.tick(now)) {
            applyPresenceTransition(transition);
        }
        schedulePresenceCheck();
    };

    /**
     * Finds the active notification with the tracked key and package and returns its parsed offer
     * only when OfferSpecificEvidence confirms complete content. Returns null when the snapshot
     * has no source event, the key is empty, nothing matches or the lookup throws.
     */
    private OfferNotification activeNotificationOffer(
            OfferPresenceCoordinator.Snapshot snapshot
    ) {
        if (snapshot == null || snapshot.token == null || snapshot.sourceEventId.isEmpty()) {
            return null;
        }
        String notificationKey = OfferIdentity.notificationKey(snapshot.sourceEventId);
        if (notificationKey.isEmpty()) {
            return null;
        }
        try {
            StatusBarNotification[] notifications = getActiveNotifications();
            if (notifications == null) {
                return null;
            }
            for (StatusBarNotification notification : notifications) {
                if (notification == null
                        || notification.getKey() == null
                        || !snapshot.token.sourcePackage.equalsIgnoreCase(notification.getPackageName())
                        || !notificationKey.equals(notification.getKey())) {
                    continue;
                }
                OfferNotification activeOffer = OfferParser.parse(notification);
                return OfferSpecificEvidence.activeNotificationHasCompleteContent(
                        snapshot.token.sourcePackage,
                        snapshot.sourceEventId,
                        notification.getPackageName(),
                        notification.getKey(),
                        activeOffer) ? activeOffer : null;
            }
        } catch (RuntimeException error) {
            Log.w(TAG, "Não foi possível confirmar a presença da oferta: "
                    + error.getClass().getSimpleName());
        }
        return null;
    }

    /**
     * Rounds dp times density, e.g. 6 dp at density 2.75 is 16.5, rounded to 17 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private int screenWidthPx() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    private int screenHeightPx() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Looks up the platform status_bar_height dimension by name; 0 when the resource is missing,
     * so the card then starts at the top margin only.
     */
    private int statusBarInsetPx() {
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * Dispatches the three accessibility actions. Negative evidence and offer evidence are
     * forwarded without the operational check, leaving their handlers to check package and token;
     * full offers need an operational copilot, a known platform for the source package and a value
     * extra. Missing numeric extras become null rather than 0, so an absent metric stays
     * distinguishable from zero.
     */
    private final BroadcastReceiver accessibilityOfferReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            if ("br.com.obrevex.copilot.ACCESSIBILITY_NEGATIVE_EVIDENCE".equals(intent.getAction())) {
                String packageName = intent.getStringExtra("rescan_package");
                OfferPresenceCoordinator.NegativeReason reason = parseNegativeReason(
                        intent.getStringExtra("negative_reason"));
                publishNegative(packageName, reason, "",
                        intent.getStringExtra("offer_token"),
                        intent.getIntExtra("ocr_empty_frames", 0),
                        intent.getLongExtra("capture_sequence", 0L),
                        intent.getLongExtra(
                                "first_no_offer_frame_at", 0L));
                return;
            }
            if ("br.com.obrevex.copilot.ACCESSIBILITY_OFFER_EVIDENCE".equals(intent.getAction())) {
                handleAccessibilityOfferEvidence(intent);
                return;
            }
            if (!ACTION_ACCESSIBILITY_OFFER.equals(intent.getAction())) {
                return;
            }
            if (!CopilotRuntimeStore.isOperational(OfferNotificationService.this)) {
                return;
            }
            String sourcePackage = intent.getStringExtra(EXTRA_SOURCE_PACKAGE);
            String platform = OfferParser.platformForPackage(sourcePackage);
            if (platform == null || !intent.hasExtra(EXTRA_VALUE_CENTS)) {
                return;
            }
            OfferNotification offer = new OfferNotification(
                    intent.getIntExtra(EXTRA_VALUE_CENTS, 0),
                    intent.hasExtra(EXTRA_DISTANCE_KM) ? intent.getDoubleExtra(EXTRA_DISTANCE_KM, 0) : null,
                    intent.hasExtra(EXTRA_DURATION_MINUTES) ? intent.getIntExtra(EXTRA_DURATION_MINUTES, 0) : null,
                    intent.hasExtra(EXTRA_PICKUP_DISTANCE_KM)
                            ? intent.getDoubleExtra(EXTRA_PICKUP_DISTANCE_KM, 0)
                            : null,
                    intent.hasExtra(EXTRA_TRIP_DISTANCE_KM)
                            ? intent.getDoubleExtra(EXTRA_TRIP_DISTANCE_KM, 0)
                            : null,
                    intent.hasExtra(EXTRA_PICKUP_DURATION_MINUTES)
                            ? intent.getIntExtra(EXTRA_PICKUP_DURATION_MINUTES, 0)
                            : null,
                    intent.hasExtra(EXTRA_TRIP_DURATION_MINUTES)
                            ? intent.getIntExtra(EXTRA_TRIP_DURATION_MINUTES, 0)
                            : null,
                    intent.hasExtra(EXTRA_RATING) ? intent.getDoubleExtra(EXTRA_RATING, 0) : null,
                    intent.getStringExtra(EXTRA_SOURCE_EVENT_ID),
                    platform,
                    intent.getStringExtra(EXTRA_PICKUP_ADDRESS),
                    intent.getStringExtra(EXTRA_DESTINATION_ADDRESS));
            // Event time falls back to now; capture timings default to -1 and the sequence to 0.
            // The parser-to-main extra fills in when the pipeline one is absent, and the token
            // lets processCompleteOffer drop a delivery that no longer matches.
            handleOffer(offer, sourcePackage, intent.hasExtra(EXTRA_SOURCE_EVENT_AT)
                            ? intent.getLongExtra(EXTRA_SOURCE_EVENT_AT, SystemClock.elapsedRealtime())
                            : SystemClock.elapsedRealtime(),
                    new CaptureTiming(
                            intent.getLongExtra(EXTRA_CAPTURE_STARTED_AT, -1L),
                            intent.getLongExtra(EXTRA_CAPTURE_QUEUE_MS, -1L),
                            intent.getLongExtra(EXTRA_FRAME_CAPTURE_MS, -1L),
                            intent.getLongExtra(EXTRA_ML_KIT_MS, -1L),
                            intent.hasExtra(EXTRA_PARSER_TO_PIPELINE_MS)
                                    ? intent.getLongExtra(EXTRA_PARSER_TO_PIPELINE_MS, -1L)
                                    : intent.getLongExtra(EXTRA_PARSER_TO_MAIN_MS, -1L),
                            intent.getLongExtra("capture_sequence", 0L)),
                    intent.getStringExtra("offer_token"));
        }
    };

    /**
     * Shuts everything down when the copilot is no longer operational; otherwise refreshes config
     * and replays active notifications.
     */
    private final BroadcastReceiver copilotStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !"br.com.obrevex.copilot.COPILOT_STATE_CHANGED".equals(intent.getAction())) {
                return;
            }
            if (!CopilotRuntimeStore.isOperational(OfferNotificationService.this)) {
                deactivateCopilot();
                return;
            }
            refreshConfigAsync();
            scanActiveNotifications();
        }
    };

    /**
     * Any account change resets all offer state through resetForAccountContextChange.
     */
    private final BroadcastReceiver accountContextReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null
                    || !"br.com.obrevex.copilot.ACCOUNT_CONTEXT_CHANGED".equals(intent.getAction())) {
                return;
            }
            resetForAccountContextChange();
        }
    };

    /**
     * Reloads the cache on the main thread and re-evaluates the banner for the displayed offer at
     * once; without a displayed offer or a card, any banner is cleared.
     */
    private final BroadcastReceiver riskSettingsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !ACTION_RISK_SETTINGS_CHANGED.equals(intent.getAction())) {
                return;
            }
            cachedRiskSettings = riskAddressStore.read();
            Log.d(TAG, "[OVERFLY-RISK] Keywords cache refreshed: "
                    + cachedRiskSettings.rules.size());
            OfferPresenceCoordinator.Snapshot displayed =
                    presenceCoordinator.displayedSnapshot();
            if (!displayed.displayed || displayed.offer == null || overlay == null) {
                clearRiskAlertImmediately();
                return;
            }
            overlay.setRiskAreaAlert(
                    RiskAddressMatcher.evaluate(cachedRiskSettings, displayed.offer));
            updateOverlayLayout();
        }
    };

    /**
     * State requests are answered on the main thread even when the copilot is not operational; arm
     * requests need an operational copilot.
     */
    private final BroadcastReceiver armReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            if ("br.com.obrevex.copilot.REQUEST_CURRENT_OFFER_STATE".equals(intent.getAction())) {
                mainHandler.post(OfferNotificationService.this::broadcastCurrentOfferState);
                return;
            }
            if (!ACTION_ARM_FOR_COPILOT.equals(intent.getAction())
                    || !CopilotRuntimeStore.isOperational(OfferNotificationService.this)) {
                return;
            }
            refreshConfigAsync();
            scanActiveNotifications();
        }
    };

    /**
     * Marks the listener disconnected, drops queued lifecycle work, stops alerts and the card,
     * releases speech and unregisters only the receivers that registered. The executors are then
     * shut down, letting queued history writes finish while remote work is interrupted, and the
     * lifecycle thread quits safely. The handler fields are nulled last, so postLifecycle falls
     * back to the main thread afterwards.
     */
    @Override
    public void onDestroy() {
        OverflyRuntimeState.markNotificationDisconnected(SystemClock.elapsedRealtime());
        JourneyBubbleService.syncCopilotRuntimeState(this);
        OverflyDiagnosticStore.recordTechnicalEvent(this, "notification_runtime",
                "listener_destroyed", "ready=false");
        if (lifecycleHandler != null) {
            // This also removes absence timers and the poll, which is why the timer map below can
            // simply be cleared.
            lifecycleHandler.removeCallbacksAndMessages(null);
        }
        presenceCheckScheduled = false;
        latestPresentationToken = "";
        alertDeliveryGuard.invalidate();
        stopAlertPlayback();
        absenceTimersByPackage.clear();
        cancelAllRemoteRequests();
        hideOverlay();
        if (speech != null) {
            speech.release();
        }
        if (accessibilityReceiverRegistered) {
            try {
                unregisterReceiver(accessibilityOfferReceiver);
            } catch (RuntimeException ignored) {
            }
            accessibilityReceiverRegistered = false;
        }
        if (copilotReceiverRegistered) {
            try {
                unregisterReceiver(copilotStateReceiver);
            } catch (RuntimeException ignored) {
            }
            copilotReceiverRegistered = false;
        }
        if (accountContextReceiverRegistered) {
            try {
                unregisterReceiver(accountContextReceiver);
            } catch (RuntimeException ignored) {
            }
            accountContextReceiverRegistered = false;
        }
        if (riskSettingsReceiverRegistered) {
            try {
                unregisterReceiver(riskSettingsReceiver);
            } catch (RuntimeException ignored) {
            }
            riskSettingsReceiverRegistered = false;
        }
        if (armReceiverRegistered) {
            try {
                unregisterReceiver(armReceiver);
            } catch (RuntimeException ignored) {
            }
            armReceiverRegistered = false;
        }
        requests.shutdownNow();
        offerHistoryWrites.shutdown();
        if (lifecycleThread != null) {
            lifecycleThread.quitSafely();
        }
        lifecycleHandler = null;
        lifecycleThread = null;
        super.onDestroy();
    }

    /**
     * Per-token pipeline timestamps kept for render logs. The constructor receives the parse time
     * as detectedAt and the lifecycle entry time as parsedAt; capture fields are -1 and the
     * sequence 0 for notification offers. evaluationMs starts at -1 and is set once local
     * evaluation finishes.
     */
    private static final class OfferTiming {

        final String tokenKey;
        final long eventAt;
        final long detectedAt;
        final long parsedAt;
        final long captureStartedAt;
        final long captureQueueMs;
        final long frameCaptureMs;
        final long mlKitMs;
        final long parserToPipelineMs;
        final long captureSequence;
        final long deliveryToLifecycleMs;
        long evaluationMs = -1L;

        OfferTiming(
                String tokenKey,
                long eventAt,
                long detectedAt,
                long parsedAt,
                CaptureTiming captureTiming,
                long deliveryToLifecycleMs
        ) {
            this.tokenKey = tokenKey;
            this.eventAt = eventAt;
            this.detectedAt = detectedAt;
            this.parsedAt = parsedAt;
            captureStartedAt = captureTiming == null ? -1L : captureTiming.captureStartedAt;
            captureQueueMs = captureTiming == null ? -1L : captureTiming.captureQueueMs;
            frameCaptureMs = captureTiming == null ? -1L : captureTiming.frameCaptureMs;
            mlKitMs = captureTiming == null ? -1L : captureTiming.mlKitMs;
            parserToPipelineMs = captureTiming == null ? -1L : captureTiming.parserToPipelineMs;
            captureSequence = captureTiming == null ? 0L : captureTiming.captureSequence;
            this.deliveryToLifecycleMs = deliveryToLifecycleMs;
        }
    }

    /**
     * Pairs a ticket with the exact Runnable posted, since removeCallbacks needs that same
     * instance to cancel it.
     */
    private static final class AbsenceTimerRegistration {

        final OfferAbsenceDeadline.Ticket ticket;
        final Runnable callback;

        AbsenceTimerRegistration(
                OfferAbsenceDeadline.Ticket ticket,
                Runnable callback
        ) {
            this.ticket = ticket;
            this.callback = callback;
        }
    }

    /**
     * Timing extras of one screen capture as received; -1 marks an unknown start or duration, and
     * the sequence orders captures against confirmed absences.
     */
    private static final class CaptureTiming {

        final long captureStartedAt;
        final long captureQueueMs;
        final long frameCaptureMs;
        final long mlKitMs;
        final long parserToPipelineMs;
        final long captureSequence;

        CaptureTiming(
                long captureStartedAt,
                long captureQueueMs,
                long frameCaptureMs,
                long mlKitMs,
                long parserToPipelineMs,
                long captureSequence
        ) {
            this.captureStartedAt = captureStartedAt;
            this.captureQueueMs = captureQueueMs;
            this.frameCaptureMs = frameCaptureMs;
            this.mlKitMs = mlKitMs;
            this.parserToPipelineMs = parserToPipelineMs;
            this.captureSequence = captureSequence;
        }
    }
}
