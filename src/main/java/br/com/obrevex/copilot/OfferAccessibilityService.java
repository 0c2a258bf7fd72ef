package br.com.obrevex.copilot;

import android.accessibilityservice.AccessibilityService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Reads ride offers from the driver app's node tree and feeds them to OfferNotificationService
 * through package-local broadcasts; it also reports when the offer leaves the screen and the
 * driver's accept or reject.
 */
public final class OfferAccessibilityService extends AccessibilityService {
    private static final String ACTION_OFFER_IDENTITY_CONFIRMED =
            "br.com.obrevex.copilot.OFFER_IDENTITY_CONFIRMED";
    private static final String ACTION_OFFER_FINISHED_CONFIRMED =
            "br.com.obrevex.copilot.OFFER_FINISHED_CONFIRMED";
    private static final String ACTION_VISUAL_RESCAN = "br.com.obrevex.copilot.VISUAL_RESCAN";
    private static final String ACTION_ARM_FOR_COPILOT =
            "br.com.obrevex.copilot.ACCESSIBILITY_ARM_FOR_COPILOT";
    private static final String ACTION_REQUEST_CURRENT_OFFER_STATE =
            "br.com.obrevex.copilot.REQUEST_CURRENT_OFFER_STATE";
    private static final String ACTION_NEGATIVE_EVIDENCE =
            "br.com.obrevex.copilot.ACCESSIBILITY_NEGATIVE_EVIDENCE";
    private static final String ACTION_OFFER_EVIDENCE =
            "br.com.obrevex.copilot.ACCESSIBILITY_OFFER_EVIDENCE";
    /** The text of the driver app's accept and reject controls. */
    private static final Pattern ACCEPT_CONTROL =
            Pattern.compile("^\\s*(?:aceitar|aceite)\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern REJECT_CONTROL =
            Pattern.compile("^\\s*(?:recusar|rejeitar)\\b", Pattern.CASE_INSENSITIVE);

    /** Keyed by the lower-case package name; touched only on the main thread. */
    private final Map<String, PackageCapture> captures = new HashMap<>();
    private OfferScreenSignature lastSignature;
    private String activeWindowPackage = "";
    private long readSequence;
    private long captureGeneration;
    private boolean receiverRegistered;

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // Until this mark CopilotRuntimeStore.isOperational is false and no offer reaches the card.
        OverflyRuntimeState.markAccessibilityConnected(SystemClock.elapsedRealtime());
        JourneyBubbleService.syncCopilotRuntimeState(this);
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter(ACTION_OFFER_IDENTITY_CONFIRMED);
            filter.addAction(ACTION_OFFER_FINISHED_CONFIRMED);
            filter.addAction(ACTION_VISUAL_RESCAN);
            filter.addAction(ACTION_ARM_FOR_COPILOT);
            filter.addAction(CopilotRuntimeStore.ACTION_STATE_CHANGED);
            filter.addAction(AccountContextStore.ACTION_CONTEXT_CHANGED);
            ContextCompat.registerReceiver(this, receiver, filter,
                    ContextCompat.RECEIVER_NOT_EXPORTED);
            receiverRegistered = true;
        }
        sendLocal(new Intent(ACTION_REQUEST_CURRENT_OFFER_STATE));
    }

    @Override
    public boolean onUnbind(Intent intent) {
        disconnect();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        disconnect();
        super.onDestroy();
    }

    @Override
    public void onInterrupt() { }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null) {
            return;
        }
        OverflyRuntimeState.markAccessibilityHeartbeat(SystemClock.elapsedRealtime());
        String packageName = event.getPackageName() == null ? "" : event.getPackageName().toString();
        int type = event.getEventType();
        if (type == AccessibilityEvent.TYPE_VIEW_CLICKED) {
            handleClick(packageName, event);
            return;
        }
        if (type != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                && type != AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
            return;
        }
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root != null) {
            trackActiveWindow(packageOf(root));
        }
        if (OfferParser.isSupportedPackage(packageName) && canRead()) {
            readScreen(root, packageName, false);
        }
    }

    private boolean canRead() {
        return CopilotRuntimeStore.isOperational(this)
                && CopilotAccessibilityConsentStore.hasCurrentConsent(this);
    }

    /**
     * Reads the active window when it belongs to packageName. Unless forced, a screen whose
     * signature matches the last one read is skipped.
     */
    private void readScreen(AccessibilityNodeInfo root, String packageName, boolean force) {
        if (root == null || !packageName.equalsIgnoreCase(packageOf(root))) {
            return;
        }
        PlatformPresenceStore.markSeen(this, packageName);
        StringBuilder text = new StringBuilder();
        long[] shape = new long[] {0L, 17L};
        walk(root, 0, text, shape);
        OfferScreenSignature signature = new OfferScreenSignature(packageName,
                root.getWindowId(), (int) shape[0], root.getChildCount(), shape[1]);
        if (!force && signature.matches(lastSignature)) {
            return;
        }
        lastSignature = signature;
        long sequence = ++readSequence;
        OfferNotification offer = OfferParser.parseAccessibilityText(text.toString(),
                "accessibility:" + packageName + ":" + sequence,
                OfferParser.platformForPackage(packageName));
        OverflyDiagnosticStore.recordAccessibilitySnapshot(this, packageName,
                signature.compact(), text.toString(), (int) shape[0], offer);
        if (offer != null) {
            capture(packageName).screenOffer = offer;
            sendOffer(packageName, offer);
        }
    }

    /** Depth-first: shape[0] counts the nodes and shape[1] hashes the topology. */
    private static void walk(AccessibilityNodeInfo node, int depth, StringBuilder text,
            long[] shape) {
        if (node == null) {
            return;
        }
        shape[0] += 1;
        appendText(text, node.getText());
        appendText(text, node.getContentDescription());
        int children = node.getChildCount();
        shape[1] = shape[1] * 31L + Objects.hashCode(node.getClassName()) * 7L
                + depth * 131L + children;
        for (int index = 0; index < children; index += 1) {
            walk(node.getChild(index), depth + 1, text, shape);
        }
    }

    private static void appendText(StringBuilder text, CharSequence part) {
        if (part == null || part.toString().trim().isEmpty()) {
            return;
        }
        if (text.length() > 0) {
            text.append('\n');
        }
        text.append(part);
    }

    /**
     * A new offer goes out with a blank token and opens a capture context; a re-read of the held
     * offer carries its token.
     */
    private void sendOffer(String packageName, OfferNotification offer) {
        PackageCapture capture = capture(packageName);
        boolean held = capture.offer != null && !capture.token.isEmpty()
                && OfferIdentity.sameLogicalOffer(packageName, offer, packageName, capture.offer);
        long now = SystemClock.elapsedRealtime();
        if (!held) {
            if (capture.pending != null && OfferIdentity.sameLogicalOffer(packageName, offer,
                    packageName, capture.pending.offer())) {
                capture.pending.rememberOffer(offer);
            } else {
                capture.pending = new OfferHistoryCaptureContext(packageName,
                        AccountContextStore.activeScope(this), ++captureGeneration, now, "", "",
                        offer);
            }
        }
        Intent intent = new Intent(OfferNotificationService.ACTION_ACCESSIBILITY_OFFER)
                .putExtra(OfferNotificationService.EXTRA_SOURCE_PACKAGE, packageName)
                .putExtra(OfferNotificationService.EXTRA_VALUE_CENTS, offer.valueCents.intValue())
                .putExtra(OfferNotificationService.EXTRA_SOURCE_EVENT_ID, offer.sourceEventId)
                .putExtra(OfferNotificationService.EXTRA_SOURCE_EVENT_AT, now)
                .putExtra("capture_sequence", now)
                .putExtra("offer_token", held ? capture.token : "");
        putMetrics(intent, offer);
        sendLocal(intent);
    }

    /** Adds the metrics the offer has; absent ones stay absent so ONS keeps them null. */
    private static void putMetrics(Intent intent, OfferNotification offer) {
        if (offer.totalDistanceKm() != null) {
            intent.putExtra(OfferNotificationService.EXTRA_DISTANCE_KM,
                    offer.totalDistanceKm().doubleValue());
        }
        if (offer.totalDurationMinutes() != null) {
            intent.putExtra(OfferNotificationService.EXTRA_DURATION_MINUTES,
                    offer.totalDurationMinutes().intValue());
        }
        if (offer.pickupDistanceKm != null) {
            intent.putExtra(OfferNotificationService.EXTRA_PICKUP_DISTANCE_KM,
                    offer.pickupDistanceKm.doubleValue());
        }
        if (offer.tripDistanceKm != null) {
            intent.putExtra(OfferNotificationService.EXTRA_TRIP_DISTANCE_KM,
                    offer.tripDistanceKm.doubleValue());
        }
        if (offer.pickupDurationMinutes != null) {
            intent.putExtra(OfferNotificationService.EXTRA_PICKUP_DURATION_MINUTES,
                    offer.pickupDurationMinutes.intValue());
        }
        if (offer.tripDurationMinutes != null) {
            intent.putExtra(OfferNotificationService.EXTRA_TRIP_DURATION_MINUTES,
                    offer.tripDurationMinutes.intValue());
        }
        if (offer.rating != null) {
            intent.putExtra(OfferNotificationService.EXTRA_RATING, offer.rating.doubleValue());
        }
        if (offer.pickupAddress != null) {
            intent.putExtra(OfferNotificationService.EXTRA_PICKUP_ADDRESS, offer.pickupAddress);
        }
        if (offer.destinationAddress != null) {
            intent.putExtra(OfferNotificationService.EXTRA_DESTINATION_ADDRESS,
                    offer.destinationAddress);
        }
    }

    /**
     * When the app of a held offer that was on screen leaves the active window, ONS is told at
     * once, since an accessibility offer is not polled.
     */
    private void trackActiveWindow(String packageName) {
        activeWindowPackage = packageName;
        for (Map.Entry<String, PackageCapture> entry : captures.entrySet()) {
            PackageCapture capture = entry.getValue();
            if (entry.getKey().equalsIgnoreCase(packageName)) {
                capture.onScreen = true;
            } else if (capture.onScreen && !capture.token.isEmpty()) {
                capture.onScreen = false;
                sendLocal(new Intent(ACTION_NEGATIVE_EVIDENCE)
                        .putExtra("rescan_package", entry.getKey())
                        .putExtra("negative_reason",
                                OfferPresenceCoordinator.NegativeReason.PACKAGE_ABSENT.name())
                        .putExtra("offer_token", capture.token)
                        .putExtra("capture_sequence", SystemClock.elapsedRealtime()));
            }
        }
    }

    /** A tap on the accept or reject control of a held, bound offer reports the decision. */
    private void handleClick(String packageName, AccessibilityEvent event) {
        PackageCapture capture = captures.get(key(packageName));
        if (capture == null || capture.bound == null || capture.offer == null || !canRead()) {
            return;
        }
        String evidenceType = decision(event);
        OfferNotification onScreen = capture.screenOffer != null
                ? capture.screenOffer : capture.offer;
        if (evidenceType == null || !capture.bound.belongsToActiveIdentity(packageName,
                AccountContextStore.activeScope(this), capture.token, capture.historyId,
                capture.offer, onScreen)) {
            return;
        }
        sendLocal(new Intent(ACTION_OFFER_EVIDENCE)
                .putExtra("rescan_package", packageName)
                .putExtra("evidence_type", evidenceType)
                .putExtra("offer_token", capture.token)
                .putExtra("offer_fingerprint", capture.fingerprint)
                .putExtra("capture_sequence", SystemClock.elapsedRealtime()));
    }

    private static String decision(AccessibilityEvent event) {
        List<CharSequence> labels = new ArrayList<>(event.getText());
        labels.add(event.getContentDescription());
        AccessibilityNodeInfo source = event.getSource();
        if (source != null) {
            labels.add(source.getText());
            labels.add(source.getContentDescription());
        }
        for (CharSequence label : labels) {
            if (label == null) {
                continue;
            }
            if (ACCEPT_CONTROL.matcher(label).find()) {
                return "offer_accepted";
            }
            if (REJECT_CONTROL.matcher(label).find()) {
                return "offer_rejected";
            }
        }
        return null;
    }

    /**
     * Holds the confirmed identity and binds the capture context made when the offer was sent; a
     * revision (new token, same history id) binds a fresh context for the same history.
     */
    private void onOfferIdentityConfirmed(Intent intent) {
        String packageName = intent.getStringExtra("rescan_package");
        String token = clean(intent.getStringExtra("offer_token"));
        String platform = OfferParser.platformForPackage(packageName);
        if (platform == null || token.isEmpty()
                || !intent.hasExtra(OfferNotificationService.EXTRA_VALUE_CENTS)) {
            return;
        }
        OfferNotification offer = offerFromExtras(intent, platform);
        String historyId = clean(intent.getStringExtra("offer_history_id"));
        PackageCapture capture = capture(packageName);
        if (intent.getBooleanExtra("identity_replaced", false)) {
            capture.bound = null;
        }
        capture.token = token;
        capture.fingerprint = clean(intent.getStringExtra("offer_fingerprint"));
        capture.offer = offer;
        capture.historyId = historyId;
        capture.onScreen = capture.onScreen || packageName.equalsIgnoreCase(activeWindowPackage);
        long now = SystemClock.elapsedRealtime();
        String scope = AccountContextStore.activeScope(this);
        OfferHistoryCaptureContext context = capture.pending;
        if (context == null && capture.bound != null
                && capture.bound.historyId().equals(historyId)) {
            context = new OfferHistoryCaptureContext(packageName, scope, ++captureGeneration, now,
                    historyId, "", offer);
        }
        if (context != null
                && context.bindIdentity(packageName, scope, token, historyId, offer, now)) {
            capture.bound = context;
            capture.pending = null;
        }
    }

    private static OfferNotification offerFromExtras(Intent intent, String platform) {
        return new OfferNotification(
                intent.getIntExtra(OfferNotificationService.EXTRA_VALUE_CENTS, 0),
                doubleExtra(intent, OfferNotificationService.EXTRA_DISTANCE_KM),
                intExtra(intent, OfferNotificationService.EXTRA_DURATION_MINUTES),
                doubleExtra(intent, OfferNotificationService.EXTRA_PICKUP_DISTANCE_KM),
                doubleExtra(intent, OfferNotificationService.EXTRA_TRIP_DISTANCE_KM),
                intExtra(intent, OfferNotificationService.EXTRA_PICKUP_DURATION_MINUTES),
                intExtra(intent, OfferNotificationService.EXTRA_TRIP_DURATION_MINUTES),
                doubleExtra(intent, OfferNotificationService.EXTRA_RATING),
                null,
                platform,
                intent.getStringExtra(OfferNotificationService.EXTRA_PICKUP_ADDRESS),
                intent.getStringExtra(OfferNotificationService.EXTRA_DESTINATION_ADDRESS));
    }

    private static Double doubleExtra(Intent intent, String name) {
        return intent.hasExtra(name) ? intent.getDoubleExtra(name, 0d) : null;
    }

    private static Integer intExtra(Intent intent, String name) {
        return intent.hasExtra(name) ? intent.getIntExtra(name, 0) : null;
    }

    /** Re-checks the gates, reads the active window and asks ONS for the offers it holds. */
    private void armForCopilot() {
        if (!canRead()) {
            return;
        }
        AccessibilityNodeInfo root = getRootInActiveWindow();
        String packageName = packageOf(root);
        if (OfferParser.isSupportedPackage(packageName)) {
            readScreen(root, packageName, true);
        }
        sendLocal(new Intent(ACTION_REQUEST_CURRENT_OFFER_STATE));
    }

    private void dropAll() {
        captures.clear();
        lastSignature = null;
    }

    private void disconnect() {
        OverflyRuntimeState.markAccessibilityDisconnected(SystemClock.elapsedRealtime());
        JourneyBubbleService.syncCopilotRuntimeState(this);
        if (receiverRegistered) {
            try {
                unregisterReceiver(receiver);
            } catch (RuntimeException ignored) {
            }
            receiverRegistered = false;
        }
        dropAll();
    }

    private void sendLocal(Intent intent) {
        sendBroadcast(intent.setPackage(getPackageName()));
    }

    private PackageCapture capture(String packageName) {
        return captures.computeIfAbsent(key(packageName), key -> new PackageCapture());
    }

    private static String packageOf(AccessibilityNodeInfo node) {
        return node == null || node.getPackageName() == null
                ? "" : node.getPackageName().toString();
    }

    private static String key(String packageName) {
        return packageName == null ? "" : packageName.trim().toLowerCase(Locale.ROOT);
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent == null ? "" : String.valueOf(intent.getAction());
            String packageName = intent == null ? null : intent.getStringExtra("rescan_package");
            if (ACTION_OFFER_IDENTITY_CONFIRMED.equals(action)) {
                onOfferIdentityConfirmed(intent);
            } else if (ACTION_OFFER_FINISHED_CONFIRMED.equals(action)) {
                captures.remove(key(packageName));
            } else if (ACTION_VISUAL_RESCAN.equals(action)) {
                if (OfferParser.isSupportedPackage(packageName) && canRead()) {
                    readScreen(getRootInActiveWindow(), packageName, true);
                }
            } else if (ACTION_ARM_FOR_COPILOT.equals(action)) {
                armForCopilot();
            } else if (CopilotRuntimeStore.ACTION_STATE_CHANGED.equals(action)
                    || AccountContextStore.ACTION_CONTEXT_CHANGED.equals(action)) {
                dropAll();
            }
        }
    };

    /** What this service holds for one driver app. */
    private static final class PackageCapture {
        /** The identity ONS confirmed; the token changes on every revision. */
        String token = "";
        String fingerprint = "";
        String historyId = "";
        OfferNotification offer;
        /** The last offer read from this app's screen. */
        OfferNotification screenOffer;
        /** Made when a new offer was sent, until ONS confirms its identity. */
        OfferHistoryCaptureContext pending;
        /** Bound to the confirmed identity. */
        OfferHistoryCaptureContext bound;
        /** Whether the held offer's app was seen in the active window. */
        boolean onScreen;
    }
}
