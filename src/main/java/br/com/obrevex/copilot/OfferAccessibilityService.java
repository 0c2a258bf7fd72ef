package br.com.obrevex.copilot;

import android.accessibilityservice.AccessibilityService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.HardwareBuffer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.core.content.ContextCompat;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * Reads ride offers from the driver app's node tree, and by OCR from screenshots where the tree
 * lacks the text, and feeds them to OfferNotificationService through package-local broadcasts; it
 * also reports when the offer leaves the screen and the driver's accept or reject.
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
    /** The last text read from each app's screen, keyed like captures. */
    private final Map<String, String> lastTexts = new HashMap<>();
    private String activeWindowPackage = "";
    private long readSequence;
    private long captureGeneration;
    private boolean receiverRegistered;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ScreenshotCaptureGate screenshotGate = new ScreenshotCaptureGate();
    private final OcrFramePresence framePresence = new OcrFramePresence();
    private final OcrOfferConsensus consensus = new OcrOfferConsensus();
    /** Writes the frames of bound offers to OfferEvidenceStore, off the main thread. */
    private final ExecutorService evidenceWrites = Executors.newSingleThreadExecutor();
    private TextRecognizer recognizer;
    /** Bumped whenever everything held is dropped, so older screenshots count for nothing. */
    private long ocrGeneration;
    /** When the first of the current run of empty OCR frames was captured. */
    private long firstNoOfferFrameAt;
    private boolean ocrPollScheduled;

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
        // A listener that connected first skipped the offers already showing; this scans them.
        sendLocal(new Intent(OfferNotificationService.ACTION_ARM_FOR_COPILOT));
    }

    @Override
    public boolean onUnbind(Intent intent) {
        disconnect();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        disconnect();
        evidenceWrites.shutdown();
        if (recognizer != null) {
            recognizer.close();
        }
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
     * Reads the active window when it belongs to packageName. Unless forced, a screen whose text
     * is the same as the last one read from that app is not sent again. While an offer is held,
     * reads that find no offer on a screen whose signature differs from the offer's count toward
     * a screen change.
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
        String content = text.toString();
        boolean repeated = !force && content.equals(lastTexts.put(key(packageName), content));
        long sequence = ++readSequence;
        OfferNotification offer = OfferParser.parseAccessibilityText(content,
                "accessibility:" + packageName + ":" + sequence,
                OfferParser.platformForPackage(packageName));
        if (offer == null) {
            countScreenChange(packageName, signature);
        }
        if (repeated) {
            return;
        }
        OverflyDiagnosticStore.recordAccessibilitySnapshot(this, packageName,
                signature.compact(), content, (int) shape[0], offer);
        if (offer != null) {
            PackageCapture capture = capture(packageName);
            capture.screenOffer = offer;
            capture.offerSignature = signature;
            capture.screenChanges = 0;
            long now = SystemClock.elapsedRealtime();
            sendLocal(offerIntent(packageName, offer, now, now, null));
        }
    }

    /**
     * A read without an offer on a screen other than the held offer's is one divergence;
     * STRUCTURE_MISMATCH_CONFIRMATIONS in a row tell ONS the screen changed.
     */
    private void countScreenChange(String packageName, OfferScreenSignature signature) {
        PackageCapture capture = captures.get(key(packageName));
        if (capture == null || capture.token.isEmpty() || capture.offerSignature == null) {
            return;
        }
        if (signature.matches(capture.offerSignature)) {
            capture.screenChanges = 0;
        } else if (++capture.screenChanges
                == OfferPresencePolicy.STRUCTURE_MISMATCH_CONFIRMATIONS) {
            sendLocal(negativeEvidence(packageName,
                    OfferPresenceCoordinator.NegativeReason.SCREEN_CHANGED, capture.token,
                    SystemClock.elapsedRealtime()));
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
     * The offer broadcast for ONS. A new offer goes out with a blank token and opens a capture
     * context, which keeps the OCR frame (if any) it was read from; a re-read of the held offer
     * carries its token. The frame passes to this method, which keeps or recycles it.
     */
    private Intent offerIntent(String packageName, OfferNotification offer, long eventAt,
            long captureSequence, Bitmap frame) {
        PackageCapture capture = capture(packageName);
        boolean held = capture.offer != null && !capture.token.isEmpty()
                && OfferIdentity.sameLogicalOffer(packageName, offer, packageName, capture.offer);
        if (!held) {
            if (capture.pending != null && OfferIdentity.sameLogicalOffer(packageName, offer,
                    packageName, capture.pending.offer())) {
                capture.pending.rememberOffer(offer);
            } else {
                capture.dropPendingFrame();
                capture.pending = new OfferHistoryCaptureContext(packageName,
                        AccountContextStore.activeScope(this), ++captureGeneration,
                        SystemClock.elapsedRealtime(), "", "", offer);
            }
            if (capture.pendingFrame == null) {
                capture.pendingFrame = frame;
                frame = null;
            }
        }
        if (frame != null) {
            frame.recycle();
        }
        Intent intent = new Intent(OfferNotificationService.ACTION_ACCESSIBILITY_OFFER)
                .putExtra(OfferNotificationService.EXTRA_SOURCE_PACKAGE, packageName)
                .putExtra(OfferNotificationService.EXTRA_VALUE_CENTS, offer.valueCents.intValue())
                .putExtra(OfferNotificationService.EXTRA_SOURCE_EVENT_ID, offer.sourceEventId)
                .putExtra(OfferNotificationService.EXTRA_SOURCE_EVENT_AT, eventAt)
                .putExtra("capture_sequence", captureSequence)
                .putExtra("offer_token", held ? capture.token : "");
        putMetrics(intent, offer);
        return intent;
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
                sendLocal(negativeEvidence(entry.getKey(),
                        OfferPresenceCoordinator.NegativeReason.PACKAGE_ABSENT, capture.token,
                        SystemClock.elapsedRealtime()));
            }
        }
        scheduleOcrPoll();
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
        sendEvidence(packageName, capture, evidenceType, SystemClock.elapsedRealtime());
    }

    private void sendEvidence(String packageName, PackageCapture capture, String evidenceType,
            long captureSequence) {
        sendLocal(new Intent(ACTION_OFFER_EVIDENCE)
                .putExtra("rescan_package", packageName)
                .putExtra("evidence_type", evidenceType)
                .putExtra("offer_token", capture.token)
                .putExtra("offer_fingerprint", capture.fingerprint)
                .putExtra("capture_sequence", captureSequence));
    }

    /** The absence broadcast for ONS: the held offer's token is no longer seen, for reason. */
    private static Intent negativeEvidence(String packageName,
            OfferPresenceCoordinator.NegativeReason reason, String token, long captureSequence) {
        return new Intent(ACTION_NEGATIVE_EVIDENCE)
                .putExtra("rescan_package", packageName)
                .putExtra("negative_reason", reason.name())
                .putExtra("offer_token", token)
                .putExtra("capture_sequence", captureSequence);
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
     * Holds the confirmed identity and binds the capture context made when the offer was sent,
     * saving the OCR frame it kept for that history; a revision (new token, same history id) binds
     * a fresh context for the same history.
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
        consensus.committed(ocrGeneration, token, offer);
        if (intent.getBooleanExtra("identity_replaced", false)) {
            capture.bound = null;
            framePresence.reset();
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
            Bitmap frame = capture.pendingFrame;
            capture.pendingFrame = null;
            if (frame != null) {
                OfferHistoryCaptureContext bound = context;
                evidenceWrites.execute(() -> {
                    new OfferEvidenceStore(this).save(frame, bound.offer(), bound.historyId(),
                            scope);
                    frame.recycle();
                });
            }
        }
        scheduleOcrPoll();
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

    /** Asks the gate for a screenshot of packageName's screen (API 30 and later). */
    private void requestCapture(String packageName, long firstEvidenceAt) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }
        startCapture(screenshotGate.request(packageName, ocrGeneration,
                SystemClock.elapsedRealtime(), firstEvidenceAt));
    }

    /** Takes the ticket's screenshot; a failure, or no answer within the timeout, expires it. */
    private void startCapture(ScreenshotCaptureGate.Ticket ticket) {
        if (ticket == null) {
            return;
        }
        Runnable timeout = () -> startCapture(
                screenshotGate.expire(ticket, SystemClock.elapsedRealtime()));
        mainHandler.postDelayed(timeout, OfferPresencePolicy.SCREENSHOT_CALLBACK_TIMEOUT_MS);
        takeScreenshot(Display.DEFAULT_DISPLAY, getMainExecutor(), new TakeScreenshotCallback() {
            @Override
            public void onSuccess(ScreenshotResult result) {
                mainHandler.removeCallbacks(timeout);
                onFrame(ticket, result);
            }

            @Override
            public void onFailure(int errorCode) {
                mainHandler.removeCallbacks(timeout);
                startCapture(screenshotGate.expire(ticket, SystemClock.elapsedRealtime()));
            }
        });
    }

    /**
     * Copies an accepted frame to ARGB_8888, crops it to the platform's offer region and hands the
     * crop to the recogniser; the ticket is completed once the reading is done.
     */
    private void onFrame(ScreenshotCaptureGate.Ticket ticket, ScreenshotResult result) {
        long frameAt = SystemClock.elapsedRealtime();
        HardwareBuffer buffer = result.getHardwareBuffer();
        Bitmap copy = null;
        try {
            if (screenshotGate.accepts(ticket)) {
                Bitmap wrapped = Bitmap.wrapHardwareBuffer(buffer, result.getColorSpace());
                if (wrapped != null) {
                    copy = wrapped.copy(Bitmap.Config.ARGB_8888, false);
                    wrapped.recycle();
                }
            }
        } catch (IllegalArgumentException unusableBuffer) {
            // A buffer the GPU cannot sample cannot be wrapped; the frame counts as failed.
        } finally {
            buffer.close();
        }
        if (copy == null) {
            completeCapture(ticket);
            return;
        }
        Bitmap frame = copy;
        int width = frame.getWidth();
        int height = frame.getHeight();
        OcrRegionStrategy.Region region = OcrRegionStrategy.forPlatform(
                OfferParser.platformForPackage(ticket.sourcePackage), width, height);
        Bitmap crop = region.isFullFrame(width, height) ? frame
                : Bitmap.createBitmap(frame, region.left, region.top, region.width, region.height);
        long ocrStartedAt = SystemClock.elapsedRealtime();
        recognizer().process(InputImage.fromBitmap(crop, 0))
                .addOnSuccessListener(text -> {
                    long mlKitMs = SystemClock.elapsedRealtime() - ocrStartedAt;
                    boolean kept = screenshotGate.accepts(ticket) && canRead()
                            && readFrame(ticket, frame, crop, text, frameAt, mlKitMs);
                    recycle(crop, frame, kept);
                    completeCapture(ticket);
                })
                .addOnFailureListener(error -> {
                    recycle(crop, frame, false);
                    completeCapture(ticket);
                });
    }

    /**
     * Reads one OCR frame against the offer held for the ticket's package: presence evidence, a
     * confirmed absence, or (after consensus) a new offer for ONS. Returns whether the frame went
     * to the new offer's capture context.
     */
    private boolean readFrame(ScreenshotCaptureGate.Ticket ticket, Bitmap frame, Bitmap crop,
            Text text, long frameAt, long mlKitMs) {
        String packageName = ticket.sourcePackage;
        String platform = OfferParser.platformForPackage(packageName);
        String content = text == null || text.getText() == null ? "" : text.getText();
        OfferNotification parsed = OfferParser.parseAccessibilityText(content,
                "accessibility:ocr:" + packageName + ":" + (++readSequence), platform);
        OfferParser.AccessibilityFrameEvidence evidence =
                OfferParser.inspectAccessibilityText(content);
        if (parsed != null && !OcrOfferSpatialEvidence.hasCoherentFare(
                platform.toLowerCase(Locale.ROOT), text, parsed, frame.getWidth(),
                frame.getHeight())) {
            parsed = null;
        }
        long parsedAt = SystemClock.elapsedRealtime();
        OverflyDiagnosticStore.recordOcrSnapshot(this, packageName, content, crop, parsed);
        PackageCapture capture = capture(packageName);
        OcrFramePresence.FrameState state =
                OcrFramePresence.classify(packageName, capture.offer, parsed, evidence);
        OcrFramePresence.Result presence = framePresence.record(ticket.generation, capture.token,
                state, OcrRegionStrategy.isAuthoritativeOfferRegion(platform));
        if (state == OcrFramePresence.FrameState.NO_OFFER
                && framePresence.consecutiveEmptyFrames() == 1) {
            firstNoOfferFrameAt = frameAt;
        }
        switch (presence) {
            case PRESENT:
                sendEvidence(packageName, capture, "complete_current", frameAt);
                break;
            case STRONG_PARTIAL:
                sendEvidence(packageName, capture, "strong_partial", frameAt);
                break;
            case INCOMPATIBLE_OFFER:
                sendEvidence(packageName, capture, "incompatible_offer", frameAt);
                break;
            case CONFIRMED_ABSENT:
                sendLocal(negativeEvidence(packageName,
                        OfferPresenceCoordinator.NegativeReason.OCR_NO_MATCH, capture.token,
                        frameAt)
                        .putExtra("offer_fingerprint", capture.fingerprint)
                        .putExtra("ocr_empty_frames", framePresence.consecutiveEmptyFrames())
                        .putExtra("first_no_offer_frame_at", firstNoOfferFrameAt));
                break;
            default:
                break;
        }
        if (state != OcrFramePresence.FrameState.NEW_OFFER) {
            return false;
        }
        OcrOfferConsensus.Outcome outcome = consensus.record(packageName, ticket.generation,
                capture.token, capture.offer, parsed, ticket.firstEvidenceAt);
        if (outcome.decision != OcrOfferConsensus.Decision.CONFIRMED_NEW) {
            return false;
        }
        capture.screenOffer = outcome.offer;
        sendLocal(offerIntent(packageName, outcome.offer, outcome.firstObservedAt, frameAt, frame)
                .putExtra(OfferNotificationService.EXTRA_CAPTURE_STARTED_AT, ticket.startedAt)
                .putExtra(OfferNotificationService.EXTRA_CAPTURE_QUEUE_MS,
                        ticket.startedAt - ticket.requestedAt)
                .putExtra(OfferNotificationService.EXTRA_FRAME_CAPTURE_MS,
                        frameAt - ticket.startedAt)
                .putExtra(OfferNotificationService.EXTRA_ML_KIT_MS, mlKitMs)
                .putExtra(OfferNotificationService.EXTRA_PARSER_TO_PIPELINE_MS,
                        SystemClock.elapsedRealtime() - parsedAt));
        return true;
    }

    /** Releases the gate's slot and starts the request that waited for it. */
    private void completeCapture(ScreenshotCaptureGate.Ticket ticket) {
        startCapture(screenshotGate.complete(ticket, SystemClock.elapsedRealtime()));
    }

    private static void recycle(Bitmap crop, Bitmap frame, boolean frameKept) {
        if (crop != frame) {
            crop.recycle();
        }
        if (!frameKept) {
            frame.recycle();
        }
    }

    private TextRecognizer recognizer() {
        if (recognizer == null) {
            recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        }
        return recognizer;
    }

    /** While the app in front has a held offer, its screen is read by OCR every poll interval. */
    private final Runnable ocrPoll = new Runnable() {
        @Override
        public void run() {
            ocrPollScheduled = false;
            if (heldInFront() && canRead()) {
                requestCapture(activeWindowPackage, 0L);
                scheduleOcrPoll();
            }
        }
    };

    private void scheduleOcrPoll() {
        if (!ocrPollScheduled && heldInFront()) {
            ocrPollScheduled = true;
            mainHandler.postDelayed(ocrPoll, OfferPresencePolicy.POLL_INTERVAL_MS);
        }
    }

    private boolean heldInFront() {
        PackageCapture capture = captures.get(key(activeWindowPackage));
        return capture != null && !capture.token.isEmpty();
    }

    private void dropAll() {
        for (PackageCapture capture : captures.values()) {
            capture.dropPendingFrame();
        }
        captures.clear();
        lastTexts.clear();
        screenshotGate.invalidateAll();
        framePresence.reset();
        consensus.reset();
        ocrGeneration += 1;
        mainHandler.removeCallbacks(ocrPoll);
        ocrPollScheduled = false;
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
                PackageCapture finished = captures.remove(key(packageName));
                if (finished != null) {
                    finished.dropPendingFrame();
                }
                framePresence.reset();
                consensus.reset();
                screenshotGate.invalidatePackage(packageName);
            } else if (ACTION_VISUAL_RESCAN.equals(action)) {
                AccessibilityNodeInfo root = getRootInActiveWindow();
                // Only the app in front is read or captured, so another app's frame is not
                // taken for its offer.
                if (OfferParser.isSupportedPackage(packageName) && canRead()
                        && packageName.equalsIgnoreCase(packageOf(root))) {
                    readScreen(root, packageName, true);
                    requestCapture(packageName, SystemClock.elapsedRealtime());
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
        /** The OCR frame the pending offer was read from, saved when pending binds. */
        Bitmap pendingFrame;
        /** Bound to the confirmed identity. */
        OfferHistoryCaptureContext bound;
        /** Whether the held offer's app was seen in the active window. */
        boolean onScreen;
        /** The screen the offer was last read from, and the reads in a row on another one. */
        OfferScreenSignature offerSignature;
        int screenChanges;

        void dropPendingFrame() {
            if (pendingFrame != null) {
                pendingFrame.recycle();
                pendingFrame = null;
            }
        }
    }
}
