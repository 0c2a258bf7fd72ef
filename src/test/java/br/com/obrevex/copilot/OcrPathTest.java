/*
 * Drives the OCR path of the accessibility reader under Robolectric. Each test queues ML Kit
 * readings with TextRecognition.handNextReadingForTesting and asks for a visual rescan by
 * broadcast. It then settles every looper and checks the overlay card and the broadcasts the app
 * sent. uberReading builds the recognized Text, rescan shows an Uber window and sends the request,
 * and lastBroadcast picks the newest broadcast of an action. Services, server and card helpers
 * come from OfferPathFixture, and the screenshot shadow lets the captured frame become a bitmap.
 */
package br.com.obrevex.copilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ColorSpace;
import android.graphics.Rect;
import android.hardware.HardwareBuffer;

import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;

/** Screen reading by screenshot and OCR: reader -> ONS -> card and offer history. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OcrPathTest.WrappableScreenshot.class)
public class OcrPathTest extends OfferPathFixture {

  /**
   * Robolectric's blank 1x1 screenshot buffer cannot be wrapped as a bitmap (no GPU usage flag, no
   * native wrap); this wraps it as a blank bitmap of its size.
   */
  @Implements(Bitmap.class)
  public static class WrappableScreenshot extends ShadowLegacyBitmap {
    /**
     * The colorSpace argument is ignored and no pixels are read from the buffer; only its width
     * and height shape the new ARGB_8888 bitmap.
     */
    @Implementation
    protected static Bitmap wrapHardwareBuffer(HardwareBuffer buffer, ColorSpace colorSpace) {
      return Bitmap.createBitmap(buffer.getWidth(), buffer.getHeight(), Bitmap.Config.ARGB_8888);
    }
  }

  @Test
  public void ocrOfferShowsAfterConsensusAndItsFrameIsStored() throws Exception {
    // One matching frame is not enough: the card must stay hidden until a second, agreeing reading
    // arrives.
    rescanReading(uberReading(10));
    assertNull(card());
    rescanReading(uberReading(10));

    assertTrue(cardText().contains("R$ 18,50"));
    Intent offer = lastBroadcast(OfferNotificationService.ACTION_ACCESSIBILITY_OFFER);
    // An OCR offer carries an empty offer_token, and the ML Kit timing extra is present, so it is
    // at least 0 rather than the -1 default.
    assertEquals("", offer.getStringExtra("offer_token"));
    assertTrue(offer.getLongExtra(OfferNotificationService.EXTRA_ML_KIT_MS, -1L) >= 0L);
    // The confirmed history id is what links the card's offer to the stored evidence record
    // checked below.
    String historyId = lastBroadcast("br.com.obrevex.copilot.OFFER_IDENTITY_CONFIRMED")
        .getStringExtra("offer_history_id");
    JSONObject record = null;
    // The frame image is stored off the test thread, so this polls up to 50 times 20 ms, about one
    // second, for the first record to report imageAvailable; if it never does, record stays null
    // and getString below throws.
    for (int attempt = 0; attempt < 50 && record == null; attempt++) {
      JSONArray offers = new OfferEvidenceStore(app).listAsJson();
      if (offers.length() > 0 && offers.getJSONObject(0).optBoolean("imageAvailable")) {
        record = offers.getJSONObject(0);
      }
      Thread.sleep(20);
    }
    assertEquals(historyId, record.getString("offerLifecycleId"));
  }

  @Test
  public void twoEmptyFramesOfTheHeldOfferSendNoMatchAndHideTheCard() {
    // The offer is shown through the accessibility tree so the card is up before the OCR polls; no
    // reading is queued, so the polled frames read nothing.
    OfferPathFixture.showScreen(reader.get(), UBER, "UberX", "R$ 18,50", "5 min (1,2 km)",
        "Rua das Flores, 100", "18 min (7,5 km)", "Av. Paulista, 1000", "Aceitar");
    assertNotNull(card());

    // After one poll interval there is one empty frame and the card stays; the second empty frame
    // hides it and sends OCR_NO_MATCH with a count of 2.
    advance(OfferPresencePolicy.POLL_INTERVAL_MS);
    assertNotNull(card());
    advance(OfferPresencePolicy.POLL_INTERVAL_MS);

    assertNull(card());
    Intent negative = lastBroadcast("br.com.obrevex.copilot.ACCESSIBILITY_NEGATIVE_EVIDENCE");
    assertEquals("OCR_NO_MATCH", negative.getStringExtra("negative_reason"));
    assertEquals(2, negative.getIntExtra("ocr_empty_frames", 0));
  }

  @Test
  public void fareAwayFromItsPerKmLabelIsDropped() {
    // The fare's box starts at x=10, so a per-km label starting at x=400 is not under it, and even
    // two agreeing readings give no card and no offer broadcast.
    rescanReading(uberReading(400));
    rescanReading(uberReading(400));

    assertNull(card());
    assertNull(lastBroadcast(OfferNotificationService.ACTION_ACCESSIBILITY_OFFER));
  }

  @Test
  public void rescanOfAnAppNotInFrontTakesNoScreenshot() {
    // Both readings are queued first; the rescans for com.taxis99 happen while Uber's window is in
    // front, so they take no screenshot and leave the readings unused.
    TextRecognition.handNextReadingForTesting(uberReading(10));
    TextRecognition.handNextReadingForTesting(uberReading(10));
    rescan("com.taxis99");
    rescan("com.taxis99");
    assertNull(lastBroadcast(OfferNotificationService.ACTION_ACCESSIBILITY_OFFER));

    // The readings are left for the frames of the app in front.
    rescan(UBER);
    // The second Uber rescan reaches consensus with the leftover readings, and the offer names
    // Uber as its source package.
    rescan(UBER);
    assertEquals(UBER, lastBroadcast(OfferNotificationService.ACTION_ACCESSIBILITY_OFFER)
        .getStringExtra(OfferNotificationService.EXTRA_SOURCE_PACKAGE));
  }

  /** An Uber offer read by OCR; its per-km label's left edge is at perKmLeft, under the fare. */
  private static Text uberReading(int perKmLeft) {
    // Plain lines get no bounding box, so only the fare and per-km lines carry positions.
    List<Text.Line> lines = new ArrayList<>();
    for (String line : Arrays.asList("UberX", "4,92 (312)", "5 min (1,2 km)",
        "Rua das Flores, 100", "18 min (7,5 km)", "Av. Paulista, 1000", "Aceitar")) {
      lines.add(new Text.Line(line, null));
    }
    // Inserting at 1 then 2 gives UberX, R$ 18,50, R$ 2,13/km, 4,92 (312) and so on; the label's
    // top (y 34) sits 4 px under the fare's bottom (y 30).
    lines.add(1, new Text.Line("R$ 18,50", new Rect(10, 10, 120, 30)));
    lines.add(2, new Text.Line("R$ 2,13/km", new Rect(perKmLeft, 34, perKmLeft + 90, 44)));
    StringBuilder text = new StringBuilder();
    for (Text.Line line : lines) {
      // Lines are joined by newlines with none trailing, and one block holds them all.
      text.append(text.length() == 0 ? "" : "\n").append(line.getText());
    }
    return new Text(text.toString(),
        Arrays.asList(new Text.TextBlock(text.toString(), null, lines)));
  }

  private void rescanReading(Text reading) {
    TextRecognition.handNextReadingForTesting(reading);
    rescan(UBER);
  }

  /** Asks for a rescan of packageName with an Uber window in front. */
  private void rescan(String packageName) {
    // The window in front is always Uber's whatever packageName is, so a rescan of another app
    // finds it not in front.
    OfferPathFixture.showScreen(reader.get(), UBER);
    app.sendBroadcast(new Intent("br.com.obrevex.copilot.VISUAL_RESCAN")
        .setPackage(app.getPackageName()).putExtra("rescan_package", packageName));
    settle();
  }

  private Intent lastBroadcast(String action) {
    Intent last = null;
    for (Intent intent : shadowOf(app).getBroadcastIntents()) {
      // Keeps the last matching broadcast in send order; null when none was sent, which the
      // negative tests assert.
      last = action.equals(intent.getAction()) ? intent : last;
    }
    return last;
  }
}
