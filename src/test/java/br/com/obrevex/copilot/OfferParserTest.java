/*
 * Checks OfferParser.parse on notifications built with a real Notification.Builder. A 99 ride
 * offer is parsed field by field. A completed-trip notice and an app outside the supported set
 * give null.
 */
package br.com.obrevex.copilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Notification;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OfferParserTest {
  /**
   * Fare and rating, then pickup time and distance, pickup address, trip time and distance,
   * destination address.
   */
  static final String TAXIS99_OFFER =
      "R$ 18,50 · 4,92 (312)\n5 min (1,2 km)\nEmbarque: Rua das Flores, 100\n"
          + "18 min (7,5 km)\nDestino: Av. Paulista, 1000";

  static StatusBarNotification notification(String packageName, String title, String text) {
    Notification notification =
        new Notification.Builder(RuntimeEnvironment.getApplication(), "offers")
            .setContentTitle(title)
            .setContentText(text)
            .build();
    // Fixed id 7, no tag and post time 1000; the tests vary only package, title and text.
    return new StatusBarNotification(packageName, packageName, 7, null, 1000,
        1000, notification, Process.myUserHandle(), null, System.currentTimeMillis());
  }

  @Test
  public void parsesRideOfferNotificationOfSupportedApp() {
    OfferNotification offer =
        OfferParser.parse(notification("com.taxis99", "Nova corrida", TAXIS99_OFFER));

    assertNotNull(offer);
    // R$ 18,50 becomes 1850 cents; the totals add both legs: 1,2 + 7,5 = 8,7 km and 5 + 18 = 23
    // min.
    assertEquals(Integer.valueOf(1850), offer.valueCents);
    assertEquals(8.7, offer.distanceKm, 0.001);
    assertEquals(Integer.valueOf(23), offer.durationMinutes);
    assertEquals(1.2, offer.pickupDistanceKm, 0.001);
    assertEquals(Integer.valueOf(5), offer.pickupDurationMinutes);
    assertEquals(7.5, offer.tripDistanceKm, 0.001);
    assertEquals(Integer.valueOf(18), offer.tripDurationMinutes);
    assertEquals(4.92, offer.rating, 0.001);
    assertEquals("Rua das Flores, 100", offer.pickupAddress);
    assertEquals("Av. Paulista, 1000", offer.destinationAddress);
    // The com.taxis99 package maps to platform 99.
    assertEquals("99", offer.platform);
  }

  @Test
  public void completedTripAndUnsupportedAppGiveNoOffer() {
    assertNull(OfferParser.parse(notification("com.taxis99", "Corrida concluída",
        "Corrida concluída R$ 18,50 · 7,5 km · 18 min")));
    // The same offer text from another package is refused, so the package alone decides here.
    assertNull(OfferParser.parse(notification("com.example.chat", "Nova corrida", TAXIS99_OFFER)));
  }
}
