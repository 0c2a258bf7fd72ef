/*
 * Records the trip as back-to-back MPEG-4 segments from one camera, as a camera and microphone
 * foreground service. onStartCommand opens a CameraRecordingStore for the requested account,
 * registers a stop/account-change receiver and starts the first segment. Each segment ends when
 * MediaRecorder reports its duration or size limit, and nextSegment then chains the next one. The
 * recorder is stopped on the main thread, while the file work runs on the single saver thread. A
 * heartbeat on the main Handler keeps the store's runtime state fresh. finishSession and onDestroy
 * both set stopping, which makes the teardown run once. The last saver task leaves the foreground
 * only after every queued segment is kept.
 */
package br.com.obrevex.copilot;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Dashcam: a camera|microphone foreground service that records back-to-back MPEG-4 segments into
 * the account's CameraRecordingStore until it is stopped, the storage runs out or the account
 * changes.
 */
@SuppressWarnings("deprecation")
public final class TripRecordingService extends Service {
    /**
     * The receiver is registered as not exported, so only the package-limited broadcast from
     * stop() reaches it.
     */
    private static final String ACTION_STOP = "br.com.obrevex.copilot.camera.STOP";
    private static final String CHANNEL_ID = "obrevex_trip_recording";
    /**
     * The notification id passed to startForeground; the same id is reused on every start.
     */
    private static final int NOTIFICATION_ID = 4821;
    // Well under the store's 10-second staleness rule, so readers never see a running session idle.
    private static final long HEARTBEAT_MS = 3_000L;

    private final Handler main = new Handler(Looper.getMainLooper());
    // One thread, so segments are finalized in order and the stop waits for the last one.
    private final ExecutorService saver = Executors.newSingleThreadExecutor();
    /**
     * Null until onStartCommand succeeds. It doubles as the "session started" flag for the
     * second-start check, finishSession and onDestroy.
     */
    private CameraRecordingStore store;
    /**
     * Empty until a session starts, so an account-change broadcast before then cannot match it.
     */
    private String scope = "";
    private String camera = CameraRecordingStore.CAMERA_BACK;
    /**
     * Opened once per session and reused across segments. Between segments it is locked back to
     * this service, and releaseCamera frees it at the end.
     */
    private Camera device;
    private MediaRecorder recorder;
    private File segmentFile;
    private long sessionStartedAt;
    private long segmentStartedAt;
    /**
     * Set once and never cleared, which makes finishSession and the destroy path run only once and
     * stops nextSegment from chaining after a stop.
     */
    private boolean stopping;

    /**
     * Reschedules itself every HEARTBEAT_MS. It stops on its own once stopping is set or no
     * segment file is open, for example between endSegment and the next startSegment's file.
     */
    private final Runnable heartbeat = new Runnable() {
        @Override
        public void run() {
            if (stopping || segmentFile == null) return;
            store.updateRuntimeState("active", camera, segmentFile.getName(), sessionStartedAt,
                    System.currentTimeMillis() - sessionStartedAt, "");
            main.postDelayed(this, HEARTBEAT_MS);
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A logout or account switch away from the recording account ends the session.
            if (ACTION_STOP.equals(intent.getAction()) || scope.equals(
                    intent.getStringExtra(AccountContextStore.EXTRA_PREVIOUS_SCOPE))) {
                finishSession("");
            }
        }
    };

    /**
     * Both are needed because the recorder takes both camera video and CAMCORDER audio, matching
     * the camera|microphone foreground type.
     */
    static boolean hasRecordingPermissions(Context context) {
        return context.checkSelfPermission(Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED;
    }

    /** Starts recording for the active account; another scope is refused with a message. */
    static void start(Context context, String camera, String accountScope) {
        // An invalid scope, or one that is not the currently active account, throws before any
        // service start.
        if (!AccountContextStore.isValidScope(accountScope)
                || !accountScope.equals(AccountContextStore.activeScope(context))) {
            throw new IllegalStateException("A gravação só pode ser iniciada na conta ativa.");
        }
        // startForegroundService requires the service to call startForeground promptly, which is
        // why onStartCommand does that first, even on paths that then stop at once.
        context.startForegroundService(new Intent(context, TripRecordingService.class)
                .putExtra("camera", camera)
                .putExtra("accountScope", accountScope));
    }

    /** A broadcast, so nothing is started when no recording runs. */
    static void stop(Context context) {
        // Only the registered receiver of a running session hears this. With no session it is
        // simply dropped.
        context.sendBroadcast(new Intent(ACTION_STOP).setPackage(context.getPackageName()));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before the store check, so a refused or repeated start still satisfies the
        // foreground-start requirement.
        startInForeground();
        // A second start while recording keeps the running session.
        if (store != null) return START_NOT_STICKY;
        try {
            // A null intent passes a null scope. If the store rejects the scope with
            // IllegalStateException, the notification is removed and the service stops without
            // recording.
            store = new CameraRecordingStore(this, intent == null ? null : intent.getStringExtra("accountScope"));
        } catch (IllegalStateException error) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }
        scope = intent.getStringExtra("accountScope");
        String requested = intent.getStringExtra("camera");
        // Only the front or back constants are accepted from the intent. Anything else, including
        // a missing extra, falls back to the camera saved in the store's snapshot, defaulting to
        // back.
        camera = CameraRecordingStore.CAMERA_FRONT.equals(requested)
                || CameraRecordingStore.CAMERA_BACK.equals(requested)
                ? requested
                : store.snapshot().optString("camera", CameraRecordingStore.CAMERA_BACK);
        // Temporary files left by an earlier session are cleared before a new one is created for
        // the first segment.
        store.cleanTemporaryFiles();
        sessionStartedAt = System.currentTimeMillis();
        store.updateRuntimeState("starting", camera, "", sessionStartedAt, 0, "");
        IntentFilter filter = new IntentFilter(ACTION_STOP);
        filter.addAction(AccountContextStore.ACTION_CONTEXT_CHANGED);
        // Registered only after the store exists, which is what lets onDestroy use store != null
        // to decide whether to unregister.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        startSegment();
        JourneyBubbleService.broadcastQuickDataChanged(this, scope);
        return START_NOT_STICKY;
    }

    private void startInForeground() {
        // Re-creating a channel with an existing id does not fail, so this runs on every start.
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                CHANNEL_ID, "Câmera de viagem", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_obrevex_camera)
                .setContentTitle("Câmera de viagem gravando")
                .setContentText("O ObreVex grava a viagem em segmentos locais.")
                .setOngoing(true)
                .build();
        // The typed startForeground overload exists from Android R on. Older releases take only
        // the id and notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                    | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    /** Reserves room and a file for the next segment and starts the recorder on it. */
    private void startSegment() {
        // The profile and segment length are read per segment, so a change in the store applies
        // from the next segment on.
        CameraRecordingStore.VideoQualityProfile quality = store.getSelectedQualityProfile();
        long durationMs = store.getSegmentDurationMs();
        // The expected segment size is bytes per hour scaled to the segment length. For example,
        // 3_600_000_000 bytes/hour with 60_000 ms gives 3_600_000_000 * 60_000 / 3_600_000 =
        // 60_000_000 bytes. The store returns how much it will allow, and zero or less ends the
        // session with a storage message.
        long capacity = store.getNextSegmentCapacity(
                quality.estimatedBytesPerHour * durationMs / 3_600_000L);
        if (capacity <= 0) {
            finishSession("Sem espaço para gravar. Libere espaço ou aumente o limite.");
            return;
        }
        try {
            segmentFile = store.createTemporaryFile(camera);
            // The camera opens only for the first segment. unlock hands it to MediaRecorder, and
            // endSegment locks it back afterwards.
            if (device == null) device = openCamera();
            device.unlock();
            recorder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? new MediaRecorder(this) : new MediaRecorder();
            // MediaRecorder's state machine needs the camera and sources before the output format,
            // the encoders and sizes after it, and prepare before start. Reordering these lines
            // makes it throw, which lands in the catch below.
            recorder.setCamera(device);
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // 1080p gives 1920x1080 and 720p gives 1280x720. Any other resolution gives 480 rows
            // at a fixed width of 720, not 16:9.
            int height = "1080p".equals(quality.resolution) ? 1080
                    : "720p".equals(quality.resolution) ? 720 : 480;
            recorder.setVideoSize(height == 480 ? 720 : height * 16 / 9, height);
            recorder.setVideoEncodingBitRate(quality.videoBitrate);
            recorder.setAudioEncodingBitRate((int) quality.audioBitrate);
            // The duration and file-size limits both end the segment through the info listener
            // below, whichever is hit first.
            recorder.setMaxDuration((int) durationMs);
            recorder.setMaxFileSize(capacity);
            recorder.setOutputFile(segmentFile.getAbsolutePath());
            // Rolls over to a new segment instead of stopping, so recording continues until
            // storage, an error or a stop ends it.
            recorder.setOnInfoListener((mediaRecorder, what, extra) -> {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
                        || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                    nextSegment();
                }
            });
            recorder.setOnErrorListener((mediaRecorder, what, extra) ->
                    finishSession("A gravação foi interrompida por uma falha da câmera."));
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException error) {
            finishSession("Não foi possível iniciar a câmera.");
            return;
        }
        // Set only after start succeeds, so a segment's saved duration counts from actual
        // recording.
        segmentStartedAt = System.currentTimeMillis();
        // Removing the pending heartbeat before running it at once keeps a single heartbeat chain,
        // and reports the new segment's file name immediately.
        main.removeCallbacks(heartbeat);
        heartbeat.run();
    }

    private Camera openCamera() {
        // Takes the first camera id whose facing matches. If none matches, the loop ends and
        // throws.
        int facing = CameraRecordingStore.CAMERA_FRONT.equals(camera)
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing != facing) continue;
            Camera opened = Camera.open(id);
            try {
                // Recording needs a running preview; an offscreen texture stands in for a view.
                opened.setPreviewTexture(new SurfaceTexture(0));
                // If the preview cannot start, the camera is released before throwing, so a failed
                // open does not hold the device.
                opened.startPreview();
            } catch (IOException | RuntimeException error) {
                opened.release();
                throw new IllegalStateException("Câmera indisponível.", error);
            }
            return opened;
        }
        throw new IllegalStateException("Câmera indisponível.");
    }

    /**
     * The execute argument is evaluated here, on the calling thread. That stops the recorder and
     * re-locks the camera before startSegment unlocks it and sets new fields.
     */
    private void nextSegment() {
        if (stopping) return;
        saver.execute(endSegment());
        startSegment();
    }

    /**
     * Stops the recorder and returns the work that keeps the segment: a file with data is
     * finalized and listed, an empty or failed one is deleted and left as an interrupted entry.
     */
    private Runnable endSegment() {
        // Copies the live fields into locals and clears them, so the returned task works on this
        // segment even after startSegment has replaced recorder and segmentFile.
        final MediaRecorder finished = recorder;
        final File file = segmentFile;
        final long startedAt = segmentStartedAt;
        recorder = null;
        segmentFile = null;
        // With no open segment file there is nothing to keep, for example on a second call during
        // teardown.
        if (file == null) return () -> { };
        boolean stopped = false;
        if (finished != null) {
            try {
                finished.stop();
                stopped = true;
            } catch (RuntimeException error) {
                // MediaRecorder throws when the segment received no data or never started.
            }
            // Released whether or not stop succeeded, so a failed segment never leaves the
            // recorder holding the camera.
            finished.release();
        }
        if (device != null) {
            try {
                device.lock();
            } catch (RuntimeException ignored) {
                // The next segment's unlock reports a lost camera.
            }
        }
        final boolean recorded = stopped;
        // Measured when the recorder stops, not when the task runs, so a busy saver thread does
        // not inflate the saved duration.
        final long durationMs = System.currentTimeMillis() - startedAt;
        // Captures the store so the task keeps writing to the session's store even if the field
        // changes later.
        final CameraRecordingStore segmentStore = store;
        final String segmentCamera = camera;
        return () -> {
            // A segment is kept only if stop succeeded and the file is non-empty. Otherwise, or
            // when finalizing throws IOException, the temporary file is deleted and an interrupted
            // entry with the same timing is stored.
            if (recorded && file.length() > 0) {
                try {
                    File saved = segmentStore.finalizeTemporaryFile(file);
                    segmentStore.addMetadata(saved, segmentCamera, startedAt, durationMs, true, true, "valid");
                    return;
                } catch (IOException error) {
                    // Falls through to the interrupted entry.
                }
            }
            file.delete();
            segmentStore.addInterruptedMetadata(file.getName(), segmentCamera, startedAt, durationMs, true, true);
        };
    }

    private void releaseCamera() {
        if (device == null) return;
        // Runs after endSegment has already stopped the recorder, which is why finishSession and
        // onDestroy call it in that order.
        device.stopPreview();
        device.release();
        device = null;
    }

    /** Ends the session; the service leaves the foreground once the last segment is saved. */
    private void finishSession(String error) {
        // The store check ignores calls before a session exists, such as a stop broadcast racing a
        // refused start.
        if (stopping || store == null) return;
        stopping = true;
        // Cancelling first prevents a late heartbeat from writing "active" over the "stopping"
        // state.
        main.removeCallbacks(heartbeat);
        // Captured once so the "stopping" and final "idle" states report the same elapsed time.
        final long elapsedMs = System.currentTimeMillis() - sessionStartedAt;
        store.updateRuntimeState("stopping", camera,
                segmentFile == null ? "" : segmentFile.getName(), sessionStartedAt, elapsedMs, error);
        saver.execute(endSegment());
        releaseCamera();
        // Queued behind the segment save on the single saver thread, so idle, the broadcast and
        // leaving the foreground happen only after the last segment is kept. Then it hops back to
        // the main thread for the service calls.
        saver.execute(() -> main.post(() -> {
            store.updateRuntimeState("idle", camera, "", sessionStartedAt, elapsedMs, error);
            JourneyBubbleService.broadcastQuickDataChanged(this, scope);
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        }));
    }

    @Override
    public void onDestroy() {
        main.removeCallbacks(heartbeat);
        // A store means onStartCommand got as far as registering the receiver.
        if (store != null) unregisterReceiver(receiver);
        // Destroyed without a stop (e.g. by the system): the segment is still saved.
        if (store != null && !stopping) {
            // Same steps as finishSession, except that the idle state and broadcast are written at
            // once here rather than after the save.
            stopping = true;
            saver.execute(endSegment());
            releaseCamera();
            store.updateRuntimeState("idle", camera, "", sessionStartedAt,
                    System.currentTimeMillis() - sessionStartedAt, "");
            JourneyBubbleService.broadcastQuickDataChanged(this, scope);
        }
        // shutdown lets queued segment saves finish but accepts no new tasks.
        saver.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
