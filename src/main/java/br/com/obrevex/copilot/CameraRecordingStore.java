/*
 * Keeps one account's local camera recordings and the settings around them. Settings and runtime
 * state live in account-scoped SharedPreferences: quality profile, storage limit, segment
 * duration, and the recording state with its heartbeat. Media files go in a per-account directory,
 * and a JSON index of their metadata goes in internal storage. A segment is reserved with
 * createTemporaryFile and sized with getNextSegmentCapacity or prepareCapacity;
 * finalizeTemporaryFile then renames it and addMetadata records it. listAsJson reconciles the
 * index against the files on disk. File and index work synchronizes on one static lock shared by
 * every instance, and an active state whose heartbeat is older than 10 seconds is reported as
 * idle.
 */
package br.com.obrevex.copilot;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.StatFs;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CameraRecordingStore {
    /**
     * Default limit, and the value any stored limit outside STORAGE_LIMIT_OPTIONS_BYTES falls back
     * to; all byte sizes here are decimal, so 8 GB is 8_000_000_000 bytes.
     */
    public static final long DEFAULT_STORAGE_BYTES = 8_000_000_000L;
    public static final long MIN_STORAGE_BYTES = 4_000_000_000L;
    public static final long MAX_STORAGE_BYTES = 64_000_000_000L;
    /**
     * isValidStorageLimitBytes accepts only these exact values, so a limit such as 5_000_000_000
     * is rejected.
     */
    public static final long[] STORAGE_LIMIT_OPTIONS_BYTES = {
        4_000_000_000L, 8_000_000_000L, 16_000_000_000L, 32_000_000_000L, 64_000_000_000L
    };
    /**
     * Free space left on the device at all times; capacity calculations subtract it from the
     * available bytes before any segment is allowed.
     */
    public static final long MIN_DEVICE_FREE_BYTES = 256_000_000L;
    /**
     * Segment length in minutes, accepted from 1 to 10 in steps of 1 and falling back to 5.
     */
    public static final int DEFAULT_SEGMENT_DURATION_MINUTES = 5;
    public static final int MIN_SEGMENT_DURATION_MINUTES = 1;
    public static final int MAX_SEGMENT_DURATION_MINUTES = 10;
    public static final int SEGMENT_DURATION_STEP_MINUTES = 1;
    public static final String QUALITY_ECONOMY = "economy";
    public static final String QUALITY_BALANCED = "balanced";
    public static final String QUALITY_HIGH = "high";
    public static final String QUALITY_MAXIMUM = "maximum";
    public static final String DEFAULT_QUALITY_PROFILE = QUALITY_BALANCED;
    /**
     * Audio bitrate in bits per second, added to each profile's video bitrate for the size
     * estimate and exposed as audioBitrate.
     */
    private static final long ESTIMATED_AUDIO_ENCODING_BITRATE = 96_000L;
    /**
     * Lives in the internal metadata directory, apart from the media files it describes.
     */
    private static final String INDEX_FILE_NAME = "camera_recordings.json";
    private static final String PREFERENCES = "obrevex_security_camera";
    private static final String STATE_KEY = "state";
    private static final String CAMERA_KEY = "camera";
    private static final String PREFERRED_CAMERA_KEY = "preferred_camera";
    private static final String ACTIVE_FILE_KEY = "active_file";
    private static final String SESSION_STARTED_AT_KEY = "session_started_at";
    private static final String ELAPSED_MS_KEY = "elapsed_ms";
    private static final String LAST_ERROR_KEY = "last_error";
    private static final String HEARTBEAT_KEY = "heartbeat";
    private static final String QUALITY_PROFILE_KEY = "quality_profile";
    private static final String STORAGE_LIMIT_BYTES_KEY = "storage_limit_bytes";
    private static final String SEGMENT_DURATION_MINUTES_KEY = "segment_duration_minutes";
    /**
     * Static, so stores for different accounts and repeated instances for the same account all
     * serialize directory scans, file renames and index rewrites on one monitor.
     */
    private static final Object STORAGE_LOCK = new Object();
    public static final String CAMERA_BACK = "back";
    public static final String CAMERA_FRONT = "front";

    private final Object lock = STORAGE_LOCK;
    private final Context context;
    private final String accountScope;
    private final File mediaDirectory;
    private final File indexFile;
    private final SharedPreferences preferences;

    /**
     * Rejects any scope that AccountContextStore does not accept, so every path and preferences
     * name below is built from a checked scope; mkdirs failures are ignored here because
     * createTemporaryFile retries and reports them.
     */
    CameraRecordingStore(Context context, String accountScope) {
        this.context = context.getApplicationContext();
        if (!AccountContextStore.isValidScope(accountScope)) {
            throw new IllegalStateException("Conta autenticada obrigatória para acessar gravações.");
        }
        this.accountScope = accountScope;
        // getExternalFilesDir returns null when shared storage is unavailable, in which case media
        // falls back to the internal files directory.
        File base = this.context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        mediaDirectory = base != null
            ? new File(new File(base, "obrevex-security-camera/accounts"), this.accountScope)
            : new File(new File(this.context.getFilesDir(), "camera-media/accounts"), this.accountScope);
        if (!mediaDirectory.exists()) {
            mediaDirectory.mkdirs();
        }
        // The index always stays in internal storage, even when the media directory is on external
        // storage.
        File metadataDirectory = new File(new File(this.context.getFilesDir(), "camera-recordings"), this.accountScope);
        if (!metadataDirectory.exists()) {
            metadataDirectory.mkdirs();
        }
        indexFile = new File(metadataDirectory, INDEX_FILE_NAME);
        preferences = this.context.getSharedPreferences(
            AccountContextStore.scopedPreferencesName(PREFERENCES, this.accountScope),
            Context.MODE_PRIVATE
        );
    }

    /**
     * Uses the currently active account; with no valid active scope the delegated constructor
     * throws IllegalStateException.
     */
    public CameraRecordingStore(Context context) {
        this(context, AccountContextStore.activeScope(context));
    }

    public File getMediaDirectory() {
        return mediaDirectory;
    }

    /**
     * A missing or unknown stored id comes back as "balanced", so callers always get one of the
     * four profile ids.
     */
    public String getQualityProfileId() {
        return normalizeQualityProfile(preferences.getString(QUALITY_PROFILE_KEY, DEFAULT_QUALITY_PROFILE));
    }

    public VideoQualityProfile getSelectedQualityProfile() {
        return qualityProfileFor(getQualityProfileId());
    }

    /**
     * Unknown ids return false and leave the stored value as is; apply writes asynchronously, but
     * later reads on this preferences object already see the new value.
     */
    public boolean setQualityProfile(String profile) {
        if (!isValidQualityProfile(profile)) {
            return false;
        }
        preferences.edit().putString(QUALITY_PROFILE_KEY, profile).apply();
        return true;
    }

    /**
     * A stored value that is not one of the options, for example 10_000_000_000, is reported as
     * the 8 GB default.
     */
    public long getStorageLimitBytes() {
        return normalizeStorageLimitBytes(preferences.getLong(STORAGE_LIMIT_BYTES_KEY, DEFAULT_STORAGE_BYTES));
    }

    public boolean setStorageLimitBytes(long limitBytes) {
        if (!isValidStorageLimitBytes(limitBytes)) {
            return false;
        }
        preferences.edit().putLong(STORAGE_LIMIT_BYTES_KEY, limitBytes).apply();
        return true;
    }

    public int getSegmentDurationMinutes() {
        return normalizeSegmentDurationMinutes(
            preferences.getInt(SEGMENT_DURATION_MINUTES_KEY, DEFAULT_SEGMENT_DURATION_MINUTES)
        );
    }

    /**
     * Long arithmetic, so the default 5 minutes gives 300_000 ms.
     */
    public long getSegmentDurationMs() {
        return getSegmentDurationMinutes() * 60_000L;
    }

    public boolean setSegmentDurationMinutes(int minutes) {
        if (!isValidSegmentDurationMinutes(minutes)) {
            return false;
        }
        preferences.edit().putInt(SEGMENT_DURATION_MINUTES_KEY, minutes).apply();
        return true;
    }

    /**
     * With a step of 1, every integer from 1 to 10 passes the modulo test; 0 and 11 fail the range
     * checks.
     */
    public static boolean isValidSegmentDurationMinutes(int minutes) {
        return minutes >= MIN_SEGMENT_DURATION_MINUTES
            && minutes <= MAX_SEGMENT_DURATION_MINUTES
            && (minutes - MIN_SEGMENT_DURATION_MINUTES) % SEGMENT_DURATION_STEP_MINUTES == 0;
    }

    public static int normalizeSegmentDurationMinutes(int minutes) {
        return isValidSegmentDurationMinutes(minutes) ? minutes : DEFAULT_SEGMENT_DURATION_MINUTES;
    }

    public static boolean isValidStorageLimitBytes(long limitBytes) {
        for (long option : STORAGE_LIMIT_OPTIONS_BYTES) {
            if (limitBytes == option) {
                return true;
            }
        }
        return false;
    }

    public static long normalizeStorageLimitBytes(long limitBytes) {
        return isValidStorageLimitBytes(limitBytes) ? limitBytes : DEFAULT_STORAGE_BYTES;
    }

    public static JSONArray storageLimitOptionsAsJson() {
        JSONArray array = new JSONArray();
        for (long option : STORAGE_LIMIT_OPTIONS_BYTES) {
            array.put(option);
        }
        return array;
    }

    public static boolean isValidQualityProfile(String profile) {
        return QUALITY_ECONOMY.equals(profile)
            || QUALITY_BALANCED.equals(profile)
            || QUALITY_HIGH.equals(profile)
            || QUALITY_MAXIMUM.equals(profile);
    }

    /**
     * Null and unknown strings normalize to the default, because equals on the constants returns
     * false for them.
     */
    public static String normalizeQualityProfile(String profile) {
        return isValidQualityProfile(profile) ? profile : DEFAULT_QUALITY_PROFILE;
    }

    /**
     * Maps each id to a fixed resolution and video bitrate; the labels are display text, and any
     * unrecognised id yields the balanced profile.
     */
    public static VideoQualityProfile qualityProfileFor(String profile) {
        String normalized = normalizeQualityProfile(profile);
        if (QUALITY_ECONOMY.equals(normalized)) {
            return new VideoQualityProfile(QUALITY_ECONOMY, "Econômica", "480p", 1_000_000);
        }
        if (QUALITY_HIGH.equals(normalized)) {
            return new VideoQualityProfile(QUALITY_HIGH, "Alta", "720p", 3_000_000);
        }
        if (QUALITY_MAXIMUM.equals(normalized)) {
            return new VideoQualityProfile(QUALITY_MAXIMUM, "Máxima", "1080p", 5_000_000);
        }
        return new VideoQualityProfile(QUALITY_BALANCED, "Equilibrada", "480p", 1_500_000);
    }

    /**
     * Always lists the four profiles in this fixed order, from lowest to highest bitrate.
     */
    public JSONArray qualityOptionsAsJson() {
        JSONArray array = new JSONArray();
        array.put(qualityProfileFor(QUALITY_ECONOMY).toJson());
        array.put(qualityProfileFor(QUALITY_BALANCED).toJson());
        array.put(qualityProfileFor(QUALITY_HIGH).toJson());
        array.put(qualityProfileFor(QUALITY_MAXIMUM).toJson());
        return array;
    }

    /**
     * Counts every file under the media directory, including .part files still being written and
     * any subdirectories.
     */
    public long getUsedBytes() {
        synchronized (lock) {
            return directorySize(mediaDirectory);
        }
    }

    /**
     * An active state whose heartbeat is more than 10_000 ms old is reported as idle without
     * rewriting preferences. For example, a heartbeat at 50_000 read at 61_000 is stale. A
     * heartbeat of 0 means none was recorded, and the stored state is returned unchanged.
     */
    public String getRuntimeState() {
        String state = preferences.getString(STATE_KEY, "idle");
        long heartbeat = preferences.getLong(HEARTBEAT_KEY, 0);
        if (isActiveState(state) && heartbeat > 0 && System.currentTimeMillis() - heartbeat > 10_000) {
            return "idle";
        }
        return state;
    }

    public boolean isRuntimeActive() {
        return isActiveState(getRuntimeState());
    }

    /**
     * If StatFs throws, 0 is reported, which drives the effective cap down to the bytes already
     * used and so blocks new segments.
     */
    public long getAvailableDeviceBytes() {
        try {
            StatFs stat = new StatFs(mediaDirectory.getAbsolutePath());
            return stat.getAvailableBytes();
        } catch (RuntimeException exception) {
            return 0;
        }
    }

    public long getEffectiveCapBytes() {
        synchronized (lock) {
            return effectiveCapFor(directorySize(mediaDirectory), getAvailableDeviceBytes());
        }
    }

    /**
     * Returns how many bytes the next segment may take, or 0 when none. Example: limit 8 GB, 7.5
     * GB used, 10 GB free. deviceCap is 9.744 + 7.5 GB, so cap is 8 GB and 0.5 GB remains. A 1 GB
     * request is trimmed to 0.5 GB, and since 10 GB covers 0.256 + 0.5 GB, 0.5 GB is returned.
     */
    public long getNextSegmentCapacity(long requestedBytes) {
        synchronized (lock) {
            if (requestedBytes <= 0) {
                return 0;
            }
            long used = directorySize(mediaDirectory);
            long availableDevice = getAvailableDeviceBytes();
            long cap = effectiveCapFor(used, availableDevice);
            long remainingPolicy = Math.max(0, cap - used);
            // When nothing remains under the policy, allowed stays at the full request so the next
            // check rejects it instead of returning a zero-sized grant.
            long allowed = remainingPolicy > 0 && remainingPolicy < requestedBytes
                ? remainingPolicy
                : requestedBytes;
            // Beyond the policy cap, the device must still hold the reserve plus the granted bytes
            // after writing.
            if (allowed <= 0 || allowed > remainingPolicy || availableDevice < MIN_DEVICE_FREE_BYTES + allowed) {
                return 0;
            }
            return allowed;
        }
    }

    /**
     * deviceCap is how large the directory could grow while keeping the reserve free. It never
     * drops below used and is capped by the chosen limit. Example: 2 GB used and 1 GB free give
     * 0.744 + 2 = 2.744 GB, under an 8 GB limit. If free space is below the reserve, the cap
     * equals used.
     */
    private long effectiveCapFor(long used, long availableDevice) {
        long deviceCap = Math.max(0, availableDevice - MIN_DEVICE_FREE_BYTES) + used;
        return Math.min(getStorageLimitBytes(), Math.max(used, deviceCap));
    }

    /**
     * Deletes every .part file directly in the media directory, including one a recorder may still
     * be writing, and returns how many deletions succeeded; subdirectories are not searched.
     */
    public int cleanTemporaryFiles() {
        synchronized (lock) {
            File[] files = mediaDirectory.listFiles();
            if (files == null) {
                return 0;
            }
            int removed = 0;
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(".part") && file.delete()) {
                    removed++;
                }
            }
            return removed;
        }
    }

    /**
     * Rejects negative sizes and sizes larger than the whole limit outright, then checks the
     * current usage plus the request against the effective cap; for example, 7 GB used plus 1.5 GB
     * under an 8 GB cap returns false.
     */
    public boolean prepareCapacity(long requiredBytes, File targetParent) {
        synchronized (lock) {
            if (requiredBytes < 0 || requiredBytes > getStorageLimitBytes()) {
                return false;
            }
            long used = directorySize(mediaDirectory);
            long effectiveCap = effectiveCapFor(used, getAvailableDeviceBytes());
            return used + requiredBytes <= effectiveCap;
        }
    }

    /**
     * Compares against raw free space only, without the MIN_DEVICE_FREE_BYTES reserve, and returns
     * false for zero or negative sizes.
     */
    public boolean hasDeviceSpaceFor(long requiredBytes) {
        return requiredBytes > 0 && getAvailableDeviceBytes() >= requiredBytes;
    }

    /**
     * Names follow camera_<back|front>_<millis>.mp4.part, with any camera other than front treated
     * as back. A second call in the same millisecond for the same camera makes createNewFile
     * return false, and that surfaces as an IOException.
     */
    public File createTemporaryFile(String camera) throws IOException {
        synchronized (lock) {
            if (!mediaDirectory.exists() && !mediaDirectory.mkdirs()) {
                throw new IOException("Diretório local indisponível.");
            }
            String cameraName = CAMERA_FRONT.equals(camera) ? CAMERA_FRONT : CAMERA_BACK;
            String fileName = "camera_" + cameraName + "_" + System.currentTimeMillis() + ".mp4.part";
            File file = new File(mediaDirectory, fileName);
            if (!file.createNewFile()) {
                throw new IOException("Não foi possível reservar o arquivo local.");
            }
            return file;
        }
    }

    /**
     * Turns a reserved .mp4.part into its .mp4 name inside the media directory, replacing any
     * existing file of that name. For example, camera_front_1700.mp4.part becomes
     * camera_front_1700.mp4. A missing file, a wrong suffix or a failed delete or rename throws
     * IOException.
     */
    public File finalizeTemporaryFile(File temporaryFile) throws IOException {
        synchronized (lock) {
            if (temporaryFile == null || !temporaryFile.exists()) {
                throw new IOException("Arquivo temporário ausente.");
            }
            String name = temporaryFile.getName();
            if (!name.endsWith(".mp4.part")) {
                throw new IOException("Arquivo temporário inválido.");
            }
            File finalFile = new File(mediaDirectory, name.substring(0, name.length() - ".part".length()));
            if (finalFile.exists() && !finalFile.delete()) {
                throw new IOException("Arquivo final já existe.");
            }
            if (!temporaryFile.renameTo(finalFile)) {
                throw new IOException("Não foi possível finalizar o arquivo local.");
            }
            return finalFile;
        }
    }

    /**
     * Replaces any index entry with the same file name and records the size read now. A null
     * status becomes "interrupted". listAsJson only returns entries whose status is "valid" and
     * that have both video and audio; any other entry for an existing file is pruned from the
     * index on the next listing, though the file stays on disk.
     */
    public void addMetadata(File file, String camera, long startedAt, long durationMs, boolean hasVideo, boolean hasAudio, String status) {
        if (file == null) {
            return;
        }
        synchronized (lock) {
            JSONArray entries = readIndex();
            removeMetadata(entries, file.getName());
            JSONObject item = new JSONObject();
            try {
                item.put("filename", file.getName());
                item.put("ownerScope", accountScope);
                item.put("camera", CAMERA_FRONT.equals(camera) ? CAMERA_FRONT : CAMERA_BACK);
                item.put("startedAt", startedAt);
                item.put("finishedAt", System.currentTimeMillis());
                item.put("durationMs", Math.max(0, durationMs));
                item.put("sizeBytes", Math.max(0, file.length()));
                item.put("status", status == null ? "interrupted" : status);
                item.put("hasVideo", hasVideo);
                item.put("hasAudio", hasAudio);
                item.put("mediaPresent", true);
                // The thumbnail is decoded while the shared lock is held, so other store
                // operations wait for it.
                String thumbnail = createThumbnailDataUrl(file);
                if (!thumbnail.isEmpty()) {
                    item.put("thumbnailDataUrl", thumbnail);
                }
                entries.put(item);
                writeIndex(entries);
            } catch (JSONException ignored) {
                // Best-effort; the media file is kept even if its metadata cannot be written.
            }
        }
    }

    /**
     * Grabs the sync frame closest to time 0 and scales it to 320 pixels wide, keeping the aspect
     * ratio, then returns it as a JPEG data URL. For example, 1280x720 becomes 320x180 and a
     * portrait 1080x1920 becomes 320x569. Any failure returns an empty string, so the entry is
     * still written without a preview.
     */
    private String createThumbnailDataUrl(File file) {
        if (file == null || !file.isFile()) {
            return "";
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap frame = null;
        Bitmap thumbnail = null;
        try {
            retriever.setDataSource(file.getAbsolutePath());
            frame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (frame == null || frame.getWidth() <= 0 || frame.getHeight() <= 0) {
                return "";
            }
            int targetWidth = 320;
            int targetHeight = Math.max(1, Math.round(targetWidth * ((float) frame.getHeight() / frame.getWidth())));
            thumbnail = Bitmap.createScaledBitmap(frame, targetWidth, targetHeight, true);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            if (!thumbnail.compress(Bitmap.CompressFormat.JPEG, 68, output)) {
                return "";
            }
            return "data:image/jpeg;base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
        } catch (RuntimeException ignored) {
            // Unreadable segments are still recorded; only the preview is skipped.
            return "";
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // Release is best-effort.
            }
            // createScaledBitmap can hand back the source bitmap when the size already matches, so
            // the thumbnail is recycled only when it is a separate object.
            if (thumbnail != null && thumbnail != frame && !thumbnail.isRecycled()) {
                thumbnail.recycle();
            }
            if (frame != null && !frame.isRecycled()) {
                frame.recycle();
            }
        }
    }

    /**
     * Writes an entry for a segment whose file was never finalized, with size 0 and mediaPresent
     * false. listAsJson keeps such entries in the index while their file is absent but never
     * returns them.
     */
    public void addInterruptedMetadata(String filename, String camera, long startedAt, long durationMs, boolean hasVideo, boolean hasAudio) {
        if (filename == null || filename.trim().isEmpty()) {
            return;
        }
        synchronized (lock) {
            JSONArray entries = readIndex();
            removeMetadata(entries, filename);
            JSONObject item = new JSONObject();
            try {
                item.put("filename", filename);
                item.put("ownerScope", accountScope);
                item.put("camera", CAMERA_FRONT.equals(camera) ? CAMERA_FRONT : CAMERA_BACK);
                item.put("startedAt", startedAt);
                item.put("finishedAt", System.currentTimeMillis());
                item.put("durationMs", Math.max(0, durationMs));
                item.put("sizeBytes", 0L);
                item.put("status", "interrupted");
                item.put("hasVideo", hasVideo);
                item.put("hasAudio", hasAudio);
                item.put("mediaPresent", false);
                entries.put(item);
                writeIndex(entries);
            } catch (JSONException ignored) {
                // Best-effort tombstone entry for a segment without media.
            }
        }
    }

    /**
     * Reconciles the index with disk and the current account. It drops non-object entries, entries
     * from other scopes, and entries whose .mp4 is gone, unless they are interrupted tombstones.
     * It also drops entries that are not valid with both tracks, and refreshes sizeBytes from the
     * file. The index is rewritten only when something was dropped.
     */
    public JSONArray listAsJson() {
        synchronized (lock) {
            JSONArray entries = readIndex();
            List<JSONObject> valid = new ArrayList<>();
            List<JSONObject> orphanTombstones = new ArrayList<>();
            boolean changed = false;
            for (int index = 0; index < entries.length(); index++) {
                JSONObject item = entries.optJSONObject(index);
                if (item == null || !accountScope.equals(item.optString("ownerScope"))) {
                    changed = true;
                    continue;
                }
                File file = resolveRecordingFile(item.optString("filename"));
                if (file == null || !file.isFile()) {
                    if ("interrupted".equals(item.optString("status")) && !item.optBoolean("mediaPresent", true)) {
                        orphanTombstones.add(item);
                        continue;
                    }
                    changed = true;
                    continue;
                }
                if (!item.optBoolean("hasVideo", false)
                    || !item.optBoolean("hasAudio", false)
                    || !"valid".equals(item.optString("status"))) {
                    changed = true;
                    continue;
                }
                try {
                    item.put("sizeBytes", Math.max(0, file.length()));
                } catch (JSONException exception) {
                    changed = true;
                    continue;
                }
                valid.add(item);
            }
            // The rewritten index lists the kept tombstones first, then the valid entries in their
            // original order; only the returned array is sorted.
            if (changed || valid.size() + orphanTombstones.size() != entries.length()) {
                orphanTombstones.addAll(valid);
                writeIndex(toJsonArray(orphanTombstones));
            }
            // Newest startedAt first; entries without startedAt read as 0 and sort last.
            Collections.sort(valid, (left, right) -> Long.compare(
                right.optLong("startedAt"),
                left.optLong("startedAt")
            ));
            return toJsonArray(valid);
        }
    }

    /**
     * Accepts only a bare file name ending in .mp4, so .part files, paths and ".." never resolve.
     * The canonical-path prefix check also rejects names that resolve outside the media directory,
     * for example through a symbolic link.
     */
    public File resolveRecordingFile(String filename) {
        if (filename == null || filename.trim().isEmpty()) {
            return null;
        }
        String normalized = filename.trim();
        if (normalized.contains("/") || normalized.contains("\\")
            || !normalized.endsWith(".mp4") || normalized.contains("..")) {
            return null;
        }
        File candidate = new File(mediaDirectory, normalized);
        try {
            String rootPath = mediaDirectory.getCanonicalPath() + File.separator;
            String candidatePath = candidate.getCanonicalPath();
            return candidatePath.startsWith(rootPath) ? candidate : null;
        } catch (IOException exception) {
            return null;
        }
    }

    /**
     * The index entry is removed only after the file delete succeeds; names that do not resolve to
     * an existing .mp4 return false with the index untouched.
     */
    public boolean deleteRecording(String filename) {
        synchronized (lock) {
            File file = resolveRecordingFile(filename);
            if (file == null || !file.isFile()) {
                return false;
            }
            boolean deleted = file.delete();
            if (deleted) {
                JSONArray entries = readIndex();
                removeMetadata(entries, file.getName());
                writeIndex(entries);
            }
            return deleted;
        }
    }

    /**
     * A null state is stored as idle. An empty camera keeps the preferred camera, then the last
     * camera, then back. The heartbeat is set to now only for active states, so a running recorder
     * must call this at least every 10 seconds or readers will treat the session as stale.
     */
    public void updateRuntimeState(
        String state,
        String camera,
        String activeFile,
        long sessionStartedAt,
        long elapsedMs,
        String error
    ) {
        String preferredCamera = camera == null || camera.isEmpty()
            ? preferences.getString(PREFERRED_CAMERA_KEY, preferences.getString(CAMERA_KEY, CAMERA_BACK))
            : camera;
        preferences
            .edit()
            .putString(STATE_KEY, state == null ? "idle" : state)
            .putString(CAMERA_KEY, preferredCamera)
            .putString(ACTIVE_FILE_KEY, activeFile == null ? "" : activeFile)
            .putLong(SESSION_STARTED_AT_KEY, Math.max(0, sessionStartedAt))
            .putLong(ELAPSED_MS_KEY, Math.max(0, elapsedMs))
            .putString(LAST_ERROR_KEY, error == null ? "" : error)
            .putLong(HEARTBEAT_KEY, isActiveState(state) ? System.currentTimeMillis() : 0)
            .apply();
    }

    /**
     * Only back or front are accepted, and not while the stored state is active; this reads the
     * raw state, so a stale active state still blocks the change.
     */
    public boolean setPreferredCamera(String camera) {
        if (!CAMERA_FRONT.equals(camera) && !CAMERA_BACK.equals(camera)) {
            return false;
        }
        if (isActiveState(preferences.getString(STATE_KEY, "idle"))) {
            return false;
        }
        preferences
            .edit()
            .putString(PREFERRED_CAMERA_KEY, camera)
            .putString(CAMERA_KEY, camera)
            .apply();
        return true;
    }

    /**
     * Reads the active account's preferences directly, without building a store, and applies the
     * same 10-second staleness rule as getRuntimeState; any missing account, invalid scope or
     * runtime failure yields false.
     */
    public static boolean isRecording(Context context) {
        if (!AccountContextStore.hasActiveAccount(context)) {
            return false;
        }
        String scope = AccountContextStore.activeScope(context);
        if (!AccountContextStore.isValidScope(scope)) {
            return false;
        }
        try {
            SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(
                AccountContextStore.scopedPreferencesName(PREFERENCES, scope),
                Context.MODE_PRIVATE
            );
            String state = preferences.getString(STATE_KEY, "idle");
            long heartbeat = preferences.getLong(HEARTBEAT_KEY, 0);
            return isActiveState(state)
                && !(heartbeat > 0 && System.currentTimeMillis() - heartbeat > 10_000);
        } catch (RuntimeException exception) {
            return false;
        }
    }

    /**
     * Builds the status object from storage figures, runtime state and settings. A stale session
     * is shown as idle and inactive, with a fixed interruption message in place of the stored
     * error. A JSONException leaves whatever was added before it.
     */
    public JSONObject snapshot() {
        JSONObject object = new JSONObject();
        try {
            long used = getUsedBytes();
            long availableDevice = getAvailableDeviceBytes();
            long effectiveCap;
            synchronized (lock) {
                effectiveCap = effectiveCapFor(used, availableDevice);
            }
            String state = preferences.getString(STATE_KEY, "idle");
            long heartbeat = preferences.getLong(HEARTBEAT_KEY, 0);
            boolean stale = isActiveState(state)
                && heartbeat > 0
                && System.currentTimeMillis() - heartbeat > 10_000;
            object.put("state", stale ? "idle" : state);
            // Unlike updateRuntimeState, this prefers the last camera in use over the preferred
            // one.
            object.put("camera", preferences.getString(CAMERA_KEY, preferences.getString(PREFERRED_CAMERA_KEY, CAMERA_BACK)));
            object.put("active", !stale && isActiveState(state));
            object.put("usedBytes", used);
            object.put("capBytes", effectiveCap);
            long storageLimit = getStorageLimitBytes();
            object.put("storageLimitBytes", storageLimit);
            object.put("storageLimitOptions", storageLimitOptionsAsJson());
            object.put("policyCapBytes", storageLimit);
            object.put("maxStorageBytes", MAX_STORAGE_BYTES);
            // Same headroom as getNextSegmentCapacity uses, floored at 0 when usage already
            // exceeds the cap.
            object.put("remainingBytes", Math.max(0, effectiveCap - used));
            object.put("deviceFreeBytes", availableDevice);
            object.put("storageReserveBytes", MIN_DEVICE_FREE_BYTES);
            object.put("elapsedMs", preferences.getLong(ELAPSED_MS_KEY, 0));
            object.put("sessionStartedAt", preferences.getLong(SESSION_STARTED_AT_KEY, 0));
            object.put("retentionMode", "manual");
            object.put("accountScoped", true);
            object.put("segmentDurationMinutes", getSegmentDurationMinutes());
            object.put("segmentDurationMinMinutes", MIN_SEGMENT_DURATION_MINUTES);
            object.put("segmentDurationMaxMinutes", MAX_SEGMENT_DURATION_MINUTES);
            object.put("segmentDurationStepMinutes", SEGMENT_DURATION_STEP_MINUTES);
            VideoQualityProfile quality = getSelectedQualityProfile();
            object.put("qualityProfile", quality.id);
            object.put("qualityLabel", quality.label);
            object.put("qualityResolution", quality.resolution);
            object.put("qualityVideoBitrate", quality.videoBitrate);
            object.put("qualityAudioBitrate", quality.audioBitrate);
            object.put("qualityEstimatedBytesPerHour", quality.estimatedBytesPerHour);
            object.put("qualityOptions", qualityOptionsAsJson());
            object.put(
                "error",
                stale
                    ? "A gravação anterior foi interrompida e não foi retomada automaticamente."
                    : preferences.getString(LAST_ERROR_KEY, "")
            );
        } catch (JSONException ignored) {
            // Keys are fixed; a failed put leaves the snapshot partial.
        }
        return object;
    }

    public void clearError() {
        preferences.edit().putString(LAST_ERROR_KEY, "").apply();
    }

    /**
     * Only these four states count as a live session; idle and any other string are treated as
     * inactive.
     */
    private static boolean isActiveState(String state) {
        return "starting".equals(state)
            || "active".equals(state)
            || "paused".equals(state)
            || "stopping".equals(state);
    }

    /**
     * Recurses into subdirectories; a directory whose listing fails contributes 0.
     */
    private long directorySize(File directory) {
        File[] children = directory.listFiles();
        if (children == null) {
            return 0;
        }
        long total = 0;
        for (File child : children) {
            if (child.isFile()) {
                total += Math.max(0, child.length());
            } else if (child.isDirectory()) {
                total += directorySize(child);
            }
        }
        return total;
    }

    /**
     * Lines are joined without separators, which suits the single-line JSON that writeIndex
     * produces. A missing, unreadable or malformed file yields an empty array, and the next write
     * then replaces the old contents with whatever is built from it.
     */
    private JSONArray readIndex() {
        if (!indexFile.isFile()) {
            return new JSONArray();
        }
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(new FileInputStream(indexFile), StandardCharsets.UTF_8)
        )) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            return new JSONArray(builder.toString());
        } catch (IOException | JSONException exception) {
            return new JSONArray();
        }
    }

    /**
     * Writes the whole array to a .tmp sibling, deletes the old index, then renames the temporary
     * file into place. If the old index cannot be deleted, the old contents stay and the .tmp file
     * is left behind. On an IOException the .tmp file is removed.
     */
    private void writeIndex(JSONArray entries) {
        File temporary = new File(indexFile.getParentFile(), INDEX_FILE_NAME + ".tmp");
        try (Writer writer = new OutputStreamWriter(
            new FileOutputStream(temporary),
            StandardCharsets.UTF_8
        )) {
            writer.write(entries.toString());
            writer.flush();
            if (indexFile.exists() && !indexFile.delete()) {
                return;
            }
            temporary.renameTo(indexFile);
        } catch (IOException exception) {
            if (temporary.exists()) {
                temporary.delete();
            }
        }
    }

    private JSONArray toJsonArray(List<JSONObject> values) {
        JSONArray array = new JSONArray();
        for (JSONObject value : values) {
            array.put(value);
        }
        return array;
    }

    private JSONObject findMetadata(String filename) {
        JSONArray entries = readIndex();
        for (int index = 0; index < entries.length(); index++) {
            JSONObject item = entries.optJSONObject(index);
            if (item != null && filename.equals(item.optString("filename"))) {
                return item;
            }
        }
        return null;
    }

    private void removeMetadata(String filename) {
        JSONArray entries = readIndex();
        removeMetadata(entries, filename);
        writeIndex(entries);
    }

    /**
     * Walks backwards so that removing an element does not shift entries still to be visited;
     * non-object entries are dropped along with every entry matching the name.
     */
    private void removeMetadata(JSONArray entries, String filename) {
        for (int index = entries.length() - 1; index >= 0; index--) {
            JSONObject item = entries.optJSONObject(index);
            if (item == null || filename.equals(item.optString("filename"))) {
                entries.remove(index);
            }
        }
    }

    // Bytes per hour for the given video bitrate plus the fixed audio bitrate.
    private static long estimatedBytesPerHour(int videoBitrate) {
        // Converts bits per second over 3600 seconds into bytes. For the balanced profile,
        // (1_500_000 + 96_000) * 3600 / 8 = 718_200_000 bytes per hour.
        return (videoBitrate + ESTIMATED_AUDIO_ENCODING_BITRATE) * 3600L / 8L;
    }

    /**
     * Immutable description of one quality choice, built only through qualityProfileFor, with the
     * hourly size estimate computed once in the constructor.
     */
    public static final class VideoQualityProfile {
        public final long audioBitrate = ESTIMATED_AUDIO_ENCODING_BITRATE;
        public final String id;
        public final String label;
        public final String resolution;
        public final int videoBitrate;
        public final long estimatedBytesPerHour;

        private VideoQualityProfile(String id, String label, String resolution, int videoBitrate) {
            this.id = id;
            this.label = label;
            this.resolution = resolution;
            this.videoBitrate = videoBitrate;
            this.estimatedBytesPerHour = CameraRecordingStore.estimatedBytesPerHour(videoBitrate);
        }

        public JSONObject toJson() {
            JSONObject object = new JSONObject();
            try {
                object.put("id", id);
                object.put("label", label);
                object.put("resolution", resolution);
                object.put("videoBitrate", videoBitrate);
                object.put("audioBitrate", audioBitrate);
                object.put("estimatedBytesPerHour", estimatedBytesPerHour);
                // Floating-point hours that fit in the 8 GB default. For balanced that is
                // 8_000_000_000 / 718_200_000 ≈ 11.14, whatever limit the user has chosen.
                object.put("estimatedHoursAtDefaultCap", (double) DEFAULT_STORAGE_BYTES / estimatedBytesPerHour);
            } catch (JSONException ignored) {
                // Keys are fixed; a failed put leaves the object partial.
            }
            return object;
        }
    }
}
