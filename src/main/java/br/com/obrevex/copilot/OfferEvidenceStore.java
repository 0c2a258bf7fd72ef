/*
 * Keeps a per-account local history of offers in app-private storage, one JSON metadata record per
 * offer, optionally paired with a JPEG capture, in a folder named by the owner scope. saveOffer
 * and save create or merge a record. save also writes the scaled image and, from Android Q up, a
 * gallery copy. saveEvaluation and saveOutcome only add fields to a record that already exists for
 * the same scope. listAsJson reads the active scope's newest records back with inline thumbnails.
 * All file work runs under one static lock, and prune enforces age, count and byte limits after
 * writes and before listing.
 */
package br.com.obrevex.copilot;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfferEvidenceStore {
    private static final String TAG = "ObreVex.Overfly";
    /**
     * Captures wider than this are scaled down to exactly this width before being stored, keeping
     * the aspect ratio.
     */
    private static final int MAX_WIDTH = 1080;
    private static final int THUMBNAIL_WIDTH = 420;
    /**
     * Seven days in milliseconds (604,800,000), compared against a record file's last-modified
     * time in prune.
     */
    private static final long MAX_AGE_MS = 7L * 24L * 60L * 60L * 1000L;
    private static final int MAX_FILES = 300;
    /**
     * Caps how many records listAsJson returns, independently of the MAX_FILES retention budget.
     */
    private static final int MAX_HISTORY_ITEMS = 80;
    /**
     * 100 MiB (104,857,600 bytes), summed over image files only; JSON records do not count toward
     * it.
     */
    private static final long MAX_TOTAL_BYTES = 100L * 1024L * 1024L;
    /**
     * Static, so separate instances in the same process still serialize their reads and writes of
     * the shared folders.
     */
    private static final Object STORE_LOCK = new Object();

    private final Context context;

    public OfferEvidenceStore(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Returns null for an invalid scope, and every caller treats null as "do nothing"; the scope
     * string itself becomes the folder name.
     */
    private File directory(String ownerScope) {
        if (!AccountContextStore.isValidScope(ownerScope)) return null;
        File root = new File(context.getFilesDir(), "offer-evidence/accounts");
        return new File(root, ownerScope);
    }

    /**
     * Records or refreshes an offer's metadata without touching any image; an existing record
     * keeps its capturedAt and its image and gallery flags.
     */
    public void saveOffer(OfferNotification offer, String offerId, String ownerScope) {
        synchronized (STORE_LOCK) {
            if (!validOffer(offer) || !validHistoryId(offerId) || !isActiveOwner(ownerScope)) return;
            File dir = prepareDirectory(ownerScope);
            if (dir == null) return;
            long now = System.currentTimeMillis();
            File meta = recordFile(dir, offerId);
            JSONObject existing = readMetadata(meta);
            long capturedAt = existing != null
                    ? existing.optLong("capturedAt", now)
                    : now;
            // A new record starts with no image; an existing record keeps its stored flag.
            boolean imageAvailable = existing != null
                    && existing.optBoolean("imageAvailable", isLegacyImageRecord(meta));
            boolean savedToGallery = existing != null
                    && existing.optBoolean("imageSavedToGallery", false);
            try {
                // Offer fields are rewritten on every call here, whereas save only writes them
                // when the record is new.
                writeMetadata(meta, offer, offerId, ownerScope, capturedAt,
                        imageAvailable, savedToGallery, true);
            } catch (IOException ignored) {
                Log.w(TAG, "Não foi possível salvar os dados locais da oferta.");
            }
            prune(dir);
        }
    }
    /**
     * Only updates a record that already exists and whose stored ownerScope matches; if there is
     * no record yet, the evaluation is dropped rather than creating one.
     */
    public void saveEvaluation(String offerId, String ownerScope, OverflyEvaluation evaluation) {
        if (!validHistoryId(offerId) || evaluation == null || !isActiveOwner(ownerScope)) {
            return;
        }
        synchronized (STORE_LOCK) {
            File folder = directory(ownerScope);
            File metadataFile = folder == null ? null : recordFile(folder, offerId);
            JSONObject metadata = readMetadata(metadataFile);
            // A null folder gives a null file, and readMetadata turns that into null, so an
            // invalid scope ends here as well.
            if (metadata == null || !ownerScope.equals(metadata.optString("ownerScope"))) return;
            try {
            metadata.put("decisionStatus", evaluation.decisionStatus == null ? "" : evaluation.decisionStatus);
            metadata.put("decisionLabel", evaluation.decisionLabel == null ? "" : evaluation.decisionLabel);
            // Null numbers are stored as JSON null, so a later evaluation without a value clears
            // the earlier one instead of leaving it stale.
            putNullable(metadata, "kmRateCents", evaluation.kmRateCents);
            putNullable(metadata, "hourRateCents", evaluation.hourRateCents);
            putNullable(metadata, "profitCents", evaluation.profitCents);
            putNullable(metadata, "profitPercent", evaluation.profitPercent);
            metadata.put("profitMode", evaluation.overflyProfitMode);
            metadata.put("evaluationSavedAt", System.currentTimeMillis());
                writeMetadataJson(metadataFile, metadata);
            } catch (JSONException | IOException ignored) {
                Log.w(TAG, "Não foi possível salvar a avaliação local da oferta.");
            }
        }
    }

    /**
     * Only the exact strings "accepted" and "rejected" are stored; null or any other value is
     * ignored without a log.
     */
    public void saveOutcome(String offerId, String ownerScope, String outcome) {
        if (!validHistoryId(offerId) || !isActiveOwner(ownerScope)
                || (!"accepted".equals(outcome) && !"rejected".equals(outcome))) return;
        synchronized (STORE_LOCK) {
            File folder = directory(ownerScope);
            File metadataFile = folder == null ? null : recordFile(folder, offerId);
            JSONObject metadata = readMetadata(metadataFile);
            if (metadata == null || !ownerScope.equals(metadata.optString("ownerScope"))) return;
            try {
                metadata.put("outcome", outcome);
                metadata.put("outcomeAt", System.currentTimeMillis());
                writeMetadataJson(metadataFile, metadata);
            } catch (JSONException | IOException ignored) {
                Log.w(TAG, "Não foi possível salvar o resultado local da oferta.");
            }
        }
    }

    /**
     * Returns true only when a non-empty image file exists for the record after the call. If an
     * image is already stored, it is kept and not overwritten, so the first capture wins and later
     * calls only refresh metadata and may retry the gallery copy.
     */
    public boolean save(Bitmap source, OfferNotification offer, String offerId, String ownerScope) {
        synchronized (STORE_LOCK) {
            if (!validOffer(offer) || !validHistoryId(offerId) || source == null || source.isRecycled()
                    || !isActiveOwner(ownerScope)) return false;
            File dir = prepareDirectory(ownerScope);
            if (dir == null) return false;
            long now = System.currentTimeMillis();
            File meta = recordFile(dir, offerId);

            JSONObject existing = readMetadata(meta);
            long capturedAt = existing != null
                    ? existing.optLong("capturedAt", now)
                    : now;
            boolean savedToGallery = existing != null
                    && existing.optBoolean("imageSavedToGallery", false);

            Bitmap scaled = scaled(source);
            try {
                File imageFile = imageFileForMetadata(meta);
                boolean imageSaved = imageFile.isFile() && imageFile.length() > 0L;
                if (!imageSaved) {
                    // Compressing into a sibling .tmp and then moving it means the final .jpg name
                    // never points to a half-written file; the finally removes the temp if the
                    // move did not happen.
                    File temporary = new File(dir, imageFile.getName() + ".tmp");
                    try (FileOutputStream output = new FileOutputStream(temporary)) {
                        if (!scaled.compress(Bitmap.CompressFormat.JPEG, 84, output)) {
                            throw new IOException("Falha ao comprimir captura");
                        }
                        output.flush();
                        Files.move(temporary.toPath(), imageFile.toPath(),
                                StandardCopyOption.REPLACE_EXISTING);
                    } finally {
                        if (temporary.exists()) temporary.delete();
                    }
                    imageSaved = imageFile.isFile() && imageFile.length() > 0L;
                }

                // The gallery copy is attempted on each save until it succeeds once, after which
                // the stored flag prevents duplicates.
                if (imageSaved && !savedToGallery) {
                    savedToGallery = saveToGallery(scaled, offer, offerId);
                }
                // Offer fields are written only when no record existed before, so a capture does
                // not overwrite data already saved by saveOffer.
                writeMetadata(meta, offer, offerId, ownerScope, capturedAt,
                        imageSaved, savedToGallery, existing == null);
                return imageSaved;
            } catch (IOException | RuntimeException error) {
                Log.w(TAG, "Não foi possível salvar a captura local da oferta: "
                        + error.getClass().getSimpleName());
                return false;
            } finally {
                // The source bitmap belongs to the caller, so only a scaled copy made here is
                // recycled.
                if (scaled != source && !scaled.isRecycled()) scaled.recycle();
                // Pruning runs in the finally, so it also happens after a failed write.
                prune(dir);
            }
        }
    }

    /**
     * Lists the records of whichever scope is currently active, newest modification first,
     * stopping at MAX_HISTORY_ITEMS. Each entry is the stored JSON plus id, mimeType, a defaulted
     * gallery flag and, when the image decodes, a thumbnail data URL.
     */
    public JSONArray listAsJson() {
        synchronized (STORE_LOCK) {
            JSONArray offers = new JSONArray();
            String ownerScope = AccountContextStore.activeScope(context);
            File directory = directory(ownerScope);
            if (directory == null) return offers;
            // Pruning first means expired or over-budget records never reach the listing.
            prune(directory);
            File[] metadataFiles = directory.listFiles(file -> file.isFile()
                    && file.getName().endsWith(".json"));
            if (metadataFiles == null || metadataFiles.length == 0) return offers;
            // Because any metadata rewrite bumps lastModified, an evaluated or resolved offer
            // moves to the top of the list.
            Arrays.sort(metadataFiles, Comparator.comparingLong(File::lastModified).reversed());
            for (File metadataFile : metadataFiles) {
                if (offers.length() >= MAX_HISTORY_ITEMS) break;
                JSONObject offer = readMetadata(metadataFile);
                if (offer == null || !ownerScope.equals(offer.optString("ownerScope"))) continue;
                try {
                    File imageFile = imageFileForMetadata(metadataFile);
                    // The id is the file name without ".json", for example "offer-abc12345" for
                    // "offer-abc12345.json".
                    offer.put("id", recordId(metadataFile));
                    if (!offer.has("capturedAt")) {
                        offer.put("capturedAt", metadataFile.lastModified());
                    }
                    offer.put("mimeType", "image/jpeg");
                    offer.put("imageSavedToGallery",
                            offer.optBoolean("imageSavedToGallery", false));
                    // If the image exists but fails to decode, imageAvailable is left as stored
                    // rather than forced to false.
                    if (imageFile.isFile() && imageFile.length() > 0L) {
                        String thumbnail = thumbnailDataUrl(imageFile);
                        if (!thumbnail.isEmpty()) {
                            offer.put("imageAvailable", true);
                            offer.put("imageData", thumbnail);
                        }
                    } else {
                        offer.put("imageAvailable", false);
                    }
                    offers.put(offer);
                } catch (JSONException ignored) {
                    // Um registro isolado não pode impedir a consulta das demais ofertas.
                }
            }
            return offers;
        }
    }

    private boolean validOffer(OfferNotification offer) {
        // A null or non-positive value, including zero, rejects the offer.
        return offer != null && offer.valueCents != null && offer.valueCents > 0;
    }

    private File prepareDirectory(String ownerScope) {
        File dir = directory(ownerScope);
        if (dir == null) return null;
        if (!dir.exists() && !dir.mkdirs()) return null;
        return dir;
    }

    private boolean validHistoryId(String offerId) {
        // Between 8 and 128 letters, digits, underscores or hyphens, so the id cannot carry dots
        // or path separators into the file name.
        return offerId != null && offerId.matches("[A-Za-z0-9_-]{8,128}");
    }

    private boolean isActiveOwner(String ownerScope) {
        // Writes are accepted only for the scope that is active at the moment of the call.
        return AccountContextStore.isValidScope(ownerScope)
                && ownerScope.equals(AccountContextStore.activeScope(context));
    }

    private File recordFile(File dir, String offerId) {
        return new File(dir, "offer-" + offerId + ".json");
    }

    /**
     * Re-reads the record itself, so the flags are OR-ed with the stored values and can only go
     * from false to true. capturedAt is set only when absent. For example, a stored imageAvailable
     * of true survives a call that passes false.
     */
    private void writeMetadata(File meta, OfferNotification offer, String offerId,
                               String ownerScope, long capturedAt, boolean imageAvailable,
                               boolean savedToGallery, boolean writeOfferFields)
            throws IOException {
        JSONObject metadata = readMetadata(meta);
        if (metadata == null) metadata = new JSONObject();
        try {
            if (!metadata.has("capturedAt")) {
                metadata.put("capturedAt", capturedAt);
            }
            metadata.put("ownerScope", ownerScope);
            metadata.put("offerLifecycleId", offerId);
            metadata.put("imageAvailable",
                    imageAvailable || metadata.optBoolean("imageAvailable", false));
            metadata.put("imageSavedToGallery",
                    savedToGallery || metadata.optBoolean("imageSavedToGallery", false));
            if (writeOfferFields) {
                metadata.put("fingerprint", OfferParser.offerFingerprint(offer));
                // A missing platform is stored as "Outra".
                metadata.put("platform", offer.platform == null ? "Outra" : offer.platform);
                if (offer.valueCents != null) metadata.put("valueCents", offer.valueCents);
                if (offer.totalDistanceKm() != null) metadata.put("distanceKm", offer.totalDistanceKm());
                if (offer.totalDurationMinutes() != null) metadata.put("durationMinutes", offer.totalDurationMinutes());
                if (offer.rating != null) metadata.put("rating", offer.rating);
                if (offer.pickupAddress != null) metadata.put("pickupAddress", offer.pickupAddress);
                if (offer.destinationAddress != null) metadata.put("destinationAddress", offer.destinationAddress);
            }
        } catch (JSONException ex) {
            // Wrapped so callers handle a single IOException type.
            throw new IOException("Falha ao criar metadados da oferta", ex);
        }
        writeMetadataJson(meta, metadata);
    }

    private void writeMetadataJson(File meta, JSONObject metadata) throws IOException {
        // The same temp-then-replace pattern as the image write, so a crash mid-write leaves the
        // previous JSON intact.
        File temporary = new File(meta.getParentFile(), meta.getName() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(metadata.toString().getBytes(StandardCharsets.UTF_8));
            output.flush();
            Files.move(temporary.toPath(), meta.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        } finally {
            if (temporary.exists()) temporary.delete();
        }
    }

    private static void putNullable(JSONObject json, String key, Number value)
            throws JSONException {
        json.put(key, value == null ? JSONObject.NULL : value);
    }

    private JSONObject readMetadata(File metaFile) {
        // A missing, unreadable or malformed file all return null, which callers treat as "no
        // record".
        if (metaFile == null || !metaFile.isFile()) return null;
        try {
            return new JSONObject(new String(Files.readAllBytes(metaFile.toPath()),
                    StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Maps a record to its image: "offer-x.json" gives "offer-x.jpg", and the older
     * "offer-x.jpg.json" layout also gives "offer-x.jpg". Any other name gets ".jpg" appended.
     */
    private File imageFileForMetadata(File metaFile) {
        String name = metaFile.getName();
        if (name.endsWith(".jpg.json")) {
            name = name.substring(0, name.length() - ".json".length());
            return new File(metaFile.getParentFile(), name);
        }
        if (name.endsWith(".json")) {
            return new File(metaFile.getParentFile(), name.substring(0, name.length() - 5) + ".jpg");
        }
        return new File(metaFile.getParentFile(), name + ".jpg");
    }

    /**
     * Produces a JPEG data URL at quality 68 without line breaks, or an empty string if decoding
     * or compression fails. For example, a 1080x1920 image becomes 420 by round(1920 × 420/1080) =
     * 747 pixels. Both bitmaps are recycled before returning.
     */
    private String thumbnailDataUrl(File imageFile) {
        Bitmap full = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
        if (full == null) return "";
        Bitmap thumbnail = full;
        if (full.getWidth() > THUMBNAIL_WIDTH) {
            int height = Math.max(1, Math.round(
                    full.getHeight() * (THUMBNAIL_WIDTH / (float) full.getWidth())));
            thumbnail = Bitmap.createScaledBitmap(full, THUMBNAIL_WIDTH, height, true);
        }
        try {
            try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                if (!thumbnail.compress(Bitmap.CompressFormat.JPEG, 68, output)) return "";
                return "data:image/jpeg;base64,"
                        + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
            }
        } catch (IOException ignored) {
            return "";
        } finally {
            if (thumbnail != full && !thumbnail.isRecycled()) thumbnail.recycle();
            if (!full.isRecycled()) full.recycle();
        }
    }

    private String recordId(File metaFile) {
        String name = metaFile.getName();
        return name.endsWith(".json") ? name.substring(0, name.length() - 5) : name;
    }

    private boolean isLegacyImageRecord(File metaFile) {
        // Records saved under the older naming end in ".jpg.json".
        return metaFile != null && metaFile.getName().endsWith(".jpg.json");
    }

    /**
     * For example, 1440x2560 becomes 1080 by round(2560 × 0.75) = 1920; Math.max keeps very wide
     * images at least one pixel tall.
     */
    private Bitmap scaled(Bitmap source) {
        if (source.getWidth() <= MAX_WIDTH) return source;
        int height = Math.max(1, Math.round(source.getHeight()
                * (MAX_WIDTH / (float) source.getWidth())));
        return Bitmap.createScaledBitmap(source, MAX_WIDTH, height, true);
    }

    /**
     * RELATIVE_PATH and IS_PENDING require Android Q, so older devices simply report false. The
     * row is inserted as pending, filled at quality 88 and then published. Any failure deletes the
     * pending row so no empty entry is left in Pictures/ObreVex.
     */
    private boolean saveToGallery(Bitmap bitmap, OfferNotification offer, String offerId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false;
        Uri uri = null;
        try {
            String fileName = "ObreVex_" + safePlatform(offer.platform) + "_" + offerId + ".jpg";
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + File.separator + "ObreVex");
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
            uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) return false;
            try (OutputStream stream = context.getContentResolver().openOutputStream(uri, "w")) {
                if (stream == null
                        || !bitmap.compress(Bitmap.CompressFormat.JPEG, 88, stream)) {
                    throw new IOException("Falha ao salvar na galeria");
                }
                stream.flush();
            }
            ContentValues published = new ContentValues();
            published.put(MediaStore.Images.Media.IS_PENDING, 0);
            if (context.getContentResolver().update(uri, published, null, null) <= 0) {
                throw new IOException("Falha ao publicar a imagem na galeria");
            }
            return true;
        } catch (IOException | RuntimeException error) {
            if (uri != null) {
                try {
                    context.getContentResolver().delete(uri, null, null);
                } catch (RuntimeException cleanupIgnored) {
                }
            }
            Log.w(TAG, "Não foi possível salvar a captura na galeria: "
                    + error.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * Trims the name and replaces every character outside letters, digits, underscore and hyphen,
     * so "  Minha Plat " becomes "Minha-Plat".
     */
    private String safePlatform(String raw) {
        return (raw == null ? "Outra" : raw).trim().replaceAll("[^A-Za-z0-9_-]", "-");
    }

    /**
     * Deletes records that are older than MAX_AGE_MS, beyond MAX_FILES or beyond the byte budget,
     * along with their images. It then removes leftover .tmp files, images with neither metadata
     * layout and legacy records whose image is gone.
     */
    private void prune(File directory) {
        if (directory == null) return;
        File[] metadataFiles = directory.listFiles(file -> file.isFile()
                && file.getName().endsWith(".json"));
        if (metadataFiles != null && metadataFiles.length > 0) {
            // Records are walked newest first by modification time, and the count and byte budgets
            // are filled in that order, so the oldest go; any rewrite of a record's JSON changes
            // its position.
            Arrays.sort(metadataFiles, Comparator.comparingLong(File::lastModified).reversed());
            long now = System.currentTimeMillis();
            int retained = 0;
            long retainedBytes = 0L;
            for (File metadataFile : metadataFiles) {
                File imageFile = imageFileForMetadata(metadataFile);
                // Age is measured from the file's last modification, not from capturedAt, so
                // updating a record extends its life.
                boolean expired = now - metadataFile.lastModified() > MAX_AGE_MS;
                boolean exceedsCount = retained >= MAX_FILES;
                // The candidate's image counts before it is kept, so a record that would push the
                // total past the budget is deleted, while smaller, older records after it can
                // still fit.
                boolean exceedsBytes = retainedBytes
                        + (imageFile.isFile() ? imageFile.length() : 0L)
                        > MAX_TOTAL_BYTES;
                if (expired || exceedsCount || exceedsBytes) {
                    metadataFile.delete();
                    if (imageFile.exists()) imageFile.delete();
                } else {
                    retained++;
                    retainedBytes += imageFile.isFile() ? imageFile.length() : 0L;
                }
            }
        }
        // Running under the store lock, no write here is in progress, so every .tmp found is a
        // leftover.
        File[] temporaries = directory.listFiles(file -> file.isFile()
                && file.getName().endsWith(".tmp"));
        if (temporaries != null) for (File temporary : temporaries) temporary.delete();
        File[] images = directory.listFiles(file -> file.isFile()
                && file.getName().endsWith(".jpg"));
        if (images != null) {
            for (File image : images) {
                String name = image.getName();
                // For "offer-x.jpg" this checks both "offer-x.json" and the legacy
                // "offer-x.jpg.json".
                File metadata = new File(directory, name.substring(0, name.length() - 4) + ".json");
                File legacy = new File(directory, name + ".json");
                if (!metadata.isFile() && !legacy.isFile()) image.delete();
            }
        }

        File[] legacyMetadata = directory.listFiles(file -> file.isFile()
                && file.getName().endsWith(".jpg.json"));
        if (legacyMetadata != null) for (File metadata : legacyMetadata) {
            File image = imageFileForMetadata(metadata);
            if (!image.isFile()) metadata.delete();
        }
    }
}
