/*
 * Drives the ride-offer path from OfferPathFixture's notification listener and accessibility
 * reader, then checks the overlay card, CopilotAlertStore, OfferEvidenceStore and the server.
 * Notification offers go through post(), which registers the notification as active before calling
 * onNotificationPosted. Screen offers go through showScreen. settle() and advance() run the posted
 * and delayed work that shows and hides the card.
 */
package br.com.obrevex.copilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import br.com.obrevex.copilot.standin.AndroidKeyStoreStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ride-offer path: notification or screen -> ONS -> card, history and server. */
@RunWith(RobolectricTestRunner.class)
public class CopilotOfferPathTest extends OfferPathFixture {

  @Test
  public void notificationOfferShowsCardOnlyWithPremium() {
    // The card shows the offer value, and one alert is stored with the same amount in cents: R$
    // 18,50 becomes 1850.
    post(OfferParserTest.TAXIS99_OFFER);

    assertTrue(cardText().contains("R$ 18,50"));
    assertTrue(cardText().contains("Atenção"));
    JSONArray alerts = new CopilotAlertStore(app).snapshot();
    assertEquals(1, alerts.length());
    assertEquals(1850, alerts.optJSONObject(0).optInt("valueCents"));

    listener.destroy();
    // After premium is revoked, a new listener is connected, and the same offer then produces no
    // card.
    PremiumAccessStore.update(app, false, 0L, "");
    listener = connectListener();
    post(OfferParserTest.TAXIS99_OFFER);
    assertNull(card());
  }

  @Test
  public void removedNotificationHidesCardAfterAbsenceWait() {
    StatusBarNotification notification = post(OfferParserTest.TAXIS99_OFFER);
    assertNotNull(card());

    listener.get().cancelNotification(notification.getKey());
    listener.get().onNotificationRemoved(notification);
    settle();
    // Removing the notification does not hide the card at once. It disappears only after the 1_500
    // ms advance.
    assertNotNull(card());
    advance(1_500);
    assertNull(card());

    // Changing only the amount gives a distinct offer, which shows again after the earlier one was
    // hidden.
    post(OfferParserTest.TAXIS99_OFFER.replace("18,50", "21,00"));
    assertTrue(cardText().contains("R$ 21,00"));
    ArrayList<View> found = new ArrayList<>();
    // The close control is found by its content description, and clicking it hides the card.
    card().findViewsWithText(found, "Fechar", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    found.get(0).performClick();
    settle();
    assertNull(card());
  }

  @Test
  public void riskRuleOnPickupShowsThePill() {
    RiskAddressStore risks = new RiskAddressStore(app);
    // Pickup alerts are enabled through setAlertFlags before the rule is added, and the pill then
    // names the pickup street with the Embarque label.
    risks.setAlertFlags(true, false);
    risks.upsertRule(null, RiskAddressRule.CATEGORY_PICKUP, "Rua das Flores");

    post(OfferParserTest.TAXIS99_OFFER);

    assertTrue(cardText().contains("Rua das Flores · Embarque"));
  }

  @Test
  public void newOfferIsCrossCheckedAndRecordedOnTheServer() throws Exception {
    AndroidKeyStoreStandIn.install();
    new CopilotSessionStore(app).saveAccessToken(server.createAccount("driver-1").accessToken);

    post(OfferParserTest.TAXIS99_OFFER);

    // Checking and recording on the server happens off the main looper, so the test polls up to
    // 100 times at 20 ms, about 2 seconds, for the ride.
    for (int attempt = 0; attempt < 100 && server.rides("driver-1").length() == 0; attempt++) {
      Thread.sleep(20);
    }
    assertTrue(server.requests().contains("POST /api/overfly/evaluate"));
    assertEquals(1850, server.rides("driver-1").getJSONObject(0).getInt("valueCents"));
  }

  @Test
  public void screenOfferReachesCardAndHidesWhenTheAppLeaves() {
    showScreen(UBER, "UberX", "R$ 18,50", "4,92 (312)", "5 min (1,2 km)", "Rua das Flores, 100",
        "18 min (7,5 km)", "Av. Paulista, 1000", "Aceitar");
    assertTrue(cardText().contains("R$ 18,50"));

    // A screen from another package hides the card with no time advance.
    showScreen("com.android.launcher3", "Telefone", "Mensagens");
    assertNull(card());
  }

  @Test
  public void newOfferInTheSameLayoutReplacesTheCard() {
    showScreen(UBER, "UberX", "R$ 32,40", "5 min (1,2 km)", "18 min (7,5 km)", "Aceitar");
    assertTrue(cardText().contains("R$ 32,40"));

    // A second offer in the same layout replaces the card's value instead of keeping the first.
    showScreen(UBER, "UberX", "R$ 44,00", "5 min (1,2 km)", "18 min (7,5 km)", "Aceitar");
    assertTrue(cardText().contains("R$ 44,00"));
  }

  @Test
  public void heldOfferWhoseScreenChangesHidesBeforeTheCardLimit() {
    showScreen(UBER, "UberX", "R$ 18,50", "5 min (1,2 km)", "18 min (7,5 km)", "Aceitar");
    assertNotNull(card());

    // Two screens without the offer, then 1_500 ms, hide a held card.
    showScreen(UBER, "Procurando viagens");
    showScreen(UBER, "Procurando viagens");
    advance(1_500);
    assertNull(card());
  }

  @Test
  public void offerShowingBeforeTheReaderConnectsReachesTheCard() {
    // With the reader unbound, an offer already active when the listener connects shows no card.
    // It appears once the reader connects and the active notification is picked up.
    reader.get().onUnbind(null);
    shadowOf(listener.get()).addActiveNotification(
        OfferParserTest.notification("com.taxis99", "Nova corrida", OfferParserTest.TAXIS99_OFFER));
    listener.get().onListenerConnected();
    settle();
    assertNull(card());

    reader.get().onServiceConnected();
    settle();
    assertTrue(cardText().contains("R$ 18,50"));
  }

  @Test
  public void noConsentOrNoReaderKeepsOffersOffTheCard() {
    // Switching to driver-2 with premium and the runtime switch on still gives no card for a
    // screen offer.
    AccountContextStore.setActiveAccountId(app, "driver-2");
    PremiumAccessStore.update(app, true, System.currentTimeMillis() + 86_400_000L, "pro");
    CopilotRuntimeStore.setEnabled(app, true);
    showScreen(UBER, "UberX", "R$ 18,50", "5 min (1,2 km)", "18 min (7,5 km)", "Aceitar");
    assertNull(card());

    // Without the reader, notification offers stay off the card too.
    reader.get().onUnbind(null);
    post(OfferParserTest.TAXIS99_OFFER);
    assertNull(card());
  }

  @Test
  public void acceptTapOnScreenStoresOutcome() throws Exception {
    showScreen(UBER, "UberX", "R$ 18,50", "4,92 (312)", "5 min (1,2 km)", "Rua das Flores, 100",
        "18 min (7,5 km)", "Av. Paulista, 1000", "Aceitar");
    assertNotNull(card());

    // A click event naming Aceitar in the offer's package counts as accepting the offer.
    AccessibilityEvent click = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED);
    click.setPackageName(UBER);
    click.getText().add("Aceitar");
    reader.get().onAccessibilityEvent(click);
    settle();

    assertNull(card());
    String outcome = "";
    // The outcome is written asynchronously, so the test polls up to 50 times at 20 ms for the
    // newest record's outcome.
    for (int attempt = 0; attempt < 50 && outcome.isEmpty(); attempt++) {
      JSONArray offers = new OfferEvidenceStore(app).listAsJson();
      outcome = offers.length() == 0 ? "" : offers.getJSONObject(0).optString("outcome");
      Thread.sleep(20);
    }
    assertEquals("accepted", outcome);
  }

  @Test
  public void fullHistoryDropsItsOldestRecordForANewOffer() throws Exception {
    String scope = AccountContextStore.activeScope(app);
    File records = new File(app.getFilesDir(), "offer-evidence/accounts/" + scope);
    records.mkdirs();
    long hourAgo = System.currentTimeMillis() - 3_600_000L;
    // Writes 300 records, with modification times one second apart from an hour ago, so
    // offer-older1000 (i = 0) is the oldest.
    for (int i = 0; i < 300; i++) {
      File record = new File(records, "offer-older" + (1000 + i) + ".json");
      Files.writeString(record.toPath(), "{\"ownerScope\":\"" + scope + "\",\"valueCents\":900}");
      record.setLastModified(hourAgo + i * 1_000L);
    }

    post(OfferParserTest.TAXIS99_OFFER);
    int newest = 0;
    // The new offer's record is saved asynchronously, so the test polls until the newest entry has
    // 1850 cents.
    for (int attempt = 0; attempt < 50 && newest != 1850; attempt++) {
      newest = new OfferEvidenceStore(app).listAsJson().getJSONObject(0).optInt("valueCents");
      Thread.sleep(20);
    }
    assertEquals(1850, newest);
    // Making room for the new record removes the oldest file.
    assertFalse(new File(records, "offer-older1000.json").exists());
  }

  @Test
  public void bigTextRepeatingTheTextIsReadAsOneLeg() {
    // The same line is set as both the content text and the big text. The parser must read it
    // once, giving 14.3 km and 32 minutes rather than twice those values.
    String line = "R$ 25,40 • 32 min • 14,3 km";
    Notification notification = new Notification.Builder(app, "offers")
        .setContentTitle("Nova corrida").setContentText(line)
        .setStyle(new Notification.BigTextStyle().bigText(line)).build();
    OfferNotification offer = OfferParser.parse(new StatusBarNotification("com.taxis99",
        "com.taxis99", 9, null, 1000, 1000, notification, Process.myUserHandle(), null, 0L));

    assertEquals(14.3, offer.totalDistanceKm(), 0.001);
    assertEquals(Integer.valueOf(32), offer.totalDurationMinutes());
  }

  private StatusBarNotification post(String text) {
    StatusBarNotification notification =
        OfferParserTest.notification("com.taxis99", "Nova corrida", text);
    // Registering the notification as active before onNotificationPosted means the listener's list
    // of active notifications includes it when it is handled.
    shadowOf(listener.get()).addActiveNotification(notification);
    listener.get().onNotificationPosted(notification);
    settle();
    return notification;
  }

  private void showScreen(String packageName, String... texts) {
    OfferPathFixture.showScreen(reader.get(), packageName, texts);
  }
}
